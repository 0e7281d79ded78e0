/*
 * Runs a draggable overlay that is added straight to the host Activity's WindowManager and has
 * three states: a small collapsed icon, a big expanded icon, and a full-screen dialog that holds a
 * RecyclerView grid. setShowTypeParams switches which children are visible and rewrites the shared
 * mFloatBallParams (size and x/y). updateWindowManager pushes those params to the window after a
 * 100 ms debounce on a main-looper Handler. Timed Runnables on the same Handler turn the dialog
 * into the expanded state and the expanded state into the collapsed one; clicks, scrolls and
 * setDataListShowDialog re-arm or cancel them. showFloatView or updateContextAndParams must add
 * the view to the window before any update takes effect.
 */
package com.baidu.duer.membersdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.duer.membersdk.MemberSdkManager;
import com.baidu.duer.membersdk.R;
import com.baidu.duer.membersdk.adapter.MemberAdapter;
import com.baidu.duer.membersdk.constant.MemberAdapterConstants;
import com.baidu.duer.membersdk.constant.StatisticConstants;
import com.baidu.duer.membersdk.model.FloatItemData;
import com.baidu.duer.membersdk.model.ShowFloatData;
import com.baidu.duer.membersdk.model.ShowType;
import com.baidu.duer.membersdk.model.TemplateType;
import com.baidu.duer.membersdk.utils.DensityUtil;
import com.baidu.duer.membersdk.utils.DurationChecker;
import com.baidu.duer.membersdk.utils.EventReport;
import com.baidu.duer.membersdk.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 其中悬浮框分为三种样式:1.小框收缩状态。2.大框展开状态。3.dialog展开状态。
 * 展开状态一段时间无操作则自动变成收缩状态。
 * dialog打开时，有数据状态大图会消失，无数据状态大图始终显示。dialog状态不可拖拽。
 */
public final class FloatingView extends RelativeLayout {

    private static final String TAG = "FloatingView";

    /**
     * Gates clicks: onClick goes on only when isTimeout() is true, and loadData and showFloatView
     * call reset(), so a click that comes right after those calls is dropped.
     */
    private DurationChecker durationChecker = new DurationChecker(500);
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; onTouchEvent compares them with
     * inMovingX/inMovingY to get the drag offset.
     */
    private int inputStartX = 0;
    private int inputStartY = 0;

    /**
     * Window position (mFloatBallParams.x/y) captured at ACTION_DOWN, so the drag offset is added
     * to where the window started, not to where it is now.
     */
    private int viewStartX = 0;
    private int viewStartY = 0;

    private int inMovingX = 0;
    private int inMovingY = 0;

    // 默认的按键宽
    private int BIG_SIZE_WIDTH;
    /**
     * Pixel sizes computed once in the constructor from dp constants scaled by MemberSdkManager's
     * autoSize; they size the window in each state and bound the y clamp.
     */
    private int BIG_SIZE_HEIGHT;
    /**
     * Default y in pixels, used when mLatestYPosition is still negative (never positioned).
     */
    private int BIG_SIZE_FIRST_HEIGHT;
    private int SMALL_SIZE_WIDTH;
    private int SMALL_SIZE_HEIGHT;


    /**
     * Dialog panel holding mRecyclerView; it is visible only in the DIALOG state.
     */
    private View mContainer;
    // 悬浮窗口的布局参数
    private WindowManager.LayoutParams mFloatBallParams;

    /**
     * Screen size is assigned only in the constructor; the dialog uses it as its full size and
     * dragging uses it for right-edge pinning and bottom clamping.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    private WindowManager mWindowManager;

    /**
     * Vertical finger travel in pixels that must be exceeded before a move counts as a drag; the
     * constructor sets it to 3.
     */
    private int slop;
    // 整个activity的context，用于获取系统窗口
    private Context mContext;
    // 是否正在显示floatVIew
    private boolean mIsShow = false;
    // 是否正在拖动ball
    private boolean isDrag;
    // 打开dialog list后的view
    private RecyclerView mRecyclerView;
    // 大图button图片
    private ImageView mExpendImageView;
    // 小图button图片
    private ImageView mCollapseImageView;

    // 是否支持拖动（dialog状态不支持拖动）
    private boolean mSupportDrag = true;

