/*
 * Keeps process-wide state for a floating member view: show parameters parsed from a JSON string
 * or an Intent extra, the item list taken from bot intents, the image loader, and position and
 * scale settings. setShowParameter has to supply non-empty buttonUrl, collapseIcon and expandIcon
 * before showFloatView, or no view is created and null is returned. Each showFloatView call builds
 * a new FloatingView and remembers it weakly. handleIntent stores new items and pushes them into
 * that view if it is still showing. A later show uses the stored items to prefill the view and
 * auto-click it.
 */
package com.baidu.duer.membersdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.duer.botsdk.BotIntent;
import com.baidu.duer.membersdk.constant.MemberAdapterConstants;
import com.baidu.duer.membersdk.constant.MemberSdkConstants;
import com.baidu.duer.membersdk.imageloader.IImageLoaderInterface;
import com.baidu.duer.membersdk.model.FloatItemData;
import com.baidu.duer.membersdk.model.ShowFloatData;
import com.baidu.duer.membersdk.model.ShowType;
import com.baidu.duer.membersdk.utils.DataAnalyzeUtil;
import com.baidu.duer.membersdk.utils.LogUtils;
import com.baidu.duer.membersdk.view.FloatingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Process-wide singleton that keeps the show parameters, the bot data list and the last shown
 * floating view. This state outlives any single Activity, so the Activity and its view are held
 * weakly.
 */
public class MemberSdkManager {
    private String TAG = "MemberSdkManager";
    /**
     * Set to true after the first successful view creation and not reset by any code here;
     * together with a non-empty mDataList it selects the prefilled path in actualShowFloatView.
     */
    private boolean hasShow = false;
    /**
     * Starts as an empty reference, so get() returns null before the first showFloatView instead
     * of the field itself being null.
     */
    private WeakReference<Context> mContext = new WeakReference<>(null);
    private WeakReference<FloatingView> mFloatView = new WeakReference<>(null);
    //传递过来的数据
    private ShowFloatData mShowFloatData;
    //bot回复的数据
    private ArrayList<FloatItemData> mDataList;
    private IImageLoaderInterface mImageLoader;

    //INT,BOT上一次悬浮Y坐标
    public int mLatestYPosition = -1;
    public float autoSize = 1.0f;
    /**
     * Takes the constant's value once, when the singleton is built, so reassigning
     * FLOATING_IMAGE_FIRST_HEIGHT afterwards does not change it; only setFirstYPosition does.
     */
    private float firstYPosition = MemberAdapterConstants.FLOATING_IMAGE_FIRST_HEIGHT;

    /**
     * Holder idiom: the JVM creates the instance lazily on the first getInstance call, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class FloatViewManagerInstance {
        private static final MemberSdkManager instance = new MemberSdkManager();
    }

    private MemberSdkManager() {
    }

    /**
     * 单例获得FloatViewManager
     *
     * @return
     */
    public static MemberSdkManager getInstance() {
        return FloatViewManagerInstance.instance;
    }

    public boolean getHasShow(){
        return hasShow;
    }

