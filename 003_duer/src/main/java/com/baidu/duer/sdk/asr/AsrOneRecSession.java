/*
 * Holds the mutable state of one recognition session: the accumulated result text, the AsrParam in
 * force, flags for whether online recognition started and succeeded, flags tracing an
 * offline-first attempt (started, finished, succeeded, failed), and a work status. Fields are
 * package-visible as well as exposed through accessors, so same-package code may read them
 * directly. resetSesseion returns all of it to the idle state between sessions; nothing here is
 * synchronized.
 */
package com.baidu.duer.sdk.asr;

/**
 * 有助于管理一次会话中涉及到的变量数据
 */

public class AsrOneRecSession {

    StringBuffer asrStrBuffer = new StringBuffer();
    AsrInterface.AsrParam currentAsrParam = new AsrInterface.AsrParam();
    boolean isStartOnline = false;
    /**
     * Starts true on construction, but resetSesseion sets it false, so its value before the first
     * reset differs from its value after any reset.
     */
    boolean isOnlineSucess = true;
    boolean isPriorOfflineSucess = false;
    boolean isPriorOfflineStart = false;
    boolean isPriorOfflineFinish = false;
    boolean isPriorOfflineFail = false;
    /**
     * Null until set or reset; a reset sets it to RECOGNIZED, so a reset session reads as not
     * recognizing.
     */
    WorkStatus workStatus;

    /**
     * 识别阶段状态
     */
    public enum WorkStatus {
        /**
         * 识别中
         */
        WORK_STATUS_RECOGNIZEING,

        /**
         * 识别完成
         */
        WORK_STATUS_RECOGNIZED,
    }

    public boolean isStartOnline() {
        return isStartOnline;
    }

    public void setStartOnline(boolean startOnline) {
        isStartOnline = startOnline;
    }

    public boolean isPriorOfflineStart() {
        return isPriorOfflineStart;
    }

    public void setPriorOfflineStart(boolean priorOfflineStart) {
        isPriorOfflineStart = priorOfflineStart;
    }

    public boolean isPriorOfflineFinish() {
        return isPriorOfflineFinish;
    }

    public void setPriorOfflineFinish(boolean priorOfflineFinish) {
        isPriorOfflineFinish = priorOfflineFinish;
    }

    public boolean isPriorOfflineFail() {
        return isPriorOfflineFail;
    }

    public void setPriorOfflineFail(boolean priorOfflineFail) {
        isPriorOfflineFail = priorOfflineFail;
    }

    public boolean isPriorOfflineSucess() {
        return isPriorOfflineSucess;
    }

    public void setPriorOfflineSucess(boolean priorOfflineSucess) {
        isPriorOfflineSucess = priorOfflineSucess;
    }

    public StringBuffer getAsrStrBuffer() {
        return asrStrBuffer;
    }

    public void setAsrStrBuffer(StringBuffer asrStrBuffer) {
        // Replacing the buffer means a later reset empties whichever buffer was handed in here, in
        // place.
        this.asrStrBuffer = asrStrBuffer;
    }

    public AsrInterface.AsrParam getCurrentAsrParam() {
        return currentAsrParam;
    }

    public void setCurrentAsrParam(AsrInterface.AsrParam currentAsrParam) {
        this.currentAsrParam = currentAsrParam;
    }

    public WorkStatus getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(WorkStatus workStatus) {
        this.workStatus = workStatus;
    }

    public boolean isOnlineSucess() {
        return isOnlineSucess;
    }

    public void setOnlineSucess(boolean onlineSucess) {
        isOnlineSucess = onlineSucess;
    }

    public void resetSesseion() {
        // Clears in place rather than allocating, so a buffer obtained earlier from
        // getAsrStrBuffer stays the same object but becomes empty.
        asrStrBuffer.delete(0, asrStrBuffer.length());
        // A new AsrParam restores online mode with null offline slots.
        currentAsrParam = new AsrInterface.AsrParam();
        isStartOnline = false;
        workStatus = WorkStatus.WORK_STATUS_RECOGNIZED;
        isOnlineSucess = false;
        isPriorOfflineSucess = false;
        isPriorOfflineStart = false;
        isPriorOfflineFinish = false;
        isPriorOfflineFail = false;
    }

}
