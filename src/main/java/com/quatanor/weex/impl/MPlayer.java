/*
 * Wraps a GSY NormalGSYVideoPlayer as a Weex component, so page script can set a source and call
 * play, speed, seek and touch-lock methods on it. initComponentHostView builds the player and
 * wires its back and fullscreen buttons to an OrientationUtils that is also stored in a static
 * field. The static helpers backFromFullscreen and destroy read that field or the GSY manager, so
 * host code can call them without a component instance. Setting src goes through loadUrl, which
 * builds a builder whose callbacks fire "playStatus" and "onFinished" events, and then play.
 * lastPos carries a resume point in seconds: seekTo and onActivityResult set it, onPrepared seeks
 * to it, and completion or a new URL resets it to 0.
 */
package com.quatanor.weex.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.quatanor.yyf.WXApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host view type is the nested player subclass, so the view Weex hosts is the same object kept
 * in player.
 */
public class MPlayer extends WXComponent<MPlayer.MNormalGSYVideoPlayer> {

    /**
     * Static so the static backFromFullscreen can reach it; each initComponentHostView overwrites
     * it, so with several components it holds the most recently created one's utils.
     */
    protected static OrientationUtils mADOrientationUtils;
    /**
     * Same object as the static at creation time, but later components never replace it.
     */
    private OrientationUtils orientationUtils;

    private MNormalGSYVideoPlayer player;
    private GSYBaseVideoPlayer fullPlayer;

    /**
     * Resume point in seconds; onPrepared multiplies it by 1000 before seeking, and 0 starts from
     * the beginning.
     */
    private long lastPos = 0;
    /**
     * The context given to initComponentHostView; the fullscreen handlers cast it to Activity, so
     * the component must be created with an Activity context.
     */
    private Context ctx = null;

    /**
     * Builder from the latest loadUrl; onActivityResult rebuilds the player from it, so a src must
     * have been applied before that path runs.
     */
    private GSYVideoOptionBuilder lastBuilder = null;
    private String url = null;

    /**
     * Only calls super and logs the Weex instance size, the resource display metrics and the
     * default display size; no field is set here.
     */
    public MPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        System.out.println("============initComponentHostView:" + parent.getInstance().getWeexWidth() + ":" + parent.getInstance().getWeexHeight());
        System.out.println("============initComponentHostView2:" + dm.widthPixels + ":" + dm.heightPixels);

        WindowManager wm = (WindowManager)(this.getContext().getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        System.out.println("============initComponentHostView3:" + display.getWidth() + ":" + display.getHeight());
    }

