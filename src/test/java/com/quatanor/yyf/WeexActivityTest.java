/*
 * Runs the app's Weex page activities under Robolectric and checks navigation, refresh on a new
 * intent, the home page's fade-in and back, touch and keyboard events, and the storage permission
 * prompts. Each page is built from an intent whose "url" extra names its script. page builds a
 * controller that has not yet started, and push calls the navigator module from a source page and
 * then builds whichever activity that call started. This lets a test stack pages the way Android
 * would. Page events are watched by adding Answers callbacks to a page's instance and reading what
 * they received.
 */
package com.quatanor.yyf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.quatanor.weex.impl.MWXNavigatorModule;
import com.quatanor.weex.impl.WeexActivity;
import com.taobao.weex.WXSDKInstance;
import com.yikaotop.weex.page.Detail;
import com.yikaotop.weex.page.Index;
import com.yikaotop.weex.page.Login;
import com.yikaotop.weex.page.VideoPlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WeexActivityTest extends AppTestBase {
    private static final String DETAIL = "file://assets/dist/detail.js";
    private static final String VIDEO = "file://assets/dist/video.js";

    /**
     * The controller comes back unstarted, so a test chooses how far the lifecycle runs: create
     * only, as the home page test does, or a full setup.
     */
    private static <T extends WeexActivity> ActivityController<T> page(Class<T> clazz, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clazz).putExtra("url", url);
        return Robolectric.buildActivity(clazz, intent);
    }

    /** navigator.push({url}) from the given page, then the activity it started, as Android starts it. */
    @SuppressWarnings("unchecked")
    private static <T extends WeexActivity> T push(WXSDKInstance from, String url) throws Exception {
        Answers answers = new Answers();
        callFrom(from, "navigator", "push", "{\"url\":\"" + url + "\"}", answers);
        assertEquals(MWXNavigatorModule.MSG_SUCCESS, answers.last());
        // getNextStartedActivity pops the started-activity queue. Each push therefore takes
        // exactly the intent its navigator call started, and a later assertNull sees only new
        // starts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url, started.getStringExtra("url"));
        // The activity class is read from the started intent's component, so the cast to T is
        // unchecked. If the caller's variable has the wrong type, the assignment fails with a
        // ClassCastException.
        return Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
    }

    /**
     * An http url pushed from Detail is answered with MSG_FAILED and starts nothing. After Detail,
     * Login and VideoPlay are stacked, WXApplication reports three pages. Back from the video page
     * then starts Detail again with its url, not Login.
     */
    @Test
    public void navigatorOpensEachPageInItsClassAndBackRelaunchesThePageUnderPastTmpPages() throws Exception {
        launch();
        Detail detail = push(instance(), DETAIL);
        assertEquals(1, detail.mContainer.getChildCount());
        Answers unknown = new Answers();
        callFrom(detail.mInstance, "navigator", "push", "{\"url\":\"http://forum.example.org/t/55.js\"}", unknown);
        assertEquals(MWXNavigatorModule.MSG_FAILED, unknown.last());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Login login = push(detail.mInstance, "file://assets/dist/login.js");
        VideoPlay video = push(login.mInstance, VIDEO);
        assertEquals(3, WXApplication.pageSize());

        video.onBackPressed();
        Intent relaunched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Detail.class.getName(), relaunched.getComponent().getClassName());
        assertEquals(DETAIL, relaunched.getStringExtra("url"));
    }

    @Test
    public void pageRefreshesOnNewIntent() throws Exception {
        ActivityController<Detail> c = page(Detail.class, DETAIL).setup();
        Detail activity = c.get();
        Answers refresh = new Answers();
        activity.mInstance.addEventListener("refreshData", refresh);

        // The new intent carries no url extra, yet the refresh still reports DETAIL, which is the
        // url the page was created with.
        c.newIntent(new Intent());
        assertEquals(1, refresh.map().get("status"));
        assertEquals(DETAIL, refresh.map().get("url"));

        c.pause();
        assertEquals(DETAIL, WXApplication.getLatestPage());
    }

    /**
     * After create only, the home page's container is GONE. It turns VISIBLE once idle runs the
     * pending work. Back on this page starts an intent with the HOME category.
     */
    @Test
    public void homePageFadesInAndBackSendsToLauncher() throws Exception {
        ActivityController<Index> c = page(Index.class, "file://assets/dist/index.js").create();
        Index activity = c.get();
        assertEquals(View.GONE, activity.mContainer.getVisibility());
        idle();
        assertEquals(View.VISIBLE, activity.mContainer.getVisibility());

        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void touchPageSendsTouchesAndKeyboardChangesOnce() throws Exception {
        VideoPlay activity = page(VideoPlay.class, VIDEO).setup().get();
        Answers touches = new Answers();
        Answers keyboard = new Answers();
        activity.mInstance.addEventListener("touchEvent", touches);
        activity.mInstance.addEventListener("keyboardEvent", keyboard);

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 6, 0));
        assertEquals(1, touches.map().get("action"));

        View decor = activity.getWindow().getDecorView();
        // Making the decor view 200 px taller changes its layout. Two global-layout passes with no
        // change between them must still produce just one keyboardEvent.
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 200);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, keyboard.values.size());
    }

    @Test
    public void videoPageAsksForStorageAndToastsWhenDenied() throws Exception {
        VideoPlay activity = page(VideoPlay.class, VIDEO).setup().get();
        assertEquals(WeexActivity.STORAGE_REQ_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // assertSame holds here because the requested permission is the same interned Manifest
        // constant.
        assertSame(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial for STORAGE_REQ_CODE must show the toast that warns that video caching will not
        // work.
        activity.onRequestPermissionsResult(WeexActivity.STORAGE_REQ_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("无法读写SD卡，缓存视频等功能将无法正常使用", ShadowToast.getTextOfLatestToast());

        // the next video page explains why and asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        VideoPlay again = page(VideoPlay.class, VIDEO).setup().get();
        assertEquals("请授权读写SD卡用于离线视频缓存等功能", ShadowToast.getTextOfLatestToast());
        assertEquals(WeexActivity.STORAGE_REQ_CODE, shadowOf(again).getLastRequestedPermission().requestCode);
    }
}
