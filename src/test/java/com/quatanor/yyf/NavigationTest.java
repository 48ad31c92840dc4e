/*
 * Drives page navigation the way a page's script does, through the navigatorAndroid module's push
 * and pop and through the activity's back button, then checks the fragment stack, the fragment
 * manager's tags, visibility and per-page flags. Each test launches the app afresh, which shows
 * the index page as home, then pushes bundled asset pages whose URLs serve as fragment tags. Other
 * tests check what the activity passes on to the page on top: keyboard height changes, touches,
 * and video playback following the activity's pause and resume.
 */
package com.quatanor.yyf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.quatanor.weex.impl.MPlayer;
import com.quatanor.weex.impl.MWXNavigatorFragmentModule;
import com.quatanor.weex.impl.MWXStorage;
import com.quatanor.weex.impl.WeexFragment;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;

import java.io.File;
import java.util.Map;

public class NavigationTest extends AppTestBase {
    private static final String INDEX = "file://assets/dist/index.js";
    private static final String DETAIL = "file://assets/dist/detail.js";
    private static final String LOGIN = "file://assets/dist/login.js";
    private static final String VIDEO = "file://assets/dist/video.js";

    @Test
    public void pushShowsPageAsTaggedFragmentAndHidesTheOthers() throws Exception {
        SplashFragmentActivity activity = launch();
        WeexFragment index = top();
        Answers answers = push(DETAIL);

        // The push callback is answered with the module's success message once the page is shown.
        assertEquals(MWXNavigatorFragmentModule.MSG_SUCCESS, answers.last());
        FragmentManager fm = activity.getSupportFragmentManager();
        WeexFragment detail = top();
        assertEquals(DETAIL, detail.getUrl());
        // The pushed fragment is tagged with its URL, so it can be found again by URL.
        assertSame(detail, fm.findFragmentByTag(DETAIL));
        assertTrue(detail.isVisible());
        assertTrue(index.isHidden());
        // A plain page such as detail sets none of the home, temporary, touch or video flags.
        assertFalse(detail.homePage || detail.isTmp || detail.touchEvent || detail.isVideo);

        // storage is saved first, with the push registration id
        Answers stored = new Answers();
        MWXStorage.getInstance(null).getItem("device_id", stored);
        // The value stored under device_id is the push service's registration ID for this app.
        assertEquals(JPushInterface.getRegistrationID(activity), stored.map().get("data"));
        assertTrue(new File(activity.getFilesDir(), "weex_storage.json").exists());
    }

    @Test
    public void pushTakesPageSettingsAndAddsHttpToUrlWithoutScheme() throws Exception {
        launch();
        push(LOGIN);
        // The login page is marked temporary, so a later pop drops it.
        assertTrue(top().isTmp);
        push(VIDEO);
        assertTrue(top().touchEvent && top().isVideo && !top().isTmp);
        push("//example.org/page.js");
        // A URL that starts with "//" gets "http:" put in front.
        assertEquals("http://example.org/page.js", top().getUrl());
    }

    @Test
    public void homePageIsReusedAndToldToRefresh() throws Exception {
        launch();
        WeexFragment index = top();
        Answers refresh = new Answers();
        index.mInstance.addEventListener("refreshData", refresh);
        push(DETAIL);
        push(INDEX);

        // Pushing the home page's URL brings back the existing index fragment instead of creating
        // a new one.
        assertSame(index, top());
        assertTrue(index.isVisible());
        // The home page gets a refreshData event naming the pushed URL, with status 1.
        assertEquals(INDEX, refresh.map().get("url"));
        assertEquals(1, refresh.map().get("status"));
    }

    @Test
    public void samePageOnTopIsNotPushedTwiceAndEmptyParamFails() throws Exception {
        launch();
        push(DETAIL);
        WeexFragment detail = top();
        Answers again = push(DETAIL);
        assertSame(detail, top());
        // Stack holds index and detail only: a push of the URL already on top adds nothing.
        assertEquals(2, MWXNavigatorFragmentModule.fragmentStack.size());
        // The refused push answers nothing at all, neither success nor failure.
        assertTrue(again.values.isEmpty());

        Answers empty = new Answers();
        // An empty parameter string makes push answer with the failure message.
        call("navigatorAndroid", "push", "", empty);
        assertEquals(MWXNavigatorFragmentModule.MSG_FAILED, empty.last());
    }

