package com.yikaotop.weex.page;

import com.quatanor.weex.impl.WeexActivity;

/**
 * pages.xml's VideoPlay page, opened in an activity of its own by the navigator module.
 */
public class VideoPlay extends WeexActivity {
}
