// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), a video player that no reachable registry serves: no video decodes here.
package com.shuyu.gsyvideoplayer.model;

/** One decoder option: its category, name and value. */
public class VideoOptionModel {
    private final int category;
    private final String name;
    private final int value;

    public VideoOptionModel(int category, String name, int value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }
}
