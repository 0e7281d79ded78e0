/*
 * Abstract base for the client: subclasses supply connecting, sending, ending and cancelling
 * requests and loading network config. This base keeps the connection status, the listener lists,
 * one voice-end listener and a directive interceptor. Every fire method posts its loop to a
 * main-looper handler, so listeners are called on the UI thread after the caller returns,
 * whichever thread fired. release() marks the client released, drops posts still queued and clears
 * the listener lists.
 */
package com.baidu.duer.dcs.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract DcsClient.
 */
@KeepClassAll
public abstract class AbsDcsClient {
    public static final String TAG = "AbsDcsClient";

    /**
     * Bound to the main looper, so every callback posted through runOnUiThread runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken once when the object is built and returned unchanged by getContext().
     */
    private Context context = SystemServiceManager.getAppContext();

    /**
     * Volatile because setConnectionStatus may run on any thread while isConnected() reads it. It
     * starts as DISCONNECTED until a subclass reports otherwise.
     */
    private volatile IConnectionStatusListener.ConnectionStatus connectionStatus =
            IConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private volatile boolean released;

    /**
     * Copy-on-write lists let a posted loop go over a snapshot while other threads add or remove
     * listeners. A change made during a dispatch takes effect from the next dispatch.
     */
    private List<IConnectionStatusListener> connectionStatusListeners = new CopyOnWriteArrayList<>();
    private List<AudioExceptionListener> audioExceptionListeners = new CopyOnWriteArrayList<>();
    private List<IDcsRequestBodySentListener> requestBodySentListeners = new CopyOnWriteArrayList<>();
    private List<IVolumeListener> volumeListeners = new CopyOnWriteArrayList<>();
    private List<IVoiceErrorListener> voiceErrorListeners = new CopyOnWriteArrayList<>();

    /**
     * A single slot: each setVoiceEndListener call replaces the previous listener, and release()
     * does not clear it.
     */
    private IVoiceEndListener voiceEndListener;

    /**
     * Protected so subclasses can read whatever setDirectiveInterceptor stored. Stays null until
     * it is set.
     */
    protected IDirectiveIntercepter interceptor;

    /**
     * start connect server.
     */
    public abstract void startConnect();

    /**
     * end connect server.
     */
    public abstract void endConnect();

    /**
     * send request.
     *
     * @param dcsRequestBody dcsRequestBody
     * @param requestAttachment requestAttachment
     * @param properties properties
     * @param responseListener request response listener
     * @return request id
     */
    public abstract String sendRequest(DcsRequestBody dcsRequestBody,
                                     RequestAttachment requestAttachment,
                                     HashMap<String, Object> properties,
                                     IResponseListener responseListener);

    /**
     * send request by requestId.
     *
     * @param requestId requestId
     * @param responseListener responseListener
     */
    public abstract void sendRequest(String requestId, IResponseListener responseListener);

    /**
     * end request.
     *
     * @param requestId requestId
     * @param responseListener responseListener
     */
    public abstract void endRequest(String requestId, IResponseListener responseListener);

    /**
     * cancel request.
     *
     * @param requestId requestId
     * @param responseListener responseListener
     */
    public abstract void cancelRequest(String requestId, IResponseListener responseListener);

    /**
     * has speak or listen directive.
     *
     * @return boolean
     */
    public abstract boolean hasSpeakOrListenDirective();

    /**
     * load network config data.
     */
    public abstract void loadNetworkConfig();

    /**
     * get handler.
     *
     * @return handler
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * get context.
     *
     * @return context
     */
    public Context getContext() {
        return context;
    }

    /**
     * set connection status.
     *
     * @param connectionStatus connectionStatus
     */
    public void setConnectionStatus(IConnectionStatusListener.ConnectionStatus connectionStatus) {
        // The field is written before the post, so getConnectionStatus() returns the new value at
        // once while listeners hear it later. Every call notifies, even when the status has not
        // changed.
        this.connectionStatus = connectionStatus;
        this.fireConnectionStatus(connectionStatus);
    }

