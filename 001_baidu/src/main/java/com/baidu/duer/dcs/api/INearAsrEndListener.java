package com.baidu.duer.dcs.api;

/**
 * 近场识别结束
 */
public interface INearAsrEndListener {
    void onEnd();
}
