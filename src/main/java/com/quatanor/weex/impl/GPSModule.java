/*
 * Gives script two location features. openDirection builds a driving-route URI for the first map
 * scheme and opens it if an installed app resolves it. Otherwise it converts the destination with
 * CoordinateConverter, builds an AMap route URI and tries that. getLocation saves the callback,
 * then either asks for coarse location permission or starts an AMap client whose first successful
 * fix goes to the callback. onRequestPermissionsResult resumes with doLocate once permission is
 * granted.
 */
package com.quatanor.weex.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPSModule extends WXModule {
    /**
     * The callback from the latest getLocation call; doLocate's listener reads this field when a
     * fix arrives, so a newer call changes where a pending fix is delivered.
     */
    private JSCallback jsCallback;

    @JSMethod
    public void openDirection(JSONObject data) {
        WXLogUtils.d("Weex","GPSModule::openDirection");
        // Coordinates are read as strings and pasted into the URIs unchanged; a missing key
        // becomes the text "null".
        String cur_loc_lat = data.getString("cur_loc_lat");
        String cur_loc_lgt = data.getString("cur_loc_lgt");
        String to_loc_lat = data.getString("to_loc_lat");
        String to_loc_lgt = data.getString("to_loc_lgt");

        // This scheme takes gcj02 coordinates as "lat,lng" pairs for both the start and the
        // destination.
        String directionUri = "baidumap://map/direction?" +
                "coord_type=gcj02&origin=" +
                cur_loc_lat + "," + cur_loc_lgt +        // 开始点坐标
                "&destination=" +
                to_loc_lat + "," + to_loc_lgt +     // 终点点坐标
                "&mode=driving&src=ios.example.mapapp";
        Intent intent = new Intent();
        intent.setData(Uri.parse(directionUri));
        // 尝试百度导航
        if(checkSchemeSupport(intent)){
            openDirectionMap(intent);
            return;
        }

        // 尝试高德导航
        try{
            // The destination goes through the converter as gcj02 (MAPABC), the type that the Baidu
            // URI declares and that AMap uses, as the start point does.
            CoordinateConverter converter  = new CoordinateConverter(mWXSDKInstance.getContext());
  // 待转换坐标类型为 gcj02
            converter.from(CoordinateConverter.CoordType.MAPABC);
  // 待转换坐标点 DPoint类型
            converter.coord(new DPoint(Double.parseDouble(to_loc_lat), Double.parseDouble(to_loc_lgt)));
  // 执行转换操作
            DPoint desLatLng = converter.convert();
            // The start point goes in as given, while the destination uses the converted latitude
            // and longitude; both ends carry fixed labels.
            directionUri = "amapuri://route/plan/?sid=BGVIS1&slat=" +
                    cur_loc_lat + "&slon=" + cur_loc_lgt + "&sname=我的位置&did=BGVIS2&dlat=" +
                    desLatLng.getLatitude() + "&dlon=" + desLatLng.getLongitude() + "&dname=目的地&dev=0&t=0";
            intent.setData(Uri.parse(directionUri));
            if(checkSchemeSupport(intent)){
                openDirectionMap(intent);
                return;
            }
        }catch (Exception e){
            // Reached when a destination value fails to parse or the converter throws; the start
            // point is never parsed.
            WXLogUtils.d("Weex","GPSModule.openDirection cannot parse lat,lgt params");
            return;
        }
        // Reached only when neither URI resolves to an installed activity.
        WXLogUtils.d("Weex","GPSModule.openDirection cannot found map apps");
    }

    private void openDirectionMap(final Intent intent){
        try{
            // The module's context must be an Activity; otherwise the cast throws and the launch
            // is skipped with a stack trace.
            Activity c = (Activity)mWXSDKInstance.getContext();
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWXSDKInstance.getContext().startActivity(intent);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when at least one installed activity can handle the intent's data URI.
     */
    private boolean checkSchemeSupport(Intent intent) {
        List list = mWXSDKInstance.getContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    @JSMethod
    public void getLocation(JSCallback jsCallback) {
        // Stored before the permission check, so a fix found after a later grant still reaches
        // this callback.
        this.jsCallback = jsCallback;
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 11 ties this request to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    11);
        } else {
            doLocate();
        }
    }

    private void doLocate() {
        // A new client is made on each call. It is stopped and destroyed after a successful fix, so
        // error results keep it polling every 2 s until one comes.
        final AMapLocationClient mlocationClient = new AMapLocationClient(mWXSDKInstance.getContext());
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
// 地址返回
        mLocationOption.setNeedAddress(true);
        //设置定位回调监听
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                try {
                    if (loc != null) {
                        if (loc.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                            // The result holds status 1, lat, lgt, accuracy and the address parts,
                            // which are filled because setNeedAddress is on.
                            Map result = new HashMap();
                            result.put("status", 1);
                            result.put("lat", loc.getLatitude());
                            result.put("lgt", loc.getLongitude());
                            result.put("accuracy", loc.getAccuracy());
                            result.put("address", loc.getAddress());
                            result.put("province", loc.getProvince());
                            result.put("city", loc.getCity());
                            result.put("district", loc.getDistrict());
                            result.put("street", loc.getStreet());
                            result.put("streetNum", loc.getStreetNum());
                            //定位成功回调信息，设置相关消息
                            jsCallback.invoke(result);
                            // Stopping and destroying the client after the first success means
                            // each located request sends at most one result.
                            mlocationClient.stopLocation();
                            mlocationClient.onDestroy();
                        } else {
                            //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                            WXLogUtils.e("AmapError", "location Error, ErrCode:"
                                    + loc.getErrorCode() + ", errInfo:" + loc.getErrorInfo());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
// 间隔2000毫秒请求一次定位
        mLocationOption.setInterval(2000);
// 设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the request made in getLocation, and locates only once it is granted.
        if (requestCode == 11 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            WXLogUtils.d("Weex", "=====hied GPS::onRequestPermissionsResult=====");
            doLocate();
        }
    }
}
