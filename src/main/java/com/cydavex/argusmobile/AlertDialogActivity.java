/*
 * Shows one alert, built from the launching intent's "title" and "message" extras, as a dialog
 * over this activity. The activity finishes when the dialog is confirmed or cancelled, and
 * App.isDialogShowing is cleared on the way out.
 */
package com.cydavex.argusmobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AlertDialogActivity extends AppCompatActivity {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(AlertDialogActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // cancel() also fires the cancel listener set below, so the finish path runs
                    // from there as well.
                    dialog.cancel();
                    App.isDialogShowing = false;
                    this.finish();
                })
                // Back or a tap outside cancels the dialog: the activity ends with it.
                .setOnCancelListener(dialog -> this.finish());
        dialog = builder.show();
        Button buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Clearing the transformation method drops the button's default all-caps rendering, so the
        // OK label shows exactly as written in the resource.
        buttonOK.setTransformationMethod(null);
        buttonOK.setTextColor(getResources().getColor(R.color.colorLink));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation destroys the activity with its dialog still shown; the new one shows its own.
        dialog.dismiss();
        App.isDialogShowing = false;
    }
}
