/*
 * Hosts one Weex page in an Activity, identified by the "url" intent extra, and bridges Android
 * events to that page's instance (mInstance). onCreate reads per-url flags from
 * MWXNavigatorModule.pageSetting: touchEvent turns on forwarding of touches, and homePage makes
 * back go to the launcher and fades the page in. Each activity pushes itself onto the
 * WXApplication page stack in onCreate and onNewIntent. The static backToPrevious pops that stack
 * and relaunches the previous page. Keyboard height changes, touches and re-entry are sent to the
 * page as the global events keyboardEvent, touchEvent and refreshData.
 */
package com.quatanor.weex.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.utils.WXLogUtils;
import com.quatanor.yyf.AbsWeexActivity;
import com.quatanor.yyf.R;
import com.quatanor.yyf.WXApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class WeexActivity extends AbsWeexActivity{
    public static final int STORAGE_REQ_CODE = 1000;
    // indexed by MotionEvent action (DOWN, UP, MOVE), gives the action code sent to weex
    private static int []action_mapping={0,2,1};
    private String url;
    protected Bundle savedInstanceState;
    /**
     * preventBack comes from the homePage setting and changes onBackPressed. touchEvent gates the
     * forwarding in dispatchTouchEvent. Both stay false unless this url's settings turn them on.
     */
    private boolean preventBack = false,touchEvent=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.weex_activity);
        mContainer = findViewById(R.id.container);
        url = getIntent().getStringExtra("url");
        // The map is keyed by the exact url string and gives null when the page has no settings. A
        // missing key also reads as not "true", because equalsIgnoreCase(null) is false.
        Map<String, String> extParam = MWXNavigatorModule.pageSetting.get(url);
        if (extParam != null) {
            if ("true".equalsIgnoreCase(extParam.get("touchEvent"))) {
                touchEvent=true;
                WXLogUtils.d("Weex", "==========hied touchEvent============url:" + url);
            }
            if ("true".equalsIgnoreCase(extParam.get("homePage"))) {
                preventBack = true;
            }
            // A home page starts hidden. The runnable posted below makes it visible again with a
            // fade-in.
            if (preventBack) {
                mContainer.setVisibility(View.GONE);
            }
        }
        // Registers this page on the shared stack that backToPrevious pops. The relaunched target
        // of backToPrevious comes back through here or through onNewIntent.
        WXApplication.pushPage(this);
        loadUrl(url);


        WXLogUtils.d("Weex", "==========onCreate============url:" + url+":taskId:"+getTaskId());


        if (preventBack) {
            WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContainer.setVisibility(View.VISIBLE);

                    // The container fades from fully transparent to opaque over 300 ms with no
                    // start delay. The listener callbacks are empty.
                    Animation anim = new AlphaAnimation(0f, 1.0f);
                    anim.setDuration(300);// 设置动画显示时间
                    anim.setStartOffset(0);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                    mContainer.startAnimation(anim);
                    System.out.println("---------set view visible---------");

                }
            }, 0);

        }

        System.out.println("WeexActivity:"+getClass().getName());

        // The check is a substring match on the runtime class name (indexOf > -1 means
        // "contains"). Only subclasses whose names contain one of these three strings ask for
        // storage access at startup.
        if(getClass().getName().indexOf("ExerciseCenter") >- 1 || getClass().getName().indexOf("VideoPlay") >- 1 || getClass().getName().indexOf("DownVideo") >- 1){
            requestPermission(STORAGE_REQ_CODE);
        }

        // With adjustResize the window shrinks when the soft keyboard opens. That lowers the
        // visible frame's bottom, which the listener below measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {

            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    // The covered height is the root view height minus the visible bottom. For
                    // example, a 1920 px root with the visible frame ending at 1200 gives 720,
                    // which is sent as keyboard_height.
                    int heightDiff = getWindow().getDecorView().getRootView().getHeight() - r.bottom;
                    // Layout passes happen often, so only changes are reported. Because lastHeight
                    // starts at -1, the first pass always sends an event.
                    if (lastHeight == heightDiff) {
                        return;
                    }


                    Log.d("Keyboard Size", "Size: " + heightDiff);
                    Map<String, Object> props = new HashMap<>();
                    props.put("keyboard_height",heightDiff);
                    mInstance.fireGlobalEventCallback("keyboardEvent",props);
                    if(lastHeight!=heightDiff){
                        lastHeight=heightDiff;
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Last keyboard height sent to the page. -1 means nothing has been sent yet.
     */
    private int lastHeight = -1;


    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WXApplication.pushPage(this);
        System.out.println("------------------WeexActivity:onNewIntent------------------");
        // The url is the one captured in onCreate, not one read from the new intent. Re-entry is
        // reported with status 1 so the page can reload its data.
        Map<String, Object> props = new HashMap<>();
        props.put("status", 1);
        props.put("url", url);
        mInstance.fireGlobalEventCallback("refreshData", props);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Forwarding is wrapped so a failure while building or firing the event cannot block
        // normal dispatch. super is always called, so views still get every event.
        if(touchEvent){
            try {
                float x = ev.getX();
                float y = ev.getY();
                // Only these three actions are sent, so the array index is 0..2. Any other action,
                // such as CANCEL or pointer changes, is skipped.
                if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_MOVE  || ev.getAction()==MotionEvent.ACTION_DOWN) {

                    Map<String, Object> props = new HashMap<>();
                    props.put("x", x);
                    props.put("y", y);
                    // Through the mapping, ACTION_UP (1) is sent as 2 and ACTION_MOVE (2) is sent
                    // as 1. DOWN stays 0.
                    props.put("action", action_mapping[ev.getAction()]);

                    mInstance.fireGlobalEventCallback("touchEvent",props);

                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStop() {
        super.onStop();

        System.out.println("WeexActivity:onStop");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("WeexActivity:onDestroy:"+getClass());
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("WeexActivity:onResume:"+getClass());

        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();

        System.out.println("WeexActivity:onPause:"+getClass());
        // Records this page's url as the latest one each time it leaves the foreground.
        WXApplication.setLatestPage(url);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {

        // A home page starts the launcher's home screen instead of finishing. The activity and its
        // spot on the page stack are kept.
        if (preventBack) {
            WXLogUtils.d("Weex", "=====hied preventBack=====");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            // 如果视频全屏退出全屏否则退出activity
            if(!MPlayer.backFromFullscreen(this)) {
                // 关闭只返回上一页
                backToPrevious();
            }

        }
    }

    /**
     * Does nothing unless the stack holds at least two pages. It pops the current page, then keeps
     * popping until it reaches a page whose settings lack tmpPage=true. For example, with [A,
     * B(tmp), C], where C is current, it pops C, drops B, pops A and relaunches A's class with A's
     * url. The target is popped as well, because it pushes itself again on arrival.
     */
    public static void backToPrevious(){
        // 关闭只返回上一页
        if(WXApplication.pageSize()>1) {
            Activity current=WXApplication.popPage();
            WeexActivity activity=null;
            while(WXApplication.pageSize()>0) {
                activity= WXApplication.popPage();
                Map<String, String> extParam = MWXNavigatorModule.pageSetting.get(activity.getUrl());
                if (extParam != null && "true".equalsIgnoreCase(extParam.get("tmpPage"))) {// 临时后退过的页面不应该体现到stack中
                    System.out.println("-backToPrevious:dropping tmpPage:"+activity.getUrl()+"-");
                }else{
                    break;
                }
            }
            if (activity == null) {
                return;
            }
            System.out.println("-------backToPrevious:"+activity.getClass()+":"+activity.getUrl());
            Intent intent = new Intent(WXApplication.getAppContext(), activity.getClass());
            // The start comes from the application context rather than an Activity. That is why
            // NEW_TASK is needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", activity.getUrl());
            WXApplication.getAppContext().startActivity(intent);
            // Sets the exit animation on the page being left.
            current.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
        }
    }
    /**
     * 请求系统授权
     * @param requestCode 请求码
     */
    protected void requestPermission(int requestCode) {
        // Asks only when write access has not been granted yet. Both branches make the same
        // request; the rationale branch just shows a toast first.
        System.out.println("requestPermission:" + requestCode);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //判断是否需要向用户解释为什么需要申请该权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The toast tells why, and the request is made again.
                Toast.makeText(this, "请授权读写SD卡用于离线视频缓存等功能", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result goes to the Weex instance, whatever the request code, so page
        // modules can react to their own requests.
        if (mInstance != null) {
            mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == STORAGE_REQ_CODE) {
            // An empty result array, as happens when the request is interrupted, counts as a
            // denial and shows the warning too.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "无法读写SD卡，缓存视频等功能将无法正常使用", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Prefers the platform's status_bar_height dimension; an identifier of 0 means it was not
     * found. Otherwise it falls back to the top of the visible frame. It returns 0 if either
     * lookup throws.
     */
    private int statusBarHeight() {
        try {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId>0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
            Rect r = new Rect();
            Window w = getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(r);
            return r.top;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;

    }
}
