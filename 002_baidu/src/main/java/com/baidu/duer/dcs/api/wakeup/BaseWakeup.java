/*
 * Abstract base for wakeup engines. Subclasses implement startWakeup and stopWakeup, get the word
 * configuration through initWakeup, and report engine events by calling the protected fire
 * methods. Each fire method sends its event to every registered IWakeupListener. The listener list
 * is copy-on-write, so adding or removing a listener while an event is being delivered does not
 * change that delivery. getWakeUpArray turns the configured words into a lookup keyed by index, so
 * initWakeup must run first.
 */
package com.baidu.duer.dcs.api.wakeup;

import android.util.SparseArray;

import com.baidu.duer.kitt.WakeUpConfig;
import com.baidu.duer.kitt.WakeUpWord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wakeup引擎的基类，用于定义封装Wakeup API。
 */
public abstract class BaseWakeup {
    protected static final String TAG = BaseWakeup.class.getSimpleName();
    /**
     * 唤醒词的配置.
     */
    protected WakeUpConfig wakeUpConfig;

    /**
     * Copy-on-write so the fire methods can iterate without locking while other threads add or
     * remove listeners.
     */
    private List<IWakeupListener> wakeupListeners = new CopyOnWriteArrayList<IWakeupListener>();

    /**
     * 设置唤醒引擎的灵敏度参数。
     */
    public void setSensitivity(String sensitivity) {
    }

    /**
     * 设置唤醒引擎的高灵敏度参数。
     */
    public void setHighSensitivity(String highSensitivity) {
    }

    /**
     * 初始化Wakeup引擎。
     *
     * @param wakeUpConfig 唤醒词的配置。
     */
    public void initWakeup(WakeUpConfig wakeUpConfig) {
        this.wakeUpConfig = wakeUpConfig;
    }

    /**
     * 开始唤醒。
     */
    public abstract void startWakeup();

    /**
     * 停止唤醒。
     */
    public abstract void stopWakeup(IStopWakeupListener wakeupListener);

    /**
     * 资源释放。
     */
    public void release() {
        // Clears only the registered listeners; after this no fire method reaches any listener
        // until new ones are added.
        wakeupListeners.clear();
    }

    /**
     * 设置是否支持唤醒后续录音一次性识别.
     *
     * @param supportOneShot 开关
     */
    public void setSupportOneShot(boolean supportOneShot) {

    }

    public void addWakeupListener(IWakeupListener listener) {
        // Null listeners and listeners already in the list are ignored, so each listener gets an
        // event at most once.
        if (listener != null && !wakeupListeners.contains(listener)) {
            wakeupListeners.add(listener);
        }
    }

    public void removeWakeupListener(IWakeupListener listener) {
        if (listener != null && wakeupListeners.contains(listener)) {
            wakeupListeners.remove(listener);
        }
    }

    protected void fireOnWakeUpSucceed(WakeUpWord wakeupWord) {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onWakeupSucceed(wakeupWord);
        }
    }

    protected void fireOnInitWakeUpSucceed() {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onInitWakeUpSucceed();
        }
    }

    protected void fireOnInitWakeUpFailed(String errMsg) {
        for (IWakeupListener listener : wakeupListeners) {
            listener.onInitWakeUpFailed(errMsg);
        }
    }

    /**
     * 唤醒事件回调接口。可实现该接口后用户接入的Wakeup引擎可以发送对应回调事件。
     */
    public interface IWakeupListener {
        /**
         * 唤醒成功的事件。
         *
         * @param wakeUpWord 唤醒词的具体信息。
         */
        void onWakeupSucceed(WakeUpWord wakeUpWord);

        /**
         * 唤醒初始化成功的事件.
         */
        void onInitWakeUpSucceed();

        /**
         * 唤醒初始化失败的事件.
         *
         * @param errMsg 错误信息
         */
        void onInitWakeUpFailed(String errMsg);
    }

    /**
     * Keys each configured word by getIndex; if two words share an index, the later one replaces
     * the earlier. Throws a NullPointerException if initWakeup has not set wakeUpConfig.
     */
    protected SparseArray<WakeUpWord> getWakeUpArray() {
        SparseArray<WakeUpWord> wakeUpArray = new SparseArray<WakeUpWord>();
        for (WakeUpWord wakeUpWord : wakeUpConfig.getWakeUpWords()) {
            wakeUpArray.put(wakeUpWord.getIndex(), wakeUpWord);
        }
        return wakeUpArray;
    }
}
