package com.baidu.duer.membersdk;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.duer.botsdk.BotIntent;
import com.baidu.duer.membersdk.constant.MemberAdapterConstants;
import com.baidu.duer.membersdk.constant.MemberSdkConstants;
import com.baidu.duer.membersdk.imageloader.IImageLoaderInterface;
import com.baidu.duer.membersdk.utils.EventReport;
import com.baidu.duer.membersdk.view.FloatingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp-mdpi")
public class MemberSdkManagerTest {
    private static final String SHOW_PARAMS = "{\"expandIcon\":\"expand.png\",\"collapseIcon\":\"collapse.png\","
            + "\"buttonUrl\":\"member://open\",\"statusChangeTime\":5,\"dialogCloseTime\":3}";
    private static final String MEMBER_DATA = "[{\"type\":\"APK_VIP\",\"userInfo\":{\"title\":\"Join\",\"buttonUrl\":\"member://join\"}},"
            + "{\"type\":\"TITLE\",\"desc\":\"Picks\"},{\"type\":\"APK_BANNER\",\"imageUrl\":\"b.png\",\"clickUrl\":\"member://banner\"},"
            + "{\"type\":\"APK_RECOMMEND_2\",\"desc\":\"a\"},{\"type\":\"APK_RECOMMEND_2\",\"desc\":\"b\"},"
            + "{\"type\":\"APK_RECOMMEND_BOT\",\"desc\":\"c\"},{\"type\":\"APK_RECOMMEND_IP\",\"desc\":\"d\"}]";
    // a view that only the template layout of each entry above holds
    private static final int[] TEMPLATE_VIEWS = {R.id.not_member_open, R.id.view_icon, R.id.banner,
            R.id.bg_icon, R.id.bg_icon, R.id.image_icon, R.id.image_icon};

    private final MemberSdkManager manager = MemberSdkManager.getInstance();
    private final List<String> links = new ArrayList<>();
    private final Map<ImageView, String> images = new HashMap<>();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the manager is a process-wide singleton: each test starts with nothing shown
        for (String name : new String[]{"hasShow", "mFloatView", "mDataList"}) {
            Field field = MemberSdkManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, field.getType() == boolean.class ? (Object) false
                    : field.getType() == WeakReference.class ? new WeakReference<>(null) : null);
        }
        manager.setLatestYPosition(-1);
        manager.setImageLoader(new IImageLoaderInterface() {
            @Override
            public void loadImage(Context context, ImageView imageView, String url, int placeholderRes) {
                images.put(imageView, url);
                imageView.setImageResource(placeholderRes);
            }
        });
        EventReport.setEventListener(new EventReport.EventListener() {
            @Override
            public void onLinkClicked(String url) {
                links.add(url);
            }

            @Override
            public void onAnalyticsEvent(String eventId, String type, String name, String label) {
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showAddsCollapsedIconWindowOnlyWithIconsAndUrlAndHideRemovesIt() {
        manager.setShowParameter("{\"expandIcon\":\"expand.png\",\"buttonUrl\":\"member://open\"}");
        assertNull(manager.showFloatView(activity));
        manager.setShowParameter("{\"expandIcon\":\"expand.png\",\"collapseIcon\":\"collapse.png\"}");
        assertNull(manager.showFloatView(activity));

        FloatingView view = show();
        assertTrue(view.isShow());
        assertNotNull(view.getParent());
        ImageView small = view.findViewById(R.id.float_image_small);
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.float_image_big).getVisibility());
        assertEquals("collapse.png", images.get(small));
        assertEquals(MemberAdapterConstants.FLOATING_SMALL_IMAGE_WIDTH, windowWidth(view));

        manager.hideFloatView(view);
        assertFalse(view.isShow());
        assertNull(view.getParent());
    }

    @Test
    public void hideAfterAShowWithNoContextStillRemovesTheView() {
        FloatingView view = show();
        assertNull(manager.showFloatView(null));
        manager.hideFloatView(view);
        assertFalse(view.isShow());
        assertNull(view.getParent());
    }

    @Test
    public void clickWithoutDataSendsButtonLinkAndMemberDataOpensDialogOfItems() {
        FloatingView view = show();
        view.performClick();
        assertEquals(Arrays.asList("member://open"), links);

        manager.handleIntent(memberDataIntent(), MEMBER_DATA);
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, view.findViewById(R.id.container).getVisibility());
        RecyclerView list = view.findViewById(R.id.recycler_view);
        assertEquals(TEMPLATE_VIEWS.length, list.getChildCount());
        for (int i = 0; i < TEMPLATE_VIEWS.length; i++) {
            assertNotNull("entry " + i, list.getChildAt(i).findViewById(TEMPLATE_VIEWS[i]));
        }

        list.getChildAt(2).findViewById(R.id.banner).performClick();
        assertEquals(Arrays.asList("member://open", "member://banner"), links);
    }

    @Test
    public void dialogTurnsIntoExpandedIconThenCollapsedIcon() {
        FloatingView view = show();
        manager.handleIntent(memberDataIntent(), MEMBER_DATA);
        View container = view.findViewById(R.id.container);
        looper.idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, container.getVisibility());

        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.float_image_big).getVisibility());
        assertEquals(MemberAdapterConstants.FLOATING_BIG_IMAGE_WIDTH, windowWidth(view));

        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, view.findViewById(R.id.float_image_small).getVisibility());
        assertEquals(MemberAdapterConstants.FLOATING_SMALL_IMAGE_WIDTH, windowWidth(view));
    }

    @Test
    public void aFinishedActivityIsNotKeptByTheManager() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        manager.setShowParameter(SHOW_PARAMS);
        FloatingView view = manager.showFloatView(controller.get());
        looper.idle();
        // as Android removes the windows that a destroyed Activity leaves
        controller.get().getWindowManager().removeViewImmediate(view);
        controller.pause().stop().destroy();
        looper.idleFor(Duration.ofMinutes(1));
        WeakReference<Activity> finished = new WeakReference<>(controller.get());
        controller = null;
        view = null;
        images.clear();
        for (int i = 0; i < 50 && finished.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(finished.get());
    }

    private FloatingView show() {
        manager.setShowParameter(SHOW_PARAMS);
        FloatingView view = manager.showFloatView(activity);
        looper.idle();
        return view;
    }

    private static BotIntent memberDataIntent() {
        BotIntent intent = new BotIntent();
        intent.name = MemberSdkConstants.MEMBER_DATA_INFO;
        return intent;
    }

    // mdpi: 1 dp = 1 px
    private static int windowWidth(View view) {
        return ((WindowManager.LayoutParams) view.getLayoutParams()).width;
    }
}
