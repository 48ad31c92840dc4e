/*
 * Robolectric tests that drive the app's engine modules through call(module, method, args...) on a
 * launched SplashFragmentActivity. Each test checks the effects a module leaves behind: started
 * intents, clipboard text, content-resolver inserts, permission requests, toasts and the answers
 * written into an Answers callback. start() gives every test a fresh activity and its
 * ShadowActivity, and tests read started intents off that shadow in the order the calls made them.
 * handles() stands in for installed apps by registering a fake activity that accepts VIEW intents
 * for one URI scheme, so a test can change which apps are present between calls.
 */
package com.quatanor.weex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;

import com.alibaba.fastjson.JSON;
import com.google.zxing.integration.android.IntentIntegrator;
import com.quatanor.yyf.AppTestBase;
import com.quatanor.yyf.SplashFragmentActivity;
import com.quatanor.yyf.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ModulesTest extends AppTestBase {
    private SplashFragmentActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() throws Exception {
        // launch() comes from AppTestBase. The shadow is taken once, so each test reads one queue
        // of started activities in order.
        activity = launch();
        shadow = shadowOf(activity);
    }

    /**
     * Makes the shadow package manager resolve ACTION_VIEW intents with this data scheme to a
     * made-up component. For example, handles("amapuri") adds
     * com.example.amapuri/com.example.amapuri.Main. Both the activity and its filter are
     * registered, because resolution matches against registered filters. Calls add up, so a later
     * scheme joins the earlier ones.
     */
    private void handles(String scheme) {
        ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void configDialsTelOnlyAndCopiesToClipboard() throws Exception {
        // A mailto: URI must start nothing, because only tel: URIs are dialed. ACTION_DIAL opens
        // the dialer with the number filled in, without placing the call.
        call("Config", "open", "mailto:a@b.c");
        assertNull(shadow.getNextStartedActivity());
        call("Config", "open", "tel:10086");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        Answers answers = new Answers();
        // copyToBoard answers status 1, and the same text must then be readable from the system
        // clipboard service.
        call("Config", "copyToBoard", "code-42", answers);
        assertEquals(1, answers.map().get("status"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getText().toString());
    }

    @Test
    public void calendarOpensEditorOrToastsAndAddsOneDayEventWithAlarm() throws Exception {
        // With activity checking off, Robolectric records the edit intent even though nothing
        // handles it, so its action and event MIME type can be checked.
        call("MCalendar", "open");
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("vnd.android.cursor.item/event", edit.getType());

        // checkActivities(true) makes startActivity fail for intents that no activity resolves.
        // The module must then show its toast instead. Checking is switched back off so that later
        // starts are recorded again.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("MCalendar", "open");
        assertEquals("此手机暂时不支持此功能", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // An unparseable time inserts nothing, but the module still requests permissions. Only
        // WRITE_CALENDAR as the second requested permission is pinned.
        call("MCalendar", "add", JSON.parseObject("{\"time\":\"not a time\"}"));
        assertTrue(resolver.getInsertStatements().isEmpty());
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[1]);
        // asked again after a denial that set the rationale flag
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true);
        // The fake Calendars cursor reports a first row whose every long column is 7, so 7 becomes
        // the calendar id. close() does nothing, so the module may close it freely.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        call("MCalendar", "add", JSON.parseObject("{\"time\":\"2026-12-24 09:30\"}"));
        // A different request object shows that permissions were asked for again on this second
        // add.
        assertNotSame(asked, shadow.getLastRequestedPermission());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getUri());
        assertEquals(7L, (long) insert.getContentValues().getAsLong(CalendarContract.Events.CALENDAR_ID));
        long start = insert.getContentValues().getAsLong(CalendarContract.Events.DTSTART);
        // The event lasts one day: 24 × 60 × 60 × 1000 = 86,400,000 ms between DTSTART and DTEND,
        // whatever the start time is.
        assertEquals(24L * 60 * 60 * 1000, insert.getContentValues().getAsLong(CalendarContract.Events.DTEND) - start);
        assertEquals(1, (int) insert.getContentValues().getAsInteger(CalendarContract.Events.HAS_ALARM));
    }

    @Test
    public void directionsTryBaiduThenAmapWithGcj02DestinationElseNothing() throws Exception {
        // Coordinates are passed as strings. Only the to_loc destination is checked in the URIs
        // that get launched.
        String route = "{\"cur_loc_lat\":\"39.9\",\"cur_loc_lgt\":\"116.3\",\"to_loc_lat\":\"39.915\",\"to_loc_lgt\":\"116.404\"}";
        call("GPS", "openDirection", JSON.parseObject(route));
        // With neither map scheme resolvable, the module starts nothing instead of failing.
        assertNull(shadow.getNextStartedActivity());

        // With only amapuri resolvable, the fallback URI carries the destination in dlat and dlon,
        // compared within 0.0001 degrees.
        handles("amapuri");
        call("GPS", "openDirection", JSON.parseObject(route));
        Uri amap = shadow.getNextStartedActivity().getData();
        assertEquals("amapuri", amap.getScheme());
        assertEquals(39.915, Double.parseDouble(amap.getQueryParameter("dlat")), 0.0001);
        assertEquals(116.404, Double.parseDouble(amap.getQueryParameter("dlon")), 0.0001);

        // Once baidumap is resolvable as well, it is chosen over amapuri. Its destination
        // parameter is latitude and longitude joined by a comma.
        handles("baidumap");
        call("GPS", "openDirection", JSON.parseObject(route));
        Uri baidu = shadow.getNextStartedActivity().getData();
        assertEquals("baidumap", baidu.getScheme());
        assertEquals("39.915,116.404", baidu.getQueryParameter("destination"));
    }

    @Test
    public void locationAsksPermissionAndLocatesWhenTheResultComesBack() throws Exception {
        // getLocation first asks for coarse location with request code 11. The test then feeds
        // results back through the activity, as the system would.
        call("GPS", "getLocation", new Answers());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // A denied result must not start the location service. The 1000 ms wait gives a wrongly
        // started service time to show up.
        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(eventually(() -> startedServices().contains("com.amap.api.location.APSService"), 1000));
        // the result reaches the module through the main screen and the page's instance
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting in the shadow application first lets later permission checks pass. The granted
        // result must then start APSService within 3000 ms.
        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(eventually(() -> startedServices().contains("com.amap.api.location.APSService"), 3000));
    }

    @Test
    public void qqOpensChatAndGroupIntents() throws Exception {
        // openQQ builds an mqqwpa: URI with the number in the uin parameter. open builds an
        // mqqopensdkapi URI whose query begins with url=.
        call("JoinQQGroup", "openQQ", JSON.parseObject("{\"qqNum\":\"12345\"}"));
        Uri chat = shadow.getNextStartedActivity().getData();
        assertEquals("mqqwpa", chat.getScheme());
        assertEquals("12345", chat.getQueryParameter("uin"));
        call("JoinQQGroup", "open", JSON.parseObject("{\"key\":\"abcKEY\"}"));
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));

        // with no QQ installed nothing opens; the engine calls modules off the main thread
        shadowOf(activity.getApplication()).checkActivities(true);
        // Both calls run on another thread and are joined before idle(). This way any start the
        // module hands to the main looper has run before the assertion.
        Thread js = new Thread(() -> {
            try {
                call("JoinQQGroup", "openQQ", JSON.parseObject("{\"qqNum\":\"12345\"}"));
                call("JoinQQGroup", "open", JSON.parseObject("{\"key\":\"abcKEY\"}"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        js.start();
        js.join();
        // idle() runs the tasks queued on the main looper, so a start attempt posted there would
        // already be recorded.
        idle();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void qrScanStartsCaptureAndAnswersScannedTextOrCancel() throws Exception {
        Answers answers = new Answers();
        // scan starts CaptureActivity for a result. receiveResult delivers the scanner's reply
        // through the activity, which must pass it on to the module's answers.
        call("QRCode", "scan", answers);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello-qr"));
        assertEquals("hello-qr", answers.map().get("text"));
        assertEquals(1, answers.map().get("status"));

        // The same Answers is reused, so the assertion reads the newer answer: status 0 after a
        // cancel.
        call("QRCode", "scan", answers);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.map().get("status"));
    }

    @Test
    public void fileOpenerViewsFileWithItsTypeOrAnswersMissing() throws Exception {
        // The file is empty, so the video/mp4 type can come only from its .mp4 name.
        File video = new File(activity.getFilesDir(), "7.mp4");
        new FileOutputStream(video).close();
        Answers answers = new Answers();
        call("FileOpener", "open", video.getAbsolutePath(), answers);
        assertEquals(1, answers.map().get("status"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // A content: URI is expected rather than file:, so the file is exposed to the viewer
        // through a content provider.
        assertEquals("content", view.getData().getScheme());

        // A path that does not exist answers status 0 on the reused Answers.
        call("FileOpener", "open", new File(activity.getFilesDir(), "none.pdf").getAbsolutePath(), answers);
        assertEquals(0, answers.map().get("status"));
    }

    @Test
    public void sharingEventWechatAndNetworkDoTheirJobs() throws Exception {
        // share wraps an ACTION_SEND intent in a chooser. Its text is the text field, a space,
        // then the url; the title is not part of it.
        call("SocialSharing", "share", JSON.parseObject("{\"title\":\"T\",\"text\":\"look\",\"url\":\"http://x.y/z\"}"));
        Intent chooser = shadow.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look http://x.y/z", send.getStringExtra(Intent.EXTRA_TEXT));

        // openURL shows the page inside WebActivity and passes the address in the url_str extra.
        call("event", "openURL", "https://m.example.com/shop");
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.example.com/shop", web.getStringExtra("url_str"));

        // WeChat is not installed here, so the request is not sent
        Answers wechat = new Answers();
        call("Wechat", "openMiniProgram", JSON.parseObject("{\"userName\":\"gh_1\",\"path\":\"pages/index\"}"), wechat);
        assertEquals(0, wechat.map().get("status"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Answers network = new Answers();
        // newInstance takes the detailed state, network type, subtype, availability and state.
        // TYPE_WIFI maps to "wifi", TYPE_MOBILE to "mobile", and no active network (null) to
        // "none".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        call("Network", "getNetworkType", network);
        assertEquals("wifi", network.map().get("type"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        call("Network", "getNetworkType", network);
        assertEquals("mobile", network.map().get("type"));
        shadowOf(cm).setActiveNetworkInfo(null);
        call("Network", "getNetworkType", network);
        assertEquals("none", network.map().get("type"));
    }

    @Test
    public void pickerCropsPickedImageIntoAppFilesOrAnswersCancel() throws Exception {
        // A real 300x200 PNG is written so the module has an image it can decode and crop.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Answers answers = new Answers();
        // Width and height 50 are the requested crop size. The answer echoes them and points to a
        // non-empty cropped file under getFilesDir().
        call("imageCropPicker", "openPicker", JSON.parseObject("{\"width\":50,\"height\":50}"), answers);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The picker is started with TransferModule's IMAGE_PICK_REQUEST_CODE, and receiveResult
        // returns the picked file's URI for that same request.
        assertEquals(TransferModule.Constant.IMAGE_PICK_REQUEST_CODE, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Map<?, ?> res = answers.map();
        assertEquals(1, res.get("status"));
        assertEquals(50, res.get("width"));
        assertEquals(50, res.get("height"));
        assertTrue(((String) res.get("path")).startsWith(activity.getFilesDir().getAbsolutePath()));
        assertTrue(new File((String) res.get("path")).length() > 0);

        // With an empty options object, cancelling the picker answers status 0.
        call("imageCropPicker", "openPicker", JSON.parseObject("{}"), answers);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.map().get("status"));
    }
}
