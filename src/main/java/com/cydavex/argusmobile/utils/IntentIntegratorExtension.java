/*
 * Starts a ZXing barcode scan with a request code chosen by the caller, and turns the returned
 * Intent into an IntentResult. initiateScan must run first, because it records the code that
 * parseActivityResultExtension later uses to recognise its own result.
 */
package com.cydavex.argusmobile.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

public class IntentIntegratorExtension extends IntentIntegrator {

    /**
     * Static, so the code set by the most recent initiateScan on any instance is the one that gets
     * matched.
     */
    private static int request_code;

    public IntentIntegratorExtension(Activity activity) {
        super(activity);
    }

    // Initiates a scan
    public final void initiateScan(int requestCode) {
        request_code = requestCode;
        startActivityForResult(createScanIntent(), requestCode);
    }

    public static IntentResult parseActivityResultExtension(int requestCode, int resultCode, Intent intent) {
        // A result with a different request code returns null, which lets the caller pass it to
        // other handlers.
        if (requestCode == request_code) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
                int intentOrientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                // Integer.MIN_VALUE marks a missing orientation extra, which becomes null.
                Integer orientation = intentOrientation == Integer.MIN_VALUE ? null : intentOrientation;
                String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                String imagePath = intent.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                return new IntentResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel,imagePath);
            }
            // A result that is not RESULT_OK, such as a cancelled scan, gives an empty
            // IntentResult instead of null.
            return new IntentResult();
        }
        return null;
    }
}
