package com.quatanor.yyf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.quatanor.weex.impl.WeexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WeexActivityTest extends AppTestBase {
    public static class DetailPage extends WeexActivity {
    }

    public static class LoginPage extends WeexActivity {
    }

    public static class VideoPlayPage extends WeexActivity {
    }

    private static <T extends WeexActivity> ActivityController<T> page(Class<T> clazz, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clazz).putExtra("url", url);
        return Robolectric.buildActivity(clazz, intent);
    }

    @Test
    public void pageRendersIntoItsContainerAndRefreshesOnNewIntent() throws Exception {
        ActivityController<DetailPage> c = page(DetailPage.class, "file://assets/dist/detail.js").setup();
        DetailPage activity = c.get();
        assertEquals(1, activity.mContainer.getChildCount());
        assertEquals(1, WXApplication.pageSize());
        Answers refresh = new Answers();
        activity.mInstance.addEventListener("refreshData", refresh);

        c.newIntent(new Intent());
        assertEquals(1, refresh.map().get("status"));
        assertEquals("file://assets/dist/detail.js", refresh.map().get("url"));

        c.pause();
        assertEquals("file://assets/dist/detail.js", WXApplication.getLatestPage());
    }

    @Test
    public void homePageFadesInAndBackSendsToLauncher() throws Exception {
        ActivityController<DetailPage> c = page(DetailPage.class, "file://assets/dist/index.js").create();
        DetailPage activity = c.get();
        assertEquals(View.GONE, activity.mContainer.getVisibility());
        idle();
        assertEquals(View.VISIBLE, activity.mContainer.getVisibility());

        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void touchPageSendsTouchesAndKeyboardChangesOnce() throws Exception {
        VideoPlayPage activity = page(VideoPlayPage.class, "file://assets/dist/video.js").setup().get();
        Answers touches = new Answers();
        Answers keyboard = new Answers();
        activity.mInstance.addEventListener("touchEvent", touches);
        activity.mInstance.addEventListener("keyboardEvent", keyboard);

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 6, 0));
        assertEquals(1, touches.map().get("action"));

        View decor = activity.getWindow().getDecorView();
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 200);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, keyboard.values.size());
    }

    @Test
    public void backToPreviousRelaunchesPageUnderTopDroppingTmpPages() throws Exception {
        page(DetailPage.class, "file://assets/dist/detail.js").setup();
        page(LoginPage.class, "file://assets/dist/login.js").setup();
        page(VideoPlayPage.class, "file://assets/dist/video.js").setup();
        assertEquals(3, WXApplication.pageSize());

        WeexActivity.backToPrevious();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailPage.class.getName(), started.getComponent().getClassName());
        assertEquals("file://assets/dist/detail.js", started.getStringExtra("url"));
        assertEquals(0, WXApplication.pageSize());
    }

    @Test
    public void videoPageAsksForStorageAndToastsWhenDenied() throws Exception {
        VideoPlayPage activity = page(VideoPlayPage.class, "file://assets/dist/video.js").setup().get();
        assertEquals(WeexActivity.STORAGE_REQ_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertSame(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(WeexActivity.STORAGE_REQ_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("无法读写SD卡，缓存视频等功能将无法正常使用", ShadowToast.getTextOfLatestToast());
    }
}
