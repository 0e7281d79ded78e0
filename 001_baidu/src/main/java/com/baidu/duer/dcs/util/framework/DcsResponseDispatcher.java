package com.baidu.duer.dcs.util.framework;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.VoiceInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 指令分发：在主线程把指令交给 IDirectiveHandler。
 * 没有 dialogRequestId 的指令（Speak 除外）立即执行；其余进入依赖队列按序执行，
 * dialogRequestId 不是当前对话的指令被丢弃。Speak 等到它的音频（AudioData.contentId == url）到达才执行，
 * 队列在 blockDependentQueue 与 unBlockDependentQueue 之间暂停（播报期间）。
 */
public class DcsResponseDispatcher implements IDcsResponseDispatcher {
    private static final String TAG = "DcsResponseDispatcher";

    private final DialogRequestIdHandler dialogRequestIdHandler;
    private final IDirectiveHandler directiveHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Directive> dependentQueue = new LinkedList<>();
    private final HashMap<String, AudioData> audioDataMap = new HashMap<>();
    private boolean isBlocked;

    private final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchDependent();
        }
    };

    public interface IDirectiveHandler {
        void handleDirective(Directive directive);
    }

    public DcsResponseDispatcher(DialogRequestIdHandler dialogRequestIdHandler, IDirectiveHandler directiveHandler) {
        this.dialogRequestIdHandler = dialogRequestIdHandler;
        this.directiveHandler = directiveHandler;
    }

    @Override
    public void onResponseBody(DcsResponseBody responseBody) {
        final Directive directive = responseBody.getDirective();
        if (directive == null) {
            return;
        }
        String dialogRequestId = directive.header instanceof DialogRequestIdHeader
                ? ((DialogRequestIdHeader) directive.header).getDialogRequestId() : null;
        if (TextUtils.isEmpty(dialogRequestId) && !isSpeak(directive)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    directiveHandler.handleDirective(directive);
                }
            });
            return;
        }
        synchronized (this) {
            if (!TextUtils.isEmpty(dialogRequestId)
                    && !dialogRequestId.equals(dialogRequestIdHandler.getActiveDialogRequestId())) {
                LogUtil.dc(TAG, "drop directive of an old dialog: " + directive.getName());
                return;
            }
            dependentQueue.add(directive);
        }
        handler.post(dispatchRunnable);
    }

    @Override
    public void onAudioData(AudioData audioData) {
        synchronized (this) {
            audioDataMap.put(audioData.contentId, audioData);
        }
        handler.post(dispatchRunnable);
    }

    @Override
    public void onParseFailed(String errorMessage) {
        LogUtil.ec(TAG, "onParseFailed: " + errorMessage);
    }

    private void dispatchDependent() {
        while (true) {
            Directive directive;
            synchronized (this) {
                if (isBlocked || dependentQueue.isEmpty()) {
                    return;
                }
                directive = dependentQueue.peek();
                if (isSpeak(directive) && !attachAudio((SpeakPayload) directive.getPayload())) {
                    return;
                }
                dependentQueue.poll();
            }
            directiveHandler.handleDirective(directive);
        }
    }

    /**
     * @return false while the speak still waits for its audio
     */
    private boolean attachAudio(SpeakPayload payload) {
        if (TextUtils.isEmpty(payload.url) || payload.dcsStream != null) {
            return true;
        }
        String contentId = payload.url.startsWith("cid:") ? payload.url.substring(4) : payload.url;
        AudioData audioData = audioDataMap.remove(contentId);
        if (audioData == null) {
            return false;
        }
        payload.dcsStream = audioData.dcsStream;
        return true;
    }

    private boolean isSpeak(Directive directive) {
        return ApiConstants.Directives.Speak.NAME.equals(directive.getName())
                && directive.getPayload() instanceof SpeakPayload;
    }

    public synchronized void blockDependentQueue() {
        isBlocked = true;
    }

    public void unBlockDependentQueue() {
        synchronized (this) {
            isBlocked = false;
        }
        handler.post(dispatchRunnable);
    }

    /**
     * 依赖队列中是否还有待执行的 Speak 或 Listen
     */
    public synchronized boolean hasSpeakOrListen() {
        for (Directive directive : dependentQueue) {
            String name = directive.getName();
            if (ApiConstants.Directives.Speak.NAME.equals(name)
                    || VoiceInputApiConstants.Directives.Listen.NAME.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 丢弃队首等待音频的 Speak（其音频解码失败）
     */
    public synchronized void pollSpeak() {
        Directive directive = dependentQueue.peek();
        if (directive != null && isSpeak(directive)) {
            dependentQueue.poll();
        }
    }

    /**
     * 清空待执行的指令与音频并解除暂停
     */
    public synchronized void interruptDispatch() {
        dependentQueue.clear();
        audioDataMap.clear();
        isBlocked = false;
    }

    public void release() {
        interruptDispatch();
        handler.removeCallbacksAndMessages(null);
    }
}
