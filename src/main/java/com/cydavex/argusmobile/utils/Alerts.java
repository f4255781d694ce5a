/*
 * Shows AppCompat alert dialogs and restyles their buttons once they are visible. One helper shows
 * a message with a single OK button that closes the dialog. The other shows a two-button
 * confirmation whose actions come from the caller. Both set the positive button to the link
 * colour, and the confirmation also colours its negative button red.
 */
package com.cydavex.argusmobile.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.models.LogLevel;

public class Alerts {

    final static private String TAG = "Alerts.java";

    public static void alertDialog(final Context context, String title, String message)
    {
        LogLevel.verbose(TAG, "#### alertDialog ####");

        @SuppressWarnings("deprecation")
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                {
                    dialog.cancel();
                });

        // The buttons exist only after show(), so they are fetched and styled after this call.
        AlertDialog alert = alertDialog.show();
        final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing the transformation method shows the button label exactly as passed.
        positiveButton.setTransformationMethod(null);
        positiveButton.setTextColor(context.getResources().getColor(R.color.colorLink));
    }

    /**
     * A null listener passed here still lets the platform dismiss the dialog when that button is
     * tapped.
     */
    public static void alertConfirm(final Context context, String title, String message, String negativeText, String positiveText, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnClickListener positiveListener)
    {
        LogLevel.verbose(TAG, "#### alertConfirm ####");

        @SuppressWarnings("deprecation")
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener);

        AlertDialog alert = alertDialog.show();

        final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTransformationMethod(null);
        positiveButton.setTextColor(context.getResources().getColor(R.color.colorLink));

        final Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTransformationMethod(null);
        // Red marks the negative choice, in contrast with the link-coloured positive button.
        negativeButton.setTextColor(Color.RED);
    }
}
