/*
 * Gates every app log call behind two global settings: an on or off switch and a level from ERROR
 * (0) up to VERBOSE (4). Each writer prints to Android's Log only when logging is on and the
 * stored level is at or above its own; verbose also needs COMPILE_VERBOSE. The set methods change
 * those static fields, update levelMessage and levelInitial from string resources and show a
 * dialog. clearLog empties the main logcat buffer and copies the on-screen log text to the
 * clipboard. All state is static, so one change affects every caller.
 */
package com.cydavex.argusmobile.models;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.utils.Alerts;

import java.io.IOException;

// Class used to determine what level of logging (the logLevel) should be performed.
public class LogLevel
{
    /**
     * Higher numbers mean more output: with DEBUG (3) set, error, warn, info and debug messages
     * print and verbose ones do not.
     */
    private static final int ERROR = 0;
    private static final int WARN = 1;
    private static final int INFO = 2;
    private static final int DEBUG = 3;
    private static final int VERBOSE = 4;

    /**
     * Extra switch for verbose only; when false, verbose messages are dropped at every level.
     */
    private static boolean COMPILE_VERBOSE = true;

    /**
     * Starts off with the level at ERROR, so nothing prints until a set method turns logging on.
     */
    private static boolean logging = false;  // The state of the global logging switch.
    private static int logLevel = ERROR;  // The global logLevel variable.

    public static String levelMessage;  // Message describing the level that is set.
    public static String levelInitial = "e";  // A single letter of "e", "w", "i", "d", or "v".

    public static void error( String TAG, String mess )
    {
        if( logging )
            if( logLevel >= ERROR )
                Log.e(TAG, mess);
    }

    public static void warn( String TAG, String mess )
    {
        if( logging )
            if( logLevel >= WARN )
                Log.w(TAG, mess);
    }

    public static void info( String TAG, String mess )
    {
        if( logging )
            if( logLevel >= INFO )
                Log.i(TAG, mess);
    }

    public static void debug( String TAG, String mess )
    {
        if( logging )
            if( logLevel >= DEBUG )
                Log.d(TAG, mess);
    }

    public static void verbose( String TAG, String mess )
    {
        if( COMPILE_VERBOSE )
            if( logging )
                if( logLevel >= VERBOSE )
                    Log.v(TAG, mess);
    }

    /**
     * Turning on keeps the current logLevel and refreshes levelMessage and levelInitial to match
     * it; turning off changes only the message, so levelInitial keeps its last letter.
     */
    public static void setLogONOFF( Activity act, boolean b )
    {
        logging = b;
        if( logging )
        {
            switch( logLevel )
            {
                case ERROR:
                    levelMessage = act.getString(R.string.error_log_message);
                    levelInitial = "e";
                    break;
                case WARN:
                    levelMessage = act.getString(R.string.warn_log_message);
                    levelInitial = "w";
                    break;
                case INFO:
                    levelMessage = act.getString(R.string.info_log_message);
                    levelInitial = "i";
                    break;
                case DEBUG:
                    levelMessage = act.getString(R.string.debug_log_message);
                    levelInitial = "d";
                    break;
                case VERBOSE:
                    levelMessage = act.getString(R.string.verbose_log_message);
                    levelInitial = "v";
                    break;
                default:
                    break;
            }
            Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
            LogLevel.info(act.getString(R.string.log_level_tag), levelMessage);
        }
        else
        {
            levelMessage = act.getString(R.string.logging_off_message);
            Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
            LogLevel.info(act.getString(R.string.log_level_tag), act.getString(R.string.logging_off_message));
        }
    }

    /**
     * Unlike the other level setters, takes the on or off state from b and always resets the level
     * to ERROR; the dialog text depends on b.
     */
    public static void setError( Activity act, boolean b )
    {
        logging = b;
        logLevel = ERROR;
        levelMessage = act.getString(R.string.error_log_message);
        levelInitial = "e";
        LogLevel.info(act.getString(R.string.log_level_tag), levelMessage);
        if( logging )
            Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
        else
            Alerts.alertDialog( act, act.getString(R.string.logging), act.getString(R.string.logging_off_message) );
    }

    /**
     * setWarn, setInfo, setDebug and setVerbose all force logging on, set their level, message and
     * letter, then show a dialog.
     */
    public static void setWarn( Activity act )
    {
        logging = true;
        logLevel = WARN;
        levelMessage = act.getString(R.string.warn_log_message);
        levelInitial = "w";
        Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
        LogLevel.info(act.getString(R.string.log_level_tag), levelMessage);
    }

    public static void setInfo( Activity act )
    {
        logging = true;
        logLevel = INFO;
        levelMessage = act.getString(R.string.info_log_message);
        levelInitial = "i";
        Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
        LogLevel.info(act.getString(R.string.log_level_tag), levelMessage);
    }

    public static void setDebug( Activity act )
    {
        logging = true;
        logLevel = DEBUG;
        levelMessage = act.getString(R.string.debug_log_message);
        levelInitial = "d";
        Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
        LogLevel.info(act.getString(R.string.log_level_tag), levelMessage);
    }

    public static void setVerbose( Activity act )
    {
        logging = true;
        logLevel = VERBOSE;
        levelMessage = act.getString(R.string.verbose_log_message);
        levelInitial = "v";
        Alerts.alertDialog( act, act.getString(R.string.logging), levelMessage );
        LogLevel.info(act.getString(R.string.log_level_tag), levelMessage);
    }

    /**
     * Starts logcat -c on the main buffer as a separate process without waiting for it to finish.
     * It then optionally shows a dialog and, if logView is in the activity, copies its text to the
     * clipboard labelled Argus Log.
     */
    public static void clearLog( Activity act, boolean notify )
    {
        try
        {
            Runtime.getRuntime().exec("logcat -b main -c");
            if( notify )
                Alerts.alertDialog(act, act.getString(R.string.logging), act.getString(R.string.logging_clear_message));
            TextView logView = act.findViewById(R.id.logView);
            ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if( logView != null )
            {
                ClipData clip = ClipData.newPlainText("Argus Log", logView.getText() );
                if( clipboard != null )
                    clipboard.setPrimaryClip( clip );
            }
        }
        catch( IOException e )
        {
            // Reached only if the logcat process cannot be started; the message goes through
            // error, so it prints only while logging is on.
            LogLevel.error(act.getString(R.string.log_level_tag), act.getString(R.string.logging_clear_error_message));
            e.printStackTrace();
        }
    }
}
