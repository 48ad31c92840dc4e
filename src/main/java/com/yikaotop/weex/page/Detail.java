package com.yikaotop.weex.page;

import com.quatanor.weex.impl.WeexActivity;

/**
 * pages.xml's Detail page, opened in an activity of its own by the navigator module.
 */
public class Detail extends WeexActivity {
}