    /**
     * Releases every video the GSY manager holds, not only one component's; any exception is
     * printed and swallowed, and activity is not used.
     */
    static public void destroy(Activity activity) {
        try {
            GSYVideoManager.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes fullscreen false, so it acts only when the manager reports a full-screen state.
     */
    static public boolean backFromFullscreen(Activity activity) {
        return backFromFullscreen(activity, false);
    }

    /**
     * Returns true when it left fullscreen, so a back handler can treat the press as used. It
     * restores portrait through the static utils, then leaves window fullscreen. If no component
     * has been created yet, the static is null, the NullPointerException is caught and false is
     * returned.
     */
    static public boolean backFromFullscreen(Activity activity, boolean fullscreen) {
        System.out.println("--backFromFullscreen:hited fullscreen:" + fullscreen);
        try {
            if (fullscreen || GSYVideoManager.isFullState(activity)) {
                mADOrientationUtils.backToProtVideo();
                GSYVideoManager.backFromWindowFull(activity);
                System.out.println("--backFromFullscreen:true");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("--backFromFullscreen:false");
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("fffffffffffffffffffffffff-onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 100, reads "curPos" (0 when absent) into lastPos, rebuilds the player
        // from lastBuilder and restarts it; onPrepared then seeks to lastPos*1000.
        if (requestCode == 100) {
            lastPos = data.getIntExtra("curPos", 0);
            System.out.println("fffffffffffffffffffffffff22222-onActivityResult:" + lastPos);

            // Builds onto player itself, while loadUrl builds onto getCurrentPlayer().
            lastBuilder.build(player);
            player.getCurrentPlayer().startPlayLogic();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        System.out.println("fffffffffffffffffffffffff-onActivityResume");
    }

    @Override
    protected MNormalGSYVideoPlayer initComponentHostView(Context context) {
        GSYVideoManager.instance().setVideoType(context, 2);
        this.player = new MNormalGSYVideoPlayer(getContext());

        // allow the player to drop frames when decoding falls behind
        VideoOptionModel videoOptionModel =
                new VideoOptionModel(4, "framedrop", 50);
        List<VideoOptionModel> list = new ArrayList<>();
        list.add(videoOptionModel);
        // The list is set on the manager returned by instance(), not on this player, so it is in
        // place before any builder is applied.
        GSYVideoManager.instance().setOptionModelList(list);

        // Stored before the listeners are made, because they read ctx only when clicked.
        this.ctx = context;

        // Back is hidden and disabled in the inline view; leaving fullscreen goes through the
        // listener below instead.
        this.player.getCurrentPlayer().getBackButton().setEnabled(false);
        this.player.getCurrentPlayer().getBackButton().setVisibility(View.INVISIBLE);
        // In fullscreen, back rotates to portrait through the static utils, then leaves window
        // fullscreen via the manager.
        this.player.getCurrentPlayer().setBackFromFullScreenListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = mADOrientationUtils.backToProtVideo();
                GSYVideoManager.backFromWindowFull(MPlayer.this.ctx);

                System.out.println("-------------------------------------setBackFromFullScreenListener:" + i);
            }
        });
        // Replaces the player's own fullscreen handling: resolveByClick rotates first, then window
        // fullscreen starts with both flags true.
        this.player.getCurrentPlayer().getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mADOrientationUtils.resolveByClick();
                MPlayer.this.player.getCurrentPlayer().startWindowFullscreen((Activity)(MPlayer.this.ctx), true, true);
            }
        });

        WXApplication app = (WXApplication)(context.getApplicationContext());
        Activity activity = (Activity)(this.ctx);
        // Both fields get the same object; the click listeners, onAutoComplete and
        // backFromFullscreen all read the static.
        mADOrientationUtils = orientationUtils = new OrientationUtils(activity, this.player);
        // With system rotation and the utils disabled, orientation changes only through the
        // explicit resolveByClick and backToProtVideo calls.
        mADOrientationUtils.setRotateWithSystem(false);
        mADOrientationUtils.setEnable(false);

        System.out.println("isHardwareAccelerated:" + this.player.getCurrentPlayer().isHardwareAccelerated());

        return this.player;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases this component's own listener; the shared field may hold a later component's.
        orientationUtils.releaseListener();
    }

    @WXComponentProp(name = "src")
    public void propSetSrc(String url){
        this.loadUrl(url);
        this.play();
    }

    @JSMethod
    public void play() {
        System.out.println("-------------------play hited------------------");
        if (this.player == null) {
            return;
        }

        this.player.getCurrentPlayer().startPlayLogic();
    }

    @JSMethod
    public void setRate(float r) {
        System.out.println("-------------------setRate hited------------------");
        if (this.player == null) {
            return;
        }

        this.player.getCurrentPlayer().setSpeed(r);
    }

    /**
     * Takes seconds. For example, 90 becomes a seek to 90000 ms. lastPos keeps 90 so onPrepared
     * re-seeks to the same point after the restart.
     */
    @JSMethod
    public void seekTo(long seconds) {
        System.out.println("-------------------seekTo hited------------------");
        if (this.player == null) {
            return;
        }

        this.player.getCurrentPlayer().seekTo(seconds*1000);
        this.lastPos = seconds;
        // Restarting triggers onPrepared, which seeks again to lastPos*1000.
        this.player.getCurrentPlayer().startPlayLogic();
    }

    @Override
    public boolean onActivityBack() {
        System.out.println("-------------------onActivityBack:");
        return false;
    }

    @JSMethod
    public void setProgress(boolean liveOnly) {
        if (this.player == null) {
            return;
        }

        this.player.getCurrentPlayer().setIsTouchWiget(false);
        this.player.getCurrentPlayer().setIsTouchWigetFull(false);

        System.out.println("-------------------setProgress:liveOnly:"+liveOnly);
    }

    @JSMethod
    public void showController(boolean show) {
        System.out.println("-------------------showController hited------------------");
        if (this.player == null) {
            return;
        }
    }