    @Test
    public void popShowsPageUnderTopDroppingTmpPagesAndSaves() throws Exception {
        SplashFragmentActivity activity = launch();
        push(DETAIL);
        WeexFragment detail = top();
        push(LOGIN);
        push(VIDEO);
        MWXStorage.getInstance(null).setItem("k", "v", null);

        // Stack is index, detail, login, video; one pop removes video and also the temporary login
        // page under it, and animated is passed as the string "false".
        call("navigatorAndroid", "pop", "{\"animated\":\"false\"}", null);
        idle();

        assertSame(detail, top());
        assertTrue(detail.isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LOGIN));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(VIDEO));
        // The value set before the pop is read back through the instance obtained with the
        // activity.
        MWXStorage reread = MWXStorage.getInstance(activity);
        Answers k = new Answers();
        reread.getItem("k", k);
        assertEquals("v", k.map().get("data"));
    }

    @Test
    public void popBackOntoPageThatALaterPushOfItsUrlRemovedShowsIt() throws Exception {
        SplashFragmentActivity activity = launch();
        push(DETAIL);
        WeexFragment detail = top();
        // Pushing detail again after another page removes the first detail fragment from the
        // manager, as the isAdded check shows.
        push("http://forum.example.org/t/55.js");
        push(DETAIL);
        assertFalse(detail.isAdded());

        // The first back leaves the second detail page and the second leaves the forum page, which
        // brings the original detail fragment back under its tag.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertSame(detail, top());
        assertSame(detail, activity.getSupportFragmentManager().findFragmentByTag(DETAIL));
        assertTrue(detail.isVisible());
    }

    @Test
    public void backLeavesVideoFullscreenFirstThenPops() throws Exception {
        SplashFragmentActivity activity = launch();
        push(VIDEO);
        MPlayer player = component("MPlayer", "src", "/sdcard/a.mp4");
        GSYBaseVideoPlayer view = player.getHostView();
        view.getFullscreenButton().performClick();
        assertTrue(view.isIfCurrentIsFullscreen());

        // While the player is fullscreen, back only leaves fullscreen and the video page stays on
        // top.
        activity.onBackPressed();
        idle();
        assertFalse(view.isIfCurrentIsFullscreen());
        assertEquals(VIDEO, top().getUrl());

        // With fullscreen closed, back pops the video page and shows index again.
        activity.onBackPressed();
        idle();
        assertEquals(INDEX, top().getUrl());
        assertTrue(top().isVisible());
    }

    @Test
    public void keyboardHeightGoesToTopPageOncePerChange() throws Exception {
        SplashFragmentActivity activity = launch();
        Answers keyboard = new Answers();
        instance().addEventListener("keyboardEvent", keyboard);
        android.view.View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // A layout pass with no change in size sends no keyboard event.
        assertTrue(keyboard.values.isEmpty());
        // Growing the decor view by 300 pixels is a size change; dispatching twice afterwards
        // still yields a single event.
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, keyboard.values.size());
        assertTrue(keyboard.map().containsKey("keyboard_height"));
    }

    @Test
    public void touchesGoOnlyToPagesThatAskForThem() throws Exception {
        SplashFragmentActivity activity = launch();
        Answers indexTouches = new Answers();
        instance().addEventListener("touchEvent", indexTouches);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // The index page does not ask for touches, so none are forwarded to it.
        assertTrue(indexTouches.values.isEmpty());

        push(VIDEO);
        Answers touches = new Answers();
        instance().addEventListener("touchEvent", touches);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 30, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 30, 0));
        assertEquals(3, touches.values.size());
        // Both sides go through JSON, so numbers compare by value whatever their Java types; x and
        // y come from the event's coordinates as floats.
        assertEquals(JSON.parse("{\"x\":10.0,\"y\":20.0,\"action\":0}"), JSON.parse(JSON.toJSONString(touches.values.get(0))));
        // The page's action codes put move at 1 and up at 2, the reverse of MotionEvent, where up
        // is 1 and move is 2.
        assertEquals(1, ((Map<?, ?>) touches.values.get(1)).get("action"));
        assertEquals(2, ((Map<?, ?>) touches.values.get(2)).get("action"));
    }

    @Test
    public void videoPagePausesAndResumesPlayerWithTheFragment() throws Exception {
        launch();
        push(VIDEO);
        MPlayer player = component("MPlayer", "src", "http://127.0.0.1/v.mp4");
        GSYBaseVideoPlayer view = player.getHostView();
        // On the video page the player starts playing as soon as the component is created with a
        // source.
        assertTrue(view.isPlaying());

        // Pausing the activity pauses the player, and resuming it starts playback again.
        controller.pause();
        assertFalse(view.isPlaying());
        controller.resume();
        assertTrue(view.isPlaying());
        assertNotSame(null, view.getUrl());
    }
}
