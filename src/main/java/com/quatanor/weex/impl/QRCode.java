/*
 * Weex component that shows a QR code image for its value property in an ImageView. Each value
 * change re-encodes the text with ZXing into a 400-pixel square bitmap, using UTF-8 so non-ASCII
 * text survives. The view scales the bitmap to fit while keeping its proportions, and an empty
 * value clears the image.
 */
package com.quatanor.weex.impl;

import android.content.Context;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.Collections;

/**
 * "QRCode" component: shows the QR code of its value.
 */
public class QRCode extends WXComponent<ImageView> {
    /**
     * Side length in pixels of the generated bitmap. FIT_CENTER scales it to whatever size the
     * view has.
     */
    private static final int SIZE = 400;

    public QRCode(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    @WXComponentProp(name = "value")
    public void setValue(String value) {
        // A null or empty value leaves nothing to encode, so the image is cleared.
        if (value == null || value.length() == 0) {
            getHostView().setImageBitmap(null);
            return;
        }
        try {
            getHostView().setImageBitmap(new BarcodeEncoder().encodeBitmap(value, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
        } catch (Exception e) {
            // If encoding fails, the previously shown image stays in place.
            e.printStackTrace();
        }
    }
}
