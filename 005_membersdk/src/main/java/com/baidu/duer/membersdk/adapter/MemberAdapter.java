/*
 * Shows a member page as a RecyclerView list built from FloatItemData items, each tagged with a
 * template name string. getItemViewType turns that string into one of six integer view types.
 * onCreateViewHolder inflates the matching layout and rescales its sizes, margins and text sizes
 * by the manager's autoSize factor. onBindViewHolder then fills the holder from the item and sets
 * its click handler. A click on an item with a non-empty link reports that link through
 * EventReport and logs an analytics event carrying the template name and item index; the item list
 * is shared with the caller, and update rewrites it in place before asking the RecyclerView to
 * rebind everything.
 */
package com.baidu.duer.membersdk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.duer.membersdk.MemberSdkManager;
import com.baidu.duer.membersdk.R;
import com.baidu.duer.membersdk.constant.MemberAdapterConstants;
import com.baidu.duer.membersdk.constant.StatisticConstants;
import com.baidu.duer.membersdk.model.FloatItemData;
import com.baidu.duer.membersdk.model.MemberInfoData;
import com.baidu.duer.membersdk.model.TemplateType;
import com.baidu.duer.membersdk.utils.DensityUtil;
import com.baidu.duer.membersdk.utils.EventReport;
import com.baidu.duer.membersdk.view.RoundImageView;

import java.util.List;

/**
 * 会员页面RecyclerView的适配器
 */
