/*
 * Collects behavior events and flows, decides whether each goes out at once or in a later batch,
 * and uploads them through an ICESUploader. Events are held in pendingEvents and flushed to
 * CesDatabase, while priority-mode events go to BehaviorFileAdapter files. Each upload payload is
 * built as an UploadData, written Base64-encoded to a file under "senddir" named by the MD5 of its
 * JSON, and recorded in the database before it is handed to CESManager. Upload timers and the
 * daily real-time count are kept in fields and mirrored to CesPreferences so they survive
 * restarts. Concurrent uploads are throttled on the uploader's monitor through activeUploads.
 */
package com.baidu.duer.dcs.ces;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.duer.dcs.ces.storage.BehaviorFileAdapter;
import com.baidu.duer.dcs.ces.storage.CesDatabase;
import com.baidu.duer.dcs.ces.util.Base64InputStream;
import com.baidu.duer.dcs.ces.util.Base64OutputStream;
import com.baidu.duer.dcs.ces.util.CesPreferences;
import com.baidu.duer.dcs.ces.util.Md5Utils;
import com.baidu.duer.dcs.ces.util.StringUtils;
import com.baidu.duer.dcs.ces.config.CesConfig;
import com.baidu.duer.dcs.ces.config.CesDebugLog;
import com.baidu.duer.dcs.ces.event.EventData;
import com.baidu.duer.dcs.ces.event.FileData;
import com.baidu.duer.dcs.ces.event.FlowData;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.ces.event.IUploadCallback;
import com.baidu.duer.dcs.ces.event.UploadData;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责事件添加/更新数据库、读取数据库上传数据等
 */
public class CesBehaviorModel {

    /**
     * When true, skips the upload-interval checks and the real-time quota, and switches some paths
     * to collect all data or extra logging.
     */
    private final static boolean DEBUG = CesConfig.DEBUG;

    /**
     * Number of uploads handed to the uploader whose callback has not yet run; once it goes above
     * 3, new callers wait on the uploader monitor.
     */
    private AtomicInteger activeUploads = new AtomicInteger();

    /**
     * In-memory batch of non-real-time events; written to the database once it holds 10 events,
     * and before any step that reads from or ends flows in the database.
     */
    private List<EventData> pendingEvents;

    private CesDatabase database;

    private Context context;

    private UploadPolicy uploadPolicy;

    /**
     * Wall-clock time in ms of the last non-real-time upload pass, persisted as
     * "ubc_last_upload_non_real" and compared with the policy's upload interval.
     */
    private long lastUploadNonRealTime;

    /**
     * Start of the current 24-hour real-time quota window in ms, persisted so the window survives
     * restarts.
     */
    private long resetRealTimeCountTime;

    /**
     * Real-time uploads made in the current window; checkRealTimeLimit refuses further ones from
     * 22000 on.
     */
    private int realTimeCount;

    /**
     * Time in ms of the last full upload; uploadAllData runs at most once per 1800000 ms (30
     * minutes) outside DEBUG.
     */
    private long lastUploadAllTime;

    /**
     * Per-level lists filled lazily by initCache from the database; SparseArray keeps keys
     * ascending, so valueAt(0) is always the entry with the smallest level.
     */
    private SparseArray<ArrayList> cacheByLevel;

    /**
     * Last collection time per level, keyed "ubc_last_upload_time_level_" plus the level; held
     * only in memory and set to 0 in initCache, so every level is due on the first pass after
     * start.
     */
    private HashMap<String, Long> lastUploadTimeByLevel;

    private ICESUploader uploader;

    private BehaviorFileAdapter fileDataStore;

    /**
     * Restores the persisted timers and count before handing this model to UploadPolicy.init, so
     * the policy sees a fully built model.
     */
    CesBehaviorModel(Context context) {
        this.context = context;
        database = new CesDatabase(context);
        fileDataStore = new BehaviorFileAdapter(context);
        uploader = CES.getCESContext().newCESUploaderInstance();
        pendingEvents = new ArrayList<>(10);

        CesPreferences pres = CesPreferences.getInstance();
        lastUploadAllTime = pres.getLong("ubc_last_upload_all_time", 0L);
        lastUploadNonRealTime =
                pres.getLong("ubc_last_upload_non_real", 0L);
        resetRealTimeCountTime = pres.getLong(
                "ubc_reset_real_time_count_time", 0L);
        realTimeCount = pres.getInt("ubc_real_time_count", 0);
        uploadPolicy = UploadPolicy.getInstance();
        uploadPolicy.init(this, context);
    }