    /**
     * 展示悬浮
     *
     * @param context
     */
    public FloatingView showFloatView(Context context) {
        // The context is stored even when it is rejected below, so later log lines may show a
        // non-Activity or finishing context.
        this.mContext = new WeakReference<>(context);
        if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing()) {
            return actualShowFloatView(context);
        } else {
            LogUtils.i(TAG + " Context is not Activity or has finish ");
            return null;
        }
    }

    /**
     * Returns null when the parameters are incomplete. Otherwise it creates a view on one of two
     * paths and records it as the current view.
     */
    private FloatingView actualShowFloatView(Context context) {
        LogUtils.i(TAG + " actualShowFloatView " + mContext.get().toString());
        FloatingView floatingView = null;
        if (mContext.get() instanceof Activity) {
            if (mShowFloatData == null || TextUtils.isEmpty(mShowFloatData.buttonUrl) || TextUtils.isEmpty(mShowFloatData.collapseIcon) || TextUtils.isEmpty(mShowFloatData.expandIcon)) {
                LogUtils.e(TAG + " no show member view params");
                return null;
            }
            // Example: on the first call hasShow is false, so the else path calls showFloatView().
            // After a bot reply has stored two items, later calls take this path and rebuild the
            // view with the list and with auto-click enabled.
            if (hasShow && (mDataList != null && mDataList.size() != 0)) {
                //每次重新创建，这样，每次显示都会触发自动点击
                floatingView = new FloatingView(context);
                floatingView.hasAutoClick = true;
                floatingView.setShowFloatData(mShowFloatData);
                floatingView.setLatestYPosition(mLatestYPosition);
                floatingView.updateContextAndParams();
                floatingView.setDataList(mDataList);
            } else {
                floatingView = new FloatingView(context);
                floatingView.setLatestYPosition(mLatestYPosition);
                floatingView.setShowFloatData(mShowFloatData);
                floatingView.showFloatView();
            }
            hasShow = true;
            mFloatView = new WeakReference<>(floatingView);
        } else {
            LogUtils.e(TAG + " please into context is activity");
        }
        return floatingView;
    }

    /**
     * 设置数据
     *
     * @param infoData
     */
    public void setShowParameter(String infoData) {
        if (!TextUtils.isEmpty(infoData)) {
            ShowFloatData data = new ShowFloatData();
            try {
                JSONObject showDataObject = new JSONObject(infoData);
                data.expandIcon = showDataObject.optString("expandIcon", "");
                data.collapseIcon = showDataObject.optString("collapseIcon", "");
                data.statusChangeTime = showDataObject.optInt("statusChangeTime", 10);
                data.dialogCloseTime = showDataObject.optInt("dialogCloseTime", MemberSdkConstants.DEFAULT_DIALOG_CLOSE);
                data.buttonUrl = showDataObject.optString("buttonUrl", "");
                data.startStatus = ShowType.valueOf(showDataObject.optString("startStatus", ShowType.COLLAPSE.name()));
            } catch (Exception e) {
                LogUtils.i(TAG + " set parameter type error");
                data.statusChangeTime = 10;
                data.dialogCloseTime = 10;
                data.startStatus = ShowType.COLLAPSE;
                e.printStackTrace();
            }
            mShowFloatData = data;
        }
    }

    /**
     * 设置参数  会从intent 中取出对应的活动数据
     *
     * @param infoData
     */
    public void setShowParameter(Intent infoData) {
        LogUtils.i(TAG + " setShowParameter" + mContext.get());
        if (infoData != null && infoData.hasExtra(MemberSdkConstants.BOTAPP_OPEN_PARAMS_ACTIVE_INFO)) {
            String botData = infoData.getStringExtra(MemberSdkConstants.BOTAPP_OPEN_PARAMS_ACTIVE_INFO);
            setShowParameter(botData);
        }
    }

    /**
     * 隐藏浮窗
     *
     * @param floatingView
     */
    public void hideFloatView(FloatingView floatingView) {
        if (floatingView != null && floatingView.isShow()) {
            LogUtils.i(TAG + " hideFloatView" + mContext.get());
            boolean isCurrentViewDissMiss = floatingView == mFloatView.get();
            floatingView.dismissFloatView();
            if (isCurrentViewDissMiss) {
                mFloatView.clear();
            }
        }
    }

    /**
     * Throws IllegalArgumentException until setImageLoader has supplied a loader.
     */
    public IImageLoaderInterface getImageLoader() {
        if (mImageLoader == null) {
            LogUtils.i(TAG + " not set ImageLoader");
            throw new IllegalArgumentException("dont have ImageLoader set");
        } else {
            return mImageLoader;
        }
    }

    public void setImageLoader(IImageLoaderInterface imageLoader) {
        this.mImageLoader = imageLoader;
    }

    /**
     * Acts only on intents named "member_data_info" that carry non-empty data. A parse result that
     * is null or empty keeps the previous list. Otherwise the list is stored for the next
     * showFloatView and is also handed to the current view if it is still showing.
     */
    public void handleIntent(BotIntent in, String data) {
        if (in != null && !TextUtils.isEmpty(data)) {
            LogUtils.i(TAG + " handleIntent " + in.name + " " + data);
            if (in != null && !TextUtils.isEmpty(data)) {
                if (in.name.equals(MemberSdkConstants.MEMBER_DATA_INFO)) {
                    ArrayList<FloatItemData> dataList = DataAnalyzeUtil.getData(data);
                    if (dataList != null && dataList.size() > 0) {
                        mDataList = dataList;
                        FloatingView floatView = mFloatView.get();
                        if (floatView != null && floatView.isShow()) {
                            floatView.setDataListShowDialog(dataList);
                        }
                    } else {
                        LogUtils.i(TAG + " getData null ");
                    }
                }
            }
        }
    }

    public void setLatestYPosition(int mLatestYPosition) {
        this.mLatestYPosition = mLatestYPosition;
    }

    /**
     * Static and global: it switches LogUtils output for every caller in the process.
     */
    public static void setLogEnable(boolean logEnable) {
        LogUtils.isDebug = logEnable;
    }

    /**
     * Only stores the value; nothing in this class reads autoSize.
     */
    public void setAutoSize(float autoSize) {
        this.autoSize = autoSize;
    }

    public void setFirstYPosition(float firstYPosition) {
        this.firstYPosition = firstYPosition;
    }

    public float getFirstYPosition() {
        return this.firstYPosition;
    }
}