    /**
     * Caching is off. The progress listener reports the position in whole seconds, onPrepared
     * seeks to lastPos, and onAutoComplete leaves fullscreen, fires "onFinished" and resets
     * lastPos.
     */
    private GSYVideoOptionBuilder createBuilder(String url) {
        return new GSYVideoOptionBuilder()
                .setUrl(url)
                .setCacheWithPlay(false)
                .setVideoTitle(" ")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(true)
                .setNeedLockFull(true)
                .setSeekRatio(1)
                .setGSYVideoProgressListener(new GSYVideoProgressListener() {
                    @Override
                    public void onProgress(int progress, int secProgress, int currentPosition, int duration) {
                        Map<String, Object> extras = new HashMap<>();
                        // Integer division truncates: a currentPosition of 12345 ms is reported as
                        // 12.
                        extras.put("current", currentPosition/1000);
                        MPlayer.this.fireEvent("playStatus", extras);
                    }
                })
                .setVideoAllCallBack(new VideoAllCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        // For example lastPos 90 seeks to 90000 ms; lastPos 0 seeks to the start.
                        MPlayer.this.player.getCurrentPlayer().seekTo(MPlayer.this.lastPos*1000);
                    }

                    @Override
                    public void onAutoComplete(String url, Object... objects) {
                        // Leaves fullscreen before firing "onFinished", so the page handles the
                        // event with the inline player showing.
                        mADOrientationUtils.backToProtVideo();
                        GSYVideoManager.backFromWindowFull(MPlayer.this.ctx);

                        Map<String, Object> extras = new HashMap<>();
                        extras.put("event_type", 2);
                        extras.put("finished", 1);
                        MPlayer.this.fireEvent("onFinished", extras);
                        // Reset so a later prepare of the same builder starts at 0.
                        MPlayer.this.lastPos = 0;
                    }

                    // This callback and the ones after it are required by the interface and do
                    // nothing here.
                    @Override
                    public void onClickStartIcon(String url, Object... objects) {

                    }

                    @Override
                    public void onClickStartError(String url, Object... objects) {

                    }

                    @Override
                    public void onClickStop(String url, Object... objects) {

                    }

                    @Override
                    public void onClickStopFullscreen(String url, Object... objects) {

                    }

                    @Override
                    public void onClickResume(String url, Object... objects) {

                    }

                    @Override
                    public void onClickResumeFullscreen(String url, Object... objects) {

                    }

                    @Override
                    public void onClickSeekbar(String url, Object... objects) {

                    }

                    @Override
                    public void onClickSeekbarFullscreen(String url, Object... objects) {

                    }

                    @Override
                    public void onClickStartThumb(String url, Object... objects) {

                    }

                    @Override
                    public void onClickBlank(String url, Object... objects) {

                    }

                    @Override
                    public void onClickBlankFullscreen(String url, Object... objects) {

                    }

                    @Override
                    public void onTouchScreenSeekVolume(String url, Object... objects) {

                    }

                    @Override
                    public void onTouchScreenSeekPosition(String url, Object... objects) {

                    }

                    @Override
                    public void onTouchScreenSeekLight(String url, Object... objects) {

                    }

                    @Override
                    public void onPlayError(String url, Object... objects) {

                    }

                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {

                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {

                    }

                    @Override
                    public void onQuitSmallWidget(String url, Object... objects) {

                    }

                    @Override
                    public void onEnterSmallWidget(String url, Object... objects) {

                    }

                    @Override
                    public void onStartPrepared(String s, Object... objects) {

                    }
                });
    }

    /**
     * Needs player to exist, since it builds onto it; propSetSrc calls it after the host view is
     * created.
     */
    private void loadUrl(String url) {
        System.out.println("--MPlayer:url:" + url);

        if (url != null && url.startsWith("/")) {
            url = "file://"+url;
        }

        // A new video starts from its beginning, not from the last one's position.
        this.lastPos = 0;
        this.lastBuilder = createBuilder(url);
        this.lastBuilder.build(this.player.getCurrentPlayer());

        this.url = url;
    }

    /**
     * Adds nothing to NormalGSYVideoPlayer; it gives the component its own nested host view type.
     */
    protected static class MNormalGSYVideoPlayer extends NormalGSYVideoPlayer {
        public MNormalGSYVideoPlayer(Context context) {
            super(context);
        }
    }
}