    /**
     * 初始化每个level对应的缓存列表
     */
    private void initCache() {
        // initCache is idempotent; later callers reuse the first fill.
        if (cacheByLevel != null) {
            return;
        }
        LogUtil.dc("CESBehaviorModel", "BehaviorModel initCache");
        cacheByLevel = new SparseArray<>();
        database.fillLevelCache(cacheByLevel);
        lastUploadTimeByLevel = new HashMap<>();
        // minLevel becomes the first nonzero key in ascending order; for keys {0, 5, 15} it is 5,
        // and with only key 0 it stays 0.
        int minLevel = 0;
        for (int i = 0; i < cacheByLevel.size(); ++i) {
            int level = cacheByLevel.keyAt(i);
            if (level != 0) {
                if (minLevel == 0) {
                    minLevel = level;
                }
            }
            lastUploadTimeByLevel.put("ubc_last_upload_time_level_"
                    + level, 0L);
        }
        uploadPolicy.setMinLevel(minLevel);
    }

    /**
     * 处理事件，根据是否实时，是否优先级实时
     * @param event 实时/非实时行为数据
     */
    void handleEvent(EventData event) {
        // An event counts as real-time only if it is not a step of another flow (its id equals its
        // flow id), the policy marks its id real-time, and its option does not carry
        // FLAG_DISABLE_REALTIME_UPLOAD.
        boolean realTime = false;
        if (TextUtils.equals(event.getId(), event.getFlowId())
                && uploadPolicy.isRealTime(event.getId())) {
            int option = event.getOption();
            if ((option & CES.FLAG_DISABLE_REALTIME_UPLOAD) == 0) {
                realTime = true;
            }
        }
        if (realTime) {
            // If the real-time upload is refused (no network, released, quota reached, non-numeric
            // id), the event is saved to the database and no batch pass is attempted.
            if (!uploadRealTimeEvent(event)) {
                database.saveEvent(event);
                return;
            }
        }
        // Once the interval has passed, a non-real-time event joins the batch and a full
        // non-real-time pass runs; a real-time event was already sent and is not queued again.
        if (DEBUG
                || Math.abs(System.currentTimeMillis() - lastUploadNonRealTime)
                >= UploadPolicy.getInstance().getUploadInterval()) {
            if (!realTime) {
                pendingEvents.add(event);
            }
            uploadNonRealTimeData();
        } else {
            // Within the interval, events are batched unless FLAG_DO_NOT_USE_CACHE is set, in
            // which case they go straight to the database; the 10th queued event triggers a flush.
            if ((event.getOption() & CES.FLAG_DO_NOT_USE_CACHE) == 0) {
                if (!realTime) {
                    pendingEvents.add(event);
                }
                if (pendingEvents.size() >= 10) {
                    flushPendingEvents();
                }
            } else {
                if (!realTime) {
                    database.saveEvent(event);
                }
            }
        }
    }

    /**
     * 存储事件到文件
     * @param event 数据
     */
    void storeEvent(EventData event) {
        // The policy's real-time flag selects which file the adapter writes; both files are read
        // back by checkFileData during the next non-real-time pass.
        boolean priority = uploadPolicy.isRealTime(event.getId());
        fileDataStore.saveEvent(event, priority);
    }

    /**
     * 如果有缓存，则写数据库，避免数据丢失
     */
    private void flushPendingEvents() {
        // A no-op on an empty batch, so callers may flush unconditionally.
        if (null == pendingEvents || pendingEvents.size() == 0) {
            return;
        }
        database.saveEvents(pendingEvents);
        pendingEvents.clear();
    }

    /**
     * 将flow对象存入数据库
     * @param data flow数据
     */
    void handleFlow(FlowData data) {
        database.saveFlow(data);
    }

