/*
 * Checks WXApplication's static page stack and its values that can be read only once, plus the
 * IMEI lookup without permission.
 */
package com.quatanor.yyf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatanor.weex.impl.WeexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WXApplicationTest extends AppTestBase {
    @Test
    public void pageStackRefusesSameClassOnTopAndPopsNullWhenEmpty() {
        WeexActivity a = Robolectric.buildActivity(com.yikaotop.weex.page.Detail.class).get();
        WeexActivity b = Robolectric.buildActivity(com.yikaotop.weex.page.Detail.class).get();
        WeexActivity c = Robolectric.buildActivity(com.yikaotop.weex.page.Login.class).get();
        WXApplication.pushPage(a);
        // b is refused because a, of the same class, is on top; c, a different class, is accepted,
        // giving size 2.
        WXApplication.pushPage(b);
        WXApplication.pushPage(c);
        assertEquals(2, WXApplication.pageSize());
        assertSame(c, WXApplication.popPage());
        assertSame(a, WXApplication.popPage());
        // Pops return c, then a, then null once the stack is empty.
        assertNull(WXApplication.popPage());
    }

    @Test
    public void oneShotValuesAreReadOnce() {
        WXApplication.setPushString("push");
        WXApplication.setQueryString("a=1");
        WXApplication.setBackToApp();
        assertEquals("push", WXApplication.getPushString());
        // A second read gives an empty string, and isBackToApp gives false, because each read
        // clears the value.
        assertEquals("", WXApplication.getPushString());
        assertEquals("a=1", WXApplication.getQueryString());
        assertEquals("", WXApplication.getQueryString());
        assertTrue(WXApplication.isBackToApp());
        assertFalse(WXApplication.isBackToApp());
    }

    @Test
    public void imeiIsNullWithoutPermission() {
        // With no phone permission granted, getIMEI returns null rather than throwing.
        assertNull(WXApplication.getIMEI(RuntimeEnvironment.getApplication()));
    }
}
