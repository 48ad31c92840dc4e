/*
 * Launcher activity that holds every Weex page as a fragment in one container and routes system
 * input to the page on top of the navigator's shared fragment stack. onCreate publishes itself
 * statically, starts the background service and pushes the launch URL through the fragment
 * navigator. A layout listener reports the keyboard height to the top page. Touches are forwarded
 * as global events when the top page asked for them, and activity and permission results go to the
 * top fragment. backToPrevious pops pages past temporary ones, and a back press first leaves video
 * fullscreen.
 */
package com.quatanor.yyf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.quatanor.weex.impl.MPlayer;
import com.quatanor.weex.impl.MService;
import com.quatanor.weex.impl.MWXNavigatorFragmentModule;
import com.quatanor.weex.impl.WeexFragment;
import com.quatanor.yyf.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The launcher and main screen. Every weex page is a WeexFragment in fragment_container; the
 * fragment navigator pushes them and backToPrevious pops them.
 */
public class SplashFragmentActivity extends FragmentActivity {
    /**
     * Static handle that backToPrevious uses to reach the fragment manager. It is set in onCreate.
     */
    public static FragmentActivity mainActivity;
    // indexed by MotionEvent action (DOWN, UP, MOVE), gives the action code sent to weex
    private static int[] action_mapping = {0, 2, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        WXApplication.setMainActivity(this);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, MService.class));

        // 打开启动页
        JSONObject param = new JSONObject();
        param.put("url", AppConfig.getLaunchUrl());
        // Pushed without a callback. The navigator adds this first page to the fragment stack.
        new MWXNavigatorFragmentModule().push(param.toJSONString(), null);

        // 键盘高度变化通知栈顶页面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Fires on every layout pass, so the top page may receive the same height repeatedly.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // The keyboard height is the root height minus the bottom of the visible frame. A
                // 2000-pixel root with the frame ending at 1200 sends 800.
                int heightDiff = getWindow().getDecorView().getRootView().getHeight() - r.bottom;
                WeexFragment top = topFragment();
                if (top != null) {
                    top.notifyKeyboardEvent(heightDiff);
                }
            }
        });
    }

    /**
     * The top of the navigator's stack, or null before the first push.
     */
    private static WeexFragment topFragment() {
        Stack<WeexFragment> stack = MWXNavigatorFragmentModule.fragmentStack;
        return stack.isEmpty() ? null : stack.peek();
    }

    /**
     * Pops the top page, then the tmpPage pages under it, and shows the page now on top, adding it
     * back when a later push of its URL removed it. The bottom page always stays.
     */
    public static void backToPrevious(boolean animated) {
        Stack<WeexFragment> stack = MWXNavigatorFragmentModule.fragmentStack;
        // With one page or none, back does nothing, so the bottom page is kept.
        if (stack.size() < 2) {
            return;
        }
        List<WeexFragment> dropped = new ArrayList<>();
        dropped.add(stack.pop());
        // The size check stops above the bottom entry, so even a temporary bottom page stays.
        while (stack.size() > 1 && stack.peek().isTmp) {
            // 临时页面不保留在栈中
            dropped.add(stack.pop());
        }
        // One transaction hides or removes the dropped pages and shows the new top, all together.
        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.slide_out_left, R.anim.slide_out_right);
        }
        for (WeexFragment f : dropped) {
            // A page pushed again further down the stack is only hidden.
            if (stack.contains(f)) {
                // Removing it here would detach a fragment that still sits lower in the stack.
                transaction.hide(f);
            } else {
                transaction.remove(f);
            }
        }
        WeexFragment top = stack.peek();
        if (!top.isAdded()) {
            // 之后再次打开同一页面时它已被移除，重新加入
            transaction.add(R.id.fragment_container, top, top.getUrl());
        }
        transaction.show(top);
        // Allows the commit even after state is saved, accepting that the change may be lost if
        // the activity is restored.
        transaction.commitAllowingStateLoss();
        System.out.println("-------backToPrevious:" + stack.peek().getUrl());
    }

    @Override
    public void onBackPressed() {
        // 如果视频全屏退出全屏否则返回上一页
        if (!MPlayer.backFromFullscreen(this)) {
            // backFromFullscreen returns true when it consumed the press by leaving a fullscreen
            // video. Only otherwise is a page popped.
            backToPrevious(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        WeexFragment top = topFragment();
        int action = ev.getAction();
        // Only down, up and move are forwarded, and only to a top page whose touchEvent flag is
        // on. The event still dispatches normally afterwards.
        if (top != null && top.touchEvent && top.mInstance != null
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE)) {
            Map<String, Object> props = new HashMap<>();
            props.put("x", ev.getX());
            props.put("y", ev.getY());
            // action_mapping turns DOWN 0, UP 1 and MOVE 2 into codes 0, 2 and 1, so the page
            // receives UP as 2 and MOVE as 1.
            props.put("action", action_mapping[action]);
            top.mInstance.fireGlobalEventCallback("touchEvent", props);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the top page, so a page covered by a later push does not receive
        // them.
        WeexFragment top = topFragment();
        if (top != null) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WeexFragment top = topFragment();
        if (top != null) {
            top.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
