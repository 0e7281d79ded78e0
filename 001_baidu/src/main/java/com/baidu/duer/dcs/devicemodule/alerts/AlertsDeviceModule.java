package com.baidu.duer.dcs.devicemodule.alerts;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.duer.dcs.androidsystemimpl.alert.AlertMediaPlayerImpl;
import com.baidu.duer.dcs.androidsystemimpl.alert.PreferenceAlertStorage;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.devicemodule.alerts.message.Alert;
import com.baidu.duer.dcs.devicemodule.alerts.message.AlertPayload;
import com.baidu.duer.dcs.devicemodule.alerts.message.AlertsStatePayload;
import com.baidu.duer.dcs.devicemodule.alerts.message.SetAlertPayload;
import com.baidu.duer.dcs.systeminterface.AlertStorage;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 闹钟与提醒：SetAlert、DeleteAlert 设定和删除闹钟（经 AlertStorage 保存，重启后恢复），
 * 到时在闹钟音频流上响铃，响铃期间占用闹钟通道（音频通道暂停），响完即删除。
 * setPauseAll(true) 暂停响铃，此时到时的闹钟等到 setPauseAll(false) 再响。
 */
public class AlertsDeviceModule extends BaseDeviceModule {
    private static final String TAG = "AlertsDeviceModule";
    private static final String ALERT_SOUND_URL = "assets://alert.wav";
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final IChannelMediaPlayer alertChannelMediaPlayer;
    private final IMediaPlayer alertMediaPlayer;
    private final AlertStorage alertStorage = new PreferenceAlertStorage();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Alert> alerts = new CopyOnWriteArrayList<>();
    private final LinkedList<Alert> dueAlerts = new LinkedList<>();
    private final List<IAlertListener> alertListeners = new CopyOnWriteArrayList<>();
    private volatile Alert activeAlert;
    private boolean isPauseAll;

    public interface IAlertListener {
        void onAlertStarted(String token);
    }