    /**
     * Stores the y without moving the window; it is applied (and clamped) the next time
     * setShowTypeParams lays out the expanded or collapsed state.
     */
    public void setLatestYPosition(int latestYPosition) {
        this.mLatestYPosition = latestYPosition;
    }

    // 最新的y坐标，Y总位置存储(拖动后的位置,初始为-1)
    private int mLatestYPosition = -1;

    // 是否自主点击，自主点击60s收起dialog
    public boolean hasAutoClick = false;

    // 整个推流数据
    private ArrayList<FloatItemData> mDataList = new ArrayList<>();

    /**
     * Bound to the main looper so every timed state change and window update runs on the UI
     * thread; the detach and show paths clear all of its callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // 大框切换小框(默认10s后进入)
    private Runnable bigToSmallRunnable = new Runnable() {
        @Override
        public void run() {
            bigStatusToSmall();
        }
    };

    // 打开dialog切换展开状态(dialog打开一段时间后切换为大框状态)
    private Runnable dialogToExpendRunnable = new Runnable() {
        @Override
        public void run() {
            dialogStatusToExpend();
        }
    };

    // 延迟更新窗口参数，请通过updateWindowManager调用
    private Runnable delayUpdateParams = new Runnable() {
        @Override
        public void run() {
            // Runs the real window update that updateWindowManager debounces, so a burst of calls
            // ends in one updateViewLayout with the latest params.
            updateWindowManagerInner();
        }
    };

    // 整个悬浮view的数据(包括图片数据，点击后跳转数据等)
    private ShowFloatData showFloatData;

    /**
     * mIsShow becomes true after a successful add or update and in onAttachedToWindow, and false
     * in dismissFloatView and onDetachedFromWindow.
     */
    public boolean isShow() {
        return mIsShow;
    }

    public FloatingView(Context context) {
        this(context, null);
    }

