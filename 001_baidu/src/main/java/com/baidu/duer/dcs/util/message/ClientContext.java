package com.baidu.duer.dcs.util.message;

/**
 * 端状态 (占位: 框架核心提供完整版本)
 */
public class ClientContext {
}
