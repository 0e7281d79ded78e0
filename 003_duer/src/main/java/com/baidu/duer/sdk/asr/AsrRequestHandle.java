/*
 * Process-wide singleton that coordinates offline recognition with directive handling per dialog
 * request id. addOfflineTask registers a ReqInfo for an id, and directives for that id can be held
 * in its list while offline recognition runs. offlineAsrResult then settles the id: on success it
 * drops the queue and sends an exited event; on failure it replays the queue through dcsFramework
 * in order and forgets the id. setDcsFramework must run before a failure result for held
 * directives to be handled rather than discarded.
 */
package com.baidu.duer.sdk.asr;

import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.message.Directive;
import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.duer.sdk.DcsSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsrRequestHandle {
    final static String TAG = "AsrRequestHandle";
    final static Object mLock = new Object();
    /**
     * Exposes the lock used by offlineAsrResult and setCurrentDialogRequestId, so other code can
     * hold the same lock around its own reads or queueing.
     */
    public static Object getmLock() {
        return mLock;
    }

    /**
     * The holder class is initialized on first getInstance call, and JVM class initialization
     * makes that creation happen once.
     */
    private static class InstanceHolder {

        private static final AsrRequestHandle INSTANCE = new AsrRequestHandle();
    }

    public static AsrRequestHandle getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Per-request state; the list is a synchronized wrapper, so each single add or remove is
     * atomic on its own.
     */
    public class ReqInfo {
        boolean offlineIsSucess = false;
        List<Directive> directiveList = Collections.synchronizedList(new ArrayList<Directive>());

        public boolean isOfflineIsSucess() {
            return offlineIsSucess;
        }

        public void setOfflineIsSucess(boolean offlineIsSucess) {
            this.offlineIsSucess = offlineIsSucess;
        }

        public List<Directive> getDirectiveList() {
            return directiveList;
        }

    }

    /**
     * Keyed by dialog request id; a success result leaves the entry in place with an empty list
     * and the flag set, while a failure result removes it.
     */
    Map<String, ReqInfo> requestMap = Collections.synchronizedMap(new HashMap<String, ReqInfo>());
    String currentDialogRequestId;
    boolean isOffWorking;


    DcsFramework dcsFramework;

    public void setDcsFramework(DcsFramework dcsFramework) {
        this.dcsFramework = dcsFramework;
    }

    /**
     * Replaces any existing entry for the same id, discarding its held directives and success
     * flag.
     */
    public void addOfflineTask(String dialogRequestId) {
        LogUtil.i(TAG, "addOfflineTask : dialogRequestId="+dialogRequestId);
        requestMap.put(dialogRequestId, new ReqInfo());
    }


    /**
     * Returns null for an unknown id or for one already removed by a failure result.
     */
    public ReqInfo getReqInfoWithDialogId(String dialogRequestId) {
        return requestMap.get(dialogRequestId);
    }

    public String getCurrentDialogRequestId() {
        return currentDialogRequestId;
    }

    public void setCurrentDialogRequestId(String currentDialogRequestId) {
        LogUtil.i(TAG, "setCurrentDialogRequestId : dialogRequestId="+currentDialogRequestId);
        synchronized (mLock){
            this.currentDialogRequestId = currentDialogRequestId;
        }
    }

    public boolean isOffWorking() {
        return isOffWorking;
    }

    public void setOffWorking(boolean offWorking) {
        LogUtil.i(TAG, "setOffWorking : offWorking="+offWorking);
        isOffWorking = offWorking;
    }


    public void offlineAsrResult(String dialogRequestId, boolean isSucess) {
        synchronized (mLock){
        LogUtil.i(TAG, "offlineAsrResult : dialogRequestId=" + dialogRequestId +" isSucess="+isSucess);
        // An id with no entry is ignored entirely: no exit event, no replay, and the current id is
        // left unchanged.
        ReqInfo reqInfo = requestMap.get(dialogRequestId);

        if (reqInfo != null) {
            if (isSucess) {
                //离线语音成功，取消离线语音相关状态，不用再处理队列里面的任务了。
                reqInfo.setOfflineIsSucess(true);
                // Held directives are dropped because the offline result already answered the
                // request.
                reqInfo.getDirectiveList().clear();
                //通知离线退出语音识别。
                DcsSDK.getInstance().getSystemDeviceModule().sendExitedEvent();


            } else {
                //依次执行未执行的任务
                while (reqInfo.getDirectiveList() != null && reqInfo.getDirectiveList().size() > 0) {
                    // Removing index 0 each pass replays directives in the order they were queued;
                    // if dcsFramework is null each one is still removed and so lost.
                    Directive directive = reqInfo.getDirectiveList().remove(0);
                    if (dcsFramework != null) {
                        dcsFramework.handleDirectiveCore(directive);
                    }
                }
                //清除内存
                requestMap.remove(dialogRequestId);
                // Cleared to an empty string rather than null, and only on the failure path.
                currentDialogRequestId = "";
            }

        }
        }
    }
}