public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list for every position lookup, held by reference rather than copied. update clears
     * and refills this same object, so the caller's list changes too and must be non-null and
     * mutable.
     */
    private List<FloatItemData> listData;
    /**
     * Context used for dp-to-pixel conversion and image loading; the inflaters instead take the
     * parent's context.
     */
    private Context mContext;

    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder. The six
     * values must stay distinct, because onCreateViewHolder tells templates apart only by these
     * numbers.
     */
    public int TITLE_TYPE = 0;             //  标题模板
    public int BANNER_VIEW_TYPE = 1;       //  banner模板
    public int SAME_VIEW_TYPE = 2;         //  推荐模板
    public int SKILL_VIEW_TYPE = 3;        //  推荐技能模板
    public int MEMBER_VIEW_TYPE = 4;       //  会员信息模板
    public int HOT_SKILL_VIEW_TYPE = 5;    //  热门技能模板

    /**
     * Keeps the given list as the live backing list; nothing is copied here, so later edits by
     * either side are seen by both.
     */
    public MemberAdapter(List<FloatItemData> datalist, Context context) {
        this.listData = datalist;
        this.mContext = context;
    }

    public void update(List<FloatItemData> datalist) {
        // The reference check matters when the caller passes back the list it gave the
        // constructor: clearing it first would also empty the source, and addAll would then add
        // nothing, leaving the page blank. In that case the list is taken as already edited and
        // only the refresh runs.
        if (datalist != this.listData) {
            this.listData.clear();
            this.listData.addAll(datalist);
        }
        // A full refresh rebinds every visible row and recomputes view types; no per-item change
        // notifications are calculated.
        notifyDataSetChanged();
    }

    /**
     * Builds a holder for one view type. Every branch follows the same pattern: inflate against
     * the parent without attaching, fetch each child's layout params, set widths, heights and
     * margins to dp2px(constant × autoSize), then call setLayoutParams so the change takes effect.
     * For example, a constant of 20 with autoSize 1.5 asks dp2px for 30 dp. Any viewType not
     * matched by the first five checks falls through to the title layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Member info card: the container and each child are sized here once per inflated view,
        // while per-item content is filled later by userInfoSet.
        if (viewType == MEMBER_VIEW_TYPE) {                  // 返回会员信息
            View mInfoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_sdk_info_layout, parent, false);
            View mInfoViewContainer = mInfoView.findViewById(R.id.container);
            // Each cast must match the parent type in the layout XML: the container sits in a
            // FrameLayout, and the children below sit in a ConstraintLayout. Moving a view under a
            // different parent type makes its cast throw ClassCastException.
            FrameLayout.LayoutParams mInfoViewContainerLayoutParams = (FrameLayout.LayoutParams) mInfoViewContainer.getLayoutParams();
            mInfoViewContainerLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_CONTAINER_WIDTH * MemberSdkManager.getInstance().autoSize);
            mInfoViewContainerLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_CONTAINER_HEIGHT * MemberSdkManager.getInstance().autoSize);
            mInfoViewContainerLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_CONTAINER_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mInfoViewContainerLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_CONTAINER_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            mInfoViewContainer.setLayoutParams(mInfoViewContainerLayoutParams);

            TextView mNotMemberTitle = mInfoView.findViewById(R.id.not_member_title);
            ConstraintLayout.LayoutParams mNotMemberTitleLayoutParams = (ConstraintLayout.LayoutParams) mNotMemberTitle.getLayoutParams();
            mNotMemberTitleLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TITLE_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mNotMemberTitleLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TITLE_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            // Text sizes also go through dp2px and are applied in raw pixels (COMPLEX_UNIT_PX), so
            // the system font scale is not added on top of the autoSize scaling.
            mNotMemberTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TITLE_TEXT_SIZE * MemberSdkManager.getInstance().autoSize));
            mNotMemberTitle.setLayoutParams(mNotMemberTitleLayoutParams);

            TextView mNotMemberDesc = mInfoView.findViewById(R.id.not_member_desc);
            ConstraintLayout.LayoutParams mNotMemberDescLayoutParams = (ConstraintLayout.LayoutParams) mNotMemberDesc.getLayoutParams();
            mNotMemberDescLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_DESC_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mNotMemberDescLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_DESC_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mNotMemberDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_DESC_TEXT_SIZE * MemberSdkManager.getInstance().autoSize));
            mNotMemberDesc.setLayoutParams(mNotMemberDescLayoutParams);

            ImageView mMemberHeader = mInfoView.findViewById(R.id.member_head);
            ConstraintLayout.LayoutParams mMemberHeaderLayoutParams = (ConstraintLayout.LayoutParams) mMemberHeader.getLayoutParams();
            mMemberHeaderLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_HEAD_SIZE * MemberSdkManager.getInstance().autoSize);
            mMemberHeaderLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_HEAD_SIZE * MemberSdkManager.getInstance().autoSize);
            mMemberHeaderLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_HEAD_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mMemberHeader.setLayoutParams(mMemberHeaderLayoutParams);

            TextView mMemberName = mInfoView.findViewById(R.id.member_name);
            ConstraintLayout.LayoutParams mMemberNameLayoutParams = (ConstraintLayout.LayoutParams) mMemberName.getLayoutParams();
            mMemberNameLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NAME_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mMemberNameLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NAME_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mMemberName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NAME_TEXT_SIZE * MemberSdkManager.getInstance().autoSize));
            // Caps the name's width in pixels so it cannot grow past the scaled limit; how the
            // overflow is shown is left to the layout's attributes.
            mMemberName.setMaxWidth(DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NAME_MAX_WIDTH * MemberSdkManager.getInstance().autoSize));
            mMemberName.setLayoutParams(mMemberNameLayoutParams);

            ImageView mMemberIcon = mInfoView.findViewById(R.id.member_icon);
            ConstraintLayout.LayoutParams mMemberIconLayoutParams = (ConstraintLayout.LayoutParams) mMemberIcon.getLayoutParams();
            mMemberIconLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_MEMBER_WIDTH * MemberSdkManager.getInstance().autoSize);
            mMemberIconLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_MEMBER_HEIGHT * MemberSdkManager.getInstance().autoSize);
            mMemberIconLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_MEMBER_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mMemberIconLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_MEMBER_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mMemberIcon.setLayoutParams(mMemberIconLayoutParams);

            TextView mTimeDesc = mInfoView.findViewById(R.id.time_desc);
            ConstraintLayout.LayoutParams mTimeDescLayoutParams = (ConstraintLayout.LayoutParams) mTimeDesc.getLayoutParams();
            mTimeDescLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TIMEDESC_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mTimeDescLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TIMEDESC_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            mTimeDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TIMEDESC_TEXT_SIZE * MemberSdkManager.getInstance().autoSize));
            mTimeDesc.setMaxWidth(DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_TIMEDESC_MAX_WIDTH * MemberSdkManager.getInstance().autoSize));
            mTimeDesc.setLayoutParams(mTimeDescLayoutParams);

            // This button view is shared by the member and non-member states; userInfoSet loads
            // its image and click handler in both.
            ImageView mMemberOpen = mInfoView.findViewById(R.id.not_member_open);
            ConstraintLayout.LayoutParams mMemberOpenLayoutParams = (ConstraintLayout.LayoutParams) mMemberOpen.getLayoutParams();
            mMemberOpenLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NOTOPEN_WIDTH * MemberSdkManager.getInstance().autoSize);
            mMemberOpenLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NOTOPEN_HEIGHT * MemberSdkManager.getInstance().autoSize);
            mMemberOpenLayoutParams.rightMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NOTOPEN_MARGIN_END * MemberSdkManager.getInstance().autoSize);
            mMemberOpenLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.INFOVIEW_NOTOPEN_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            mMemberOpen.setLayoutParams(mMemberOpenLayoutParams);

            return new MemberViewHolder(mInfoView);
        } else if (viewType == SKILL_VIEW_TYPE) {
            View mSkillView = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_skill_view, parent, false);
            // The view was inflated with the parent and attachToRoot false, so its root already
            // carries layout params generated by the RecyclerView. That is why the cast to
            // RecyclerView.LayoutParams works, and the margins set here space the row within the
            // list.
            RecyclerView.LayoutParams mSkillViewLayoutParams = (RecyclerView.LayoutParams) mSkillView.getLayoutParams();
            mSkillViewLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_CONTAINER_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mSkillViewLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_CONTAINER_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            mSkillView.setLayoutParams(mSkillViewLayoutParams);

            ImageView mImageView = mSkillView.findViewById(R.id.image_icon);
            LinearLayout.LayoutParams mImageViewLayoutParams = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
            mImageViewLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            // The height reuses the width constant, so the icon is always square.
            mImageViewLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            mImageViewLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_IMAGE_MARGIN * MemberSdkManager.getInstance().autoSize);
            mImageViewLayoutParams.rightMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_IMAGE_MARGIN * MemberSdkManager.getInstance().autoSize);
            // One padding value on all four sides insets the image inside its square bounds; the
            // hot-skill branch sets no such padding.
            int padding = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_IMAGE_PADDING * MemberSdkManager.getInstance().autoSize);
            mImageView.setPadding(padding, padding, padding, padding);
            mImageView.setLayoutParams(mImageViewLayoutParams);

            TextView mTextView = mSkillView.findViewById(R.id.textView);
            LinearLayout.LayoutParams mTextViewLayoutParams = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
            mTextViewLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_TEXT_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mTextView.setMaxWidth(DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_TEXT_MAX_WIDTH * MemberSdkManager.getInstance().autoSize));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.SKILL_VIEW_TEXT_FONT_SIZE * MemberSdkManager.getInstance().autoSize));
            mTextView.setLayoutParams(mTextViewLayoutParams);

            return new SkillViewHolder(mSkillView);
        } else if (viewType == SAME_VIEW_TYPE) {                  // 推荐模板
            View mPeersView = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_sdk_same_view, parent, false);
            RecyclerView.LayoutParams mPeersViewLayoutParams = (RecyclerView.LayoutParams) mPeersView.getLayoutParams();
            // The row's top and bottom margins share one constant, and the inner container's left,
            // right and bottom margins share another.
            mPeersViewLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_CONTAINER_MARGIN * MemberSdkManager.getInstance().autoSize);
            mPeersViewLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_CONTAINER_MARGIN * MemberSdkManager.getInstance().autoSize);
            mPeersView.setLayoutParams(mPeersViewLayoutParams);

            View mPeersViewContainer = mPeersView.findViewById(R.id.container);
            LinearLayout.LayoutParams mPeersViewContainerLayoutParams = (LinearLayout.LayoutParams) mPeersViewContainer.getLayoutParams();
            mPeersViewContainerLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_WIDTH * MemberSdkManager.getInstance().autoSize);
            mPeersViewContainerLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_HEIGHT * MemberSdkManager.getInstance().autoSize);
            mPeersViewContainerLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_MARGIN * MemberSdkManager.getInstance().autoSize);
            mPeersViewContainerLayoutParams.rightMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_MARGIN * MemberSdkManager.getInstance().autoSize);
            mPeersViewContainerLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_MARGIN * MemberSdkManager.getInstance().autoSize);
            mPeersViewContainer.setLayoutParams(mPeersViewContainerLayoutParams);

            RoundImageView mBgIcon = mPeersView.findViewById(R.id.bg_icon);
            // The corner radius is given in pixels to the RoundImageView; this view's width and
            // height are left as the XML sets them.
            mBgIcon.setCornerRadius(DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_IMAGE_CORNER_RADIUS * MemberSdkManager.getInstance().autoSize));

            ImageView mVipIcon = mPeersView.findViewById(R.id.vip_icon);
            FrameLayout.LayoutParams mVipIconLayoutParams = (FrameLayout.LayoutParams) mVipIcon.getLayoutParams();
            mVipIconLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            mVipIconLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_FRAME_IMAGE_HEIGHT * MemberSdkManager.getInstance().autoSize);
            mVipIcon.setLayoutParams(mVipIconLayoutParams);

            TextView mItemTitle = mPeersView.findViewById(R.id.textView);
            LinearLayout.LayoutParams mItemTitleLayoutParams = (LinearLayout.LayoutParams) mItemTitle.getLayoutParams();
            mItemTitleLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_TEXT_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            mItemTitle.setMaxWidth(DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_TEXT_MAX_WIDTH * MemberSdkManager.getInstance().autoSize));
            mItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.SAME_TEXT_FONT_SIZE * MemberSdkManager.getInstance().autoSize));
            mItemTitle.setLayoutParams(mItemTitleLayoutParams);

            return new SameViewViewHolder(mPeersView);

        } else if (viewType == BANNER_VIEW_TYPE) {               // banner模板
            // Only the banner image is resized here; the root view keeps whatever margins the XML
            // gives it.
            View mBannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.memeber_sdk_banner_layout, parent, false);
            RoundImageView mBannerIcon = mBannerView.findViewById(R.id.banner);
            FrameLayout.LayoutParams mBannerIconLayoutParams = (FrameLayout.LayoutParams) mBannerIcon.getLayoutParams();
            mBannerIconLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.BANNER_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            mBannerIconLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.BANNER_IMAGE_HEIGHT * MemberSdkManager.getInstance().autoSize);
            mBannerIconLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.BANNER_IMAGE_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mBannerIconLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.BANNER_IMAGE_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            mBannerIcon.setCornerRadius(DensityUtil.dp2px(mContext, MemberAdapterConstants.BANNER_IMAGE_CORNER_RADIUS * MemberSdkManager.getInstance().autoSize));
            mBannerIcon.setLayoutParams(mBannerIconLayoutParams);

            return new BannerViewHolder(mBannerView);
        } else if (viewType == HOT_SKILL_VIEW_TYPE) {
            // Same structure as the skill branch, but it uses the hot-list constants and a
            // different layout file.
            View mSkillView = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_hot_ip_view, parent, false);
            RecyclerView.LayoutParams mSkillViewLayoutParams = (RecyclerView.LayoutParams) mSkillView.getLayoutParams();
            mSkillViewLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mSkillViewLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            mSkillView.setLayoutParams(mSkillViewLayoutParams);

            ImageView mImageView = mSkillView.findViewById(R.id.image_icon);
            LinearLayout.LayoutParams mImageViewLayoutParams = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
            mImageViewLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            // Again the width constant doubles as the height, keeping the icon square.
            mImageViewLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            mImageViewLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_IMAGE_MARGIN * MemberSdkManager.getInstance().autoSize);
            mImageViewLayoutParams.rightMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_IMAGE_MARGIN * MemberSdkManager.getInstance().autoSize);
            mImageView.setLayoutParams(mImageViewLayoutParams);

            TextView mTextView = mSkillView.findViewById(R.id.textView);
            LinearLayout.LayoutParams mTextViewLayoutParams = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
            mTextViewLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_TEXT_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            mTextView.setMaxWidth(DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_TEXT_MAX_WIDTH * MemberSdkManager.getInstance().autoSize));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.HOTIP_CONTAINER_TEXT_SIZE * MemberSdkManager.getInstance().autoSize));
            mTextView.setLayoutParams(mTextViewLayoutParams);

            return new HotSkillViewHolder(mSkillView);
        } else {                                                  // 标题模板
            // Reached for TITLE_TYPE and also for any view type not matched above.
            View titleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_sdk_title_layout, parent, false);
            RecyclerView.LayoutParams titleViewLayoutParams = (RecyclerView.LayoutParams) titleView.getLayoutParams();
            titleViewLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_CONTAINER_HEIGHT * MemberSdkManager.getInstance().autoSize);
            titleViewLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_CONTAINER_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            titleViewLayoutParams.bottomMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_CONTAINER_MARGIN_BOTTOM * MemberSdkManager.getInstance().autoSize);
            titleViewLayoutParams.leftMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_CONTAINER_MARGIN_START * MemberSdkManager.getInstance().autoSize);
            titleView.setLayoutParams(titleViewLayoutParams);

            ImageView viewIcon = titleView.findViewById(R.id.view_icon);
            LinearLayout.LayoutParams viewIconLayoutParams = (LinearLayout.LayoutParams) viewIcon.getLayoutParams();
            viewIconLayoutParams.width = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_IMAGE_WIDTH * MemberSdkManager.getInstance().autoSize);
            viewIconLayoutParams.height = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_IMAGE_HEIGHT * MemberSdkManager.getInstance().autoSize);
            viewIconLayoutParams.topMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_TEXT_MARGIN_TOP * MemberSdkManager.getInstance().autoSize);
            viewIconLayoutParams.rightMargin = DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_IMAGE_MARGIN_END * MemberSdkManager.getInstance().autoSize);
            viewIcon.setLayoutParams(viewIconLayoutParams);

            TextView textView = titleView.findViewById(R.id.textView);
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            // Title text size is scaled like the others and applied in pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dp2px(mContext, MemberAdapterConstants.TITLE_TEXT_FONT_SIZE * MemberSdkManager.getInstance().autoSize));
            textView.setLayoutParams(textLayoutParams);

            return new TitleViewHolder(titleView);
        }
    }

    /**
     * Fills a holder from the item at position. Dispatch is by the holder's class, not by the
     * item's type string, so the holder that onCreateViewHolder built for the item's view type
     * decides which fields are read.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Out-of-range positions and null items skip binding entirely, and the holder keeps
        // showing its previous content. For example, position 5 in a list of 5 items (indices 0–4)
        // returns here.
        if (listData == null ||
                position < 0 ||
                position >= listData.size()) {
            return;
        }

        // Declared final so the click listeners created below can capture this exact item.
        final FloatItemData data = listData.get(position);
        if (data == null) {
            return;
        }
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = ((TitleViewHolder) holder);
            // A null or empty vipIcon hides the icon. The explicit VISIBLE in the other branch is
            // needed because a recycled holder may still be hidden from an earlier item.
            if (TextUtils.isEmpty(data.vipIcon)) {
                titleViewHolder.viewIcon.setVisibility(View.GONE);
            } else {
                titleViewHolder.viewIcon.setVisibility(View.VISIBLE);
                MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, titleViewHolder.viewIcon, data.vipIcon, R.drawable.member_sdk_placeholder);
            }
            // A null desc shows as empty text.
            titleViewHolder.textView.setText(data.desc);
        } else if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            // A null URL is passed on as an empty string, and the resource id is given to the
            // loader as the placeholder drawable.
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, bannerViewHolder.mBannerIcon, data.imageUrl != null ? data.imageUrl : "", R.drawable.member_sdk_round_default_bg);
            // Each bind sets a new listener that replaces the previous one, so a recycled holder
            // reports the item it now shows rather than an earlier one.
            bannerViewHolder.mBannerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click with a null or empty link does nothing: no link report and no
                    // analytics event.
                    if (!TextUtils.isEmpty(data.clickUrl)) {
                        EventReport.sendLinkClicked(data.clickUrl);
                        // Reported as APK_BANNER even for items whose unknown type only fell back
                        // to the banner layout in getItemViewType.
                        addItemClickEvent(data.clickUrl, TemplateType.APK_BANNER.name(), data.index);
                    }
                }
            });
        } else if (holder instanceof SameViewViewHolder) {
            SameViewViewHolder sameViewViewHolder = (SameViewViewHolder) holder;
            // Background and vip badge both fall back to the same round default drawable.
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, sameViewViewHolder.mBgIcon, data.imageUrl != null ? data.imageUrl : "", R.drawable.member_sdk_round_default_bg);
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, sameViewViewHolder.mVipIcon, data.vipIcon != null ? data.vipIcon : "", R.drawable.member_sdk_round_default_bg);
            sameViewViewHolder.mItemTitle.setText(data.desc);
            // Here the whole row is clickable, while in the banner branch only the image is.
            sameViewViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(data.clickUrl)) {
                        EventReport.sendLinkClicked(data.clickUrl);
                        addItemClickEvent(data.clickUrl, TemplateType.APK_RECOMMEND_2.name(), data.index);
                    }
                }
            });
        } else if (holder instanceof SkillViewHolder) {
            SkillViewHolder skillViewHolder = (SkillViewHolder) holder;
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, skillViewHolder.mIcon, data.imageUrl != null ? data.imageUrl : "", R.drawable.member_sdk_circle_placeholder);
            skillViewHolder.textView.setText(data.desc);
            skillViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(data.clickUrl)) {
                        EventReport.sendLinkClicked(data.clickUrl);
                        // Reported under the APK_RECOMMEND_BOT template name, the string that
                        // getItemViewType maps to SKILL_VIEW_TYPE.
                        addItemClickEvent(data.clickUrl, TemplateType.APK_RECOMMEND_BOT.name(), data.index);
                    }
                }
            });
        } else if (holder instanceof HotSkillViewHolder) {
            HotSkillViewHolder hotSkillViewHolder = (HotSkillViewHolder) holder;
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, hotSkillViewHolder.mIcon, data.imageUrl != null ? data.imageUrl : "", R.drawable.member_sdk_circle_placeholder);
            hotSkillViewHolder.textView.setText(data.desc);
            hotSkillViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(data.clickUrl)) {
                        EventReport.sendLinkClicked(data.clickUrl);
                        // Reported under APK_RECOMMEND_IP, the string mapped to
                        // HOT_SKILL_VIEW_TYPE.
                        addItemClickEvent(data.clickUrl, TemplateType.APK_RECOMMEND_IP.name(), data.index);
                    }
                }
            });
        } else if (holder instanceof MemberViewHolder) {
            // The member card has two display states, so its binding lives in userInfoSet.
            userInfoSet((MemberViewHolder) holder, data);
        }
    }

    /**
     * Binds the member card. Membership is decided only by whether userInfo.vipIcon is non-empty.
     * With it, the member group shows the avatar, member icon, name and time text; without it, the
     * non-member group shows a title and description. Both states load the button image and the
     * background, and set the same button click handler.
     */
    private void userInfoSet(@NonNull MemberAdapter.MemberViewHolder holder, final FloatItemData data) {
        // Returns before touching any view, so a recycled card keeps the previous item's content
        // and visibility when userInfo is null.
        if (data.userInfo == null) {
            return;
        }
        MemberInfoData infoData = data.userInfo;
        if (infoData != null) {
            // The two Group visibilities are always opposite. A Group applies its visibility to
            // every view it references in the ConstraintLayout, so exactly one set of state views
            // is visible.
            holder.mMemberContainer.setVisibility(!TextUtils.isEmpty(infoData.vipIcon) ? View.VISIBLE : View.GONE);
            holder.mNotMemberContainer.setVisibility(!TextUtils.isEmpty(infoData.vipIcon) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(infoData.vipIcon)) {
                //  初始化已是会员时的ui
                MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, holder.mMemberHeader, infoData.userIcon != null ? infoData.userIcon : "", R.drawable.member_sdk_def_device_avatar);
                MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, holder.mMemberIcon, infoData.vipIcon != null ? infoData.vipIcon : "", R.drawable.member_sdk_round_default_bg);
                // title and desc go to different TextViews depending on the state, so the same
                // fields drive both layouts.
                holder.mMemberName.setText(infoData.title);
                holder.mTimeDesc.setText(infoData.desc);
            } else {
                //  初始化不是会员时的ui
                holder.mNotMemberTitle.setText(infoData.title);
                holder.mNotMemberDesc.setText(infoData.desc);
            }
            //  共用ui加载
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, holder.mMemberOpen, infoData.buttonIcon != null ? infoData.buttonIcon : "", R.drawable.member_sdk_default_radius_icon);
            MemberSdkManager.getInstance().getImageLoader().loadImage(mContext, holder.background, infoData.bgImage != null ? infoData.bgImage : "", R.drawable.member_sdk_not_vip_bg);
            // Only the button is clickable, not the whole card. The click always reports index 0,
            // regardless of the item's index field.
            holder.mMemberOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These checks run at click time, against the item captured when the holder
                    // was last bound.
                    if (data != null && data.userInfo != null && !TextUtils.isEmpty(data.userInfo.buttonUrl)) {
                        EventReport.sendLinkClicked(data.userInfo.buttonUrl);
                        addItemClickEvent(data.userInfo.buttonUrl, TemplateType.APK_VIP.name(), 0);
                    }
                }
            });
        }
    }

    /**
     * Maps the item's type string to a view-type code by comparing it with TemplateType names in
     * order. For example, "APK_RECOMMEND_IP" returns 5, and a string matching none of the six
     * names returns BANNER_VIEW_TYPE. The item and its type must be non-null, because unlike
     * onBindViewHolder this method has no guards.
     */
    @Override
    public int getItemViewType(int position) {
        if (listData.get(position).type.equals(TemplateType.TITLE.name())) {
            return TITLE_TYPE;
        } else if (listData.get(position).type.equals(TemplateType.APK_BANNER.name())) {
            return BANNER_VIEW_TYPE;
        } else if (listData.get(position).type.equals(TemplateType.APK_RECOMMEND_2.name())) {
            return SAME_VIEW_TYPE;
        } else if (listData.get(position).type.equals(TemplateType.APK_RECOMMEND_BOT.name())) {
            return SKILL_VIEW_TYPE;
        } else if (listData.get(position).type.equals(TemplateType.APK_VIP.name())) {
            return MEMBER_VIEW_TYPE;
        } else if (listData.get(position).type.equals(TemplateType.APK_RECOMMEND_IP.name())) {
            return HOT_SKILL_VIEW_TYPE;
        } else {
            return BANNER_VIEW_TYPE;
        }
    }

    /**
     * Counts the backing list directly, so it reflects any in-place change once the adapter is
     * notified.
     */
    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Each holder caches findViewById results once per inflated view, so binding does not search
     * the tree again. Its ids must match the layout inflated for that view type. The banner view
     * is a RoundImageView but is held as an ImageView, since binding only loads an image and sets
     * a listener.
     */
    static class BannerViewHolder extends RecyclerView.ViewHolder {
        public ImageView mBannerIcon = null;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            mBannerIcon = itemView.findViewById(R.id.banner);
        }
    }

    /**
     * viewIcon is shown or hidden per item during binding, so both fields are always bound.
     */
    static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView textView = null;
        public ImageView viewIcon = null;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            viewIcon = itemView.findViewById(R.id.view_icon);
        }
    }

    /**
     * Skill and hot-skill holders hold the same two views but are separate classes.
     * onBindViewHolder dispatches on the class and reports a different template name for each.
     */
    static class SkillViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView mIcon;

        public SkillViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            mIcon = itemView.findViewById(R.id.image_icon);
        }
    }

    static class HotSkillViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView mIcon;

        public HotSkillViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            mIcon = itemView.findViewById(R.id.image_icon);
        }
    }

    /**
     * Holds both card states: the two Groups toggle between the member and non-member views, while
     * background and mMemberOpen are used in either state.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        public ImageView background;
        public TextView mNotMemberTitle;
        public TextView mNotMemberDesc;
        public Group mNotMemberContainer;
        public ImageView mMemberHeader;
        public TextView mMemberName;
        public ImageView mMemberIcon;
        public TextView mTimeDesc;
        public Group mMemberContainer;
        public ImageView mMemberOpen;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.background);
            mNotMemberTitle = itemView.findViewById(R.id.not_member_title);
            mNotMemberDesc = itemView.findViewById(R.id.not_member_desc);
            mNotMemberContainer = itemView.findViewById(R.id.not_member_container);
            mMemberHeader = itemView.findViewById(R.id.member_head);
            mMemberName = itemView.findViewById(R.id.member_name);
            mMemberIcon = itemView.findViewById(R.id.member_icon);
            mTimeDesc = itemView.findViewById(R.id.time_desc);
            mMemberContainer = itemView.findViewById(R.id.member_container);
            // The open button is looked up by the not_member_open id even though it is also used
            // in the member state.
            mMemberOpen = itemView.findViewById(R.id.not_member_open);
        }
    }

    /**
     * Holds the background image, vip badge and title of a two-column recommendation row; the ids
     * match member_sdk_same_view.
     */
    static class SameViewViewHolder extends RecyclerView.ViewHolder {
        public ImageView mBgIcon;
        public ImageView mVipIcon;
        public TextView mItemTitle;

        public SameViewViewHolder(@NonNull View itemView) {
            super(itemView);
            mBgIcon = itemView.findViewById(R.id.bg_icon);
            mVipIcon = itemView.findViewById(R.id.vip_icon);
            mItemTitle = itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Joins url, template name and index with commas into the event label. For example, url "u",
     * type "APK_BANNER" and index 3 give "u,APK_BANNER,3", sent under the statistics event id with
     * action "click".
     */
    private void addItemClickEvent(String url, String type, int index) {
        EventReport.addAnalyticsEvent(StatisticConstants.EVENT_ID, "click", StatisticConstants.MEMBER_LIST_ITEM_CLICK, url + "," + type + "," + index);
    }

}
