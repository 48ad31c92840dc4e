// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), a video player that no reachable registry serves: no video decodes here.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * A player's plain state (url, position, speed, fullscreen, playing) and its back and fullscreen
 * buttons. What a decoder would report comes in through setProgressAndTime and onAutoCompletion.
 */
public class GSYBaseVideoPlayer extends FrameLayout {
    private final TextView backButton;
    private final TextView fullscreenButton;
    private String url;
    private boolean cacheWithPlay;
    private String title;
    private long position;
    private float speed = 1;
    private boolean playing;
    private boolean fullscreen;
    private boolean isTouchWiget = true, isTouchWigetFull = true;
    private OnClickListener backFromFullScreenListener;
    private VideoAllCallBack videoAllCallBack;
    private GSYVideoProgressListener progressListener;

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
        backButton = addButton(context, "返回", Gravity.TOP | Gravity.START);
        fullscreenButton = addButton(context, "全屏", Gravity.BOTTOM | Gravity.END);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreen && backFromFullScreenListener != null) backFromFullScreenListener.onClick(v);
            }
        });
    }

    private TextView addButton(Context context, String text, int gravity) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(24, 24, 24, 24);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.title = title;
        this.position = 0;
        return true;
    }

    public GSYBaseVideoPlayer getCurrentPlayer() {
        return this;
    }

    public View getBackButton() {
        return backButton;
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    public void setBackFromFullScreenListener(OnClickListener listener) {
        backFromFullScreenListener = listener;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        progressListener = listener;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        this.isTouchWiget = isTouchWiget;
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        this.isTouchWigetFull = isTouchWigetFull;
    }

    public boolean isTouchWiget() {
        return isTouchWiget;
    }

    public boolean isTouchWigetFull() {
        return isTouchWigetFull;
    }

    public String getUrl() {
        return url;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Starts playing from the beginning; the url is prepared at once. */
    public void startPlayLogic() {
        GSYVideoManager.setCurrentPlayer(this);
        position = 0;
        playing = true;
        if (videoAllCallBack != null) {
            // The library sends onPrepared later, once the decoder has prepared the stream; this
            // stub sends both callbacks inside startPlayLogic.
            videoAllCallBack.onStartPrepared(url);
            videoAllCallBack.onPrepared(url);
        }
    }

    public void seekTo(long position) {
        this.position = position;
    }

    public int getCurrentPositionWhenPlaying() {
        return (int) position;
    }

    public void onVideoPause() {
        playing = false;
    }

    public void onVideoResume() {
        if (url != null) playing = true;
    }

    public void release() {
        playing = false;
    }

    /** A player in no view yet is put over the activity's content; one already on a page stays. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // The library's startWindowFullscreen builds a new player in the window's decor view and
        // returns that one; this stub adds or keeps this same player and returns itself.
        if (getParent() == null && context instanceof Activity) {
            ((Activity) context).addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        GSYVideoManager.setCurrentPlayer(this);
        fullscreen = true;
        if (videoAllCallBack != null) videoAllCallBack.onEnterFullscreen(url);
        return this;
    }

    public boolean isIfCurrentIsFullscreen() {
        return fullscreen;
    }

    public void clearFullscreen() {
        fullscreen = false;
        if (videoAllCallBack != null) videoAllCallBack.onQuitFullscreen(url);
    }

    /** The decoder's progress: percent played, percent buffered, and times in ms. */
    public void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime) {
        position = currentTime;
        if (progressListener != null) progressListener.onProgress(progress, secProgress, currentTime, totalTime);
    }

    /** The decoder reached the end. */
    public void onAutoCompletion() {
        playing = false;
        if (videoAllCallBack != null) videoAllCallBack.onAutoComplete(url);
    }
}
