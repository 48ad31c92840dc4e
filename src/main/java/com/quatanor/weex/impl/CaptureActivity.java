/*
 * Hosts a barcode scanner screen. It inflates a layout holding a scanner view and a close button,
 * then hands that view to a CaptureManager, which reads its settings from the launching intent and
 * starts decoding. Each lifecycle, permission and state-saving callback is forwarded to the
 * manager, so scanning follows the activity's state. Key presses go to the scanner view first.
 */
package com.quatanor.weex.impl;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.quatanor.yyf.R;

public class CaptureActivity extends Activity {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the manager is built, because the manager is given the view found
        // in the inflated layout.
        barcodeScannerView = initializeContent();

        capture = new CaptureManager(this, barcodeScannerView);
        // savedInstanceState lets the manager restore its state after the activity is recreated;
        // decode then starts scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    /**
     * Override to use a different layout.
     *
     * @return the DecoratedBarcodeView
     */
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.zxing_capture);

        TextView closeBtn = findViewById(R.id.zxing_status_btn_close);
        // The close button only ends the activity, without passing back any scan result.
        closeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                System.out.println("---------------closeBtn---------------");
                CaptureActivity.this.finish();
            }
        });
        // The layout must contain a view with this id; its result is the view that the manager
        // drives.
        return findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the scanner view consumes the key, the default key handling is skipped.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