    /**
     * get connection status.
     *
     * @return connectionStatus
     */
    public IConnectionStatusListener.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * is connected.
     *
     * @return boolean
     */
    public boolean isConnected() {
        return connectionStatus == IConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    /**
     * add connection status listener.
     *
     * @param connectionStatusListener connectionStatusListener
     */
    public void addConnectionStatusListener(IConnectionStatusListener connectionStatusListener) {
        // Duplicates are skipped by equals(). A null can be added once, and each fire loop skips
        // null entries.
        if (!connectionStatusListeners.contains(connectionStatusListener)) {
            connectionStatusListeners.add(connectionStatusListener);
        }
    }

    /**
     * remove connection status listener.
     *
     * @param connectionStatusListener connectionStatusListener
     */
    public void removeConnectStatusListeners(IConnectionStatusListener connectionStatusListener) {
        connectionStatusListeners.remove(connectionStatusListener);
    }

    /**
     * add DCS request body listener.
     *
     * @param requestBodySentListener DCSRequestBodySentListener
     */
    public void addRequestBodySentListener(IDcsRequestBodySentListener requestBodySentListener) {
        if (!requestBodySentListeners.contains(requestBodySentListener)) {
            requestBodySentListeners.add(requestBodySentListener);
        }
    }

    /**
     * remove DCS request body listener.
     *
     * @param requestBodySentListener requestBodySentListener
     */
    public void removeRequestBodySentListener(IDcsRequestBodySentListener requestBodySentListener) {
        this.requestBodySentListeners.remove(requestBodySentListener);
    }

    /**
     * add audio exception listener.
     *
     * @param audioExceptionListener audioExceptionListener
     */
    public void addAudioExceptionListener(AudioExceptionListener audioExceptionListener) {
        if (!audioExceptionListeners.contains(audioExceptionListener)) {
            this.audioExceptionListeners.add(audioExceptionListener);
        }
    }

    /**
     * remove audio exception listener.
     *
     * @param audioExceptionListener audioExceptionListener
     */
    public void removeAudioExceptionListener(AudioExceptionListener audioExceptionListener) {
        this.audioExceptionListeners.remove(audioExceptionListener);
    }

    /**
     * add volume listener.
     *
     * @param volumeListener volumeListener
     */
    public void addVolumeListener(IVolumeListener volumeListener) {
        if (!volumeListeners.contains(volumeListener)) {
            volumeListeners.add(volumeListener);
        }
    }

    /**
     * remove volume listener.
     *
     * @param volumeListener volumeListener
     */
    public void removeVolumeListemner(IVolumeListener volumeListener) {
        volumeListeners.remove(volumeListener);
    }

    /**
     * add voice error listener.
     *
     * @param voiceErrorListener voiceErrorListener
     */
    @Deprecated
    public void addVoiceErrorListener(IVoiceErrorListener voiceErrorListener) {
        // Unlike the other add methods there is no contains() check, so a listener added twice
        // gets each voice error twice.
        voiceErrorListeners.add(voiceErrorListener);
    }

    /**
     * set voice end listener.
     *
     * @param voiceEndListener voiceEndListener
     */
    public void setVoiceEndListener(IVoiceEndListener voiceEndListener) {
        this.voiceEndListener = voiceEndListener;
    }

    /**
     * set directive interceptor.
     *
     * @param directiveInterceptor directiveInterceptor
     */
    public void setDirectiveInterceptor(IDirectiveIntercepter directiveInterceptor) {
        this.interceptor = directiveInterceptor;
    }

    /**
     * Always posts, even when already on the main thread, so the runnable never runs inline and
     * runs after whatever is already queued.
     */
    public final void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    public void release() {
        // Set before the queue is cleared, so code that checks isReleased() sees the flag even if
        // it runs while this method is still clearing.
        this.released = true;
        // The null token removes every pending callback and message on this handler, so
        // notifications fired before release but not yet run are never delivered.
        handler.removeCallbacksAndMessages(null);
        connectionStatusListeners.clear();
        audioExceptionListeners.clear();
        requestBodySentListeners.clear();
        volumeListeners.clear();
        voiceErrorListeners.clear();
    }

    /**
     * isReleased.
     *
     * @return boolean
     */
    public boolean isReleased() {
        return released;
    }

    /**
     * AudioException.
     */
    @KeepClassAll
    public interface AudioExceptionListener {
        void onAudioException(String audioExceptionMessage);
    }

    /**
     * fireOnAudioException.
     *
     * @param audioExceptionMessage audioExceptionMessage
     */
    protected void fireOnAudioException(final String audioExceptionMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the list when the runnable runs, not when it is posted. A listener removed
                // in between is not called.
                for (AudioExceptionListener audioExceptionListener : audioExceptionListeners) {
                    if (audioExceptionListener != null) {
                        audioExceptionListener.onAudioException(audioExceptionMessage);
                    }
                }
            }
        });
    }

    private void fireConnectionStatus(final IConnectionStatusListener.ConnectionStatus connectStatus) {
        // Called only from setConnectionStatus. connectStatus is captured, so listeners get the
        // status from that call even if a later call has changed the field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (IConnectionStatusListener connectionStatusListener : connectionStatusListeners) {
                    if (connectionStatusListener != null) {
                        connectionStatusListener.onConnectStatus(connectStatus);
                    }
                }
            }
        });
    }

    /**
     * DCSRequestBody.
     */
    protected void fireRequestBodySent(final DcsRequestBody dcsRequestBody) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (IDcsRequestBodySentListener dcsRequestBodySentListener : requestBodySentListeners) {
                    if (dcsRequestBodySentListener != null) {
                        dcsRequestBodySentListener.onDcsRequestBody(dcsRequestBody);
                    }
                }
            }
        });
    }

    /**
     * parse end listener.
     */
    @KeepClassAll
    public interface IParseEndListener {
        void onEnd(boolean success);
    }

    /**
     * fire voice end.
     */
    protected void fireVoiceEnd() {
        // Checked twice. The outer check avoids posting when no listener is set. The inner check
        // reads the field again when the runnable runs, so a listener cleared in between is not
        // called, and one swapped in is called instead.
        if (voiceEndListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (voiceEndListener != null) {
                        voiceEndListener.onVoiceEnd();
                    }
                }
            });
        }
    }

    /**
     * VolumeListener.
     */
    @KeepClassAll
    public interface IVolumeListener {
        void onVolume(int volume, int volumePercent);
    }

    /**
     * volume listener.
     *
     * @param volume db volume
     * @param volumePercent volume percent
     */
    protected void fireVolume(final int volume, final int volumePercent) {
        // volume and volumePercent are copied into the runnable, so each post delivers its own
        // pair even if several are queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (IVolumeListener volumeListener : volumeListeners) {
                    if (volumeListener != null) {
                        volumeListener.onVolume(volume, volumePercent);
                    }
                }
            }
        });
    }
    /**
     * VoiceErrorListener.
     */
    @KeepClassAll
    public interface IVoiceErrorListener {
        void onVoiceError(int error, int errorSub);
    }

    /**
     * error listener.
     *
     * @param error error
     * @param errorSub errorSub
     */
    protected void fireVoiceError(final int error, final int errorSub) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (IVoiceErrorListener voiceErrorListener : voiceErrorListeners) {
                    if (voiceErrorListener != null) {
                        voiceErrorListener.onVoiceError(error, errorSub);
                    }
                }
            }
        });
    }

    /**
     * voice end listener.
     */
    @KeepClassAll
    public interface IVoiceEndListener {
        void onVoiceEnd();
    }

}
