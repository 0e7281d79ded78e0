package com.baidu.duer.dcs.devicemodule.textinput;

import com.baidu.duer.dcs.androidsystemimpl.MainLooperHandler;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.devicemodule.textinput.TextInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.HashMap;

/**
 * 文本输入：以新的对话发送 TextInput 事件。等待回复期间占用对话通道（其余声音暂停），
 * 请求结束后延时释放；请求出错时交给 OnTextRequestErrorListener。
 */
public class TextInputDeviceModule extends BaseDeviceModule {
    private static final String TAG = "TextInputDeviceModule";
    /**
     * 请求结束后释放对话通道前的等待，回复中的 Speak 此时已在播报通道上排队
     */
    private static final long DIALOG_DEACTIVE_DELAY = 200L;

    private final IChannelMediaPlayer dialogMediaPlayer;
    private final IChannelMediaPlayer voiceOutputMediaPlayer;
    private final DialogRequestIdHandler dialogRequestIdHandler;
    private final DcsResponseDispatcher responseDispatcher;
    private final DcsFramework dcsFramework;
    private final String from;
    private final String clientId;
    private final MainLooperHandler handler;
    private Runnable dialogDeactiveRunnable;
    private OnTextRequestErrorListener onTextRequestErrorListener;

    public interface OnTextRequestErrorListener {
        void onTextRequestError(DcsErrorCode errorCode);
    }

    public TextInputDeviceModule(IChannelMediaPlayer dialogMediaPlayer,
                                 IChannelMediaPlayer voiceOutputMediaPlayer,
                                 IMessageSender messageSender,
                                 DialogRequestIdHandler dialogRequestIdHandler,
                                 DcsResponseDispatcher responseDispatcher,
                                 DcsFramework dcsFramework,
                                 String from,
                                 String clientId,
                                 MainLooperHandler handler) {
        super(TextInputApiConstants.NAMESPACE, messageSender);
        this.dialogMediaPlayer = dialogMediaPlayer;
        this.voiceOutputMediaPlayer = voiceOutputMediaPlayer;
        this.dialogRequestIdHandler = dialogRequestIdHandler;
        this.responseDispatcher = responseDispatcher;
        this.dcsFramework = dcsFramework;
        this.from = from;
        this.clientId = clientId;
        this.handler = handler;
    }

    public void sendTextInputEvent(String query) {
        removeActiveRunnable();
        // 新的对话：丢弃上一轮未执行的指令（停止播报不会解除队列的暂停），停止播报，占用对话通道
        responseDispatcher.interruptDispatch();
        voiceOutputMediaPlayer.stop();
        dialogMediaPlayer.setActive(true);
        initStatistics();

        DialogRequestIdHeader header = new DialogRequestIdHeader(TextInputApiConstants.NAMESPACE,
                TextInputApiConstants.Events.TextInput.NAME, dialogRequestIdHandler.createActiveDialogRequestId());
        messageSender.sendEvent(new Event(header, new TextInputPayload(query)), new IResponseListener() {
            @Override
            public void onSucceed(int rspStatus) {
                postDialogDeactive();
            }

            @Override
            public void onFailed(DcsErrorCode errorCode) {
                LogUtil.ec(TAG, "text request failed: " + errorCode);
                postDialogDeactive();
                if (onTextRequestErrorListener != null) {
                    onTextRequestErrorListener.onTextRequestError(errorCode);
                }
            }

            @Override
            public void onCancel() {
                postDialogDeactive();
            }
        });
    }

    /**
     * 与语音请求一样，统计记下请求的来源与位置
     */
    private void initStatistics() {
        IDCSStatistics statistics = (IDCSStatistics) Router.instance()
                .getComponent(IDCSStatistics.class.getSimpleName());
        if (statistics != null) {
            Location.LocationHandler locationHandler = dcsFramework.getLocation().getLocationHandler();
            statistics.init(from, clientId);
            statistics.initLocation(locationHandler == null ? "" : locationHandler.getGeoCoordinateSystem().toString(),
                    locationHandler == null ? 0 : locationHandler.getLongitude(),
                    locationHandler == null ? 0 : locationHandler.getLatitude(),
                    locationHandler == null ? "" : locationHandler.getCity());
        }
    }

    private void postDialogDeactive() {
        if (dialogDeactiveRunnable != null) {
            handler.removeCallbacks(dialogDeactiveRunnable);
            handler.postDelayed(dialogDeactiveRunnable, DIALOG_DEACTIVE_DELAY);
        }
    }

    public void removeActiveRunnable() {
        if (dialogDeactiveRunnable != null) {
            handler.removeCallbacks(dialogDeactiveRunnable);
        }
    }

    public void setDialogDeactiveRunnable(Runnable dialogDeactiveRunnable) {
        this.dialogDeactiveRunnable = dialogDeactiveRunnable;
    }

    public void setOnTextRequestErrorListener(OnTextRequestErrorListener listener) {
        this.onTextRequestErrorListener = listener;
    }

    @Override
    public ClientContext clientContext() {
        return null;
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                "TextInputDeviceModule cannot handle the directive");
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        return new HashMap<>();
    }

    @Override
    public void release() {
        removeActiveRunnable();
    }
}
