package com.baidu.duer.dcs.ces.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.duer.dcs.ces.UploadPolicy;
import com.baidu.duer.dcs.ces.event.ControlData;
import com.baidu.duer.dcs.ces.event.EventData;
import com.baidu.duer.dcs.ces.event.FileData;
import com.baidu.duer.dcs.ces.event.FlowData;
import com.baidu.duer.dcs.ces.event.UploadData;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行为数据库: 事件(flowhandle 为 -1)和 flow 的步骤(flowhandle 为所属 flow), flow, 待发送文件的状态,
 * 以及各事件 id 的上传规则(config, cycle 为上传周期的分钟数即 level).
 * 数据一旦写入待发送文件(saveSendState)就从事件表和 flow 表删除.
 */
public class CesDatabase {
    private static final String TAG = "CesDatabase";
    private static final String DB_NAME = "ces.db";
    private static final int FLOW_RUNNING = 0;
    private static final int FLOW_ENDED = 1;
    private static final String EVENT_COLUMNS = "eventid, begintime, content, abtest, category, control";
    private static final String FLOW_COLUMNS =
            "flowid, flowhandle, begintime, endtime, content, slot, abtest, category, control";

    private final SQLiteOpenHelper helper;

    public CesDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, flowhandle INTEGER,"
                        + " eventid TEXT, begintime INTEGER, content TEXT, abtest TEXT, category TEXT, control INTEGER)");
                db.execSQL("CREATE TABLE flow (_id INTEGER PRIMARY KEY AUTOINCREMENT, flowid TEXT, flowhandle INTEGER,"
                        + " state INTEGER, begintime INTEGER, endtime INTEGER, content TEXT, option INTEGER, slot TEXT,"
                        + " abtest TEXT, category TEXT, control INTEGER)");
                db.execSQL("CREATE TABLE file (filename TEXT PRIMARY KEY, state TEXT, real INTEGER)");
                db.execSQL("CREATE TABLE config (eventid TEXT PRIMARY KEY, switch TEXT, real TEXT, abtest TEXT,"
                        + " rate INTEGER, category TEXT, cycle INTEGER, limitcnt INTEGER, limitunit INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * 按配置的上传周期(level)分组事件 id
     */
    public void fillLevelCache(SparseArray<ArrayList> cache) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT eventid, cycle FROM config", null);
        try {
            while (cursor.moveToNext()) {
                ArrayList ids = cache.get(cursor.getInt(1));
                if (ids == null) {
                    ids = new ArrayList<String>();
                    cache.put(cursor.getInt(1), ids);
                }
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 读取配置的上传规则
     */
    public void initRuleCache(HashSet<String> closedIds, HashSet<String> openedIds, HashSet<String> realTimeIds,
                              HashSet<String> abtestIds, HashMap<String, String> sampleIds,
                              HashMap<String, String> categories, HashMap<String, ControlData> controlIds) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT eventid, switch, real, abtest, rate,"
                + " category, limitcnt, limitunit FROM config", null);
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                ("0".equals(cursor.getString(1)) ? closedIds : openedIds).add(id);
                if ("1".equals(cursor.getString(2))) {
                    realTimeIds.add(id);
                }
                if ("1".equals(cursor.getString(3))) {
                    abtestIds.add(id);
                }
                if (cursor.getInt(4) >= 1 && cursor.getInt(4) <= 100) {
                    sampleIds.put(id, String.valueOf(cursor.getInt(4)));
                }
                if (!TextUtils.isEmpty(cursor.getString(5))) {
                    categories.put(id, cursor.getString(5));
                }
                if (cursor.getInt(6) != 0 && cursor.getInt(7) != 0) {
                    controlIds.put(id, new ControlData(id, cursor.getInt(6), cursor.getInt(7)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    public void saveEvent(EventData event) {
        helper.getWritableDatabase().insert("event", null, eventValues(event));
    }

    public void saveEvents(List<EventData> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (EventData event : events) {
                db.insert("event", null, eventValues(event));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveFlow(FlowData data) {
        ContentValues values = new ContentValues();
        values.put("flowid", data.getId());
        values.put("flowhandle", data.getHandle());
        values.put("state", FLOW_RUNNING);
        values.put("begintime", data.getBeginTime());
        values.put("content", data.getContent());
        values.put("option", data.getOption());
        values.put("abtest", data.getExpInfo());
        values.put("category", data.getCategory());
        values.put("control", data.isControl() ? 1 : 0);
        helper.getWritableDatabase().insert("flow", null, values);
    }

    /**
     * @param jsonStep 步骤 {"id","timestamp","content"?}
     */
    public void saveFlowStep(String id, int handle, String jsonStep) {
        ContentValues values = new ContentValues();
        values.put("flowhandle", handle);
        values.put("eventid", id);
        values.put("content", jsonStep);
        helper.getWritableDatabase().insert("event", null, values);
    }

    public void endFlow(String id, int handle, long endTime, JSONArray slot) {
        ContentValues values = new ContentValues();
        values.put("state", FLOW_ENDED);
        values.put("endtime", endTime);
        if (slot != null) {
            values.put("slot", slot.toString());
        }
        helper.getWritableDatabase().update("flow", values, "flowid = ? AND flowhandle = ?",
                new String[]{id, String.valueOf(handle)});
    }

    public void cancelFlow(String id, int handle) {
        deleteFlow(helper.getWritableDatabase(), "flowid = ? AND flowhandle = ?", id, String.valueOf(handle));
    }

    /**
     * 把 level 中各 id 的事件和已结束的 flow 加入 uploadData
     *
     * @return 加入的条数
     */
    public int collectLevelData(ArrayList ids, UploadData uploadData) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        String[] args = new String[ids.size()];
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
            in.append(i == 0 ? "?" : ",?");
        }
        return collectEvents("eventid IN (" + in + ")", args, uploadData)
                + collectFlows("flowid IN (" + in + ")", args, uploadData);
    }

    public int collectAllData(UploadData uploadData) {
        return collectEvents(null, new String[0], uploadData) + collectFlows(null, new String[0], uploadData);
    }

    public void collectFlowData(String id, int handle, UploadData uploadData) {
        collectFlows("flowid = ? AND flowhandle = ?", new String[]{id, String.valueOf(handle)}, uploadData);
    }

    /**
     * 丢弃超过 UploadPolicy.FLOW_DEFAULT_DURATION 仍未结束的 flow
     */
    public void prepareUpload() {
        long deadline = System.currentTimeMillis() - UploadPolicy.FLOW_DEFAULT_DURATION;
        deleteFlow(helper.getWritableDatabase(), "state = ? AND begintime < ?", String.valueOf(FLOW_RUNNING),
                String.valueOf(deadline));
    }

    /**
     * 记录已写入待发送文件 md5 的数据: 从事件表和 flow 表删除, 文件记为发送中("0")
     */
    public boolean saveSendState(SparseArray<String> handles, ArrayList eventIds, boolean isReal, String md5) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object eventId : eventIds) {
                db.delete("event", "flowhandle = -1 AND eventid = ?", new String[]{String.valueOf(eventId)});
            }
            for (int i = 0; i < handles.size(); i++) {
                deleteFlow(db, "flowid = ? AND flowhandle = ?", handles.valueAt(i), String.valueOf(handles.keyAt(i)));
            }
            ContentValues values = new ContentValues();
            values.put("filename", md5);
            values.put("state", "0");
            values.put("real", isReal ? 1 : 0);
            db.insertWithOnConflict("file", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            LogUtil.dc(TAG, "saveSendState", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSendRecord(String md5) {
        helper.getWritableDatabase().delete("file", "filename = ?", new String[]{md5});
    }

    public void markSendFailed(String md5) {
        updateFileState(md5, "1");
    }

    public void clearSendRecords() {
        helper.getWritableDatabase().delete("file", null, null);
    }

    public FileData getFileData(String md5) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT state FROM file WHERE filename = ?",
                new String[]{md5});
        try {
            return cursor.moveToFirst() ? new FileData(md5, cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public void updateFileState(String md5, String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        helper.getWritableDatabase().update("file", values, "filename = ?", new String[]{md5});
    }

    /**
     * 删除过期(UploadPolicy.getDataExpireTime)的数据, 事件最多保留 UploadPolicy.getDatabaseLimit 条
     */
    public void clearCache() {
        SQLiteDatabase db = helper.getWritableDatabase();
        String expire = String.valueOf(System.currentTimeMillis() - UploadPolicy.getInstance().getDataExpireTime());
        db.delete("event", "flowhandle = -1 AND begintime < ?", new String[]{expire});
        deleteFlow(db, "begintime < ?", expire);
        db.execSQL("DELETE FROM event WHERE _id IN (SELECT _id FROM event ORDER BY _id DESC LIMIT -1 OFFSET ?)",
                new Object[]{UploadPolicy.getInstance().getDatabaseLimit()});
    }

    public void close() {
        helper.close();
    }

    private static ContentValues eventValues(EventData event) {
        ContentValues values = new ContentValues();
        values.put("flowhandle", -1);
        values.put("eventid", event.getId());
        values.put("begintime", event.getTime());
        values.put("content", event.getJsonContent() != null ? event.getJsonContent().toString() : event.getContent());
        values.put("abtest", event.getExpInfo());
        values.put("category", event.getCategory());
        values.put("control", event.isControl() ? 1 : 0);
        return values;
    }

    /**
     * 删除符合条件的 flow 和它们的步骤
     */
    private static void deleteFlow(SQLiteDatabase db, String where, String... args) {
        db.execSQL("DELETE FROM event WHERE flowhandle IN (SELECT flowhandle FROM flow WHERE " + where + ")", args);
        db.delete("flow", where, args);
    }

    private int collectEvents(String where, String[] args, UploadData uploadData) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + EVENT_COLUMNS
                + " FROM event WHERE flowhandle = -1" + (where == null ? "" : " AND " + where), args);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                JSONObject json = entry(cursor.getString(0), cursor.getLong(1), cursor.getString(2), 0,
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5), uploadData);
                uploadData.addData(json);
                uploadData.saveEventId(cursor.getString(0));
                uploadData.saveTime(cursor.getLong(1), cursor.getLong(1));
                count++;
            }
        } catch (JSONException e) {
            LogUtil.dc(TAG, "collectEvents", e);
        } finally {
            cursor.close();
        }
        return count;
    }

    private int collectFlows(String where, String[] args, UploadData uploadData) {
        String[] flowArgs = new String[args.length + 1];
        flowArgs[0] = String.valueOf(FLOW_ENDED);
        System.arraycopy(args, 0, flowArgs, 1, args.length);
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + FLOW_COLUMNS
                + " FROM flow WHERE state = ?" + (where == null ? "" : " AND " + where), flowArgs);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                JSONObject json = entry(cursor.getString(0), cursor.getLong(2), cursor.getString(4), 1,
                        cursor.getString(6), cursor.getString(7), cursor.getInt(8), uploadData);
                json.put("endtime", cursor.getLong(3));
                if (cursor.getString(5) != null) {
                    json.put("slot", new JSONArray(cursor.getString(5)));
                }
                json.put("event_list", flowSteps(cursor.getInt(1)));
                uploadData.addData(json);
                uploadData.saveHandle(cursor.getInt(1), cursor.getString(0));
                uploadData.saveTime(cursor.getLong(2), cursor.getLong(3));
                count++;
            }
        } catch (JSONException e) {
            LogUtil.dc(TAG, "collectFlows", e);
        } finally {
            cursor.close();
        }
        return count;
    }

    private JSONArray flowSteps(int handle) throws JSONException {
        JSONArray steps = new JSONArray();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT content FROM event WHERE flowhandle = ? ORDER BY _id", new String[]{String.valueOf(handle)});
        try {
            while (cursor.moveToNext()) {
                steps.put(new JSONObject(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return steps;
    }

    /**
     * 一条上传数据, 字段同 CesBehaviorModel.uploadRealTimeEvent
     */
    private static JSONObject entry(String id, long time, String content, int logType, String abtest,
                                    String category, int control, UploadData uploadData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", id);
        json.put("timestamp", time);
        json.put("content", content == null ? "" : content);
        json.put("log_type", logType);
        if (!TextUtils.isEmpty(abtest)) {
            json.put("abtest", abtest);
            uploadData.setIsAbtest("1");
        }
        if (!TextUtils.isEmpty(category)) {
            json.put("c", category);
        }
        if (control == 1) {
            json.put("of", "1");
        }
        return json;
    }
}