    public FloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Must receive an Activity context, because initFloatBallParams casts mContext to Activity to
     * get its WindowManager.
     */
    public FloatingView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogUtils.i(TAG, "FloatingView onCreate");
        mContext = context;
        BIG_SIZE_WIDTH = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_BIG_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
        BIG_SIZE_HEIGHT = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_BIG_IMAGE_HEIGHT * MemberSdkManager.getInstance().autoSize);
        BIG_SIZE_FIRST_HEIGHT = DensityUtil.dp2px(mContext, MemberSdkManager.getInstance().getFirstYPosition() * MemberSdkManager.getInstance().autoSize);
        SMALL_SIZE_WIDTH = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_SMALL_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
        SMALL_SIZE_HEIGHT = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_SMALL_IMAGE_HEIGHT * MemberSdkManager.getInstance().autoSize);
        mScreenWidth = DensityUtil.getScreenWidth(mContext);
        mScreenHeight = DensityUtil.getScreenHeight(mContext);

        View view = inflate(context, R.layout.member_sdk_floating_view, this);
        setBackgroundColor(Color.TRANSPARENT);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        mExpendImageView = view.findViewById(R.id.float_image_big);
        mCollapseImageView = view.findViewById(R.id.float_image_small);

        mContainer = view.findViewById(R.id.container);

        // Sets the container width and the recycler margins in code so they follow the same
        // autoSize scaling as the icon sizes.
        mContainer.setBackground(createBgDrawable());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mContainer.getLayoutParams();
        layoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_CONTAINER_WIDTH * MemberSdkManager.getInstance().autoSize);
        mContainer.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams frameLayout 
                = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();
        frameLayout.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_RECYCLER_VIEW_MARGIN * MemberSdkManager.getInstance().autoSize);
        frameLayout.rightMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOATING_RECYCLER_VIEW_MARGIN * MemberSdkManager.getInstance().autoSize);
        mRecyclerView.setLayoutParams(frameLayout);

        // Turns off nested scrolling on the grid; the scroll listener set up in setAdapter drives
        // the dialog close timer.
        mRecyclerView.setNestedScrollingEnabled(false);

        // While the dialog is open (mSupportDrag false), a tap returns to the expanded state at
        // once. In the icon states, the tap reports which icon was tapped, then opens the dialog
        // if data exists or calls loadData if it doesn't.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!durationChecker.isTimeout()){
                    return;
                }
                LogUtils.e("FloatingView icon click " + mSupportDrag);
                // Marks a user tap, which stretches getDialogToExpendTime to 60000 ms for the rest
                // of this view's life.
                hasAutoClick = true;
                if (!mSupportDrag) {
                    mHandler.removeCallbacks(bigToSmallRunnable);
                    mHandler.removeCallbacks(dialogToExpendRunnable);
                    dialogStatusToExpend();
                } else {
                    if (mExpendImageView != null && mExpendImageView.getVisibility() == View.VISIBLE) {
                        EventReport.addAnalyticsEvent(StatisticConstants.EVENT_ID, "click", StatisticConstants.EXPEND_STATUS_CLICK_EVENT, "");
                    } else {
                        EventReport.addAnalyticsEvent(StatisticConstants.EVENT_ID, "click", StatisticConstants.COLLAPSE_STATUS_CLICK_EVENT, "");
                    }
                    // With no data yet, no dialog opens; loadData only reports the button link and
                    // resets the click gate.
                    if (mDataList == null || mDataList.size() == 0) {
                        loadData();
                    } else {
                        mExpendImageView.setVisibility(View.GONE);
                        openDialogParams();
                        // Builds the adapter only on the first open; later opens reuse it and
                        // scroll back to the top item.
                        if (mRecyclerView != null && mRecyclerView.getAdapter() == null) {
                            setAdapter();
                        }
                        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                            mRecyclerView.getLayoutManager().scrollToPosition(0);
                        }
                        // Cleared last so that onTouchEvent stops dragging and hands every event
                        // to the default click handling.
                        mSupportDrag = false;
                    }
                }
            }
        });

        initFloatBallParams();
        slop = 3;
    }

    public Drawable createBgDrawable(){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(mContext.getResources().getColor(R.color.member_sdk_float_bg_color));
        float radius = DensityUtil.dp2px(mContext, MemberAdapterConstants.FLOAT_VIEW_BACKGROUND_RADIUS * MemberSdkManager.getInstance().autoSize);
        // GradientDrawable takes radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top-left corner is rounded.
        float[] radiusList = { radius, radius, 0, 0, 0, 0, 0, 0 };
        gradientDrawable.setCornerRadii(radiusList);
        return gradientDrawable;
    }

    /**
     * Re-binds to the current Activity's window. It cancels every pending runnable, reloads the
     * icons, forces the collapsed state, then adds the view or updates it. Exceptions are printed
     * and swallowed, and dragging is re-enabled either way.
     */
    public void updateContextAndParams() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        LogUtils.i(TAG, "updateContextAndParams" + mContext.toString());
        loadShowData();
        mWindowManager = ((Activity) mContext).getWindowManager();
        setShowTypeParams(ShowType.COLLAPSE);
        try {
            // A view that is already shown or attached gets updated instead of added, because
            // WindowManager.addView throws for a view that is already added.
            if (mIsShow || getParent() != null || ((Activity)mContext).isFinishing()) {
                updateWindowManager();
            } else {
                // setShowTypeParams left alpha at 0; the add path restores it here, while the
                // update path restores it in updateWindowManagerInner.
                setAlpha(1.0f);
                mWindowManager.addView(this, mFloatBallParams);
            }
            mIsShow = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSupportDrag = true;
    }

    /**
     * statusChangeTime is taken as seconds. Values of 2 or less, including 0 and negatives, fall
     * back to 10000 ms: for example, 5 gives 5000 ms and 2 gives 10000 ms.
     */
    public int getBigToSmallTime() {
        if (showFloatData != null && showFloatData.statusChangeTime > 2) {
            return showFloatData.statusChangeTime * 1000;
        } else {
            return 10000;
        }
    }

    public int getDialogToExpendTime() {
        // After any user tap the dialog stays open 60000 ms whatever dialogCloseTime says;
        // otherwise the same "more than 2 seconds, else 10000 ms" rule applies.
        if (hasAutoClick) {
            return 60000;
        }
        if (showFloatData != null && showFloatData.dialogCloseTime > 2) {
            return showFloatData.dialogCloseTime * 1000;
        } else {
            return 10000;
        }
    }

    public ShowType getShowType() {
        // The configured startStatus applies only while MemberSdkManager.getHasShow() is false;
        // otherwise, or when no data or status is set, the view starts collapsed.
        if (showFloatData != null && showFloatData.startStatus != null && !MemberSdkManager.getInstance().getHasShow()) {
            return showFloatData.startStatus;

        } else {
            return ShowType.COLLAPSE;
        }
    }

    public void setShowFloatData(ShowFloatData showFloatData) {
        this.showFloatData = showFloatData;
        loadShowData();
    }

    /**
     * Expects showFloatData to be non-null whenever the image views and context exist, since it
     * reads both icon URLs from it; it is called on attach, on setShowFloatData and in
     * updateContextAndParams.
     */
    private void loadShowData() {
        if (mCollapseImageView != null && mContext != null) {
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext,
                    mCollapseImageView, showFloatData.collapseIcon, R.drawable.member_sdk_round_default_bg);
        }
        if (mExpendImageView != null && mContext != null) {
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext,
                    mExpendImageView, showFloatData.expandIcon, R.drawable.member_sdk_round_default_bg);
        }
    }

    /**
     * The flags keep the window unfocusable so keys stay with the Activity, and non-modal so
     * touches outside its bounds reach the views behind it. Params start at the big size with a
     * top-left gravity, so x/y are pixel offsets from the screen's top-left corner.
     */
    public void initFloatBallParams() {
        mFloatBallParams = new WindowManager.LayoutParams();
        mFloatBallParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mFloatBallParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mFloatBallParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mFloatBallParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        mFloatBallParams.flags |= WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;

        mWindowManager = ((Activity) mContext).getWindowManager();

        mFloatBallParams.height = BIG_SIZE_HEIGHT;
        mFloatBallParams.width = BIG_SIZE_WIDTH;
        mFloatBallParams.gravity = Gravity.LEFT | Gravity.TOP;
        mFloatBallParams.format = PixelFormat.RGBA_8888;
        mFloatBallParams.format = PixelFormat.TRANSLUCENT;
        mFloatBallParams.layoutAnimationParameters = null;
        mFloatBallParams.windowAnimations = -1;
        closeAnim();
    }

    /**
     * Uses reflection to OR the PRIVATE_FLAG_NO_MOVE_ANIMATION constant into privateFlags of
     * mFloatBallParams, so repeated y changes during a drag move the window with that flag set.
     * Any lookup or access failure is printed and ignored.
     */
    private void closeAnim() {
        try {
            String className = "android.view.WindowManager$LayoutParams";
            Class layoutParamsClass = Class.forName(className);
            Field privateFlags = layoutParamsClass.getField("privateFlags");
            Field noAnim = layoutParamsClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            int privateFlagsValue = privateFlags.getInt(mFloatBallParams);
            int noAnimFlag = noAnim.getInt(mFloatBallParams);
            privateFlagsValue |= noAnimFlag;
            privateFlags.setInt(mFloatBallParams, privateFlagsValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In the dialog state no dragging happens; the default handling delivers taps to the click
        // listener.
        if (!mSupportDrag) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                // 初始化数据
                isDrag = false;
                // 获取down时手指在屏幕的位置
                inputStartX = (int) event.getRawX();
                inputStartY = (int) event.getRawY();
                // 获取down时ball在屏幕的位置(左上角为原点拖动的view的左上角)
                viewStartX = mFloatBallParams.x;
                viewStartY = mFloatBallParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // 获取move时手指在屏幕的位置
                inMovingX = (int) event.getRawX();
                inMovingY = (int) event.getRawY();
                // 拖动后ball期望在view左上角中的位置
                int MoveY = viewStartY + inMovingY - inputStartY;
                // 计算拖动后ball应所处的位置
                if (mScreenHeight <= 0 || mScreenWidth <= 0) {
                    isDrag = false;
                    break;
                }
                // Only vertical travel beyond slop counts; horizontal movement is ignored, and x
                // is re-pinned to the right edge below.
                if (Math.abs(inMovingY - inputStartY) > slop) {
                    isDrag = true;
                    int actualSize = 0;
                    // The icon that is currently visible decides both the right-edge x and the
                    // height used for the bottom clamp.
                    if (mCollapseImageView.getVisibility() == View.VISIBLE) {
                        mFloatBallParams.x = mScreenWidth - SMALL_SIZE_WIDTH;
                        actualSize = SMALL_SIZE_HEIGHT;
                    } else {
                        mFloatBallParams.x = mScreenWidth - BIG_SIZE_WIDTH;
                        actualSize = BIG_SIZE_HEIGHT;
                    }

                    // Keeps the window on screen: with a screen height of 1920 and an icon height
                    // of 120, a MoveY of 1850 becomes 1800, and -20 becomes 0.
                    if (MoveY < 0) {
                        MoveY = 0;
                    } else if (MoveY > mScreenHeight - actualSize) {
                        MoveY = mScreenHeight - actualSize;
                    }
                    mFloatBallParams.y = MoveY;
                    mLatestYPosition = MoveY;
                    MemberSdkManager.getInstance().setLatestYPosition(mLatestYPosition);
                    // Calls the inner update directly, not the 100 ms debounced one, so the window
                    // follows the finger without lag.
                    updateWindowManagerInner();
                } else {
                    isDrag = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag the pressed state is cleared here and super is skipped, so the
                // release does not also fire onClick.
                if (isDrag) {
                    setPressed(false);
                }
                break;
        }
        // Consumes the event while dragging; otherwise default handling runs, which turns a short
        // press and release into a click.
        return isDrag || super.onTouchEvent(event);
    }

    /**
     * 大图变小图
     */
    public void bigStatusToSmall() {
        // Run by bigToSmallRunnable once the expanded state has been idle for getBigToSmallTime().
        mSupportDrag = true;
        setShowTypeParams(ShowType.COLLAPSE);
        updateWindowManager();
    }

    /**
     * dialog变大图
     */
    public void dialogStatusToExpend() {
        // Leaves the dialog for the expanded icon and re-arms the timer that later collapses it,
        // cancelling any older timer first.
        mSupportDrag = true;
        setShowTypeParams(ShowType.EXPAND);
        updateWindowManager();
        mHandler.removeCallbacks(bigToSmallRunnable);
        mHandler.removeCallbacks(dialogToExpendRunnable);
        mHandler.postDelayed(bigToSmallRunnable, getBigToSmallTime());
    }

    /**
     * Clears all pending runnables, then lays out the expanded state (also used for a DIALOG start
     * status, with the collapse timer armed) or the collapsed state. It then adds or updates the
     * window as in updateContextAndParams.
     */
    public void showFloatView() {
        LogUtils.i(TAG, "showFloatView" + mContext.toString());
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        setBackgroundColor(Color.TRANSPARENT);
        if (getShowType() == ShowType.EXPAND || getShowType() == ShowType.DIALOG) {
            setShowTypeParams(ShowType.EXPAND);
            if (mHandler != null) {
                mHandler.removeCallbacks(bigToSmallRunnable);
                mHandler.removeCallbacks(dialogToExpendRunnable);
                mHandler.postDelayed(bigToSmallRunnable, getBigToSmallTime());
            }
        } else {
            setShowTypeParams(ShowType.COLLAPSE);
        }
        try {
            if (mIsShow || getParent() != null || ((Activity)mContext).isFinishing()) {
                updateWindowManager();
            } else {
                setAlpha(1.0f);
                mWindowManager.addView(this, mFloatBallParams);
            }
            mIsShow = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a DIALOG start status, the view still shows expanded; this resets the click gate and
        // reports the button link. The dialog itself opens only through openDialogParams, from a
        // tap with data or from setDataListShowDialog.
        if (getShowType() == ShowType.DIALOG) {
            durationChecker.reset();
            loadData();
        }
    }

    /**
     * 按显示类型设置视图和窗口参数
     *
     * @param showType
     */
    public void setShowTypeParams(ShowType showType) {
        LogUtils.i("FloatingViewshowType = " + showType);
        // Only changes views and mFloatBallParams; the caller must push them with
        // updateWindowManager or addView. Alpha stays 0 until that happens, so the new content
        // does not show at the old window size.
        setAlpha(0.0f);
        // 修改容器的尺寸
        if (showType == ShowType.DIALOG) {
            setBackgroundColor(Color.TRANSPARENT);
            mExpendImageView.setVisibility(View.GONE);
            mCollapseImageView.setVisibility(View.GONE);
            // The dialog covers the whole screen from the origin, so the grid and its tinted
            // background fill the window.
            mFloatBallParams.width = mScreenWidth;
            mFloatBallParams.height = mScreenHeight;
            mFloatBallParams.x = 0;
            mFloatBallParams.y = 0;
            mContainer.setVisibility(View.VISIBLE);
            EventReport.addAnalyticsEvent(StatisticConstants.EVENT_ID, "show", StatisticConstants.DIALOG_STATUS_SHOW_EVENT, "");
        } else if (showType == ShowType.EXPAND) {
            setBackgroundColor(Color.TRANSPARENT);
            mContainer.setVisibility(View.GONE);
            mCollapseImageView.setVisibility(View.GONE);
            mExpendImageView.setVisibility(View.VISIBLE);

            mFloatBallParams.width = BIG_SIZE_WIDTH;
            mFloatBallParams.height = BIG_SIZE_HEIGHT;
            mFloatBallParams.x = mScreenWidth - BIG_SIZE_WIDTH;
            // A negative stored y means never positioned, so the default height is used. A y that
            // is too low is clamped: with a screen height of 1920 and BIG_SIZE_HEIGHT of 300, a
            // stored 1700 becomes 1620.
            if (mLatestYPosition < 0) {
                mFloatBallParams.y = BIG_SIZE_FIRST_HEIGHT;
                mLatestYPosition = mFloatBallParams.y;
                MemberSdkManager.getInstance().setLatestYPosition(mLatestYPosition);
            } else if (mLatestYPosition > mScreenHeight - BIG_SIZE_HEIGHT) {
                mFloatBallParams.y = mScreenHeight - BIG_SIZE_HEIGHT;
                mLatestYPosition = mFloatBallParams.y;
            } else {
                mFloatBallParams.y = mLatestYPosition;
            }
            MemberSdkManager.getInstance().setLatestYPosition(mLatestYPosition);

            EventReport.addAnalyticsEvent(StatisticConstants.EVENT_ID, "show", StatisticConstants.EXPEND_STATUS_SHOW_EVENT, "");
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            mContainer.setVisibility(View.GONE);
            mCollapseImageView.setVisibility(View.VISIBLE);
            mExpendImageView.setVisibility(View.GONE);
            mFloatBallParams.width = SMALL_SIZE_WIDTH;
            mFloatBallParams.height = SMALL_SIZE_HEIGHT;
            mFloatBallParams.x = mScreenWidth - SMALL_SIZE_WIDTH;
            // Same y rules as the expanded state, but the clamp uses the small icon's height.
            if (mLatestYPosition < 0) {
                mFloatBallParams.y = BIG_SIZE_FIRST_HEIGHT;
                mLatestYPosition = mFloatBallParams.y;
                MemberSdkManager.getInstance().setLatestYPosition(mLatestYPosition);
            } else if (mLatestYPosition > mScreenHeight - SMALL_SIZE_HEIGHT) {
                mFloatBallParams.y = mScreenHeight - SMALL_SIZE_HEIGHT;
                mLatestYPosition = mFloatBallParams.y;
            } else {
                mFloatBallParams.y = mLatestYPosition;
            }

            EventReport.addAnalyticsEvent(StatisticConstants.EVENT_ID, "show", StatisticConstants.COLLAPSE_STATUS_SHOW_EVENT, "");
        }
    }

    /**
     * 隐藏
     *
     */
    public void dismissFloatView() {
        LogUtils.i(TAG, "dismissFloatView" + mContext.toString());
        try {
            mIsShow = false;
            if (mWindowManager != null && getParent() != null) {
                mWindowManager.removeViewImmediate(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every pending timer and delayed update, so nothing fires against a window that no
        // longer holds this view.
        super.onDetachedFromWindow();
        mIsShow = false;
        LogUtils.i(TAG, "onDetachedFromWindow");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.i(TAG, "onAttachedToWindow" + mContext.toString());
        mIsShow = true;
        // Reloads both icons on every attach, since showFloatData may have changed while the view
        // was detached.
        loadShowData();
    }

    public void updateWindowManagerInner() {
        // Does nothing until the view has a parent in the window, so updates scheduled before
        // addView are ignored.
        if (mWindowManager == null || mFloatBallParams == null || getParent() == null) {
            return;
        }
        mWindowManager.updateViewLayout(this, mFloatBallParams);
        // Restores the visibility that setShowTypeParams dropped, only after the new layout has
        // reached the window.
        setAlpha(1.0f);
    }

    /**
     * 最新的view参数复制到windowManager
     */
    public void updateWindowManager() {
        // Debounces: each call cancels the pending update and schedules a new one 100 ms later, so
        // only the last params in a burst are applied.
        if (mHandler != null) {
            mHandler.removeCallbacks(delayUpdateParams);
            mHandler.postDelayed(delayUpdateParams, 100);
        }
    }

    private void loadData() {
        // Without showFloatData or a non-empty buttonUrl nothing happens, and the click gate is
        // left as it is.
        if (showFloatData == null || TextUtils.isEmpty(showFloatData.buttonUrl)) {
            return;
        }
        EventReport.sendLinkClicked(showFloatData.buttonUrl);
        durationChecker.reset();
    }

    /**
     * 数据更新
     *
     * @param dataList
     */
    public void setDataList(ArrayList<FloatItemData> dataList) {
        // Only replaces the list contents; it changes no view state and opens no dialog.
        mDataList.clear();
        mDataList.addAll(dataList);
    }

    /**
     * Switches to the dialog for a pushed list: it hides both icons, disables dragging and clears
     * all pending runnables, including any delayed window update; openDialogParams schedules a
     * fresh one.
     */
    public void setDataListShowDialog(ArrayList<FloatItemData> dataList) {
        mSupportDrag = false;
        mExpendImageView.setVisibility(View.GONE);
        mCollapseImageView.setVisibility(View.GONE);
        mHandler.removeCallbacksAndMessages(null);
        // 同一堆数据，不更新
        if (Arrays.equals(mDataList.toArray(), dataList.toArray()) 
                && mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            LogUtils.i("FloatingView data same not update");
            openDialogParams();
            if (mRecyclerView.getLayoutManager() != null) {
                mRecyclerView.getLayoutManager().scrollToPosition(0);
            }
            return;
        }
        mDataList.clear();
        mDataList.addAll(dataList);
        openDialogParams();
        setAdapter();
    }

    private void setAdapter() {
        // Uses a 6-column grid: APK_RECOMMEND_2 items take 3 columns (two per row),
        // APK_RECOMMEND_BOT and APK_RECOMMEND_IP take 2 (three per row), and every other type
        // takes a full row.
        CustomGridLayoutManagerLayout layoutManagerLayout
                = new CustomGridLayoutManagerLayout(mContext, 6);
        layoutManagerLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mDataList.get(position).type.equals(TemplateType.APK_RECOMMEND_2.name())) {
                    return 3;
                } else if (mDataList.get(position).type.equals(TemplateType.APK_RECOMMEND_BOT.name())
                        || mDataList.get(position).type.equals(TemplateType.APK_RECOMMEND_IP.name())) {
                    return 2;
                }
                return 6;
            }
        });

        // Removes earlier listeners so that repeated setAdapter calls do not stack several timer
        // handlers.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While the user scrolls, both timers are cancelled so the dialog cannot close
                // mid-scroll; when scrolling stops, the close countdown restarts in full.
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    mHandler.removeCallbacks(bigToSmallRunnable);
                    mHandler.removeCallbacks(dialogToExpendRunnable);
                    mHandler.postDelayed(dialogToExpendRunnable, getDialogToExpendTime());
                } else {
                    mHandler.removeCallbacks(bigToSmallRunnable);
                    mHandler.removeCallbacks(dialogToExpendRunnable);
                }
            }
        });

        mRecyclerView.setLayoutManager(layoutManagerLayout);
        MemberAdapter adapter = new MemberAdapter(mDataList, mContext.getApplicationContext());
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Enters the dialog state, schedules the window update, then sets the tinted background after
     * setShowTypeParams has made it transparent, and arms the timer that returns to the expanded
     * state.
     */
    private void openDialogParams() {
        setShowTypeParams(ShowType.DIALOG);
        updateWindowManager();
        setBackgroundColor(mContext.getResources().getColor(R.color.member_sdk_white_25));
        if (mHandler != null) {
            mHandler.removeCallbacks(bigToSmallRunnable);
            mHandler.removeCallbacks(dialogToExpendRunnable);
            mHandler.postDelayed(dialogToExpendRunnable, getDialogToExpendTime());
        }
    }

}
