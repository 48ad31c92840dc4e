/*
 * Exposes file download and upload to Weex JavaScript, plus lookup and removal of files under the
 * app's files directory. A download runs one at a time on the shared static thread pool, writes
 * "<video_id>.mp4", continues a partial file with an HTTP Range request, and stops early when
 * pause puts its vid in pausedSet. Static fields such as isDownloading, cur_download_vid and
 * downloadStatus (0 halfway or not started, 1 running, 2 finished, 3 failed) carry its state to
 * isDownloading, checkDownloadItem and resume. An upload opens the file at start_offset and wraps
 * it in a LimitedInputStream, then _upload sends one multipart part per call. After each part the
 * wrapper callback made in upload starts the next one, until start_offset reaches fileSize and
 * resetUploadStatus clears the instance state. Replies reach JS as maps, posted to the UI thread;
 * failures use getError's {"error":{code,message}} shape.
 */
package com.quatanor.weex.impl;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * 文件上传下载
 *
 */

public class TransferModule extends WXModule {

    /**
     * Static, so downloads and uploads from all module instances share it: 10 core threads, up to
     * 20, idle extra threads die after 3 s, and only 3 tasks can wait. When the queue is full and
     * all 20 threads are busy, DiscardOldestPolicy silently drops the oldest waiting task, whose
     * JS callback is then never called.
     */
    private static ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(10, 20, 3, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(3),new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Vids whose download loop must stop. pause adds and resume removes on the JS side while the
     * pool thread reads it, hence a concurrent set; it is compared with cur_download_vid, the int
     * parsed from video_id.
     */
    private static Set<Integer> pausedSet = new ConcurrentSkipListSet<>();
    /**
     * The int vid of the running download (reset to 0 when it ends) and its percent from 0 to 100,
     * both reported by isDownloading.
     */
    static int cur_download_vid, cur_progress;
    /**
     * Set before any download work starts and cleared on the end paths. While it is true, another
     * download call gets status 2 and checkDownloadItem answers status 2.
     */
    static boolean isDownloading = false;
    /**
     * Last percent sent to JS, so the same percent is not posted twice while the read loop runs.
     */
    static int last_progress = 0;
    /**
     * Request codes and error name/code pairs. This class passes the download and upload pairs to
     * getError, which puts the name in "message" and the number in "code".
     */
    public static class Constant {

        /**
         * Built once, when Constant is first loaded, from the external storage directory of that
         * moment.
         */
        public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/Instapp";
        /**
         * 默认超时设置
         */
        public static final int DEFAULT_TIMEOUT_MS = 3000;

        public static final int INTERNET_PERMISSION_REQUEST_CODE = 1506;
        public static final String ERROR_NULL_CONTEXT = "Context对象不能为空";
        // 1501-1510之间
        public static final int CALL_PHONE_PERMISSION_REQUEST_CODE = 1501;
        public static final int SEND_SMS_PERMISSION_REQUEST_CODE = 1502;
        public static final int LOCATION_PERMISSION_REQUEST_CODE = 1503;
        public static final int CAMERA_PERMISSION_REQUEST_CODE = 1504;
        public static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 1505;
        public static final int WRITE_SETTINGS_REQUEST_CODE = 1507;
        /**
         * 错误码定义：6位数
         * <p>
         * 前3位为API编号
         * 后3位为错误码
         * </p>
         */

        //@ 拨打电话相关错误码
        public static final String CALL_PHONE_PERMISSION_DENIED = "CALL_PHONE_PERMISSION_DENIED";
        /**
         * Under the six-digit scheme described above, 101020 splits into API 101 and error 020,
         * and 152060 into API 152 and error 060.
         */
        public static final int CALL_PHONE_PERMISSION_DENIED_CODE = 101020;
        public static final String CALL_INVALID_ARGUMENT = "CALL_INVALID_ARGUMENT ";
        public static final int CALL_INVALID_ARGUMENT_CODE = 101040;

        //@ 发送短信相关错误码
        public static final String SMS_INVALID_ARGUMENT = "SMS_INVALID_ARGUMENT";
        public static final int SMS_INVALID_ARGUMENT_CODE = 102040;

        //@ 发送邮件相关错误码
        public static final String MAIL_INVALID_ARGUMENT = "MAIL_INVALID_ARGUMENT";
        public static final int MAIL_INVALID_ARGUMENT_CODE = 103040;

        //@ 媒体相关错误码
        public static final String MEDIA_ABORTED = "MEDIA_ABORTED";
        public static final int MEDIA_ABORTED_CODE = 110090;
        public static final String MEDIA_DECODE_ERROR = "MEDIA_DECODE_ERROR";
        public static final int MEDIA_DECODE_ERROR_CODE = 110060;
        public static final String MEDIA_FILE_TYPE_NOT_SUPPORTED = "MEDIA_FILE_TYPE_NOT_SUPPORTED";
        public static final int MEDIA_FILE_TYPE_NOT_SUPPORTED_CODE = 110110;
        public static final int MEDIA_INTERNAL_ERROR_CODE = 110000;
        public static final int MEDIA_INVALID_ARGUMENT_CODE = 110040;
        public static final String MEDIA_NETWORK_ERROR = "MEDIA_NETWORK_ERROR";
        public static final int MEDIA_NETWORK_ERROR_CODE = 110050;
        public static final String MEDIA_PLAYER_NOT_STARTED = "MEDIA_PLAYER_NOT_STARTED";
        public static final int MEDIA_PLAYER_NOT_STARTED_CODE = 110100;
        public static final String MEDIA_SRC_NOT_SUPPORTED = "MEDIA_SRC_NOT_SUPPORTED";
        public static final int MEDIA_SRC_NOT_SUPPORTED_CODE = 110120;

        public static final String VIDEO_STOP_OPERATE = "video_stop";
        public static final String VIDEO_PAUSE_OPERATE = "video_pause";

        //@ 播放提示音相关错误码
        public static final int ALERT_AUDIO_INVALID_ARGUMENT_CODE = 141040;
        public static final int CONFIRM_AUDIO_INVALID_ARGUMENT_CODE = 142040;
        public static final int PROMPT_AUDIO_INVALID_ARGUMENT_CODE = 143040;
        public static final int TOAST_AUDIO_INVALID_ARGUMENT_CODE = 144040;

        //@ 下载相关API返回的错误码
        public static final String DOWNLOAD_INTERNAL_ERROR = "DOWNLOAD_INTERNAL_ERROR";
        public static final int DOWNLOAD_INTERNAL_ERROR_CODE = 152000;
        public static final String DOWNLOAD_INVALID_ARGUMENT = "DOWNLOAD_INVALID_ARGUMENT";
        public static final int DOWNLOAD_MISSING_ARGUMENT_CODE = 152040;
        public static final int DOWNLOAD_INVALID_ARGUMENT_CODE = 152050;
        public static final String DOWNLOAD_NETWORK_ERROR = "DOWNLOAD_NETWORK_ERROR";
        public static final int DOWNLOAD_NETWORK_ERROR_CODE = 152060;

        //@ 上传相关API返回的错误码
        public static final String UPLOAD_INTERNAL_ERROR = "UPLOAD_INTERNAL_ERROR";
        public static final int UPLOAD_INTERNAL_ERROR_CODE = 153000;
        public static final String UPLOAD_INVALID_ARGUMENT = "UPLOAD_INVALID_ARGUMENT";
        public static final int UPLOAD_MISSING_ARGUMENT_CODE = 153040;
        public static final int UPLOAD_INVALID_ARGUMENT_CODE = 153050;
        public static final String UPLOAD_NETWORK_ERROR = "UPLOAD_NETWORK_ERROR";
        public static final int UPLOAD_NETWORK_ERROR_CODE = 153060;

        //@ 网络请求接口错误码
        public static final String FETCH_INVALID_ARGUMENT = "FETCH_INVALID_ARGUMENT";
        public static final int FETCH_INVALID_ARGUMENT_CODE = 151040;
        public static final String FETCH_NETWORK_ERROR = "FETCH_NETWORK_ERROR";
        public static final int FETCH_NETWORK_ERROR_CODE = 151050;
        public static final int FETCH_INTERNAL_ERROR_CODE = 151000;

        //@ 拍照相关错误码
        public static final String CAMERA_PERMISSION_DENIED = "CAMERA_PERMISSION_DENIED";
        public static final int CAMERA_PERMISSION_DENIED_CODE = 120020;
        public static final String CAMERA_INTERNAL_ERROR = "CAMERA_INTERNAL_ERROR";
        public static final int CAMERA_INTERNAL_ERROR_CODE = 120000;
        public static final String CAMERA_BUSY = "CAMERA_BUSY";
        public static final int CAMERA_BUSY_CODE = 120030;
        public static final String CAPTURE_IMAGE_INVALID_ARGUMENT = "CAPTURE_IMAGE_INVALID_ARGUMENT";
        public static final int CAPTURE_IMAGE_INVALID_ARGUMENT_CODE = 120040;
        public static final String CAPTURE_VIDEO_INVALID_ARGUMENT = "CAPTURE_VIDEO_INVALID_ARGUMENT";
        public static final int CAPTURE_VIDEO_INVALID_ARGUMENT_CODE = 120041;

        //@ 录音相关错误码
        public static final String RECORD_AUDIO_PERMISSION_DENIED = "RECORD_AUDIO_PERMISSION_DENIED";
        public static final int RECORD_AUDIO_PERMISSION_DENIED_CODE = 130020;
        public static final String RECORDER_INTERNAL_ERROR = "RECORDER_INTERNAL_ERROR";
        public static final int RECORDER_INTERNAL_ERROR_CODE = 130000;
        public static final String RECORDER_BUSY = "RECORDER_BUSY";
        public static final int RECORDER_BUSY_CODE = 130030;
        public static final String RECORD_AUDIO_INVALID_ARGUMENT = "RECORD_AUDIO_INVALID_ARGUMENT";
        public static final int RECORD_AUDIO_INVALID_ARGUMENT_CODE = 130040;
        public static final String RECORDER_NOT_STARTED = "RECORDER_NOT_STARTED";
        public static final int RECORDER_NOT_STARTED_CODE = 130100;

        //@ 获取位置信息相关错误码
        public static final int LOCATION_PERMISSION_DENIED_CODE = 160020;
        public static final int LOCATION_NOT_SUPPORTED_CODE = 160010;
        public static final int LOCATION_INTERNAL_ERROR_CODE = 160000;
        public static final int LOCATION_SERVICE_BUSY_CODE = 160030;
        public static final int GET_LOCATION_INVALID_ARGUMENT_CODE = 160040;
        public static final int WATCH_LOCATION_INVALID_ARGUMENT_CODE = 160041;
        public static final String LOCATION_PERMISSION_DENIED = "LOCATION_PERMISSION_DENIED";
        public static final String LOCATION_TIMEOUT = "LOCATION_TIMEOUT";
        public static final int LOCATION_TIMEOUT_CODE = 160080;
        public static final String LOCATION_SERVICE_BUSY = "LOCATION_SERVICE_BUSY";
        public static final String LOCATION_UNAVAILABLE = "LOCATION_UNAVAILABLE";
        public static final int LOCATION_UNAVAILABLE_CODE = 160070;
        public static final String GET_LOCATION_INVALID_ARGUMENT = "GET_LOCATION_INVALID_ARGUMENT";
        public static final String WATCH_LOCATION_INVALID_ARGUMENT = "WATCH_LOCATION_INVALID_ARGUMENT";

        //@ 拍照、选择图片相关请求码
        public static final int IMAGE_REQUEST_CODE = 1001;
        public static final int VIDEO_REQUEST_CODE = 1002;
        public static final int IMAGE_PICK_REQUEST_CODE = 1003;
    }


    /**
     * Static upload flag plus the path and percent that isUploading reports. upload sets the flag
     * and resetUploadStatus clears it; the byte offsets themselves are instance fields.
     */
    static boolean uploading = false;
    static String cur_upload_path = null;
    static int cur_upload_progress = 0;

    /**
     * Resolves the path part of url under the app files directory through getDownloadFile, which
     * also creates missing parent folders. The reply carries the absolute path, exists as 1 or 0,
     * and status 1. For example, "42.mp4" gives <filesDir>/42.mp4. Any exception, including a path
     * that resolves outside the files directory, gives an error with code -1.
     */
    @JSMethod
    public void getFilePath(String url, final JSCallback jsCallback) {
        try {
            Uri u = Uri.parse(url);
            File f = getDownloadFile(u);
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("path", f.getAbsolutePath());
            res.put("exists", f.exists() ? 1 : 0);
            res.put("status", 1);
            jsCallback.invoke(res);
        } catch (Exception e) {
            jsCallback.invoke(getError("getFilePath exception", -1));
        }
    }

    /**
     * cachedVid serves as the lock in removeCache. downloadStatus maps a video_id string to 0
     * (halfway or not started), 1 (running), 2 (finished) or 3 (failed); it is a synchronized map
     * because the pool thread writes it while JS calls read it.
     */
    static Set<String> cachedVid = new HashSet<String>();
    static Map<String,Integer> downloadStatus = Collections.synchronizedMap(new HashMap<String,Integer>());
    /**
     * Forgets the vid and sets its status to 0, so checkDownloadItem offers it again. The file on
     * disk stays and is continued from its current length on the next download.
     */
    @JSMethod
    public void removeCache(String vid) {
        synchronized (cachedVid) {
            cachedVid.remove(vid);
            downloadStatus.put(vid,0);
        }
    }

    /**
     * The reply is a snapshot of static fields that the pool thread keeps updating; progress is an
     * integer percent from 0 to 100.
     */
    @JSMethod
    public void isDownloading(JSCallback jsCallback) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("status", isDownloading?1:0);
        res.put("video_id", cur_download_vid);
        res.put("progress", cur_progress);
        jsCallback.invoke(res);
    }

