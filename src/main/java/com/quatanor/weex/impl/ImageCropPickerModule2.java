/*
 * Lets a page pick a gallery image and get back a saved JPEG copy, optionally centre-cropped and
 * scaled to a requested size. openPicker stores the callback and target size in fields and starts
 * the system picker. onActivityResult, reached when the host forwards results, decodes the chosen
 * image, crops only when both sizes are positive, writes the file under files/picker and answers
 * the stored callback once. The fields hold a single request, so a second openPicker before the
 * result replaces the first callback.
 */
package com.quatanor.weex.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * "imageCropPicker" module: picks an image from the gallery, crops it to the asked width and
 * height (centred) and saves it in the app's files.
 */
public class ImageCropPickerModule2 extends WXModule {
    /**
     * Callback of the pending request. Null means nothing is waiting, and any result that arrives
     * is then ignored.
     */
    private JSCallback jsCallback;
    private int cropWidth, cropHeight;

    @JSMethod(uiThread = true)
    public void openPicker(JSONObject options, JSCallback callback) {
        this.jsCallback = callback;
        // A missing options object, width or height reads as 0, which turns cropping off.
        this.cropWidth = options == null ? 0 : options.getIntValue("width");
        this.cropHeight = options == null ? 0 : options.getIntValue("height");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, TransferModule.Constant.IMAGE_PICK_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left for other modules that receive the same
        // forwarded results.
        if (requestCode != TransferModule.Constant.IMAGE_PICK_REQUEST_CODE || jsCallback == null) {
            return;
        }
        Map<String, Object> res = new HashMap<>();
        // A back press, a non-OK result or an empty selection are all reported as cancelled.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            res.put("status", 0);
            res.put("msg", "cancelled");
        } else {
            try {
                Context context = mWXSDKInstance.getContext();
                Bitmap bmp;
                // try-with-resources closes the content stream as soon as decoding finishes.
                try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null for data it cannot decode as an image, so that case is
                // turned into an error answer.
                if (bmp == null) {
                    throw new IllegalArgumentException("not an image: " + data.getData());
                }
                if (cropWidth > 0 && cropHeight > 0) {
                    bmp = crop(bmp, cropWidth, cropHeight);
                }
                File dir = new File(context.getFilesDir(), "picker");
                dir.mkdirs();
                // Each output file is named by the current time in milliseconds.
                File out = new File(dir, System.currentTimeMillis() + ".jpg");
                try (FileOutputStream os = new FileOutputStream(out)) {
                    // Saved as JPEG at quality 90. The width and height reported below are those
                    // of this saved bitmap, so after a crop they equal the requested size.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
                }
                res.put("status", 1);
                res.put("path", out.getAbsolutePath());
                res.put("width", bmp.getWidth());
                res.put("height", bmp.getHeight());
            } catch (Exception e) {
                e.printStackTrace();
                res.put("status", 0);
                res.put("msg", e.toString());
            }
        }
        jsCallback.invoke(res);
        // Clearing the callback makes any later result for this code a no-op until openPicker is
        // called again.
        jsCallback = null;
    }

    /**
     * Cuts the largest centred part with the width:height ratio, then scales it to width x height.
     */
    private static Bitmap crop(Bitmap src, int width, int height) {
        // First tries the full source width with the height scaled to the target ratio. For
        // example, a 1000x800 source cropped for 300x200 gives ch = 1000*200/300 = 666, which
        // fits, so a 1000x666 box is cut at offset (0, 67). The long casts keep w*height from
        // overflowing int.
        int w = src.getWidth(), h = src.getHeight();
        int cw = w, ch = (int) ((long) w * height / width);
        // When that height is taller than the source, the full height is used instead. For
        // example, 1000x800 cropped for 200x300 gives ch 1500, which is more than 800, so cw =
        // 800*200/300 = 533 and the box sits at (233, 0).
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * width / height);
        }
        Bitmap part = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
        // Passing true filters while scaling the cut part to exactly width x height.
        return Bitmap.createScaledBitmap(part, width, height, true);
    }
}
