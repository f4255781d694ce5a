package com.cydavex.argusmobile;

import android.app.Application;
import android.content.Context;

/**
 * The application. At each start it marks the Done By confirmation as pending, so that the first
 * time the Move or Multi Move tab resumes the confirmation is offered once.
 */
public class App extends Application {

    /**
     * True while an alert shown through AlertDialogActivity is on screen.
     */
    public static boolean isDialogShowing = false;
    /**
     * True from the start of the app until the Done By confirmation has been offered.
     */
    public static boolean showDialog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        showDialog = true;
        getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit()
                .putBoolean("needToShowDialog", true)
                .apply();
    }
}
