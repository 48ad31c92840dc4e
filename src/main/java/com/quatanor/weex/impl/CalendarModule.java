/*
 * Bridges two calendar actions to script calls. open hands a prefilled one-hour event, starting
 * now, to whatever app handles calendar edits. add writes an event straight into the system
 * calendar provider from a "yyyy-MM-dd HH:mm" time string. It first asks for calendar permission
 * if needed, then picks the first calendar the user may contribute to and inserts a one-day event
 * with the alarm flag set. Both methods reach the UI through the application's main activity, and
 * neither reports back to script.
 */
package com.quatanor.weex.impl;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;
import com.quatanor.yyf.WXApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarModule extends WXModule  {
    private JSCallback jsCallback;

    @JSMethod
    public void open() {
        try {
            WXLogUtils.d("Weex","CalendarModule::open");
            // The current moment is the event start, and the end is 3,600,000 ms later, which is
            // one hour.
            Calendar mCal = Calendar.getInstance();

            // ACTION_EDIT with the event item MIME type opens an editor prefilled from the extras;
            // nothing is saved by this code itself.
            Intent it = new Intent(Intent.ACTION_EDIT);
            it.setType("vnd.android.cursor.item/event");
            it.putExtra("beginTime", mCal.getTimeInMillis());
            it.putExtra("allDay", false);
            it.putExtra("endTime", mCal.getTimeInMillis() + 60 * 60 * 1000);//结束时间
            it.putExtra("title", "用药提醒");//提醒内容
            WXApplication.getMainActivity().startActivity(it);
        } catch (Exception e) {
            // Any failure to start the editor, such as no app taking the intent, ends in a short
            // toast, so no exception reaches the script side.
            Toast.makeText(WXApplication.getMainActivity(), "此手机暂时不支持此功能", Toast.LENGTH_SHORT).show();
        }
    }

    @JSMethod
    public void add(JSONObject data) {
        WXLogUtils.d("Weex","CalendarModule::add");
        // Used when the device lists no calendar that takes events: 1 below API 23, 3 from API 23 on.
        long calID = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calID = 3;
        }
//没有权限，执行申请权限代码
        final String CALENDAR = Manifest.permission.WRITE_CALENDAR;
        // The permission request is asynchronous and the insert below runs right away; if access
        // is still missing, the insert throws SecurityException. Reading finds the calendar.
        if (ContextCompat.checkSelfPermission(WXApplication.getAppContext(), CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(WXApplication.getMainActivity(), new String[]{Manifest.permission.READ_CALENDAR, CALENDAR}, 1111);
        }
        // A missing "time" key gives null here, so parse throws and the generic catch below
        // swallows it, and nothing is inserted.
        String time = data.getString("time");
        try {
            // The string is parsed in the device default time zone, which is also the zone written
            // into EVENT_TIMEZONE below, so a value ending in "08:30" starts at 08:30 local time.
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");//想转换成的字符串格式
            Date date = simpleDate.parse(time);
            ContentResolver cr = WXApplication.getAppContext().getContentResolver();
            // The first calendar that the user may add events to.
            Cursor calendars = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
            // If the query returns null or finds no row, calID keeps the fallback chosen at the
            // top of the method.
            if (calendars != null) {
                if (calendars.moveToFirst()) {
                    calID = calendars.getLong(0);
                }
                calendars.close();
            }
            ContentValues values = new ContentValues();
            TimeZone timeZone = TimeZone.getDefault();
            values.put(CalendarContract.Events.DTSTART, date.getTime());
            // The end is always 86,400,000 ms (one day) after the start, whatever the parsed time
            // of day.
            values.put(CalendarContract.Events.DTEND, date.getTime() + 1 * 24 * 60 * 60 * 1000);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
            values.put(CalendarContract.Events.TITLE, "title中文");
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            // Marks the event as having reminders; no reminder row is inserted here.
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            // The insert returns the new event URI, whose last segment is the event id; the id is
            // not kept, and a null result would throw here and land in the generic catch.
            cr.insert(CalendarContract.Events.CONTENT_URI, values).getLastPathSegment();
        } catch (SecurityException e) { //insufficient permissions to insert calendar
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
