/*
 * Holds the layout sizes, margins, text sizes and corner radii used by the floating view and its
 * adapters, grouped by the adapter named in each comment. The fields are public static and not
 * final, so any code can reassign them at runtime. Code that reads them after such a change sees
 * the new values; copies taken earlier keep the old ones. MemberSdkManager, for example, copies
 * FLOATING_IMAGE_FIRST_HEIGHT into its firstYPosition field when the singleton is created.
 */
package com.baidu.duer.membersdk.constant;

public class MemberAdapterConstants {

    //BannerAdapter banner
    public static int BANNER_IMAGE_WIDTH = 424;
    public static int BANNER_IMAGE_HEIGHT = 100;
    public static int BANNER_IMAGE_MARGIN_TOP = 22;
    public static int BANNER_IMAGE_MARGIN_BOTTOM = 9;
    public static int BANNER_IMAGE_CORNER_RADIUS = 18;

    //HotTipsAdapter hottips
    public static int HOTIP_CONTAINER_MARGIN_TOP = 8;
    public static int HOTIP_CONTAINER_MARGIN_BOTTOM = 8;
    public static int HOTIP_CONTAINER_IMAGE_WIDTH = 100;
    public static int HOTIP_CONTAINER_IMAGE_MARGIN = 15;
    public static int HOTIP_CONTAINER_TEXT_MAX_WIDTH = 100;
    public static int HOTIP_CONTAINER_TEXT_SIZE = 18;
    public static int HOTIP_CONTAINER_TEXT_MARGIN_TOP = 11;

    //FloatingAdapter
    public static int FLOATING_BIG_IMAGE_WIDTH = 90;
    public static int FLOATING_BIG_IMAGE_HEIGHT = 178;
    public static int FLOATING_SMALL_IMAGE_WIDTH = 78;
    public static int FLOATING_SMALL_IMAGE_HEIGHT = 94;
    public static int FLOATING_CONTAINER_WIDTH = 480;
    public static int FLOATING_RECYCLER_VIEW_MARGIN = 15;
    /**
     * Supplies the default value of MemberSdkManager's firstYPosition, 164, unless
     * setFirstYPosition replaces it.
     */
    public static int FLOATING_IMAGE_FIRST_HEIGHT = 164;

    //SkillViewAdapter 3 skill
    public static int SKILL_VIEW_CONTAINER_MARGIN_TOP = 4;
    public static int SKILL_VIEW_CONTAINER_MARGIN_BOTTOM = 8;
    public static int SKILL_VIEW_IMAGE_WIDTH = 92;
    public static int SKILL_VIEW_IMAGE_PADDING = 4;
    public static int SKILL_VIEW_IMAGE_MARGIN = 15;
    public static int SKILL_VIEW_TEXT_MARGIN_TOP = 7;
    public static int SKILL_VIEW_TEXT_MAX_WIDTH = 100;
    public static int SKILL_VIEW_TEXT_FONT_SIZE = 18;

    //SameAdapter same
    public static int TITLE_CONTAINER_HEIGHT = 30;
    public static int TITLE_CONTAINER_MARGIN_TOP = 20;
    public static int TITLE_CONTAINER_MARGIN_BOTTOM = 12;
    public static int TITLE_CONTAINER_MARGIN_START = 12;
    public static int TITLE_IMAGE_WIDTH = 105;
    public static int TITLE_IMAGE_HEIGHT = 25;
    public static int TITLE_IMAGE_MARGIN_END = 2;
    public static int TITLE_TEXT_MARGIN_TOP = 4;
    public static int TITLE_TEXT_FONT_SIZE = 24;

    public static int SAME_CONTAINER_MARGIN = 8;
    public static int SAME_FRAME_WIDTH = 202;
    public static int SAME_FRAME_HEIGHT = 114;
    public static int SAME_FRAME_MARGIN = 10;
    public static int SAME_FRAME_IMAGE_CORNER_RADIUS = 10;
    public static int SAME_FRAME_IMAGE_WIDTH = 61;
    public static int SAME_FRAME_IMAGE_HEIGHT = 24;
    public static int SAME_TEXT_FONT_SIZE = 18;
    public static int SAME_TEXT_MAX_WIDTH = 199;
    public static int SAME_TEXT_MARGIN_START = 11;

    /**
     * The INFOVIEW_ values set the container first and then each element inside it, one element
     * per block. Each block keeps its own start and top margins.
     */
    public static int INFOVIEW_CONTAINER_WIDTH = 424;
    public static int INFOVIEW_CONTAINER_HEIGHT = 120;
    public static int INFOVIEW_CONTAINER_MARGIN_TOP = 26;
    public static int INFOVIEW_CONTAINER_MARGIN_BOTTOM = 8;

    public static int INFOVIEW_TITLE_MARGIN_START = 20;
    public static int INFOVIEW_TITLE_MARGIN_TOP = 28;
    public static int INFOVIEW_TITLE_TEXT_SIZE = 24;

    public static int INFOVIEW_DESC_MARGIN_START = 20;
    public static int INFOVIEW_DESC_MARGIN_TOP = 10;
    public static int INFOVIEW_DESC_TEXT_SIZE = 18;

    public static int INFOVIEW_HEAD_SIZE = 72;
    public static int INFOVIEW_HEAD_MARGIN_START = 18;

    public static int INFOVIEW_NAME_MARGIN_START = 10;
    public static int INFOVIEW_NAME_MARGIN_TOP = 29;
    public static int INFOVIEW_NAME_MAX_WIDTH = 144;
    public static int INFOVIEW_NAME_TEXT_SIZE = 25;

    public static int INFOVIEW_MEMBER_MARGIN_START = 8;
    public static int INFOVIEW_MEMBER_MARGIN_TOP = 33;
    public static int INFOVIEW_MEMBER_WIDTH = 72;
    public static int INFOVIEW_MEMBER_HEIGHT = 22;

    public static int INFOVIEW_TIMEDESC_MARGIN_START = 10;
    public static int INFOVIEW_TIMEDESC_MARGIN_BOTTOM = 31;
    public static int INFOVIEW_TIMEDESC_TEXT_SIZE = 18;
    public static int INFOVIEW_TIMEDESC_MAX_WIDTH = 180;

    public static int INFOVIEW_NOTOPEN_MARGIN_END = 18;
    public static int INFOVIEW_NOTOPEN_MARGIN_BOTTOM = 18;
    public static int INFOVIEW_NOTOPEN_WIDTH = 108;
    public static int INFOVIEW_NOTOPEN_HEIGHT = 44;

    /**
     * Not final like the rest, so changing it at runtime affects every background drawn after the
     * change.
     */
    public static int FLOAT_VIEW_BACKGROUND_RADIUS = 20;

}
