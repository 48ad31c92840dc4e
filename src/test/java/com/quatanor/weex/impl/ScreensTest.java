/*
 * Robolectric tests for the app's own screens: the full-screen video player, the in-app web page
 * and the QR capture screen. Each test builds its activity through Robolectric with the intent
 * extras that screen reads. It then checks the views, and the result or finishing state the screen
 * leaves behind.
 */
package com.quatanor.weex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.quatanor.yyf.AppTestBase;
import com.quatanor.yyf.R;
import com.quatanor.yyf.WebActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class ScreensTest extends AppTestBase {
    /**
     * Opens the player screen on a loopback URL with a curPos of 5000 ms, which becomes the
     * starting position.
     */
    private static MPlayerFullScreenActivity fullscreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPlayerFullScreenActivity.class)
                .putExtra("url", "http://127.0.0.1/v.mp4").putExtra("curPos", 5000L);
        return Robolectric.buildActivity(MPlayerFullScreenActivity.class, intent).setup().get();
    }

    /**
     * The player is held in a private field named player, so it is read by reflection.
     */
    private static GSYBaseVideoPlayer playerOf(MPlayerFullScreenActivity activity) throws Exception {
        Field field = MPlayerFullScreenActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return (GSYBaseVideoPlayer) field.get(activity);
    }

    @Test
    public void fullscreenPlayerPlaysAndItsBackButtonReturnsPosition() throws Exception {
        MPlayerFullScreenActivity activity = fullscreen();
        GSYBaseVideoPlayer player = playerOf(activity);
        assertTrue(GSYVideoManager.isFullState(activity));
        assertSame(activity.findViewById(android.R.id.content), player.getParent());
        assertTrue(player.isPlaying());
        assertEquals("http://127.0.0.1/v.mp4", player.getUrl());
        // The third argument, 42,000 ms out of a 420,000 ms total, becomes the position that the
        // back button must report.
        player.setProgressAndTime(10, 10, 42_000, 420_000);

        player.getBackButton().performClick();
        assertFalse(player.isPlaying());
        assertTrue(activity.isFinishing());
        // The caller gets result code 100, with the position in the curPos extra.
        assertEquals(100, shadowOf(activity).getResultCode());
        assertEquals(42_000, shadowOf(activity).getResultIntent().getIntExtra("curPos", -1));
    }

    @Test
    public void fullscreenBackKeyReturnsPosition() throws Exception {
        MPlayerFullScreenActivity activity = fullscreen();
        // The curPos extra of 5000 ms sets where playback starts.
        assertEquals(5000, playerOf(activity).getCurrentPositionWhenPlaying());
        playerOf(activity).setProgressAndTime(1, 1, 7_000, 420_000);
        // The system back key follows the same path as the on-screen button and returns 7,000 ms.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(7_000, shadowOf(activity).getResultIntent().getIntExtra("curPos", -1));
    }

    @Test
    public void webActivityLoadsPageAndPromptsForMiniProgramAgainAfterConfirm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url_str", "https://m.example.com/");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://m.example.com/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // A dialog shows on launch. Confirming it and running the main looper must bring up a
        // different, new dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void captureOpensScannerLayoutAndCloseFinishes() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        // The close button in the scanner layout finishes the screen.
        activity.findViewById(R.id.zxing_status_btn_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
