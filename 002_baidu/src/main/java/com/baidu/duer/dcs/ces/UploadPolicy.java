/*
 * Holds per-event-id rules that decide whether an event is recorded, uploaded in real time, part
 * of an abtest, sampled, categorised or rate-controlled. It also holds the upload interval, data
 * expiry time and database size limit. The single instance comes from getInstance. init must run
 * before the numeric getters mean anything: it loads expiry and limit from CesSpUtil and passes
 * the rule collections to the database's initRuleCache. updateCache then applies config items id
 * by id, and the set methods only ever raise the numeric values.
 */
package com.baidu.duer.dcs.ces;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.ces.config.CESConstants;
import com.baidu.duer.dcs.ces.config.ConfigItemData;
import com.baidu.duer.dcs.ces.event.ControlData;
import com.baidu.duer.dcs.ces.utils.CesSpUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class UploadPolicy {
    private static final boolean DEBUG = true & CESConstants.DEBUG;
    /**
     * The option bits are distinct powers of two, so several can be OR-ed into one int. In this
     * class only SAMPLE and DEFAULT_CLOSE are read, by checkRecord.
     */
    public static final int OPTION_DEFAULT = 0x00;
    public static final int OPTION_DO_NOT_CACHE = 0x01;
    public static final int OPTION_DO_NOT_ADD_TIME = 0x02;
    public static final int OPTION_UPLOAD_WITHOUT_END = 0x04;
    public static final int OPTION_EVENT_FILE = 0x08;
    public static final int OPTION_SAMPLE = 0x10;
    public static final int OPTION_DEFAULT_CLOSE = 0x20;
    public static final int OPTION_DISABLE_REALTIME_UPLOAD = 0x40;

    static final int CACHE_COUNT = 10;
    static final int REAL_TIME_UPLOAD_LIMIT = 5120;
    static final int NON_REAL_TIME_UPLOAD_LIMIT = 51200;
    /**
     * These durations are milliseconds. 60*60*1000 is 3,600,000 (one hour), 24*60*60*1000 is
     * 86,400,000, and 3*24*60*60*1000 is 259,200,000, which still fits in an int.
     */
    static final int UPLOAD_ALL_DATA_DURATION = 60 * 60 * 1000;
    public static final int FLOW_DEFAULT_DURATION = 24 * 60 * 60 * 1000;
    static final int REAL_TIME_COUNT_RESET_DURATION = 24 * 60 * 60 * 1000;
    static final int REAL_TIME_LIMIT = 2000;
    static final int DATA_DEFAULT_EXPIRE_TIME = 3 * 24 * 60 * 60 * 1000;
    static final int DATABASE_EVENT_COUNT_LIMIT = 4000;
    /**
     * These two are in minutes, unlike the millisecond constants above; init converts the minimum
     * to 360,000 ms.
     */
    public static final int NON_REAL_TIME_DATA_MIN_DURATION = 6; //minutes
    public static final int NON_REAL_TIME_DATA_MAX_DURATION = 12 * 60; //minutes

    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * object.
     */
    private static volatile UploadPolicy mInstance;
    private Context mContext;

    //event id switch
    private HashSet<String> mClosedIdSet = new HashSet<String>();

    //real time upload switch
    private HashSet<String> mRealTimeIdSet = new HashSet<String>();

    //abtest id
    private HashSet<String> mAbtestIdSet;

    //ids still recorded when OPTION_SAMPLE or OPTION_DEFAULT_CLOSE is set
    private HashSet<String> mOpenedSet;

    //sampling ratio
    private HashMap<String, String> mSampleIdMap;

    //mapping from event id to category
    private HashMap<String, String> mIdCatMap;

    //control
    private HashMap<String, ControlData> mControlIds;

    /**
     * Set in init, and 0 until init runs.
     */
    private int mNonRealTimeDataUploadDuration;
    private int mDataExpireTime;
    private int mDatabaseLimit;

    private UploadPolicy() {
        // Seeds the built-in real-time ids before any config arrives. mClosedIdSet and
        // mRealTimeIdSet are created by their field initialisers, so they already exist at this
        // point.
        initInnerRealTimeIds();
        mAbtestIdSet = new HashSet<>();
        mOpenedSet = new HashSet<>();
        mSampleIdMap = new HashMap<>();
        mIdCatMap = new HashMap<>();
        mControlIds = new HashMap<>();
    }

    public static UploadPolicy getInstance() {
        if (mInstance == null) {
            synchronized (UploadPolicy.class) {
                if (mInstance == null) {
                    mInstance = new UploadPolicy();
                }
            }
        }

        return mInstance;
    }

    /**
     * These ids count as real-time from construction on. An updateCache item for one of them with
     * isReal other than "1" removes it.
     */
    private void initInnerRealTimeIds() {
        mRealTimeIdSet.add("1000");
        mRealTimeIdSet.add("301");
        mRealTimeIdSet.add("302");
        mRealTimeIdSet.add("4005");
        mRealTimeIdSet.add("37");
    }

    void init(CesBehaviorModel model, Context context) {
        mContext = context;
        // The interval always restarts at 6 minutes (360,000 ms) here. Expire time and database
        // limit come from stored preferences and fall back to the defaults.
        mNonRealTimeDataUploadDuration = NON_REAL_TIME_DATA_MIN_DURATION * 60 * 1000;
        CesSpUtil ubcSp = CesSpUtil.getInstance();
        mDataExpireTime = ubcSp.getInt("ubc_data_expire_time", DATA_DEFAULT_EXPIRE_TIME);
        mDatabaseLimit = ubcSp.getInt("ubc_database_limit", DATABASE_EVENT_COUNT_LIMIT);

        // The live collections are passed, so whatever initRuleCache puts into them is what
        // checkRecord, isRealTime and the other getters see.
        model.getDatabase().initRuleCache(mClosedIdSet, mOpenedSet, mRealTimeIdSet, mAbtestIdSet,
                mSampleIdMap, mIdCatMap, mControlIds);
    }

    /**
     * update rule cache with a new config
     */
    void updateCache(List<ConfigItemData> dataList) {
        // Items are applied in list order, so a later item for the same id overrides an earlier
        // one. Only "0" closes an id; any other switch value, including null, opens it.
        for (ConfigItemData data : dataList) {
            if ("0".equals(data.getSwitch())) {
                mClosedIdSet.add(data.getId());
                mOpenedSet.remove(data.getId());
            } else {
                mClosedIdSet.remove(data.getId());
                mOpenedSet.add(data.getId());
            }

            if ("1".equals(data.getIsReal())) {
                mRealTimeIdSet.add(data.getId());
            } else {
                mRealTimeIdSet.remove(data.getId());
            }

            if ("1".equals(data.getAbtest())) {
                mAbtestIdSet.add(data.getId());
            } else {
                mAbtestIdSet.remove(data.getId());
            }

            // Rates from 1 to 100 are stored as strings, so 50 becomes "50". A rate of 0 or 101
            // removes any earlier rate for the id.
            if (data.getRate() >= 1 && data.getRate() <= 100) {
                mSampleIdMap.put(data.getId(), String.valueOf(data.getRate()));
            } else {
                mSampleIdMap.remove(data.getId());
            }

            if (!TextUtils.isEmpty(data.getCategory())) {
                mIdCatMap.put(data.getId(), data.getCategory());
            } else {
                mIdCatMap.remove(data.getId());
            }

            // A control entry is added or replaced only when both limit values are nonzero. An
            // item with a zero limit leaves any existing entry in place.
            if (data.getLimitCnt() != 0 && data.getLimitUnit() != 0) {
                ControlData controlData = new ControlData(data.getId(), data.getLimitCnt(), data.getLimitUnit());
                mControlIds.put(controlData.getId(), controlData);
            }
        }
    }

    /**
     * check if need to record this log
     */
    public boolean checkRecord(String id, int option) {
        // A closed id is always rejected. For an open id, option 0x01 sets neither SAMPLE nor
        // DEFAULT_CLOSE, so the event is recorded. Option 0x10 records only if some config item
        // opened the id.
        if (mClosedIdSet.contains(id)) {
            return false;
        }

        if ((option & OPTION_SAMPLE) == 0
                && (option & OPTION_DEFAULT_CLOSE) == 0) {
            return true;
        }

        if (mOpenedSet.contains(id)) {
            return true;
        }

        return false;
    }

    /**
     * check if need to upload now
     */
    public boolean isRealTime(String id) {
        // With the debug constant on, every id uploads in real time and the set is ignored.
        if (CESConstants.DEBUG) {
            return true;
        }

        return mRealTimeIdSet.contains(id);
    }

    /**
     * acquire the experiment abtest
     */
    public boolean checkAbtest(String id) {
        return mAbtestIdSet.contains(id);
    }

    /**
     * acquire the category mapping to this event
     */
    String getCategory(String id) {
        if (mIdCatMap.containsKey(id)) {
            return mIdCatMap.get(id);
        }

        return "";
    }

    int getUploadInterval() {
        return mNonRealTimeDataUploadDuration;
    }

    void setMinLevel(int minute) {
        // The interval can only be raised. Starting from 360,000 ms, minute 3 gives 180,000 and is
        // ignored, while minute 10 sets 600,000. This value is not persisted, so init resets it.
        if (minute * 60 * 1000 < mNonRealTimeDataUploadDuration) {
            return;
        }
        mNonRealTimeDataUploadDuration = minute * 60 * 1000;
    }

    public int getDataExpireTime() {
        return mDataExpireTime;
    }

    void setDataExpireTime(int expireTime) {
        // Smaller values are ignored. Accepted values are persisted so the next init restores
        // them.
        if (expireTime < mDataExpireTime) {
            return;
        }
        mDataExpireTime = expireTime;
        CesSpUtil.getInstance().putInt("ubc_data_expire_time", expireTime);
    }

    public int getDatabaseLimit() {
        return mDatabaseLimit;
    }

    void setDatabaseLimit(int count) {
        // Same rule as the expiry time: the limit only grows, and each accepted value is
        // persisted.
        if (count < mDatabaseLimit) {
            return;
        }
        mDatabaseLimit = count;
        CesSpUtil.getInstance().putInt("ubc_database_limit", count);
    }

    public int getSampleValue(String ubcId) {
        if (!TextUtils.isEmpty(ubcId)) {
            if (mSampleIdMap.containsKey(ubcId)) {
                try {
                    // Stored rates come from String.valueOf in updateCache, so parsing normally
                    // succeeds. An empty id, an unmapped id or a parse failure all give 0.
                    return Integer.parseInt(mSampleIdMap.get(ubcId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public boolean isControl(String ubcId) {
        // An id with no control rule is never controlled; for mapped ids, ControlData makes the
        // decision.
        if (mControlIds != null) {
            if (mControlIds.containsKey(ubcId)) {
                ControlData controlData = mControlIds.get(ubcId);
                return controlData.isControl();
            }
        }
        return false;
    }

    public boolean isLastLimit(String ubcId) {
        // As in isControl, an id without a control rule returns false, and ControlData answers for
        // mapped ids.
        if (mControlIds != null) {
            if (mControlIds.containsKey(ubcId)) {
                ControlData controlData = mControlIds.get(ubcId);
                return controlData.isLastLimit();
            }
        }
        return false;
    }
}
