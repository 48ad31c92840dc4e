/*
 * Robolectric tests for the custom Weex components and the engine image adapter, run inside a
 * launched SplashFragmentActivity with the video page pushed. Each test creates a component
 * through the inherited component helper with initial properties, drives it through page calls via
 * invoke or direct view calls, and checks the host view's state. Helpers such as launch, push,
 * instance and eventually come from AppTestBase.
 */
package com.quatanor.weex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quatanor.yyf.AppTestBase;
import com.quatanor.yyf.SplashFragmentActivity;
import com.quatanor.yyf.extend.ImageAdapter;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKManager;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ComponentsTest extends AppTestBase {
    private SplashFragmentActivity activity;

    @Before
    public void start() throws Exception {
        // Every test starts from a fresh launch with the video page on top, so the components
        // belong to that page's instance.
        activity = launch();
        push("file://assets/dist/video.js");
    }

    @Test
    public void playerPlaysSrcAndTakesPageCalls() throws Exception {
        MPlayer player = component("MPlayer", "src", "/sdcard/movie.mp4");
        GSYBaseVideoPlayer view = player.getHostView();
        assertEquals("file:///sdcard/movie.mp4", view.getUrl());
        assertTrue(view.isPlaying());

        // Page calls carry their arguments as a JSONArray. setRate 1.5 has to reach the player's
        // speed.
        player.invoke("setRate", new JSONArray().fluentAdd(1.5));
        assertEquals(1.5f, view.getSpeed(), 0);
        player.invoke("seekTo", new JSONArray().fluentAdd(90));
        // seekTo takes seconds, so 90 becomes 90 000 milliseconds.
        assertEquals(90_000, view.getCurrentPositionWhenPlaying());
        player.updateProperties(java.util.Collections.singletonMap("src", "http://127.0.0.1/next.mp4"));
        // Changing src restarts playback from position 0.
        assertEquals(0, view.getCurrentPositionWhenPlaying());
        player.invoke("setProgress", new JSONArray().fluentAdd(true));
        // setProgress(true) must leave both touch-seek flags off.
        assertFalse(view.isTouchWiget() || view.isTouchWigetFull());
        player.invoke("showController", new JSONArray().fluentAdd(false));
        // The video is paused directly, then the play page call must resume it.
        view.onVideoPause();
        player.invoke("play", null);
        assertTrue(view.isPlaying());
    }

    @Test
    public void playerGoesFullscreenAndBack() throws Exception {
        MPlayer player = component("MPlayer", "src", "http://127.0.0.1/v.mp4");
        player.getHostView().getFullscreenButton().performClick();
        assertTrue(player.getHostView().isIfCurrentIsFullscreen());
        // Going fullscreen switches the activity to landscape, and backing out restores portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        assertTrue(MPlayer.backFromFullscreen(activity));
        assertFalse(player.getHostView().isIfCurrentIsFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A second back press finds nothing in fullscreen and returns false, so onBackPressed
        // would pop the page instead.
        assertFalse(MPlayer.backFromFullscreen(activity));
    }

    @Test
    public void playerReportsWholeSecondsAndFinishAndResumesFromFullscreenResult() throws Exception {
        MPlayer player = component("MPlayer", "src", "http://127.0.0.1/v.mp4");
        Answers status = new Answers();
        Answers finished = new Answers();
        instance().addEventListener("playStatus", status);
        instance().addEventListener("onFinished", finished);

        player.getHostView().setProgressAndTime(50, 60, 65_400, 130_000);
        // A position of 65 400 ms is reported as 65 whole seconds, with the fraction dropped.
        assertEquals(65, status.map().get("current"));
        player.getHostView().onAutoCompletion();
        assertEquals(1, finished.map().get("finished"));
        // Completion fires onFinished with finished 1 and event_type 2.
        assertEquals(2, finished.map().get("event_type"));

        Intent fullscreen = new Intent(activity, MPlayerFullScreenActivity.class);
        activity.startActivityForResult(fullscreen, 100);
        // Simulates the fullscreen activity returning curPos 30 on request code 100. The inline
        // player must then play from 30 000 ms.
        shadowOf(activity).receiveResult(fullscreen, 100, new Intent().putExtra("curPos", 30));
        assertTrue(player.getHostView().isPlaying());
        assertEquals(30_000, player.getHostView().getCurrentPositionWhenPlaying());
    }

    @Test
    public void loadingImageShowsPlaceholderAndRotatesForItsDuration() throws Exception {
        LoadingImage loading = component("LoadingImage", "duration", 500);
        ImageView view = loading.getHostView();
        // Before start, the view already animates with an 800 ms duration rather than the 500 that
        // was set.
        assertEquals(800, view.getAnimation().getDuration());
        loading.invoke("start", null);

        Animation rotate = view.getAnimation();
        assertTrue(rotate instanceof RotateAnimation);
        // start applies the duration property to a rotation that repeats without end.
        assertEquals(500, rotate.getDuration());
        assertEquals(Animation.INFINITE, rotate.getRepeatCount());
        // A placeholder bitmap must be set on the view.
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void inputScrollerTextAndWebViewTakePageCalls() throws Exception {
        MInput input = component("MInput");
        // setInputVal fills the field and emptyInput clears it to the empty string.
        input.invoke("setInputVal", new JSONArray().fluentAdd("13800000000"));
        assertEquals("13800000000", input.getHostView().getText().toString());
        input.invoke("emptyInput", null);
        assertEquals("", input.getHostView().getText().toString());

        MWXScroller scroller = component("scroller");
        scroller.invoke("setTouch", null);
        // setTouch installs a touch listener on the scroller's inner view.
        assertNotNull(shadowOf(scroller.getRealView()).getOnTouchListener());

        WrapText text = component("WrapText");
        // updateExtra with a built StaticLayout sets the text that the view shows.
        text.updateExtra(StaticLayout.Builder.obtain("第一行", 0, 3, new TextPaint(), 200).build());
        assertEquals("第一行", text.getHostView().getText().toString());

        MWXWeb web = component("MWebView", "src", "https://m.example.com/a");
        WebView webView = web.getHostView();
        assertEquals("https://m.example.com/a", shadowOf(webView).getLastLoadedUrl());
        // MWXWeb loads its src immediately and has JavaScript turned on.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void engineImageAdapterLoadsAssetsFilesAndHttpOffTheMainThread() throws Exception {
        ImageView view = new ImageView(activity);
        WXSDKManager.getInstance().getIWXImgLoaderAdapter().setImage("file://assets/static/img/loading.png", view);
        // The adapter loads on a worker thread and posts the result to the UI thread, so the test
        // polls for up to 3000 ms.
        assertTrue(eventually(() -> view.getDrawable() != null, 3000));

        File png = new File(activity.getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a 30x20 PNG that is then decoded back from its plain path.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(30, ImageAdapter.getImage(png.getAbsolutePath()).getWidth());
        // A missing asset throws inside getImage and must come back as null.
        assertNull(ImageAdapter.getImage("file://assets/static/img/none.png"));

        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            byte[] bytes = Files.readAllBytes(png.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // The same 30x20 file served over HTTP must decode with height 20.
            assertEquals(20, ImageAdapter.getImage("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png").getHeight());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void qrCodeShowsTheCodeOfItsValue() throws Exception {
        QRCode qr = component("QRCode", "value", "扫码入群：健康小组 第3期");
        Bitmap bmp = ((BitmapDrawable) qr.getHostView().getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Decodes the shown bitmap back with ZXing's reader, proving the non-ASCII text
        // round-trips through the component's UTF-8 encoding.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)));
        assertEquals("扫码入群：健康小组 第3期", new QRCodeReader().decode(binary).getText());
    }
}