    /**
     * 将flow步骤的数据存入数据库
     * @param id id
     * @param index 步骤index
     * @param jsonStep 步骤json
     */
    void recordFlowStep(String id, int index, String jsonStep) {
        database.saveFlowStep(id, index, jsonStep);
    }

    /**
     * flow 结束，将flow存入数据库
     * @param id id
     * @param index index
     * @param content 内容
     */
    void endFlow(String id, int index, long upload, JSONArray content) {
        // Pending events are written first so that the database holds them before the flow is
        // closed and any data is collected for upload.
        flushPendingEvents();
        database.endFlow(id, index, upload, content);
        // Real-time flows, or every flow in DEBUG, are uploaded as soon as they end.
        if (DEBUG || uploadPolicy.isRealTime(id)) {
            LogUtil.dc("CESBehaviorModel", "endFlow flow " + id
                    + " invoke ->uploadRealTimeFlow ");

            uploadRealTimeFlow(id, index);
        }
        if (DEBUG
                || Math.abs(System.currentTimeMillis() - lastUploadNonRealTime)
                >= UploadPolicy.getInstance().getUploadInterval()) {
            LogUtil.dc("CESBehaviorModel", "endFlow flow " + id
                    + " invoke ->uploadNonRealTimeData ");

            uploadNonRealTimeData();
        }
    }

    /**
     * 取消某个flow
     * @param id id
     * @param index 步骤index
     */
    void cancelFlow(String id, int index) {
        // Flushes before cancelling so the database is up to date; unlike endFlow, DEBUG does not
        // bypass the interval check here.
        flushPendingEvents();
        this.database.cancelFlow(id, index);
        if (Math.abs(System.currentTimeMillis() - lastUploadNonRealTime)
                >= UploadPolicy.getInstance().getUploadInterval()) {
            LogUtil.dc("CESBehaviorModel", "cancel flow " + id
                    + " invoke ->uploadNonRealTimeData ");

            uploadNonRealTimeData();
        }
    }

