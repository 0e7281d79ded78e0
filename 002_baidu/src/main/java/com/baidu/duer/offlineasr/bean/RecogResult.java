package com.baidu.duer.offlineasr.bean;

/**
 * 识别结果信息（IRecogListener回调参数）
 */
public class RecogResult {
}
