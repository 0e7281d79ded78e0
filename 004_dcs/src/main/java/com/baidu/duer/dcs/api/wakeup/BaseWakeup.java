/*
 * Defines the common base for wake-word engines. Subclasses implement startWakeup and stopWakeup
 * and receive their configuration through initWakeup. They report results by calling the protected
 * fire methods, each of which forwards one event to every registered IWakeupListener in
 * registration order. Listeners live in a copy-on-write list, so each dispatch iterates a
 * snapshot, and a callback may add or remove listeners without disturbing the loop in progress.
 */
package com.baidu.duer.dcs.api.wakeup;

import android.util.SparseArray;

import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@KeepClassAll
public abstract class BaseWakeup {
    protected static final String TAG = "BaseWakeup";
    private List<IWakeupListener> wakeupListeners = new CopyOnWriteArrayList<>();
    protected WakeUpConfig wakeUpConfig;

    /**
     * Empty by default; an engine that supports tuning overrides these setters, and
     * setSupportOneShot below works the same way.
     */
    public void setSensitivity(String sensitivity){};
    public void setHighSensitivity(String highSensitivity){};

    public void initWakeup(WakeUpConfig wakeUpConfig) {
        this.wakeUpConfig = wakeUpConfig;
    }

    public abstract void startWakeup();

    public abstract void stopWakeup(IStopWakeupListener listener);

    /**
     * Only drops the listeners; wakeUpConfig is left as it was, so getWakeUpArray still sees the
     * last config.
     */
    public void release() {
        wakeupListeners.clear();
    }

    public void setSupportOneShot(boolean isSupportOneShot) {};

    public void addWakeupListener(IWakeupListener wakeupListener) {
        // Ignores null and any listener already present by equals, so repeated registration adds
        // nothing.
        if (wakeupListener != null && !wakeupListeners.contains(wakeupListener)) {
            wakeupListeners.add(wakeupListener);
        }
    }

    public void removeWakeupListener(IWakeupListener wakeupListener) {
        // Removing a null or unregistered listener does nothing.
        if (wakeupListener != null && wakeupListeners.contains(wakeupListener)) {
            wakeupListeners.remove(wakeupListener);
        }
    }

    protected void fireOnWakeUpSucceed(WakeUpWord word) {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onWakeupSucceed(word);
        }
    }

    protected void fireOnWakeUpFailed(DcsErrorCode error) {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onWakeupFailed(error);
        }
    }

    protected void fireOnInitWakeUpSucceed() {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onInitWakeUpSucceed();
        }
    }

    protected void fireOnInitWakeUpFailed(String error) {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onInitWakeUpFailed(error);
        }
    }

    /**
     * WakeUpWord列表，根据word.getIndex() 返回对应的 WakeUpWord
     */
    protected SparseArray<WakeUpWord> getWakeUpArray() {
        // Requires initWakeup to have been called first, otherwise wakeUpConfig is null. Words
        // that share an index collapse: for indexes 1, 2, 1 the array ends with two keys, and key
        // 1 maps to the third word.
        SparseArray<WakeUpWord> wakeUpArray = new SparseArray<WakeUpWord>();
        for (WakeUpWord word : wakeUpConfig.getWakeUpWords()) {
            wakeUpArray.put(word.getIndex(), word);
        }
        return wakeUpArray;
    }

    @KeepClassAll
    public interface IWakeupListener {
        void onInitWakeUpSucceed();

        void onInitWakeUpFailed(String errMsg);

        void onWakeupSucceed(WakeUpWord word);

        void onWakeupFailed(DcsErrorCode error);
    }
}
