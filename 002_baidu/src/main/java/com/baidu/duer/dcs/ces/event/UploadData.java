/*
 * Collects event records into a JSON array for one upload, along with the handles and event ids
 * they came from and the time range they cover. Callers add records with addData and record their
 * handles, ids and times with saveHandle, saveEventId and saveTime. They can use checkSizeLimit to
 * decide when the batch is full. getUploadData then rewrites each record in place with
 * preProcessData and wraps the array with metadata, flags and the CES common info. clearData
 * empties the id collections and drops the array once the batch is done.
 */
package com.baidu.duer.dcs.ces.event;

import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.config.CESConstants;
import com.baidu.duer.dcs.ces.utils.JsonUtils;
import com.baidu.duer.dcs.ces.utils.MD5Utils;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadData {
    public static final String TAG = "UBCUploadData";
    /**
     * Logging is on only when CESConstants.DEBUG is true; the constant true changes nothing.
     */
    private static final boolean DEBUG = true & CESConstants.DEBUG;
    /**
     * Kept as a string but parsed with Integer.parseInt when the payload is built, so it must hold
     * a decimal integer such as the default "0".
     */
    private String mIsAbtest;
    /**
     * Smallest nonzero start time seen so far; 0 means none has been recorded yet.
     */
    private long mMinTime;
    private long mMaxTime;
    /**
     * Maps an int id to the handle string saved for it; a second save with the same id replaces
     * the earlier handle.
     */
    private SparseArray<String> mHandles;
    private ArrayList<String> mEventIds;
    private JSONArray mDataArray;
    private boolean mIsRealData;

    public UploadData() {
        mDataArray = new JSONArray();
        mHandles = new SparseArray<String>();
        mEventIds = new ArrayList<String>();
        mIsRealData = false;
        mMinTime = 0L;
        mMaxTime = 0L;
        mIsAbtest = "0";
    }

    public final void addData(JSONObject json) {
        mDataArray.put(json);
    }

    public final SparseArray<String> getHandles() {
        return mHandles;
    }

    public final void saveHandle(int id, String handle) {
        mHandles.put(id, handle);
    }

    public final ArrayList getEventId() {
        return mEventIds;
    }

    /**
     * Keeps each id once by doing a linear contains check before adding, so the list preserves
     * first-seen order without duplicates.
     */
    public final void saveEventId(String eventId) {
        if (!mEventIds.contains(eventId)) {
            mEventIds.add(eventId);
        }
    }

    /**
     * Zero start times are ignored, while the end time is a plain running maximum. Example: after
     * saveTime(500, 900) and then saveTime(0, 700), min is still 500 and max is still 900.
     */
    public final void saveTime(long minTime, long maxTime) {
        if (minTime < mMinTime || mMinTime == 0) {
            if (minTime != 0) {
                mMinTime = minTime;
            }
        }
        if (maxTime > mMaxTime) {
            mMaxTime = maxTime;
        }
    }

    /**
     * Serializes the whole array on every call and counts bytes in the platform default charset.
     * It returns true once that count reaches maxSize, so a size exactly equal to the limit
     * already counts as full.
     */
    public boolean checkSizeLimit(int maxSize) {
        int size = mDataArray.toString().getBytes().length;
        if (size >= maxSize) {
            return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return mDataArray.length() == 0;
    }

    /**
     * Data is preprocessed first, so both "data" and the md5 describe the rewritten records. If a
     * JSONException occurs, the partly filled object is still returned.
     */
    public JSONObject getUploadData() {
        JSONObject object = new JSONObject();
        JSONObject metadata = new JSONObject();
        try {
            preProcessData();
            object.put("data", mDataArray);
            // If either bound is missing, min takes the max value. Example: min 0 and max 1500
            // gives 1500 for both.
            if (mMinTime == 0L || mMaxTime == 0L) {
                mMinTime = mMaxTime;
            }

            metadata.put("min_time", mMinTime);
            metadata.put("max_time", mMaxTime);
            // create_time and upload_time come from two separate clock reads, so they can differ
            // by a millisecond.
            metadata.put("create_time", System.currentTimeMillis());
            metadata.put("upload_time", System.currentTimeMillis());
            metadata.put("md5", MD5Utils.toMd5(mDataArray.toString().getBytes(), true));
            object.put("metadata", metadata);
            object.put("abtest", Integer.parseInt(mIsAbtest));
            object.put("real", mIsRealData ? 1 : 0);
            object.put("ces_version", "1.0");

            //添加CES的commoninfo
            JSONObject commonjs = CES.getCESContext().getCommonInfo();
            if (commonjs != null) {
                Iterator<String> commonIter = commonjs.keys();
                while (commonIter.hasNext()) {
                    String key = commonIter.next();
                    object.put(key, commonjs.opt(key));
                }
            }
        } catch (JSONException e) {
            if (DEBUG) {
                LogUtil.dc(TAG, "json exception:");
            }
        }
        return object;
    }

    /**
     * 处理数据
     */
    private void preProcessData() {
        try {
            if (mDataArray != null && mDataArray.length() > 0) {
                for (int i = 0; i < mDataArray.length(); i++) {
                    JSONObject obj = mDataArray.getJSONObject(i);
                    String id = obj.optString("type");
                    String log_type = obj.optString("log_type");
                    if (!TextUtils.isEmpty(id)) {
                        try {
                            obj.put("type", Integer.parseInt(id));
                            //将content里的字符串转变成json对象。
                            if (obj.has("content")) {
                                String contentStr = obj.getString("content");
                                JSONObject toJsonObj = new JSONObject();
                                // If the content string is not valid JSON, the parse error is
                                // caught inside the helper, so "content" becomes an empty object.
                                processStringToJsonObj(contentStr, toJsonObj);
                                obj.put("content", toJsonObj);
                            }
                            //对event_list下的event里的字符串转变成json对象
                            if (obj.has("event_list") && TextUtils.equals(log_type, "1")) {
                                JSONArray eventArray = obj.getJSONArray("event_list");
                                for (int j = 0; j < eventArray.length(); j++) {
                                    try {
                                        JSONObject eventObj = eventArray.getJSONObject(j);
                                        //处理content
                                        if (eventObj.has("content")) {
                                            String contentStr = eventObj.getString("content");
                                            JSONObject fromJsonObj = new JSONObject(contentStr);
                                            JSONObject toJsonObj = new JSONObject();
                                            JsonUtils.putOriginToNewJsonObj(fromJsonObj, toJsonObj);
                                            eventObj.put("content", toJsonObj);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            //add dynamic common info ，如果有之前没有保存在info里的话
                            processDynamicCommonInfo(obj);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            LogUtil.ec(TAG, "id = " + id + "Can Not CAST to Int type!!");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After this call the array reference is null, so this batch holds no data array until one is
     * assigned again.
     */
    public void clearData() {
        mHandles.clear();
        mEventIds.clear();
        mDataArray = null;
    }

    private final void processStringToJsonObj(String fromJsonString, JSONObject toJsonObject) {
        if (TextUtils.isEmpty(fromJsonString) || toJsonObject == null) {
            return;
        }
        try {

            JSONObject fromJsonObject = new JSONObject(fromJsonString);
            JsonUtils.putOriginToNewJsonObj(fromJsonObject, toJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把 common里的动态数据保存到toJsonObject里
     *
     * @param toJsonObject
     */
    private final void processDynamicCommonInfo(JSONObject toJsonObject) {
        if (toJsonObject == null) {
            return;
        }
        //如果没有 经纬度，城市 和 网络信息的话，加入，
        if (!toJsonObject.has("la") || !toJsonObject.has("lo") || !toJsonObject.has("city") || !toJsonObject.has("net_type")) {
            JSONObject commonDynamicInfo = CES.getCESContext().getDynamicCommonInfo();
            if (commonDynamicInfo != null) {
                JsonUtils.putOriginToNewJsonObj(commonDynamicInfo, toJsonObject);
            }
        }
    }


    public void setIsAbtest(String isAbtest) {
        mIsAbtest = isAbtest;
    }

    public String getAbTest() {
        return mIsAbtest;
    }

    public long getMinTime() {
        return mMinTime;
    }

    public long getMaxTime() {
        return mMaxTime;
    }

    public JSONArray getDataArray() {
        return mDataArray;
    }

    public boolean isUploadRealData() {
        return mIsRealData;
    }

    public void setIsRealData(boolean isRealData) {
        mIsRealData = isRealData;
    }
}