    public AlertsDeviceModule(IChannelMediaPlayer alertChannelMediaPlayer, AlertMediaPlayerImpl alertMediaPlayer,
                              IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE, messageSender);
        this.alertChannelMediaPlayer = alertChannelMediaPlayer;
        this.alertMediaPlayer = alertMediaPlayer;
        alertMediaPlayer.addMediaPlayerListener(new IMediaPlayer.SimpleMediaPlayerListener() {
            @Override
            public void onStopped() {
                finishActiveAlert();
            }

            @Override
            public void onCompletion() {
                finishActiveAlert();
            }

            @Override
            public void onError(String error, IMediaPlayer.ErrorType errorType) {
                LogUtil.ec(TAG, "alert sound error: " + error);
                finishActiveAlert();
            }
        });
        alertStorage.loadAlerts(new AlertStorage.LoadCallback() {
            @Override
            public void onSucceed(List<Alert> loadedAlerts) {
                for (Alert alert : loadedAlerts) {
                    schedule(alert);
                }
            }

            @Override
            public void onFailed(String error) {
                LogUtil.ec(TAG, "loadAlerts: " + error);
            }
        });
    }

    @Override
    public ClientContext clientContext() {
        Header header = new Header(ApiConstants.NAMESPACE, ApiConstants.Events.AlertsState.NAME);
        Alert alert = activeAlert;
        List<Alert> activeAlerts = alert == null ? Collections.<Alert>emptyList() : Collections.singletonList(alert);
        return new ClientContext(header, new AlertsStatePayload(new ArrayList<>(alerts), activeAlerts));
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        String name = directive.getName();
        if (ApiConstants.Directives.SetAlert.NAME.equals(name)) {
            setAlert((SetAlertPayload) directive.getPayload());
        } else if (ApiConstants.Directives.DeleteAlert.NAME.equals(name)) {
            deleteAlert(((AlertPayload) directive.getPayload()).token);
        } else {
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "AlertsDeviceModule cannot handle the directive");
        }
    }

    private void setAlert(SetAlertPayload payload) {
        Alert old = findAlert(payload.token);
        if (old != null) {
            removeAlert(old);
        }
        if (!schedule(new Alert(payload.token, payload.type, payload.scheduledTime))) {
            sendEvent(ApiConstants.Events.SetAlertFailed.NAME, payload.token);
            return;
        }
        saveAlerts(ApiConstants.Events.SetAlertSucceeded.NAME, ApiConstants.Events.SetAlertFailed.NAME,
                payload.token);
    }

    private void deleteAlert(String token) {
        Alert alert = findAlert(token);
        if (alert == null) {
            sendEvent(ApiConstants.Events.DeleteAlertFailed.NAME, token);
            return;
        }
        removeAlert(alert);
        saveAlerts(ApiConstants.Events.DeleteAlertSucceeded.NAME, ApiConstants.Events.DeleteAlertFailed.NAME,
                token);
    }

    /**
     * @return false 时 scheduledTime 不是 ISO 8601 时间
     */
    private boolean schedule(final Alert alert) {
        long time;
        try {
            time = new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(alert.scheduledTime).getTime();
        } catch (ParseException | NullPointerException e) {
            LogUtil.ec(TAG, "bad scheduledTime: " + alert.scheduledTime);
            return false;
        }
        alerts.add(alert);
        // 错过的闹钟（如应用未运行时到时）立即响
        long delay = Math.max(0, time - System.currentTimeMillis());
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                dueAlerts.add(alert);
                soundNextAlert();
            }
        }, alert, SystemClock.uptimeMillis() + delay);
        return true;
    }

    private void removeAlert(Alert alert) {
        handler.removeCallbacksAndMessages(alert);
        alerts.remove(alert);
        dueAlerts.remove(alert);
        if (alert == activeAlert) {
            alertMediaPlayer.stop();
        }
    }

    private Alert findAlert(String token) {
        for (Alert alert : alerts) {
            if (alert.token != null && alert.token.equals(token)) {
                return alert;
            }
        }
        return null;
    }

    private void soundNextAlert() {
        if (isPauseAll || activeAlert != null || dueAlerts.isEmpty()) {
            return;
        }
        Alert alert = dueAlerts.poll();
        activeAlert = alert;
        alertChannelMediaPlayer.setActive(true);
        alertMediaPlayer.play(new IMediaPlayer.MediaResource(ALERT_SOUND_URL));
        sendEvent(ApiConstants.Events.AlertStarted.NAME, alert.token);
        for (IAlertListener listener : alertListeners) {
            listener.onAlertStarted(alert.token);
        }
    }

    /**
     * 响铃结束（响完、被停止或出错）：闹钟完成，删除并保存，释放闹钟通道
     */
    private void finishActiveAlert() {
        Alert alert = activeAlert;
        if (alert == null) {
            return;
        }
        activeAlert = null;
        alerts.remove(alert);
        saveAlerts(null, null, alert.token);
        alertChannelMediaPlayer.setActive(false);
        sendEvent(ApiConstants.Events.AlertStopped.NAME, alert.token);
        soundNextAlert();
    }

    private void saveAlerts(final String succeededEvent, final String failedEvent, final String token) {
        alertStorage.saveAlerts(new ArrayList<>(alerts), new AlertStorage.SaveCallback() {
            @Override
            public void onSucceed() {
                if (succeededEvent != null) {
                    sendEvent(succeededEvent, token);
                }
            }

            @Override
            public void onFailed(String error) {
                LogUtil.ec(TAG, "saveAlerts: " + error);
                if (failedEvent != null) {
                    sendEvent(failedEvent, token);
                }
            }
        });
    }

    private void sendEvent(String name, String token) {
        Header header = new MessageIdHeader(ApiConstants.NAMESPACE, name);
        messageSender.sendEvent(new Event(header, new AlertPayload(token)), null);
    }

    /**
     * 暂停或继续响铃；暂停期间到时的闹钟在继续后再响
     */
    public void setPauseAll(boolean isPauseAll) {
        this.isPauseAll = isPauseAll;
        if (activeAlert == null) {
            soundNextAlert();
        } else if (isPauseAll) {
            alertMediaPlayer.pause();
        } else {
            alertMediaPlayer.resume();
        }
    }

    public void addAlertListener(IAlertListener listener) {
        alertListeners.add(listener);
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        HashMap<String, Class<?>> hashMap = new HashMap<>();
        hashMap.put(getNameSpace() + ApiConstants.Directives.SetAlert.NAME, SetAlertPayload.class);
        hashMap.put(getNameSpace() + ApiConstants.Directives.DeleteAlert.NAME, AlertPayload.class);
        return hashMap;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        alertListeners.clear();
        alertMediaPlayer.release();
    }
}
