/*
 * Runs a full-screen barcode scanner built on the journeyapps CaptureManager: onCreate binds the
 * scanner view, wires a cancel button that just finishes the activity, configures the manager from
 * the launching intent and saved state, and starts decoding. The later lifecycle, state-saving,
 * permission and key callbacks are forwarded to the manager or the scanner view.
 */
package com.cydavex.argusmobile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.cydavex.argusmobile.models.LogLevel;
import com.journeyapps.barcodescanner.CaptureManager;

public class QRCaptureActivity extends AppCompatActivity  {
    private final String TAG = "QRCaptureActivity.java";
    /**
     * Created in onCreate; every later callback uses it without a null check, so it must exist
     * before onResume runs.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreate ####");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcapture);

        barcodeScannerView = findViewById(R.id.barcode_scanner);

        Button scanCancel = findViewById(R.id.scan_cancel);
        scanCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        capture = new CaptureManager(this, barcodeScannerView);
        // Scan settings come from the launching intent, and the saved bundle carries the state the
        // manager wrote in onSaveInstanceState.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogLevel.verbose(TAG, "#### onOptionsItemSelected ####");
        // The toolbar's home button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        LogLevel.verbose(TAG, "#### onResume ####");
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        LogLevel.verbose(TAG, "#### onPause ####");
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        LogLevel.verbose(TAG, "#### onDestroy ####");
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogLevel.verbose(TAG, "#### onSaveInstanceState ####");
        super.onSaveInstanceState(outState);
        // The manager's state goes into the same bundle that onCreate later hands back to
        // initializeFromIntent.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults
    ) {
        LogLevel.verbose(TAG, "#### onRequestPermissionsResult ####");
        // Permission results are handed straight to the manager.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogLevel.verbose(TAG, "#### onKeyDown ####");
        // The scanner view gets the key first; default activity handling runs only if the view
        // does not consume it.
        return barcodeScannerView.onKeyDown(keyCode, event) ||
                super.onKeyDown(keyCode, event);
    }
}
