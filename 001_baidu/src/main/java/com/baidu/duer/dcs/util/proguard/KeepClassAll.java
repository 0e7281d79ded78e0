package com.baidu.duer.dcs.util.proguard;

/**
 * 标记混淆时整体保留的类
 */
public @interface KeepClassAll {
}
