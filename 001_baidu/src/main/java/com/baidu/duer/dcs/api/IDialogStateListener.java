package com.baidu.duer.dcs.api;

/**
 * 对话状态
 */
public interface IDialogStateListener {
    void onDialogStateChanged(DialogState dialogState);

    enum DialogState {
        IDLE,
        LISTENING,
        THINKING,
        SPEAKING
    }
}
