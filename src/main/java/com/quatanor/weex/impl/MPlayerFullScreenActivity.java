/*
 * Plays a video full screen in its own activity and returns the playback position to whoever
 * started it. onCreate reads "url" and "curPos" from the Intent extras, builds a player that seeks
 * to curPos once prepared, rotates to landscape if needed and starts window-fullscreen playback.
 * The player's back button and the system back both go through finish_and_return, which pauses,
 * puts the current position under "curPos" and finishes with result code 100. onDestroy releases
 * the player and the orientation listener. The "curPos" key and the value 100 match what
 * MPlayer.onActivityResult reads.
 */
package com.quatanor.weex.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class MPlayerFullScreenActivity extends AppCompatActivity {

    private String TAG = "MPlayerFullScreenActivity";

    /**
     * Created in onCreate; every later method uses it without a null check, so it must be set
     * first.
     */
    private NormalGSYVideoPlayer player;
    private OrientationUtils orientationUtils;
    private boolean isPlay = false;
    private GSYBaseVideoPlayer fullPlayer;

    /**
     * Start position from the "curPos" extra; onPrepared passes it to seekTo as is, without
     * MPlayer's multiplication by 1000.
     */
    private long lastPos = 0;

    protected OrientationUtils mADOrientationUtils;

    private String src;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the launching Intent to carry extras; getLong gives 0 when "curPos" is absent,
        // so playback then starts from the beginning.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        this.lastPos = bundle.getLong("curPos");

        Log.i(TAG, "fffffffffffffffffffffffff:" + url);
        Log.i(TAG, "fffffffffffffffffffffffff:" + this.lastPos);

        // The builder sets the player up to cache while playing, with a blank title, and seeks to
        // lastPos once the video is prepared.
        this.player = new NormalGSYVideoPlayer(this);
        createBuilder(url).build(this.player);
        this.orientationUtils = new OrientationUtils(this, this.player);
        // Sensor rotation is off, so the call below is the only rotation, and it happens only when
        // getIsLand() does not return 1.
        this.orientationUtils.setEnable(false);
        if (this.orientationUtils.getIsLand() != 1) {
            this.orientationUtils.resolveByClick();
        }
        // Fullscreen is entered before playback starts, so the video begins in the fullscreen
        // view.
        this.player.startWindowFullscreen(this, true, true);
        this.player.getCurrentPlayer().startPlayLogic();

        // The on-screen back button takes the same path as system back, so both return the
        // position.
        this.player.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish_and_return();
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish_and_return();
    }

    /**
     * Pauses first, then reads the position, so the value returned is where playback stopped; 100
     * is passed as the result code with that position under "curPos".
     */
    private void finish_and_return() {
        System.out.println("fffffffffffffffffffffffff-finish_and_return");
        this.player.getCurrentPlayer().onVideoPause();
        Intent data = new Intent();
        data.putExtra("curPos", this.player.getCurrentPlayer().getCurrentPositionWhenPlaying());
        setResult(100, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("fffffffffffffffffffffffff-onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.player.getCurrentPlayer().release();
        System.out.println("--------------------onDestroy");
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    /**
     * Unlike MPlayer's builder, caching is on, there is no progress listener, and onAutoComplete
     * does nothing.
     */
    private GSYVideoOptionBuilder createBuilder(String url) {
        return new GSYVideoOptionBuilder()
                .setUrl(url)
                .setCacheWithPlay(true)
                .setVideoTitle(" ")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(true)
                .setNeedLockFull(true)
                .setSeekRatio(1)
                .setVideoAllCallBack(new VideoAllCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        // For example curPos 90000 becomes seekTo(90000).
                        MPlayerFullScreenActivity.this.player.getCurrentPlayer().seekTo(MPlayerFullScreenActivity.this.lastPos);
                    }

                    // This callback and the ones after it are required by the interface and do
                    // nothing here.
                    @Override
                    public void onAutoComplete(String url, Object... objects) {

                    }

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
}
