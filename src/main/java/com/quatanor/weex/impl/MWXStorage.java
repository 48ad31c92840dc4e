/*
 * Backs the engine's storage API with an in-memory concurrent map, persisted as one JSON object of
 * string pairs in the app's files directory. The private constructor loads the saved file, and
 * getInstance with a context replaces the shared instance. setItem and removeItem mark the map as
 * changed, so saveAll can skip writing when nothing moved. saveAll writes to a temporary file and
 * renames it over the real one. Each storage call answers its listener with result success or
 * failed plus a data string.
 */
package com.quatanor.weex.impl;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's storage adapter. Items live in memory and saveAll writes them to the app's private
 * files; the instance made at start reads them back.
 */
public class MWXStorage implements IWXStorageAdapter {
    private static final String FILE_NAME = "weex_storage.json";
    /**
     * Shared instance. It stays null until getInstance is first called with a context.
     */
    private static MWXStorage instance;

    private final File file;
    /**
     * A concurrent map, so engine calls and saveAll may touch it from different threads.
     */
    private final Map<String, String> items = new ConcurrentHashMap<>();
    /**
     * volatile, so a change flagged on one thread is seen by saveAll on another.
     */
    private volatile boolean changed = false;

    private MWXStorage(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // Reads the whole file into one buffer sized from the file's length.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    // read may return fewer bytes than asked for, so the loop continues until the
                    // buffer is full.
                    read += in.read(data, read, data.length - read);
                }
                // The whole JSON object becomes the item map. A read or parse error falls to the
                // catch and leaves the map empty.
                Map<String, String> saved = JSON.parseObject(new String(data, "UTF-8"), Map.class);
                items.putAll(saved);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A call with a context (the application's start) loads the saved items; later calls pass null
     * and get that instance.
     */
    public static synchronized MWXStorage getInstance(Context context) {
        if (context != null) {
            // Each call with a context builds a fresh instance that reloads from disk. Changes the
            // previous instance never saved do not carry over.
            instance = new MWXStorage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Writes all items; unless forced, only when something changed since the last write.
     */
    public synchronized void saveAll(boolean force) {
        if (!force && !changed) {
            return;
        }
        // The flag is cleared before writing, so changes made during the write set it again and
        // are written next time. Each failure path below sets it back to true.
        changed = false;
        // Writing a .tmp file first and then renaming means a failed write leaves the previous
        // file untouched.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(JSON.toJSONString(items).getBytes("UTF-8"));
        } catch (Exception e) {
            changed = true;
            e.printStackTrace();
            return;
        }
        if (!tmp.renameTo(file)) {
            changed = true;
            System.out.println("MWXStorage.saveAll: cannot write " + file);
        }
    }

    @Override
    public void setItem(String key, String value, OnResultReceivedListener listener) {
        // A null key or value is refused and answered as failed, without touching the map.
        boolean ok = key != null && value != null;
        if (ok) {
            items.put(key, value);
            changed = true;
        }
        answer(listener, ok, "undefined");
    }

    @Override
    public void getItem(String key, OnResultReceivedListener listener) {
        String value = key == null ? null : items.get(key);
        // A missing key answers failed with data "undefined".
        answer(listener, value != null, value == null ? "undefined" : value);
    }

    @Override
    public void removeItem(String key, OnResultReceivedListener listener) {
        // Removing an absent key answers failed and leaves the changed flag as it was.
        boolean ok = key != null && items.remove(key) != null;
        if (ok) {
            changed = true;
        }
        answer(listener, ok, "undefined");
    }

    /**
     * Without a listener, the answer is dropped.
     */
    private static void answer(OnResultReceivedListener listener, boolean ok, String data) {
        if (listener == null) {
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("result", ok ? "success" : "failed");
        result.put("data", data);
        listener.onReceived(result);
    }
}
