package com.yikaotop.weex.page;

import com.quatanor.weex.impl.WeexActivity;

/**
 * pages.xml's Login page, opened in an activity of its own by the navigator module.
 */
public class Login extends WeexActivity {
}
