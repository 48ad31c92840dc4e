// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), a video player that no reachable registry serves: no video decodes here.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.List;

/** Holds the player that played last, and the decoder settings. */
public class GSYVideoManager {
    private static final GSYVideoManager manager = new GSYVideoManager();
    private static GSYBaseVideoPlayer currentPlayer;
    private int videoType;
    private List<VideoOptionModel> optionModelList;

    public static GSYVideoManager instance() {
        return manager;
    }

    /**
     * The type is only stored in this stub; the library uses it to choose the player that decodes.
     */
    public void setVideoType(Context context, int type) {
        videoType = type;
    }

    public void setOptionModelList(List<VideoOptionModel> list) {
        optionModelList = list;
    }

    public static void setCurrentPlayer(GSYBaseVideoPlayer player) {
        currentPlayer = player;
    }

    public static void releaseAllVideos() {
        if (currentPlayer != null) currentPlayer.release();
        currentPlayer = null;
    }

    public static boolean isFullState(Activity activity) {
        return currentPlayer != null && currentPlayer.isIfCurrentIsFullscreen() && currentPlayer.getContext() == activity;
    }

    public static boolean backFromWindowFull(Context context) {
        if (currentPlayer == null || !currentPlayer.isIfCurrentIsFullscreen()) return false;
        currentPlayer.clearFullscreen();
        return true;
    }

    public static void onPause() {
        if (currentPlayer != null) currentPlayer.onVideoPause();
    }

    public static void onResume() {
        if (currentPlayer != null) currentPlayer.onVideoResume();
    }
}