    /**
     * Picks the next vid to fetch. A null array gives status 0, and a running download gives
     * status 2. Otherwise the first vid whose status is missing or 0 comes back with status 1. For
     * example, with statuses {a:2, b:0, c:null} the reply is b. Failed (3) and finished (2) vids
     * are skipped.
     */
    @JSMethod
    public void checkDownloadItem(String[] vids, final JSCallback jsCallback) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        if (vids == null) {
            res.put("status", 0);
            jsCallback.invoke(res);
            return;
        }
        if(isDownloading){
            res.put("status", 2);
            res.put("msg", "background downloading...");
            jsCallback.invoke(res);
            return;
        }
        for (int i = 0; i < vids.length; i++) {
            Integer status = downloadStatus.get(vids[i]);
            if(status == null || status==0){// no download or download halfway, let js download again
                res.put("status", 1);
                res.put("video_id", vids[i]);
                jsCallback.invoke(res);
                return;
            }
        }
        // every item is finished or failed: nothing is left to download
        res.put("status", 0);
        jsCallback.invoke(res);
    }

    /**
     * Deletes the file for url's path under the files directory. Status 1 is sent whether or not
     * delete succeeds, and downloadStatus is left unchanged.
     */
    @JSMethod
    public void removeFile(String url, final JSCallback jsCallback) {
        try {
            Uri u = Uri.parse(url);
            File f = getDownloadFile(u);
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("status", 1);
            f.delete();
            jsCallback.invoke(res);
        } catch (Exception e) {
            jsCallback.invoke(getError("removeFile exception", -1));
        }
    }

    /**
     * The running download notices the vid after its next read, stops, and records status 0 with
     * the partial file kept. The JS callback is never called. A missing vid makes getInteger
     * return null, which ConcurrentSkipListSet rejects with an exception that is only printed.
     */
    @JSMethod
    public void pause(JSONObject options, final JSCallback jsCallback){
        try {
            pausedSet.add(options.getInteger("vid"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the pause mark and drops the vid's status entry, so checkDownloadItem treats it as
     * not downloaded. No transfer starts here: JS must call download again, which continues from
     * the file's length. The callback is not called.
     */
    @JSMethod
    public void resume(JSONObject options, final JSCallback jsCallback){
        try {
            pausedSet.remove(options.getInteger("vid"));
            downloadStatus.remove(String.valueOf(options.getInteger("vid")));
            System.out.println("TransferModule remove downloadStatus:" + options.getInteger("vid"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports status 1 or 0, the stripped path of the current upload, and its whole-file percent.
     */
    @JSMethod
    public void isUploading(JSCallback jsCallback) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("status", uploading?1:0);
        res.put("name", cur_upload_path);
        res.put("progress", cur_upload_progress);
        jsCallback.invoke(res);
    }

    /**
     * download 下载接口
     * <p/>
     * download(object, callback)
     *
     * @param options
     * @param jsCallbackReal
     */

    @JSMethod
    public void download(JSONObject options, JSCallback jsCallbackReal) {
        if(jsCallbackReal == null){
            jsCallbackReal = new JSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println("inner jsCallback"+data);
                }
                @Override
                public void invokeAndKeepAlive(Object data) {
                    System.out.println("inner jsCallback"+data);
                }
            };
        }
        download(options,jsCallbackReal,true);
    }

    /**
     * Runs one download. It checks state and the URL on the caller's thread, then does the
     * transfer on mThreadPool and posts each JS reply to the UI thread. needComplete is carried in
     * but not read in this body.
     */
    private void download(JSONObject options, JSCallback jsCallbackReal, final boolean needComplete) {
        // A second call made while one download runs gets status 2 and leaves all state alone.
        if (isDownloading) {
            HashMap<String, Object> resultJson = new HashMap<String, Object>();
            resultJson.put("status", 2);
            resultJson.put("msg", "current task is busy for downloading");
            jsCallbackReal.invoke(resultJson);
            return;
        }
        isDownloading = true;
        {
            try {
                BOUNDARY = getMD5("nat" + new Date().getTime());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                BOUNDARY = "nat+++++";
            }
        }
        final String vid_str = options.getString("video_id");
        final String downloadUrl = options.getString("url");
        final JSONObject headers = options.getJSONObject("headers");

        final String target = options.containsKey("target") ? options.getString("target") : null;
        final String name = options.containsKey("name") ? options.getString("name") : System.currentTimeMillis() + ".mp4";
        try {
            cur_download_vid = Integer.parseInt(vid_str);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Marked running before the URL check; the invalid-URL branch below overwrites it with 3.
        downloadStatus.put(vid_str,1);
        System.out.println("-----------trying to download:"+cur_download_vid);
        {
            // Rejected URLs end synchronously on the caller's thread: error reply, download state
            // cleared, status 3.
            if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
                jsCallbackReal.invoke(getError(Constant.DOWNLOAD_INVALID_ARGUMENT, Constant.DOWNLOAD_INVALID_ARGUMENT_CODE));
                isDownloading = false;
                cur_download_vid = 0;
                downloadStatus.put(vid_str,3);
                return;
            }
        }
        // The file name comes only from the parsed vid, so video_id "42" always maps to
        // <filesDir>/42.mp4 and a later call for the same vid continues the same file.
        String vidFile = cur_download_vid+".mp4";
        final Uri u = Uri.parse(downloadUrl);
        final Uri t = Uri.parse(vidFile);
        // Everything below runs on a pool thread. JS callbacks and the reset of isDownloading are
        // posted to the UI thread with postOnUiThread.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    File f = getDownloadFile(t);
                    System.out.println("TransferModule starting download:"+f+",existed:"+f.exists());
                    FileProgressResult fr = new FileProgressResult();
                    URL server = new URL(u.toString());
                    conn = (HttpURLConnection) server.openConnection();
                    conn.setRequestMethod("GET");
                    // Asks for a compressed body; getInputStream unpacks it when Content-Encoding
                    // is gzip.
                    conn.setRequestProperty("Accept-Encoding", "gzip");
                    long lastPos = 0;
                    // 已有部分文件时从断点续传
                    if(f.exists()){
                        // The partial file's size becomes the start of the requested range, e.g. a
                        // 3,000,000-byte file sends "Range: bytes=3000000-".
                        lastPos = f.length();
                        System.out.println("TransferModule start with position:"+f+", lastPos:"+lastPos);
                        conn.setRequestProperty("Range", "bytes=" + lastPos + "-");
                    }
                    if (headers != null) {
                        addHeadersToRequest(conn, headers);
                    }
                    conn.connect();
                    // A 304 counts as finished (status 2); JS gets an error-shaped map with code
                    // 1.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        conn.disconnect();
                        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jsCallbackReal.invoke(getError("Resource not modified: ", 1));
                                isDownloading = false;
                                cur_download_vid = 0;
                                downloadStatus.put(vid_str,2);
                            }
                        },0);
                        return;
                    }
                    // a server that ignores the range sends the whole file, which replaces the part
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        // With lastPos at 0, the FileOutputStream below opens in overwrite mode
                        // and the old bytes are dropped from the progress ratio.
                        lastPos = 0;
                    }
                    if (conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip")) {
                        // gzip 压缩时不记录总长度
                    } else {
                        // getContentLength gives -1 when the length is unknown; then
                        // lengthComputable stays false and the percent stays 0 until the stream
                        // ends.
                        int total_size = conn.getContentLength();
                        if (total_size != -1) {
                            fr.setLengthComputable(true);
                            fr.setTotal(conn.getContentLength());
                        }
                    }
                    // The tracking wrapper counts raw bytes taken from the connection: compressed
                    // bytes when gzip, so loaded matches the scale of Content-Length.
                    TrackingInputStream inputStream = TransferModule.getInputStream(conn);
                    final HashMap<String, Object> contentResult = new HashMap<String, Object>();
                    FileOutputStream outputStream = null;
                    boolean complete = false;
                    try {
                        byte[] buffer = new byte[MAX_BUFFER_SIZE];
                        int bytesRead = 0;
                        // Appends only when the server honored the range (206) and a partial file
                        // existed; otherwise the file is rewritten from the start.
                        outputStream = new FileOutputStream(f,lastPos > 0);
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            // The check follows a read, so the buffer just read is not written.
                            // The file length then still marks the exact next byte, and the next
                            // Range request asks for it again.
                            if(pausedSet.contains(cur_download_vid)){
                                System.out.println("TransferModule paused:"+vid_str);
                                break;
                            }
                            outputStream.write(buffer, 0, bytesRead);
                            // loaded and total count only this response. The ratio adds lastPos to
                            // both: a 3,000,000-byte partial file, a 7,000,000-byte remainder and
                            // 2,000,000 bytes loaded give 5,000,000/10,000,000 = 0.5, which is
                            // 50%.
                            fr.setLoaded(inputStream.getTotalRawBytesRead());
                            // without a total (gzip, or no length given) the end of the stream tells completion
                            double re = fr.getLengthComputable() ? (fr.getLoaded()+lastPos) / ((fr.getTotal()+lastPos) + 0.0) : 0;
                            cur_progress = (int)(re * 100);
                            if(cur_progress >= 100 || re >= 1){
                                cur_progress = 100;
                                downloadStatus.put(vid_str,2);
                                System.out.println("--update video status in storage:"+vid_str+":"+re);
                                // Stores "100" in Weex storage under "__V_P_" plus the vid, with
                                // no completion listener.
                                WXSDKManager.getInstance().getIWXStorageAdapter().setItem("__V_P_"+vid_str,String.valueOf(cur_progress),null);
                            }
                            // 进度每变化 2% 或完成时才通知 JS
                            if(last_progress != cur_progress && (cur_progress%2==0 || cur_progress == 100 || re >= 1)){
                                // With the rule above, going from 49 to 50 sends a message, while
                                // 51 does not, because 51 is odd and not 100.
                                last_progress = cur_progress;
                                contentResult.put("progress", re);
                                WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        jsCallbackReal.invokeAndKeepAlive(contentResult);
                                    }
                                },0);
                            }
                        }
                        // a paused download stays halfway (0), to be fetched again; a broken one throws
                        // past this and is marked failed (3) below
                        complete = !pausedSet.contains(cur_download_vid);
                    } finally {
                        // This block also runs when the read loop throws. complete is then false,
                        // so status 0 is written first and the catch below overwrites it with 3.
                        // The final progress map (1 when complete) is posted, and the flags are
                        // reset on the UI thread before the streams close.
                        if (complete) {
                            contentResult.put("progress", 1);
                            WXSDKManager.getInstance().getIWXStorageAdapter().setItem("__V_P_"+vid_str,"100",null);
                        }
                        downloadStatus.put(vid_str,complete ? 2 : 0);
                        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jsCallbackReal.invokeAndKeepAlive(contentResult);
                                isDownloading = false;
                                cur_download_vid = 0;
                            }
                        },0);
                        safeClose(inputStream);
                        safeClose(outputStream);
                    }

                    {
                        // Last reply for a download that got through the loop: HTTP status, status
                        // text, ok for 200–299, and the first value of each response header. It is
                        // sent with invoke, which ends the JS callback.
                        final HashMap<String, Object> resultJson = new HashMap<String, Object>();
                        int responseCode = conn.getResponseCode();
                        String statusText = conn.getResponseMessage();
                        boolean ok = responseCode >= 200 && responseCode <= 299;
                        Map<String, String> headers = getResponseHeaders(conn);
                        resultJson.put("status", responseCode);
                        resultJson.put("statusText", statusText);
                        resultJson.put("ok", ok);
                        if (headers != null) {
                            resultJson.put("headers", headers);
                        }
                        if (!ok) {
                            boolean removed = f.exists();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jsCallbackReal.invoke(resultJson);
                            }
                        },0);
                    }
                } catch (java.net.ProtocolException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackReal.invoke(getError(Constant.DOWNLOAD_INTERNAL_ERROR, Constant.DOWNLOAD_INTERNAL_ERROR_CODE));
                            isDownloading = false;
                            cur_download_vid = 0;
                        }
                    },0);
                    downloadStatus.put(vid_str,3);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackReal.invoke(getError(Constant.DOWNLOAD_INVALID_ARGUMENT, Constant.DOWNLOAD_INVALID_ARGUMENT_CODE));
                            isDownloading = false;
                            cur_download_vid = 0;
                        }
                    },0);
                    downloadStatus.put(vid_str,3);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackReal.invoke(getError(Constant.DOWNLOAD_INTERNAL_ERROR, Constant.DOWNLOAD_INTERNAL_ERROR_CODE));
                            isDownloading = false;
                            cur_download_vid = 0;
                        }
                    },0);
                    downloadStatus.put(vid_str,3);
                }
            }
        });
    }

    /**
     * Synchronized on the module instance. It clears the upload flag, closes the file stream, and
     * zeroes the offsets and sizes so the next upload starts from nothing. Called from the upload
     * error paths and after the final part's 100% reply.
     */
    private synchronized void resetUploadStatus(){
        uploading = false;
        if(this.inputStream != null)
            try {
                this.inputStream.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        this.maxBufSize = 0;
        this.inputStream = null;
        this.fileSize = 0;
        this.start_offset = 0;
        this.bulkSize = 0;
    }
    /**
     * Per-instance upload state shared by upload, its wrapper callback and _upload. inputStream is
     * the LimitedInputStream over the file, fileSize is the file's byte count, start_offset is the
     * next byte to send, bulkSize is the part size, and maxBufSize is the read size.
     */
    private InputStream inputStream = null;
    private long fileSize = 0;
    private int start_offset = 0,bulkSize = 0,maxBufSize = 0;
    /**
     * 1 MiB part size, used when the upload is resumeable.
     */
    private static int DEFAULT_BULK_SIZE = 1024*1024;

    /**
     * Splits a file into parts and sends each part with _upload. The file's position and
     * start_offset carry the offset across parts. JS gets code 1 replies with the whole-file
     * percent, -100 when an upload is already running, -200 on a failed start or a bad server
     * reply, and getError maps for transport failures.
     */
    @JSMethod
    public void upload(final JSONObject options, final JSCallback jsCallbackReal) {
        System.out.println("---------------------TransferModule:upload:1");
        // A second upload while one is running gets code -100, and the running one is not touched.
        if(uploading){
            HashMap<String,Object> resultJson = new HashMap<String,Object>();
            resultJson.put("code",-100);
            jsCallbackReal.invoke(resultJson);
            return;
        }else{
            uploading = true;
            cur_upload_path = null;
            cur_upload_progress = 0;
        }
        // Receives from _upload three kinds of map: error maps, one {done:0, progress} map per
        // read, and a final {done:1, data, status, …} map at the end of each part. Only the last
        // kind advances the upload.
        final JSCallback jsCallBack = new JSCallback() {
            @Override
            public void invoke(Object o) {
                if(!(o instanceof Map))
                    return;
                Map<String,Object> result = (Map<String,Object>) o;
                // a failed part ends the upload, and its error goes to JS as it is
                if (result.get("error") != null) {
                    jsCallbackReal.invoke(result);
                    return;
                }
                // -1 when the map has no "progress", e.g. a part's final map. The percent is
                // recomputed only when progress is present.
                double progress = result.get("progress") != null ? Double.parseDouble(result.get("progress").toString()) : -1;
                String data = (String) result.get("data");
                Integer done = (Integer) result.get("done");
                final HashMap<String,Object> resultJson = new HashMap<String,Object>();
                if(progress >= 0){
                    // Uses the whole-file offset, not the part ratio: 3 MiB sent of a 10 MiB file
                    // gives 30.
                    cur_upload_progress = (int)(((start_offset)/(fileSize+0.0))*100);
                }
                // 一个分块上传完成后，继续上传下一个分块
                if(done != null && done == 1){
                    int existed_file_size = 0;
                    try {
                        // For resumeable uploads the server's reply must be JSON with an integer
                        // existed_file_size. A reply that cannot be parsed, or lacks the key (null
                        // cannot unbox to int), gives code -200 and a reset. The value is then
                        // sent as a form field with the next part.
                        if (options.get("resumeable") != null && options.getBoolean("resumeable")) {
                            JSONObject serverRes = JSONObject.parseObject(data);
                            existed_file_size = serverRes.getInteger("existed_file_size");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        HashMap<String,Object> errorJson = new HashMap<String,Object>();
                        errorJson.put("code",-200);
                        jsCallbackReal.invoke(errorJson);
                        resetUploadStatus();
                        return;
                    }
                    // start_offset was already advanced by _upload's read loop. For a 2.5 MiB file
                    // with 1 MiB parts, the sizes run 1 MiB, 1 MiB, then 0.5 MiB; after the third
                    // part start_offset equals fileSize and the percent is set to 100.
                    if(start_offset < fileSize){
                        int next_offset = start_offset+bulkSize;
                        int eachSize = fileSize > next_offset ? bulkSize : (int) (fileSize-start_offset);
                        ((LimitedInputStream) inputStream).resetLimited(eachSize);
                        // Passes this wrapper again, so each next part runs inside the previous
                        // part's final callback on the same pool thread, and the call stack grows
                        // by one level per part.
                        _upload(options,this,inputStream,maxBufSize,eachSize,existed_file_size);
                    }else{
                        cur_upload_progress = 100;
                    }
                }
                // Forwards per-read and per-part updates with code 1 through the UI thread. The UI
                // task that sends a percent of 100 or more also resets the upload state.
                resultJson.put("code",1);
                resultJson.put("data",data);
                resultJson.put("progress",cur_upload_progress);
                WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsCallbackReal.invokeAndKeepAlive(resultJson);
                        if(cur_upload_progress >= 100){
                            resetUploadStatus();
                        }
                    }
                },0);
            }

            // Left empty; _upload reports only through invoke.
            @Override
            public void invokeAndKeepAlive(Object o) {

            }
        };

        //添加任务时，会传递一个我们定义的Runnable。
        // 当有空闲线程时，会执行Runnable中的run方法，  run方法中代码的执行线程，  为 线程池启动的子线程。
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                System.out.println("---------------------TransferModule:upload:2:"+path);
                try{
                    // An optional resume offset. A value that cannot be cast to int is printed and
                    // ignored, leaving start_offset at its current value.
                    if(options.get("start_offset") != null){
                        try{
                            start_offset = (int) options.get("start_offset");
                            options.remove("start_offset");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    path = options.getString("path");
                    if(path.startsWith("file://"))
                        path = path.replaceFirst("^file://","");
                    cur_upload_path = path;
                    // Moving the channel to start_offset makes the first read begin there. The
                    // stream stays open across parts and is closed through the wrapper in
                    // resetUploadStatus.
                    FileInputStream fis = new FileInputStream(path);
                    fileSize = fis.getChannel().size();
                    fis.getChannel().position(start_offset);
                    // Without resumeable, the part size is 1 GiB (1,073,741,824), so any smaller
                    // file goes as one part.
                    bulkSize = 1024 * 1024 * 1024;
                    if(options.get("resumeable") != null && options.getBoolean("resumeable"))
                        bulkSize = DEFAULT_BULK_SIZE;
                    int next_offset = start_offset+bulkSize;
                    // The part is the smaller of bulkSize and the remaining bytes. A 500,000-byte
                    // file from offset 0 with 1 MiB parts gives 500,000. An offset at or past the
                    // end gives 0 or less and a -200 "bad offset [fileSize][offset]" reply.
                    int eachSize = fileSize > next_offset ? bulkSize : (int) (fileSize-start_offset);
                    if(eachSize <= 0){
                        HashMap<String,Object> errorJson = new HashMap<String,Object>();
                        errorJson.put("code",-200);
                        errorJson.put("msg","bad offset ["+fileSize+"]["+start_offset+"]");
                        jsCallbackReal.invoke(errorJson);
                        resetUploadStatus();
                        return;
                    }

                    inputStream = new LimitedInputStream(fis,eachSize);
                    // At most 1 MiB (16 KiB × 64), and no more than the first part.
                    maxBufSize = ((LimitedInputStream) inputStream).getMaxBufSize();

                    System.out.println("---------------------TransferModule:upload:3");
                    _upload(options, jsCallBack, inputStream, maxBufSize, eachSize,0);
                }catch (Exception e){
                    System.out.println("---------------------TransferModule:upload:4");
                    e.printStackTrace();
                    resetUploadStatus();
                    HashMap<String,Object> errorJson = new HashMap<String,Object>();
                    errorJson.put("code",-200);
                    jsCallbackReal.invoke(errorJson);
                }
            }
        });
    }

    /**
     * 实际上传一个分块的方法
     */
    private void _upload(JSONObject options, final JSCallback jsCallback, InputStream inputStream,int bufSize,long length,int existed_file_size){
        HttpURLConnection conn = null;
        try {
            BOUNDARY = getMD5("xxx" + new Date().getTime());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            BOUNDARY = "xxx+++++";
        }
        {
            url = options.getString("url");
            name = options.getString("name");
            mimeType = options.getString("mimeType");
            method = options.containsKey("method") ? options.getString("method") : "POST";
            headers = options.getJSONObject("headers");
            formData = options.getJSONObject("formData");
            if(formData == null){
                formData = new JSONObject();
            }
            // Only a positive server-reported size is sent, as a form field named
            // existed_file_size.
            if(existed_file_size > 0)
                formData.put("existed_file_size",existed_file_size);

            if (TextUtils.isEmpty(name)) {
                // Defaults to the last path segment: "/sdcard/a.mp4" gives "a.mp4". A path such as
                // "/" splits into no pieces and gives an invalid-argument error.
                String[] paths = path.split("/");
                if (paths.length < 1) {
                    jsCallback.invoke(getError(Constant.UPLOAD_INVALID_ARGUMENT, Constant.UPLOAD_INVALID_ARGUMENT_CODE));
                    resetUploadStatus();
                    return;
                } else {
                    name = paths[paths.length - 1];
                }
            }
            if (TextUtils.isEmpty(mimeType)) {
                FileNameMap fileNameMap = URLConnection.getFileNameMap();
                // Looks the type up from the file name; the result may be null, which would then
                // be written as "null" in the part header.
                mimeType = fileNameMap.getContentTypeFor("file://" + path);
            }
        }
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
            jsCallback.invoke(getError(Constant.UPLOAD_INVALID_ARGUMENT, Constant.UPLOAD_INVALID_ARGUMENT_CODE));
            resetUploadStatus();
            return;
        }
        try {
            final FileProgressResult progressResult = new FileProgressResult();
            URL server = new URL(this.url);
            // 创建了一个conn对象
            conn = (HttpURLConnection) server.openConnection();
            // post需要设置doOutPut
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(this.method);

            // On API levels above 13, asks the server to close the connection after each part.
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            // When the caller sets its own Content-Type, no multipart wrapper is written: the body
            // is the raw part bytes, and progress counts only those bytes.
            boolean needsContentType = headers == null || !headers.containsKey("Content-Type");
            if (needsContentType) {
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            }
            if (headers != null) {
                addHeadersToRequest(conn, this.headers);
            }

            // Each formData entry becomes a part of the form "--B\r\nContent-Disposition:
            // form-data; name=\"k\"\r\n\r\nv\r\n". The file part's header, with field name "file",
            // the filename and Content-Type, follows and ends with a blank line.
            StringBuilder extraParams = null;
            {
                if (this.formData != null) {
                    for (Map.Entry<String, Object> item : this.formData.entrySet()) {
                        if (extraParams == null) {
                            extraParams = new StringBuilder();
                        }
                        extraParams
                                .append("--")
                                .append(BOUNDARY)
                                .append(LINE_END)
                                .append("Content-Disposition: form-data; name=\"")
                                .append(item.getKey())
                                .append('"')
                                .append(LINE_END)
                                .append(LINE_END)
                                .append(item.getValue())
                                .append(LINE_END);
                    }
                }
                if (extraParams == null) {
                    extraParams = new StringBuilder();
                }
                extraParams
                        .append(LINE_START)
                        .append(BOUNDARY)
                        .append(LINE_END)
                        .append("Content-Disposition: form-data; name=\"")
                        .append("file")
                        .append("\";")
                        .append(" filename=\"")
                        .append(this.name)
                        .append('"')
                        .append(LINE_END)
                        .append("Content-Type: ")
                        .append(this.mimeType)
                        .append(LINE_END)
                        .append(LINE_END);
            }
            // Closing text of the body: "\r\n--B--\r\n", where B is this call's boundary.
            StringBuilder rhs = new StringBuilder();
            {
                rhs.append(LINE_END);
                rhs.append(LINE_START).append(BOUNDARY).append(LINE_START);
                rhs.append(LINE_END);
            }
            byte[] extraBytes = extraParams.toString().getBytes("UTF-8");
            byte[] extraBytesRear = rhs.toString().getBytes("UTF-8");

            // Wrapper bytes added to the progress total: a 1,048,576-byte part with 300 wrapper
            // bytes gives a total of 1,048,876.
            int extraBytesAdd = needsContentType ? extraBytes.length + extraBytesRear.length : 0;
            {
                String mimeType = getMimeTypeFromPath(path);
                OpenForReadResult fileResult = new OpenForReadResult(Uri.parse(path), inputStream, mimeType, length, null);
                if (fileResult.length >= 0) {
                    // length is this part's size, not the file's, so the percent reported per read
                    // is part-relative.
                    int lengthOfFile = (int) fileResult.length;
                    int total = lengthOfFile + extraBytesAdd;
                    progressResult.setLengthComputable(true);
                    progressResult.setTotal(total);
                }
            }
            // Streams the body in 16 KiB chunks, so its full length need not be known or buffered
            // before sending.
            conn.setChunkedStreamingMode(MAX_BUFFER_SIZE);
            conn.setRequestProperty("Transfer-Encoding", "chunked");
            conn.connect();
            final HashMap<String, Object> contentResult = new HashMap<String, Object>();
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                int totalBytes = 0;
                if (needsContentType) {
                    os.write(extraBytes);
                    totalBytes += extraBytes.length;
                }
                byte[] buffer = new byte[bufSize];
                int bytesRead = 0;
                // LimitedInputStream stops the loop: once the part's budget is used up it reads 0
                // bytes, and read returns 0.
                while (inputStream != null && (bytesRead = inputStream.read(buffer)) > 0) {
                    totalBytes += bytesRead;
                    os.write(buffer, 0, bytesRead);
                    // Advancing the shared offset here is what sizes the next part and the
                    // whole-file percent in the wrapper.
                    start_offset+=bytesRead;
                    progressResult.setLoaded(totalBytes);
                    contentResult.put("done",0);
                    contentResult.put("progress",progressResult.getLoaded()/(progressResult.getTotal()+0.0));
                    // Called on this pool thread once per read; the wrapper then posts one UI
                    // message per read.
                    jsCallback.invoke(contentResult);
                }
                if (needsContentType) {
                    os.write(extraBytesRear);
                }
                os.flush();
            } finally {
                safeClose(os);
            }
            String responseString = null;
            {
                TrackingInputStream instream = null;
                ByteArrayOutputStream baos = null;
                try {
                    instream = TransferModule.getInputStream(conn);
                    // A Content-Length of -1 (unknown) falls back to a 1024-byte starting
                    // capacity.
                    baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                    byte[] tempBuffer = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = instream.read(tempBuffer)) > 0) {
                        baos.write(tempBuffer, 0, bytesRead);
                    }
                    responseString = baos.toString("UTF-8");
                } finally {
                    safeClose(instream);
                }
            }
            int responseCode = conn.getResponseCode();
            String statusText = conn.getResponseMessage();
            boolean ok = responseCode >= 200 && responseCode <= 299;
            Map<String, String> headers = getResponseHeaders(conn);
            final HashMap<String, Object> resultJson = new HashMap<String, Object>();
            resultJson.put("status", responseCode);
            resultJson.put("statusText", statusText);
            resultJson.put("ok", ok);
            // done 1 ends the part: the wrapper reads data and starts the next part or finishes.
            resultJson.put("done", 1);
            if (!TextUtils.isEmpty(responseString)) {
                resultJson.put("data", responseString);
            }
            if (headers != null) {
                resultJson.put("headers", headers);
            }
            if (conn != null) {
                conn.disconnect();
            }
            jsCallback.invoke(resultJson);
        } catch (java.net.ProtocolException e) {
            // The state is reset before the error is sent, so the wrapper's pass-through of the
            // error happens with uploading already false.
            resetUploadStatus();
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            jsCallback.invoke(getError(Constant.UPLOAD_INTERNAL_ERROR, Constant.UPLOAD_INTERNAL_ERROR_CODE));
        } catch (IOException e) {
            resetUploadStatus();
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            jsCallback.invoke(getError(Constant.UPLOAD_INTERNAL_ERROR, Constant.UPLOAD_INTERNAL_ERROR_CODE));
        }
    }

    /**
     * Keeps the first value of each response header. The status line, which HttpURLConnection
     * lists under a null key, is stored as "_", e.g. "_" → "HTTP/1.1 200 OK".
     */
    private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        if (conn == null) {
            return null;
        }
        Iterator<Entry<String, List<String>>> it = conn.getHeaderFields().entrySet().iterator();
        Map<String, String> result = new HashMap<String, String>();
        while (it.hasNext()) {
            Entry<String, List<String>> entry = it.next();
            if (entry.getValue().size() > 0) {
                result.put(entry.getKey() == null ? "_" : entry.getKey(), entry.getValue().get(0));
            }
        }
        return result;
    }

    /**
     * Multipart delimiters: "--" before the boundary, and CRLF ending each line.
     */
    private static final String LINE_START = "--";
    private static final String LINE_END = "\r\n";
    /**
     * BOUNDARY and the fields below are per-instance and are overwritten by each download and
     * _upload call.
     */
    private String BOUNDARY;
    private String path;
    private String name;
    private String mimeType;
    private String url;
    private String method;
    private JSONObject headers;
    private JSONObject formData;
    /**
     * 16 KiB: the download read buffer, the upload chunk size, and the base of
     * LimitedInputStream's 1 MiB read cap.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 16;

    /**
     * FileUploadResult
     */
    public class FileUploadResult {

        private long bytesSent = 0; // bytes sent
        private int responseCode = -1; // HTTP response code
        private String response = null; // 中心服务器返回
        private String objectId = null; // object id of uploaded image

        /**
         * Get the bytes sent to the server.
         *
         * @return
         */
        public long getBytesSent() {
            return this.bytesSent;
        }

        /**
         * set the bytes sent.
         */
        public void setBytesSent(long bytes) {
            this.bytesSent = bytes;
        }

        /**
         * Get the response code.
         *
         * @return
         */
        public int getResponseCode() {
            return this.responseCode;
        }

        /**
         * set the response code.
         */
        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        /**
         * Get response returned from server.
         *
         * @return
         */
        public String getResponse() {
            return this.response;
        }

        /**
         * set the response string.
         */
        public void setResponse(String response) {
            this.response = response;
        }

        /**
         * Get the objectId.
         *
         * @return
         */
        public String getObjectId() {
            return this.objectId;
        }

        /**
         * set the objectId.
         */
        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public JSONObject toJSONObject() throws JSONException {
            return JSONObject.parseObject(
                    "{"
                            + "bytesSent:" + bytesSent + ","
                            + "responseCode:" + responseCode + ","
                            + "response:" + org.json.JSONObject.quote(response) + ","
                            + "objectId:" + org.json.JSONObject.quote(objectId)
                            + "}");
        }
    }

    /**
     * download & upload progress
     */
    public static class FileProgressResult {

        // Whether the length is countable, whether contains the Total information.
        private boolean lengthComputable = false;
        private long loaded = 0;    // 下载了多少
        private long total = 0;    // 服务端提供的总大小

        public boolean getLengthComputable() {
            return lengthComputable;
        }

        public void setLengthComputable(boolean lengthComputable) {
            this.lengthComputable = lengthComputable;
        }

        public long getLoaded() {
            return loaded;
        }

        public void setLoaded(long loaded) {
            this.loaded = loaded;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        /**
         * Builds the JSON as text and parses it back into a fastjson object.
         */
        public JSONObject toJSONObject() throws JSONException {
            return JSONObject.parseObject(
                    "{"
                            + "loaded:" + loaded + ","
                            + "total:" + total + ","
                            + "lengthComputable:" + (lengthComputable ? "true" : "false")
                            + "}");
        }
    }

    /**
     * Maps a URI's path to a file under the app files directory. Both sides are made canonical
     * first, so ".." steps or links that lead outside cause an IOException. Missing parent folders
     * are created; the result of mkdirs is only printed.
     */
    private File getDownloadFile(Uri target) throws IOException {
        File base = WXEnvironment.getApplication().getFilesDir();
        File f = new File(base.getAbsolutePath(), target.getPath());
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        // Matching on basePath plus a separator stops a sibling such as ".../files2" from passing
        // as inside ".../files".
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("path is outside of files directory: " + target.getPath());
        }
        File parentFile = f.getParentFile();
        if (!parentFile.exists()) {
            boolean made = parentFile.mkdirs();
            System.out.println("creating path:["+parentFile.getPath()+"]["+made+"]");
        }
        System.out.println("getDownloadFile return:["+f.getPath()+"]");
        return f;
    }

    /**
     * Renames a downloaded file. The name is tmp_name when given; otherwise it is the last URL
     * segment, replaced by the Content-Disposition text after its first "=". A free name is then
     * found by adding a number: if "a.mp4" exists it tries "a(1).mp4", then "a(2).mp4"; a name
     * without an extension becomes "a(1)".
     */
    private void renameDownFile(File f, Uri target, Uri url, HttpURLConnection conn, String tmp_name) {
        if (f == null)
            return;
        String name = "";
        if (TextUtils.isEmpty(tmp_name)) {
            if (target == null || url == null || conn == null) {
                return;
            }
            String[] paths = url.toString().split("/");
            name = paths[paths.length - 1];
            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition != null) {
                // extracts file name from header field
                String separator = "=";
                // 'attachment; filename="v.mp4"' splits into two pieces; the second, with its
                // quotes removed, gives v.mp4. Text after any further "=" is dropped.
                int index = disposition.split(separator).length;
                if (index > 1) {
                    name = disposition.split(separator)[1].replace("\"", "");
                }
            }
        } else {
            name = tmp_name;
        }
        String parentPath = f.getParent();
        if (parentPath == null) {
            return;
        }

        File dest = new File(f.getParent(), name);
        int index = 1;
        // Matches names ending in a dot and word characters, such as "clip.mp4", so the number
        // goes before the extension.
        String fileNamePart = "(.*)(\\.\\w+)$";
        Pattern p = Pattern.compile(fileNamePart);
        Matcher matcher = p.matcher(name);
        boolean hasPart = matcher.matches();
        // 目标已存在时在文件名后追加序号
        while (dest.exists()) {
            String candidate;
            if (hasPart) {
                int start = name.lastIndexOf(".");
                StringBuffer sb = new StringBuffer(name);
                sb.insert(start, "(" + index + ")");
                candidate = sb.toString();
            } else {
                candidate = name + "(" + index + ")";
            }
            dest = new File(f.getParent(), candidate);
            index++;
        }
        f.renameTo(dest);
    }


    /**
     * Removes whitespace and characters outside printable ASCII from each header name before
     * setting it ("X Token" becomes "XToken"). Values are set as their toString.
     */
    private static void addHeadersToRequest(URLConnection connection, JSONObject headers) {
        for (Entry<String, Object> headerEntry : headers.entrySet()) {
            String headersKey = headerEntry.getKey();
            String headersValue = headerEntry.getValue().toString();
            connection.setRequestProperty(headersKey.replaceAll("\\s+", "").replaceAll("[^\\x20-\\x7E]+", ""), headersValue);
        }
    }

    /**
     * A stream that also reports how many raw bytes it has taken from the connection, so download
     * progress is measured on the same scale as Content-Length.
     */
    private static abstract class TrackingInputStream extends FilterInputStream {
        public TrackingInputStream(InputStream in) {
            super(in);
        }

        public abstract long getTotalRawBytesRead();
    }

    /**
     * Takes the text after the last dot as the extension; with no dot, the whole path is used. Two
     * extensions are answered directly, and the rest go to MimeTypeMap, which may return null.
     */
    private String getMimeTypeFromPath(String path) {
        String extension = path;
        int lastDot = path.lastIndexOf('.');
        if (lastDot != -1) {
            extension = path.substring(lastDot + 1);
        }
        // Convert the URI string to lower case to ensure compatibility with
        // MimeTypeMap.
        extension = extension.toLowerCase(Locale.getDefault());
        if (extension.equals("3ga")) {
            return "audio/3gpp";
        }
        if (extension.equals("js")) {
            return "text/javascript";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Counts the bytes each read returns and ignores -1 at end of stream.
     * FilterInputStream.read(byte[]) calls the three-argument read, so array reads are counted
     * too.
     */
    private static class SimpleTrackingInputStream extends TrackingInputStream {
        private long bytesRead = 0;

        public SimpleTrackingInputStream(InputStream stream) {
            super(stream);
        }

        private int updateBytesRead(int newBytesRead) {
            if (newBytesRead != -1) {
                bytesRead += newBytesRead;
            }
            return newBytesRead;
        }

        @Override
        public int read() throws IOException {
            return updateBytesRead(super.read());
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return updateBytesRead(super.read(buffer, offset, length));
        }

        @Override
        public long getTotalRawBytesRead() {
            return bytesRead;
        }
    }

    /**
     * Makes GZIPInputStream's protected Inflater reachable, so the tracking wrapper can read its
     * input count.
     */
    private static class ExposedGZIPInputStream extends GZIPInputStream {
        public ExposedGZIPInputStream(InputStream in) throws IOException {
            super(in);
        }

        public Inflater getInflater() {
            return inf;
        }
    }

    /**
     * Reports the compressed bytes the inflater has consumed, not the size of the unpacked data.
     */
    private static class TrackingGZIPInputStream extends TrackingInputStream {
        private ExposedGZIPInputStream gzin;

        public TrackingGZIPInputStream(ExposedGZIPInputStream gzin) throws IOException {
            super(gzin);
            this.gzin = gzin;
        }

        @Override
        public long getTotalRawBytesRead() {
            return gzin.getInflater().getBytesRead();
        }
    }

    /**
     * Chooses the wrapper by Content-Encoding: gzip bodies are unpacked and counted before
     * inflation, and others are counted as they are.
     */
    private static TransferModule.TrackingInputStream getInputStream(URLConnection conn) throws IOException {
        String encoding = conn.getContentEncoding();
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            return new TrackingGZIPInputStream(new ExposedGZIPInputStream(conn.getInputStream()));
        } else {
            return new SimpleTrackingInputStream(conn.getInputStream());
        }
    }

    /**
     * Ignores IOException on close, so cleanup in finally blocks goes on to the next stream.
     */
    private static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Immutable holder for an opened stream's URI, stream, type, length and asset descriptor;
     * _upload reads only its length.
     */
    public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long length;
        public final AssetFileDescriptor assetFd;

        public OpenForReadResult(Uri uri, InputStream inputStream, String mimeType, long length,
                                 AssetFileDescriptor assetFd) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
            this.assetFd = assetFd;
        }
    }

    /**
     * 限长Inputstream
     */
    public static class LimitedInputStream extends InputStream {
        private int maxBufSize = MAX_BUFFER_SIZE * 64;
        private int limitedPos = 0;
        private int remainBytes = 0;
        private InputStream ins = null;

        public LimitedInputStream(InputStream ins, int limitedPos) throws Exception {
            this.ins = ins;
            // A budget of zero or less is refused at construction; resetLimited has no such check.
            if (limitedPos <= 0)
                throw new RuntimeException("start bigger than limitedPos");
            resetLimited(limitedPos);
        }

        public void resetLimited(int limitedPos){
            this.limitedPos = limitedPos;
            remainBytes = this.limitedPos;
            if(maxBufSize > remainBytes)
                maxBufSize = remainBytes;
        }

        public int getMaxBufSize() {
            return maxBufSize;
        }

        @Override
        public int read() throws IOException {
            // Only read(byte[]) is supported; single-byte reads throw.
            throw new RuntimeException("only supported read(byte[] b)");
        }

        @Override
        public int read(byte[] b) throws IOException {
            // Reads at most min(maxBufSize, remaining) bytes and does not look at b.length, so
            // callers size b from getMaxBufSize as _upload does. With nothing remaining it asks
            // for 0 bytes and returns 0.
            int maxcnt = maxBufSize;
            if (maxcnt > remainBytes)
                maxcnt = remainBytes;
            int cnt = ins.read(b, 0, maxcnt);
            remainBytes -= cnt;
            return cnt;
        }

        @Override
        public void close() throws IOException {
            ins.close();
        }
    }


    /**
     * MD5 of the string's bytes in the platform charset, passed through getString. It is used to
     * make multipart boundaries.
     */
    public static String getMD5(String val) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(val.getBytes());
        byte[] m = md5.digest();
        return getString(m);
    }

    /**
     * Joins the signed decimal value of each byte with no separator: bytes {-1, 16} give "-116".
     * The result is not hex.
     */
    private static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(b[i]);
        }
        return sb.toString();
    }

    /**
     * Builds {"error":{"code":errorCode,"message":errorDesc}}; the upload wrapper recognizes these
     * maps by their "error" key and passes them to JS as they are.
     */
    public static HashMap<String, HashMap<String, Object>> getError(String errorDesc, int errorCode) {
        HashMap<String, HashMap<String, Object>> map = new HashMap<>();
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("code", errorCode);
        errorMap.put("message", errorDesc);
        map.put("error", errorMap);
        return map;
    }
}
