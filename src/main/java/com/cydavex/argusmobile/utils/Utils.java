package com.cydavex.argusmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.tabs.TabLayout;
import com.cydavex.argusmobile.App;
import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.Staff;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils.java";
    public static final String PREFS_KEY = "Argus_Prefs_Key";
    /**
     * Set after a successful token refresh and cleared when a refresh fails. It is shared by every
     * caller of this class.
     */
    private static Token currentToken;

    /**
     * Checks for a valid URL: after an optional scheme followed by "//", the remainder must
     * split on "/", a trailing empty part included, into at least three parts with a non-empty
     * first part, e.g.
     * http://203.0.113.x/ArgusEnterprise/
     *
     * @param url the url to test
     * @return whether the url is valid or not
     */
    public static boolean isURLValid(String url) {
        LogLevel.verbose(TAG, "#### isURLValid ####");
        boolean urlValid = true;

        // Check for null / empty string
        if (url == null || url.trim().equals("")) {
            urlValid = false;
        } else {
            String[] urlArr = url.split("//");
            urlArr = (urlArr.length > 1) ? (urlArr[1].split("/", -1)) : urlArr[0].split("/", -1);

            if (urlArr[0].trim().equals("") || urlArr.length < 3) {
                urlValid = false;
            }
        }
        return urlValid;
    }

    /**
     * Returns the final image to be displayed in the grid or to be displayed by the image viewer
     *
     * @param imageThumbnails contains the base64 thumbnails if available from the server
     * @param imageURIs       contains the unique path used in the API URL to retrieve the actual image
     * @return the first thumbnail also found in imageURIs, else the first entry of imageURIs, else ""
     */
    public static String getImageFinalImageURI(ArrayList<String> imageThumbnails, ArrayList<String> imageURIs) {
        LogLevel.verbose(TAG, "#### getImageFinalImageURI ####");
        String finalImageURI = "";

        // Thumbnails are checked in list order. The first one that also appears in imageURIs (by
        // equals) wins, even if it is not first in imageURIs.
        for (String thumbnail : imageThumbnails) {
            if (imageURIs.contains(thumbnail)) {
                finalImageURI = thumbnail;
                break;
            }
        }

        /* If we couldn't get a final URI from the thumbnails, use the first image from the imageURIs
         * array if it exists */
        if (finalImageURI.equals("") && imageURIs.size() > 0) {
            finalImageURI = imageURIs.get(0);
        }

        return finalImageURI;
    }

    /**
     * Returns the "doneBy" Staff
     *
     * @return the Staff chosen as the "doneBy" user, or null if that person doesn't exist
     */
    public static Staff getDoneBy(Activity activity) {
        LogLevel.verbose(TAG, "#### getDoneBy ####");
        Staff doneByStaff = null;
        // Mode 0 is Context.MODE_PRIVATE. Every helper here reads and writes the same PREFS_KEY
        // file.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        try {
            UUID id;
            String initial, name, uri;

            // requireNonNull turns a missing "employee" entry into a NullPointerException.
            // Together with the catch below, a missing entry and malformed JSON both end in a null
            // return. The stored object needs "id", "initial", "name" and "uri" keys.
            JSONObject jsonObject = new JSONObject(Objects.requireNonNull(sharedPreferences.getString("employee", null)));
            id = UUID.fromString(jsonObject.getString("id"));
            initial = jsonObject.getString("initial");
            name = jsonObject.getString("name");
            uri = jsonObject.getString("uri");


            doneByStaff = new Staff(id, initial, name, uri);
        } catch (JSONException | NullPointerException e) {
            //fall through and return null
        }

        return doneByStaff;
    }

    /**
     * Shows a dialog message saying the user was able to authenticate and give options to clear the
     * doneBy setting
     */
    public static void showDoneByConfirmation(final Activity activity) {
        LogLevel.verbose(TAG, "#### showDoneByConfirmation ####");

        Staff doneBy = Utils.getDoneBy(activity);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        boolean doneByConfirmation = sharedPreferences.getBoolean("doneByConfirmation", false);

        DialogInterface.OnClickListener yesClick = (dialog, which) -> {
            LogLevel.verbose(TAG, "#### showDoneByConfirmation.onClick ####");
            SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).edit();
            // Both "employee" and "doneBy" are cleared, so getDoneBy returns null afterwards. Both
            // buttons must exist in the current layout, or setText is called on null.
            editor.remove("employee");
            editor.remove("doneBy");
            editor.apply();

            Button doneByBtn = activity.findViewById(R.id.doneByBtn);
            Button doneByBtnMulti = activity.findViewById(R.id.doneByBtnMulti);
            doneByBtn.setText(activity.getString(R.string.doneByButton));
            doneByBtnMulti.setText(activity.getString(R.string.doneByButton));
        };

        DialogInterface.OnClickListener noClick = (dialog, which) -> {
            //do nothing
        };

        // All three preferences must be present. "isLoggedIn" is only checked for presence, and
        // "employee" must also read back as a staff member.
        if (sharedPreferences.contains("isLoggedIn")//someone logged in
                && doneByConfirmation //we are supposed to show this dialog
                && sharedPreferences.contains("employee") && doneBy != null) {//a doneBy user exists
            Alerts.alertConfirm(activity, "Done By",
                    "Confirm or clear the Done By Setting",
                    "Clear",
                    "Continue using " + doneBy.getInitial(),
                    yesClick,
                    noClick);

        }
    }

    /**
     * Shows the done by confirmation once if it is pending and the first or second tab is selected
     *
     * @param activity the activity holding the tab layout
     */
    public static void showDoneByConfirmationIfNeeded(Activity activity) {
        LogLevel.verbose(TAG, "#### showDoneByConfirmationIfNeeded ####");
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        int activeTab = tabLayout.getSelectedTabPosition();

        // getSelectedTabPosition returns -1 when no tab is selected, which shows nothing.
        if (sharedPreferences.contains("needToShowDialog")
                && (activeTab == 0 || activeTab == 1)) {

            // The flag is removed before the dialog is attempted. It is consumed even if
            // showDoneByConfirmation then decides not to show anything, so the dialog is offered
            // at most once per flag.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("needToShowDialog");
            editor.apply();

            App.showDialog = false;
            Utils.showDoneByConfirmation(activity);
        }
    }

    /**
     * Gets the resolution of the screen in dpi
     *
     * @return the horizontal dots per inch of the default display
     */
    public static int getScreenXDpi(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) displayMetrics.xdpi;
    }

    /**
     * Hide the on screen keyboard programmatically
     *
     * @param activity reference to the activity that we need to hide the keyboard from
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            LogLevel.verbose(TAG, "#### hideSoftKeyboard ####");
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = activity.getCurrentFocus();

            // There is nothing to hide without an input service and a focused view. Focus is
            // cleared after hiding so the focused view gives up focus.
            if (inputManager != null && focus != null) {

                inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);

                focus.clearFocus();
            }
        }
    }

    /**
     * Check whether the current token has expired
     *
     * @param prefs the shared preferences object that should contain the current token
     *              information in the form of long expires_in and long dateTokenObtained entries
     * @return true if the current token has expired based upon how much time has passed since its
     * creation and how many seconds the server set to expire it in.
     */
    public static boolean hasTokenExpired(SharedPreferences prefs) {
        LogLevel.verbose(TAG, "#### hasTokenExpired ####");
        long expires_in = prefs.getLong("expires_in", 0);
        long dateTokenObtained = prefs.getLong("dateTokenObtained", 0);

        Date currentDate = new Date();

        // Elapsed milliseconds are divided down to whole seconds (truncating) and must strictly
        // exceed expires_in. For example, obtained at 1,000,000 ms and checked at 4,601,500 ms
        // gives 3601 s, which is expired when expires_in is 3600. If neither entry is stored, both
        // default to 0, so the token always counts as expired and the first call fetches one.
        return (((currentDate.getTime() - dateTokenObtained) / 1000) > expires_in);
    }

    /**
     * Calls the API URL supplied using the APICallback supplied
     *
     * @param requestOption the enum indicating which type of call to make
     * @param url           the url to call
     * @param apiInterface  the interface to use as the callback once the asynctask is complete
     */
    static public void testURL(APICall.request_option requestOption, final String url, final APIInterface apiInterface) {
        LogLevel.verbose(TAG, "#### testURL ####");
        APICall apicall = new APICall();
        apicall.setAPICallback(apiInterface);
        apicall.execute(requestOption, url);
    }

    /**
     * Convenience function to call an API and update the user's token if it has expired
     *
     * @param type        the enum indicating which request option to use for the API
     * @param activity    the activity associated with this API call
     * @param url         the url to use
     * @param progressbar the progress bar to show (may be null)
     * @param callback    the callback to tell the calling function what to do when the async task finishes
     */
    static public void callAPIFromURL(final APICall.request_option type, final Activity activity,
                                      final String url, final ProgressBar progressbar,
                                      final APIInterface callback) {
        SharedPreferences uploadPrefs = activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // locationString is null if it was never stored. Only PATCH_REQUEST passes it on.
        callAPIFromURL(type, activity, url, progressbar, callback, uploadPrefs.getString("locationString", null));
    }
    
    /**
     * Calls the API URL supplied using the APICallback supplied, updating the token first if it has expired
     *
     * @param type           the enum indicating which type of call to make
     * @param activity       the activity associated with this API call
     * @param url            the url to call
     * @param progressbar    the progress bar to show (may be null)
     * @param callback       the interface to use as the callback once the asynctask is complete
     * @param locationString the location string to add to the url call (if applicable)
     */
    static public void callAPIFromURL(final APICall.request_option type, final Activity activity,
                                      final String url,
                                      final ProgressBar progressbar,
                                      final APIInterface callback,
                                      final String locationString) {

        LogLevel.verbose(TAG, "#### callAPIFromURL ####");
        SharedPreferences uploadPrefs = activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // On success the bar is left visible for the callback to deal with. Only the failure paths
        // in this method hide it.
        if (progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);
        }

        if (hasTokenExpired(uploadPrefs)) {
            LogLevel.verbose(TAG, "Token expired, retrieving new token.");
            String db = uploadPrefs.getString("dbname", null);
            String user = uploadPrefs.getString("loggedInID", "");
            String password = uploadPrefs.getString("userPassword", "");
            String oAuthURL = uploadPrefs.getString("oauthURL", "");
            APICall apicall = new APICall();
            apicall.setAPICallback(new APIInterface<JSONObject>() {
                @Override
                public <T> void PostExecute(T t) {
                    String access_token = null;

                    if (t != null) {
                        try {
                            access_token = ((JSONObject) t).get("access_token").toString();
                            String refresh_token = ((JSONObject) t).get("refresh_token").toString();
                            String token_type = ((JSONObject) t).get("token_type").toString();
                            long expires_in = Long.parseLong(((JSONObject) t).get("expires_in").toString());
                            currentToken = new Token(access_token, refresh_token, token_type, expires_in);

                            SharedPreferences.Editor sharedPrefEditor =
                                    activity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).edit();
                            // Storing expires_in and dateTokenObtained is what lets
                            // hasTokenExpired accept this token on later calls. Without them every
                            // call would fetch a new token.
                            sharedPrefEditor.putString("access_token", currentToken.getAccess_token());
                            sharedPrefEditor.putString("refresh_token", currentToken.getRefresh_token());
                            sharedPrefEditor.putString("token_type", currentToken.getToken_type());
                            sharedPrefEditor.putLong("expires_in", currentToken.getExpires_in());
                            sharedPrefEditor.putLong("dateTokenObtained", currentToken.getDateTokenObtained());
                            sharedPrefEditor.apply();
                            LogLevel.info(TAG, "Token updated");

                            // With a null callback the token is still refreshed and stored, but
                            // the original request is never made.
                            if (callback != null) {
                                APICall apicall = new APICall();
                                apicall.setAPICallback(callback);
                                // The argument order differs by request type. GET-style calls take
                                // (url, token), while PATCH_REQUEST takes (token, url, location).
                                // Keep this order in step with the non-expired branch below. Types
                                // not listed here make no call.
                                switch (type) {
                                    case CONNECTION_SUCCESSFUL:
                                        apicall.execute(type, url);
                                        break;
                                    case GET_RECORD:
                                    case GET_TEMPLATES:
                                    case GET_RECORDS:
                                    case GET_IMAGE: {
                                        access_token = ((JSONObject) t).get("access_token").toString();
                                        apicall.execute(type, url, access_token);
                                        break;
                                    }
                                    case PATCH_REQUEST: {
                                        apicall.execute(type, currentToken.getAccess_token(), url, locationString);
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException | NullPointerException ex) {
                            try {
                                String errorString = ((JSONObject) t).get("error").toString();
                                String errorMessage = ((JSONObject) t).get("errormessage").toString();
                                Alerts.alertDialog(activity, errorString, errorMessage);
                            } catch (JSONException | NullPointerException e) {
                                LogLevel.error(TAG, "Unable to update token. Error: " + e.getMessage());
                            } finally {
                                // This runs whether or not an error body could be read. It drops
                                // the cached token, hides the progress bar and reports null to the
                                // callback, so the caller is not left waiting.
                                currentToken = null;
                                if (progressbar != null) {
                                    progressbar.setVisibility(View.INVISIBLE);
                                }
                                if (callback != null) {
                                    callback.PostExecute(null);
                                }
                            }
                        }
                    } else {
                        if (progressbar != null) {
                            progressbar.setVisibility(View.GONE);
                        }
                        Alerts.alertDialog(activity,
                                "Error",
                                "Could not log into server. Check your User Name and Password. " +
                                        "If they are correct, check your server information.");
                        if (callback != null) {
                            callback.PostExecute(null);
                        }
                    }
                }

                @Override
                public void PreExecute() {

                }
            });
            apicall.execute(type, oAuthURL, user, password, db);
        } else {
            LogLevel.verbose(TAG, "Token good, calling API");
            APICall apicall = new APICall();
            apicall.setAPICallback(callback);
            // The stored access_token is used as-is. It is an empty string if none was ever saved.
            switch (type) {
                case CONNECTION_SUCCESSFUL:
                    apicall.execute(type, url);
                    break;
                case GET_RECORD:
                case GET_TEMPLATES:
                case GET_RECORDS:
                case GET_IMAGE: {
                    apicall.execute(type, url, uploadPrefs.getString("access_token", ""));
                    break;
                }
                case PATCH_REQUEST: {
                    apicall.execute(type, uploadPrefs.getString("access_token", ""), url, locationString);
                    break;
                }
            }
        }
    }
}