    /**
     * 实时数据上传
     * @param event 数据
     * @return true 上传状态
     */
    private boolean uploadRealTimeEvent(EventData event) {
        // Returning false lets handleEvent save the event to the database instead.
        if (!isNetworkAvailable(context) || CES.isReleased()) {
            return false;
        }
        // Queued events are written out before level data is collected into this upload.
        flushPendingEvents();
        // Over quota, the event is kept in the database by the caller.
        if (!checkRealTimeLimit()) {
            return false;
        }

        try {
            // Only numeric event ids can be uploaded in real time; any other id returns false so
            // the event is stored instead.
            Integer.parseInt(event.getId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        UploadData uploadData = new UploadData();
        uploadData.setIsRealData(true);
        // Builds the single event record: type, timestamp, content (the JSON content as a string
        // when present, else the raw content), log_type 0, and the optional abtest, c and of
        // fields.
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("type", event.getId());
            eventObject.put("timestamp", event.getTime());
            if (event.getJsonContent() != null) {
                eventObject.put("content",
                        event.getJsonContent().toString());
            } else {
                eventObject.put("content", event.getContent());
            }
            eventObject.put("log_type", 0);
            if (!TextUtils.isEmpty(event.getExpInfo())) {
                eventObject.put("abtest", event.getExpInfo());
                uploadData.setIsAbtest("1");
            }
            if (!TextUtils.isEmpty(event.getCategory())) {
                eventObject.put("c", event.getCategory());
            }
            if (event.isControl()) {
                eventObject.put("of", "1");
            }
            uploadData.addData(eventObject);
            uploadData.saveTime(event.getTime(), event.getTime());
            LogUtil.dc("CESBehaviorModel", "uploadRealTimeEvent#ces eventObject : "
                    + eventObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null == cacheByLevel) {
            initCache();
        }
        // Data from the smallest-key level list is added to the real-time payload.
        if (cacheByLevel.size() > 0) {
            database.collectLevelData(cacheByLevel.valueAt(0), uploadData);
        }

        LogUtil.dc("CESBehaviorModel", "CES real time data:");
        // The quota count rises once per real-time upload call, whatever the network result.
        uploadCollectedData(uploadData);
        increaseRealTimeCount();
        return true;
    }

    /**
     * 实时flow数据
     * @param id id
     * @param index index
     */
    private void uploadRealTimeFlow(String id, int index) {
        // Same preconditions as for real-time events; on failure the flow simply stays in the
        // database.
        if (!isNetworkAvailable(context) || CES.isReleased()) {
            return;
        }

        if (!checkRealTimeLimit()) {
            return;
        }

        UploadData uploadData = new UploadData();
        uploadData.setIsRealData(true);

        if (null == cacheByLevel) {
            initCache();
        }
        // In DEBUG all stored data is sent along; otherwise only the smallest-key level list.
        if (cacheByLevel.size() > 0) {
            if (DEBUG) {
                database.collectAllData(uploadData);
            } else {
                database.collectLevelData(cacheByLevel.valueAt(0), uploadData);
            }
        }
        // The ended flow itself is collected last, into the same payload.
        database.collectFlowData(id, index, uploadData);
        if (DEBUG) {
            LogUtil.dc("CESBehaviorModel", "CES real time flow: uploadData = "
                    + uploadData.getUploadData());
        }
        uploadCollectedData(uploadData);
        increaseRealTimeCount();
    }

    /**
     * 判断是否超过限额
     * @return true 未超过
     */
    private boolean checkRealTimeLimit() {
        // Returns true while the daily quota allows another real-time upload.
        if (DEBUG) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Resets the window when more than 86400000 ms (24 h) separate now from the window start;
        // Math.abs also resets it if the clock moved backwards by that much.
        if (Math.abs(now - resetRealTimeCountTime)
                > 86400000L) {
            realTimeCount = 0;
            resetRealTimeCountTime = now;
            CesPreferences.getInstance().putLong(
                    "ubc_reset_real_time_count_time",
                    resetRealTimeCountTime);
            CesPreferences.getInstance().putInt(
                    "ubc_real_time_count", realTimeCount);
        }

        // At exactly 22000 the count is bumped to 22001 so the "realLimit" event fires only once
        // per window; calls at 22001 and above just return false.
        if (realTimeCount >= 22000) {
            LogUtil.dc("CESBehaviorModel", "real time upload total count check fail");
            if (realTimeCount == 22000) {
                realTimeCount++;
                if (!DEBUG) {
                    CES.onEvent("36",
                            "realLimit");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Each increment is persisted so the quota holds across restarts.
     */
    private void increaseRealTimeCount() {
        realTimeCount++;
        CesPreferences.getInstance().putInt("ubc_real_time_count",
                realTimeCount);
    }

    /**
     * 上传非实时数据
     */
    private void uploadNonRealTimeData() {
        if (!isNetworkAvailable(context) || CES.isReleased()) {
            return;
        }
        LogUtil.dc("CESBehaviorModel", " upload no real data");
        // The timestamp is set before any data is gathered, so the interval restarts even if
        // nothing ends up being sent.
        lastUploadNonRealTime = System.currentTimeMillis();

        CesPreferences.getInstance().putLong(
                "ubc_last_upload_non_real",
                lastUploadNonRealTime);

        // 在各个level数据合成一个数据之前，先把优先级模式下存储到文件的数据进行检查并上传
        checkFileDataOfAllTypes();

        // Flushes the batch and prepares the database before any level data is collected.
        flushPendingEvents();
        database.prepareUpload();

        int uploaded = 0;

        HashSet<Integer> uploadedLevels = new HashSet<>();
        if (null == cacheByLevel) {
            initCache();
        }
        UploadData uploadData = new UploadData();
        uploadData.setIsRealData(false);
        // Level 0 is skipped here; its data rides along with real-time uploads instead.
        for (int i = 0; i < cacheByLevel.size(); ++i) {
            int level = cacheByLevel.keyAt(i);
            if (level == 0) {
                continue;
            }
            long cacheLastUploadTime = lastUploadTimeByLevel
                    .get("ubc_last_upload_time_level_"
                    + level);
            // A level is due when never collected, or when last time + level minutes − now is
            // below the interval; with level 5, an interval of 60000 ms and a collection 241000 ms
            // ago, 300000 − 241000 = 59000 < 60000, so it is due.
            if (0 == cacheLastUploadTime
                    || cacheLastUploadTime + level * 60 * 1000L
                    - System.currentTimeMillis()
                    < uploadPolicy.getUploadInterval()) {
                // Nonzero counts from collectLevelData set uploaded; the level's time is updated
                // even when it yields nothing.
                uploaded |= database.collectLevelData(cacheByLevel.valueAt(i), uploadData);

                lastUploadTimeByLevel.put("ubc_last_upload_time_level_"
                                + level, System.currentTimeMillis());
                uploadedLevels.add(level);
            }
        }
        // If no due level produced data, falls back to the throttled full upload and then to
        // resending failed files.
        if (uploaded == 0) {
            // 如果没有一个到达需要上传的时间，就上传所有剩余的日志
            uploadAllData();
            processFailedData();
            return;
        } else {
            // Otherwise tops up the payload with levels that are not yet due, stopping once
            // checkSizeLimit(51200) returns true.
            for (int i = 0; i < cacheByLevel.size(); ++i) {
                int level = cacheByLevel.keyAt(i);
                if (level == 0) {
                    continue;
                }
                if (!uploadedLevels.contains(level)) {
                    if (uploadData.checkSizeLimit(51200)) {
                        break;
                    }
                    database.collectLevelData(cacheByLevel.valueAt(i), uploadData);
                }
            }
            LogUtil.dc("CESBehaviorModel", "CES non real time:");
            uploadCollectedData(uploadData);
        }
    }

    /**
     * 读取数据库的数据，并需上传所有行为数据
     */
    public void uploadAllData() {
        // Splits all stored data into a real-time and a non-real-time upload, at most once per 30
        // minutes outside DEBUG.
        if (!isNetworkAvailable(context) || CES.isReleased()) {
            return;
        }
        // In DEBUG, zeroing the timestamp makes the 30-minute check always pass.
        if (DEBUG) {
            lastUploadAllTime = 0;
        }
        if (Math.abs(System.currentTimeMillis() - lastUploadAllTime)
                < 1800000L) {
            return;
        }
        database.prepareUpload();
        UploadData uploadData = new UploadData();
        // A zero count from collectAllData means nothing is stored, so neither upload is made.
        if (database.collectAllData(uploadData) == 0) {
            return;
        }
        // Both halves inherit the combined min/max time and abtest flag, so their metadata spans
        // the whole collection.
        UploadData realData = new UploadData();
        realData.saveTime(uploadData.getMinTime(), uploadData.getMaxTime());
        realData.setIsAbtest(uploadData.getAbTest());
        realData.setIsRealData(true);
        UploadData noRealData = new UploadData();
        noRealData.saveTime(uploadData.getMinTime(), uploadData.getMaxTime());
        noRealData.setIsAbtest(uploadData.getAbTest());
        noRealData.setIsRealData(false);

        SparseArray<String> handles = uploadData.getHandles();
        int handleCount = handles.size();

        // Handles are split by passing each handle's value to isRealTime, keeping its original
        // key.
        for (int i = 0; i < handleCount; ++i) {
            final String handle = handles.valueAt(i);
            if (uploadPolicy.isRealTime(handle)) {
                realData.saveHandle(handles.keyAt(i), handles.valueAt(i));
            } else {
                noRealData.saveHandle(handles.keyAt(i), handles.valueAt(i));
            }

        }
        ArrayList<String> ids = uploadData.getEventId();
        int idCount = ids.size();

        for (int i = 0; i < idCount; ++i) {
            final String eventId = ids.get(i);
            if (uploadPolicy.isRealTime(eventId)) {
                realData.saveEventId(eventId);
            } else {
                noRealData.saveEventId(eventId);
            }

        }

        JSONArray dataArray = uploadData.getDataArray();
        int eventCount = dataArray.length();
        for (int i = 0; i < eventCount; ++i) {
            // Events without a non-empty "type" go to neither half and are not uploaded here.
            JSONObject eventObject = dataArray.optJSONObject(i);
            String thisType = null;
            if (eventObject.has("type")) {
                try {
                    thisType = eventObject.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(thisType)) {
                if (uploadPolicy.isRealTime(thisType)) {
                    realData.addData(eventObject);
                } else {
                    noRealData.addData(eventObject);
                }
            }

        }
        if (DEBUG) {
            int totalCount = uploadData.getDataArray().length();
            int realCount = realData.getDataArray().length();
            int noRealCount = noRealData.getDataArray().length();
            LogUtil.dc("CESBehaviorModel", "total " + totalCount + " real size = " + realCount + "   no real" +
                    "  = " + noRealCount);

        }
        // Each half is sent only if it holds events; its handles and ids alone do not trigger an
        // upload.
        if (realData.getDataArray().length() > 0) {
            uploadCollectedData(realData);
        }

        if (noRealData.getDataArray().length() > 0) {
            uploadCollectedData(noRealData);
        }

        LogUtil.dc("CESBehaviorModel", "CES all data:");
        // Both timers move to now, so the next non-real-time pass waits a full interval as well.
        lastUploadAllTime = System.currentTimeMillis();

        CesPreferences.getInstance().putLong(
                "ubc_last_upload_all_time", lastUploadAllTime);
        lastUploadNonRealTime = lastUploadAllTime;
        CesPreferences.getInstance().putLong(
                "ubc_last_upload_non_real", lastUploadNonRealTime);
    }

    /**
     * 上传数据，并清空上传数据对象
     * @param uploadData 本次上传数据
     */
    private void uploadCollectedData(UploadData uploadData) {
        // Turns an UploadData into a send file, records its state, and hands it to CESManager; the
        // UploadData is cleared on every path past the first check.
        if (uploadData.isEmpty() || CES.isReleased()) {
            return;
        }
        JSONObject data = uploadData.getUploadData();
        LogUtil.dc("CESBehaviorModel", "start upload ces data : " + data);
        // The MD5 of the JSON text names the send file; identical payloads map to the same file,
        // and saveToSendFile keeps an existing one.
        String md5 = Md5Utils.md5(data.toString().getBytes(), true);
        saveToSendFile(data.toString(), md5);
        // A missing file means the write failed, so the payload is dropped without a send record.
        if (!new File(context.getFilesDir() + File.separator + "senddir", md5).exists()) {
            uploadData.clearData();
            return;
        }
        if (DEBUG) {
            CesDebugLog.saveData(uploadData);
            LogUtil.dc("CESBehaviorModel", "save send data to file " + md5);
        }
        // If the send state cannot be saved, the file and its record are removed so
        // processFailedData will not resend a payload the database does not know about.
        if (!database.saveSendState(uploadData.getHandles(), uploadData.getEventId(),
                uploadData.isUploadRealData(), md5)) {
            uploadData.clearData();
            String dirStr = context.getFilesDir() + File.separator + "senddir";
            File file = new File(dirStr, md5);
            if (file.exists()) {
                boolean ret = file.delete();
                if (ret) {
                    LogUtil.dc("CESBehaviorModel", "db fail deleteUploadFile file suc");
                }
            }
            database.deleteSendRecord(md5);
        } else {
            CESManager.getInstance().uploadSendFile(data, md5);
            uploadData.clearData();
        }
    }

    /**
     * Sends a recorded payload and reports the result for its file name to CESManager.
     */
    final void uploadSendFile(JSONObject data, final String fileName) {
        if (CES.isReleased()) {
            return;
        }
        synchronized (uploader) {
            // With three uploads in flight, a fourth caller raises the count to 4 and waits until
            // a callback decrements it and calls notify; on interrupt it returns without sending.
            if (activeUploads.incrementAndGet() > 3) {
                try {
                    uploader.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        String uploadUrl = CES.getCESContext().getCESUploadUrl();
        uploader.uploadData(uploadUrl, data, new IUploadCallback() {
            @Override
            public void uploaded(int status) {
                LogUtil.dc("CESBehaviorModel", "uploadData--> status = " + status);
                if (CES.isReleased()) {
                    return;
                }
                // Status 0 counts as success; any other value is reported as a failure for this
                // file.
                if (0 == status) {
                    CESManager.getInstance().onUploadResult(fileName, true);
                } else {
                    CESManager.getInstance().onUploadResult(fileName, false);
                }

                // Frees a slot and wakes one waiting caller after the result has been reported.
                synchronized (uploader) {
                    activeUploads.decrementAndGet();
                    uploader.notify();
                }
            }
        });
    }

    /**
     * 遍历每种数据类型文件可以上传数据，创建上传JSON
     */
    private void checkFileDataOfAllTypes() {
        // Priority (real-time) file data is handled before normal file data.
        checkFileData(true);

        checkFileData(false);
    }

    /**
     * 不同类型的上传数据文件，创建对应上传JSON
     * @param realData true则读取的是优先上报数据文件
     */
    private void checkFileData(boolean realData) {
        // Reads one file store into an upload and sends it through CESManager.uploadJson.
        if (CES.isReleased()) {
            return;
        }
        UploadData fileUploadData = new UploadData();
        fileUploadData.setIsRealData(realData);
        // 读取文件中的数据到uploadData
        boolean success =
                fileDataStore.readEvents(fileUploadData, realData);
        if (success) {
            JSONObject data = fileUploadData.getUploadData();
            LogUtil.dc("CESBehaviorModel", "checkFileData:" + data.toString());
            // 删除旧的上传数据文件
            fileDataStore.clearEvents(realData);
            CESManager.getInstance().uploadJson(data);
        }
    }

    /**
     * 上传UBC json
     *
     * @param data json
     */
    void uploadJson(JSONObject data) {
        // Uses the same three-slot throttle as uploadSendFile but keeps no send file or database
        // record.
        synchronized (uploader) {
            if (activeUploads.incrementAndGet() > 3) {
                try {
                    uploader.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        String uploadUrl = CES.getCESContext().getCESUploadUrl();
        uploader.uploadData(uploadUrl, data, new IUploadCallback() {
            @Override
            public void uploaded(int status) {
                // Only status -1 is reported, as a "sendFail" event, and only outside DEBUG.
                if (!DEBUG && -1 == status) {
                    CES.onEvent("36",
                            "sendFail");
                }
                synchronized (uploader) {
                    activeUploads.decrementAndGet();
                    uploader.notify();
                }
            }
        });
    }

    CesDatabase getDatabase() {
        return database;
    }

    /**
     * 将当前的缓存写入数据库
     */
    void flushOnExit() {
        // A RuntimeException while saving is logged and swallowed; since clear() is then skipped,
        // the events remain in memory.
        try {
            flushPendingEvents();
        } catch (RuntimeException exception) {
            LogUtil.dc("CESBehaviorModel", "save cache error!");
        }
    }

    /**
     * 判断当前网络是否可用
     * @param context Context
     * @return true 可用
     */
    private boolean isNetworkAvailable(Context context) {
        // Uses the application context; a missing ConnectivityManager or an exception while
        // querying it counts as no network.
        Context appContext = context.getApplicationContext();
        ConnectivityManager conn =
                (ConnectivityManager) appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        } else {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = conn.getActiveNetworkInfo();
            } catch (Exception exception) {
                LogUtil.dc("CESBehaviorModel", "get network info error!");
            }
            return (networkInfo != null && networkInfo.isAvailable());
        }
    }

    /**
     * 存储待发送字符串到文件
     * @param data 数据
     * @param fileName md5文件名
     */
    private void saveToSendFile(String data, String fileName) {
        // Creates "senddir" on demand; a file with this name already holds the same content, so it
        // is left as is.
        String dirStr = context.getFilesDir() + File.separator + "senddir";
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dirStr, fileName);
        if (file.exists()) {
            return;
        }
        OutputStream os = null;
        try {
            // The payload is Base64-encoded on the way to disk, which uploadFile decodes when
            // resending.
            os = new FileOutputStream(file);
            os = new Base64OutputStream(os, 0);
            os.write(data.getBytes());
            os.flush();
            CesDebugLog.log("save to file suc");

        } catch (Exception exception) {
            exception.printStackTrace();
            file.delete();
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除上传文件
     * @param fileName 文件
     */
    void deleteUploadFile(String fileName) {
        // Removes both the file and its database record; the record is deleted even when the file
        // is already gone.
        String dirStr = context.getFilesDir() + File.separator + "senddir";
        File file = new File(dirStr, fileName);
        LogUtil.dc("CESBehaviorModel",
                "deleteUploadFile file:" + file.getAbsolutePath());

        CesDebugLog.log("delete file");
        if (file.exists()) {
            boolean ret = file.delete();
            if (ret) {
                LogUtil.dc("CESBehaviorModel", "deleteUploadFile file suc");
                CesDebugLog.log("delete file suc");
            }
        }
        database.deleteSendRecord(fileName);
    }

    /**
     * 当上传失败时，更新数据库中对应的状态为未发送
     * @param file sending的文件名
     */
    void onUploadFail(String file) {
        // Marks the file failed in the database; processFailedData later resends files in state
        // "1".
        LogUtil.dc("CESBehaviorModel", "upload file fail:" + file);
        CesDebugLog.log("upload file fail");
        database.markSendFailed(file);
    }

    /**
     * 从发送目录中读取上传失败的数据，重新发送
     *
     */
    void processFailedData() {
        // Resends send files left in "senddir", with their state taken from the database.
        if (!isNetworkAvailable(context)) {
            return;
        }
        String dirStr = context.getFilesDir() + File.separator + "senddir";
        File dir = new File(dirStr);
        if (dir.exists() && dir.isDirectory()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                // More than 50 files: all are deleted and the send records cleared, and outside
                // DEBUG the count is reported as a "del_file" event.
                if (fileList.length > 50) {
                    if (!DEBUG) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("event_type", "del_file");
                            obj.put("event_value", fileList.length);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CES.onEvent("36",
                                obj.toString());
                    }
                    for (File aFileList : fileList) {
                        aFileList.delete();
                    }
                    database.clearSendRecords();
                }
                for (int i = 0; i < fileList.length; i++) {
                    LogUtil.dc("CESBehaviorModel",
                            "uploadFailedData fileName:" + fileList[i].getAbsolutePath());

                    FileData data = database.getFileData(fileList[i].getName());
                    // State "0" means an upload is in progress, so it is skipped; state "1" is set
                    // to "0" before resending so a second pass does not send it twice; a file with
                    // neither state is deleted.
                    if (data != null && TextUtils.equals("0", data.getFileState())) {
                        LogUtil.dc("CESBehaviorModel", "processFailedData sending, not send again");
                        CesDebugLog.log("processFailedData file, no need to send");
                    } else if (data != null &&
                            TextUtils.equals("1", data.getFileState())) {
                        CesDebugLog.log("processFailedData file, send");
                        database.updateFileState(fileList[i].getName(), "0");
                        uploadFile(fileList[i].getName());
                    } else {
                        LogUtil.dc("CESBehaviorModel", "processFailedData data in db");
                        CesDebugLog.log("processFailedData file, data in db, delete file");
                        fileList[i].delete();
                    }

                }
            }
        }
    }

    /**
     * 上传数据文件
     * @param fileName 文件名
     */
    void uploadFile(String fileName) {
        // Rebuilds a payload from its send file, stamps a fresh metadata.upload_time, and sends it
        // again under the same file name.
        if (CES.isReleased()) {
            return;
        }
        String dirStr = context.getFilesDir() + File.separator + "senddir";
        File file = new File(dirStr, fileName);
        InputStream is = null;
        try {
            LogUtil.dc("CESBehaviorModel", "uploadFile fileName:" + fileName);
            is = new FileInputStream(file);
            // An empty file is left alone; it is neither sent nor marked failed.
            if (null != is && is.available() > 0) {
                is = new Base64InputStream(is, 0);
                JSONObject flowReq = new JSONObject(StringUtils.readString(is));
                JSONObject meta = flowReq.getJSONObject("metadata");
                meta.put("upload_time", Long.toString(System.currentTimeMillis()));
                flowReq.put("metadata", meta);
                CESManager.getInstance().uploadSendFile(flowReq, fileName);
            }
        } catch (Exception exception) {
            LogUtil.dc("CESBehaviorModel", "error:" + exception.getMessage());
            onUploadFail(fileName);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 清理数据库中的缓存数据
     */
    void clearCache() {
        // Delegates the clearing to the database.
        database.clearCache();
    }

    public void closeDatabase() {
        //do db close
        if (database != null) {
            database.close();
        }
    }
}
