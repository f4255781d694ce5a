/*
 * Lets the user enter or scan a server URL and a database ID, then stores what it parses from them
 * before moving on to login. Each edit re-runs validation, which shows either the URL error text
 * or the login button. saveUrl breaks the URL into server, OAuth, credential, port, database and
 * option values. It writes them to the shared "Argus_Prefs_Key" preferences, which the prefill,
 * validation, reset check and scan-sound lookup all read back. The Next key and the login button
 * both save first; only the login button then pushes LoginFragment onto the same container.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.IntentIntegratorExtension;
import com.cydavex.argusmobile.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

/**
 * Fragment holding the server setup form; every value it saves or reads goes through the
 * "Argus_Prefs_Key" preferences file.
 */
public class ServerFragment extends Fragment {

    private Button loginBtn;
    private EditText urlTextField;
    private EditText databaseTextField;
    private TextView urlErrorMessage;

    /**
     * Scanner configured once per view creation and started from the scan button; the beep setting
     * is applied just before each scan.
     */
    private IntentIntegratorExtension qrScan;

    /**
     * Fallback for the scan beep when the scan-sound preference has never been written.
     */
    private final boolean DEFAULT_SOUND = true;

    /**
     * Tag passed to every LogLevel call in this class.
     */
    private final String TAG = "ServerFragment.java";


    /**
     * Builds the form and wires every listener; previously saved values are restored before the
     * text watchers are attached.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LogLevel.verbose(TAG, "#### onCreateView ####");

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.activity_server, container, false);

        urlErrorMessage = view.findViewById(R.id.urlErrorMessage);

        Utils.hideSoftKeyboard(requireActivity());

        // Set toolbar
        Toolbar toolbar = view.findViewById(R.id.serverToolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove the fragment
                LogLevel.verbose(TAG, "#### onClick - callback ####");
                // Removes this fragment outright rather than popping the back stack.
                getParentFragmentManager().beginTransaction().remove(ServerFragment.this).commit();
            }
        });

        // Set QRScanner
        qrScan = new IntentIntegratorExtension(getActivity());
        qrScan.setOrientationLocked(false);
        // Limits the scanner to two linear barcode formats plus QR codes.
        qrScan.setDesiredBarcodeFormats(Collections.unmodifiableList(Arrays.asList("CODE_39", "CODE_128", "QR_CODE")));
        qrScan.setCaptureActivity(QRCaptureActivity.class);


        urlTextField = view.findViewById(R.id.urlEntry);
        databaseTextField = view.findViewById(R.id.databaseEntry);

        // set buttons
        loginBtn = view.findViewById(R.id.loginBtn);
        // black icon tint in light mode, white otherwise
        int color = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO ? Color.BLACK : Color.WHITE;
        // setCompoundDrawableTintList exists only from API 23, so older devices keep the layout's
        // default icon tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loginBtn.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }

        SharedPreferences settings = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        // Prefill happens only once an OAuth URL has been saved; empty saved strings leave the
        // fields untouched.
        if (settings != null && settings.contains("oauthURL")){
            String url = settings.getString("oauthURL", "");
            String db = settings.getString("dbname", "");
            if (!"".equals(url)) {
                urlTextField.setText(url);
            }

            if (!"".equals(db)) {
                databaseTextField.setText(db);
            }
            // The watchers are attached further down, so setText here triggers no validation; this
            // explicit call makes the error text and button match the restored values.
            checkEditTextFields();
        }

        urlTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                LogLevel.verbose(TAG, "#### onTextChanged - callback ####");
                // Every keystroke in either field re-evaluates both fields together, since button
                // visibility depends on both.
                checkEditTextFields();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        databaseTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkEditTextFields();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        urlTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                LogLevel.verbose(TAG, "#### onEditorAction - callback ####");
                // Handles the keyboard's Next action and the unspecified action, which is what an
                // Enter key press without an IME action reports.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {

                    if (checkURL(urlTextField.getText().toString())) {

                        SharedPreferences settings = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

                        if (!settings.getString("serverURL", "").equalsIgnoreCase(urlTextField.getText().toString()) &&
                            !settings.getString("oauthURL", "").equalsIgnoreCase(urlTextField.getText().toString())) {
                            // server changed, so reset the app
                            ((MainActivity) requireActivity()).resetApp();
                        }

                        SharedPreferences.Editor prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                        // saveUrl may replace the database from the URL path or query, so the
                        // field is refilled from the saved "dbname" below.
                        saveUrl(urlTextField.getText().toString(), databaseTextField.getText().toString(), prefs);
                        prefs.apply();

                        // apply() updates the in-memory preferences at once, so this read already
                        // sees the values written by saveUrl.
                        SharedPreferences savedSettings = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

                        databaseTextField.setText(savedSettings.getString("dbname", ""));

                        databaseTextField.requestFocus();
                        // Puts the cursor at the end of the refilled database text.
                        databaseTextField.setSelection(databaseTextField.getText().length());


                        return true; // consume.
                    }
                }
                return false; // pass on to other listeners.
            }
        });


        Button scanBtn = view.findViewById(R.id.serverScanbtn);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogLevel.verbose(TAG, "#### settings onClick - callback ####");

                SharedPreferences settings = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

                // The beep preference is read on every click, so a change in settings applies to
                // the next scan.
                qrScan.setBeepEnabled(settings.getBoolean(getString(R.string.prefScanSound), DEFAULT_SOUND));

                // The scanner is started with request code 3184.
                qrScan.initiateScan(3184);

            }
        });


        Button oauthInfoButton = view.findViewById(R.id.urlInfo);
        oauthInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogLevel.verbose(TAG, "#### settings onClick - callback ####");

                Alerts.alertDialog(requireActivity(), "OAuth Token URL", "If you've been given the Argus Server QR Code, scan it to fill in the fields on this screen.\n\nOtherwise, get the OAuth Token URL from your Argus administrator, who can view it on Web Server Settings page.\n\nExample: https://myhost/Argus/_oauth/token");
            }
        });

        Button databaseInfoButton = view.findViewById(R.id.databaseInfo);
        databaseInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogLevel.verbose(TAG, "#### settings onClick - callback ####");

                Alerts.alertDialog(requireActivity(), "Database ID", "If you've been given the Argus Server QR Code, scan it to fill in the fields on this screen.\n\nOtherwise, get the Database ID from your Argus administrator, who can view it on the Database Administration > Database Options page.\n\nExample: Argus");
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LogLevel.verbose(TAG, "#### settings onClick - callback ####");
                SharedPreferences.Editor prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();

                // No validation is done here because the button is only made visible when
                // checkEditTextFields accepts both fields.
                saveUrl(urlTextField.getText().toString(), databaseTextField.getText().toString(), prefs);

                prefs.apply();

                // Navigation happens after apply(), so LoginFragment reads the newly saved values
                // from memory.
                gotoLogin();
            }
        });


        return view;
    }


    /**
     * Adds LoginFragment on top of this fragment instead of replacing it, so pressing back pops
     * the login screen and shows this form again.
     */
    void gotoLogin() {
        LogLevel.verbose(TAG, "#### gotoLogin ####");
        // go to login frag
        FragmentManager frgMgr = getParentFragmentManager();
        FragmentTransaction ft = frgMgr.beginTransaction();
        LoginFragment LoginFrag = new LoginFragment();
        ft.add(R.id.root_settings_frame, LoginFrag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        // Commits even if the activity state is already saved; in that case the transaction may
        // not survive a restore.
        ft.commitAllowingStateLoss();
    }


    /**
     * Picks one of three states. Both fields blank hides the error and the button. A valid URL
     * with a non-blank database hides the error and shows the button only when no "isLoggedIn" key
     * exists. Anything else, including a valid URL with a blank database, shows the error.
     */
    private void checkEditTextFields() {

        LogLevel.verbose(TAG, "#### checkEditTextFields ####");

        SharedPreferences settings = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        if ("".equals(databaseTextField.getText().toString().trim()) && "".equals(urlTextField.getText().toString().trim())) {
            urlErrorMessage.setVisibility(View.INVISIBLE);

            loginBtn.setVisibility(View.INVISIBLE);
        } else if (checkURL(urlTextField.getText().toString()) && !"".equals(databaseTextField.getText().toString().trim())) {
            urlErrorMessage.setVisibility(View.INVISIBLE);

            // Only the presence of the isLoggedIn key is tested, not its value.
            if (settings != null && !settings.contains(getString(R.string.isLoggedIn))){
                loginBtn.setVisibility(View.VISIBLE);
            }else{
                loginBtn.setVisibility(View.INVISIBLE);
            }

        } else {
            urlErrorMessage.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.INVISIBLE);
        }
    }


    private boolean checkURL(String urlString) {

        LogLevel.verbose(TAG, "#### checkURL ####");

        try {

            // Input shorter than 8 characters gets no scheme, so new URL throws for a missing
            // protocol and the method returns false.
            if (8 <= urlString.length() && !"http://".equalsIgnoreCase(urlString.substring(0, 7)) && !"https://".equalsIgnoreCase(urlString.substring(0, 8))) {
                urlString = "https://" + urlString;
            }

            URL url = null;
            url = new URL(urlString);

            //Add 'acceptable formats' for valid url strings to this if statement.

            String urlPath = url.getPath();

            if (urlPath != null) {
                String[] urlPaths = url.getPath().split("/");
                // A leading slash yields an empty first element, so this requires at least two
                // real segments. "/page.aspx" gives only 2 elements and fails, while
                // "/app/page.aspx" passes.
                if (2 < urlPaths.length) {
                    if ("_oauth".equalsIgnoreCase(urlPaths[urlPaths.length - 2]) && "token".equalsIgnoreCase(urlPaths[urlPaths.length - 1])) {
                        return true;
                    }
                    if (urlPaths[urlPaths.length - 1].toLowerCase().contains("aspx")) {
                        return true;
                    }
                }
            }

            return false;

        } catch (MalformedURLException e) {
            return false;
        }

    }

    /**
     * Parses a URL into stored settings. Only values it finds are written, so keys that the URL
     * does not supply keep their earlier values.
     */
    static void saveUrl(String urlString, String db, SharedPreferences.Editor prefs) {

        try {
            // regionMatches returns false instead of throwing when the input is shorter than the
            // prefix, so no length check is needed.
            if (!urlString.regionMatches(true, 0, "http://", 0, 7) && !urlString.regionMatches(true, 0, "https://", 0, 8)) {
                urlString = "https://" + urlString;
            }

            URL url = null;
            url = new URL(urlString);

            String apiUrl = null;
            String oAuthUrl = null;
            String username = null;
            String password = null;
            String protocol = null;
            String host = null;
            int port = -1;
            String database = db;
            String path = null;

            String boxTracking = null;
            String sCompleteSound = null;
            String setLocationConfirmation = null;
            String doneByConfirmation = null;

            // This test is case-sensitive. Any other URL is treated as an API URL, and an OAuth
            // URL is derived from it below.
            if (urlString.contains("/_oauth/token")) {
                oAuthUrl = urlString.trim();
            } else {
                apiUrl = urlString.trim();
            }

            // "bob:secret" gives both values, "bob" gives only the username, and ":secret" gives
            // only the password.
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                if (!userInfo.split(":")[0].equals("")) {
                    username = userInfo.split(":")[0];
                }
                if (userInfo.split(":").length > 1 && !userInfo.split(":")[1].equals("")) {
                    password = userInfo.split(":")[1];
                }
            }

            if (url.getProtocol() != null) {
                protocol = url.getProtocol();
            }

            if (url.getHost() != null) {
                host = url.getHost();
            }

            // Without an explicit port, the scheme default is stored, for example 443 for https
            // and 80 for http.
            if (url.getPort() == -1) {
                port = url.getDefaultPort();
            } else {
                port = url.getPort();
            }

            if (url.getPath() != null && !url.getPath().equals("")) {
                if (url.getPath().split("/").length > 1) {
                    path = url.getPath().split("/")[1];
                }
                // An OAuth URL with "_oauth" as its first segment has no application path, so none
                // is stored.
                if ("_oauth".equalsIgnoreCase(path)) {
                    path = null;
                }
                if (apiUrl != null && oAuthUrl == null) {
                    if (url.getPath().split("/").length > 2) {
                        database = url.getPath().split("/")[2];
                    } else {
                        // An API URL with fewer than two path segments clears the database, so a
                        // query parameter or the earlier saved value must supply it.
                        database = null;
                    }
                    if (path == null) {
                        oAuthUrl = protocol + "://" + host + ":" + port + "/" + "_oauth/token";
                    } else {
                        oAuthUrl = protocol + "://" + host + ":" + port + "/" + path + "/" + "_oauth/token";
                    }
                }
            } else {
                database = null;
            }

            // Query keys are matched case-insensitively and values are stored as they appear,
            // without percent-decoding. Values already found in the path or user info take
            // precedence over the query.
            String query = url.getQuery();
            if (query != null) {
                String[] queryPaths = query.split("&");
                for (String queryPath : queryPaths) {
                    String[] values = queryPath.split("=");
                    switch (values[0].toLowerCase()) {
                        case "apiurl":
                            if (apiUrl == null) {
                                apiUrl = values[1];
                            }
                            break;
                        case "oauthtokenurl":
                            if (oAuthUrl == null) {
                                oAuthUrl = values[1];
                            }
                            break;
                        case "username":
                        case "loginid":
                        case "loginname":
                        case "login":
                        case "userid":
                        case "user":
                        case "id":
                            if (username == null) {
                                username = values[1];
                            }
                            break;
                        case "password":
                        case "pw":
                            if (password == null) {
                                password = values[1];
                            }
                            break;
                        case "databasename":
                        case "databaseid":
                        case "database":
                        case "db":
                            // The query fills the database only when neither the field nor the
                            // path gave one.
                            if (database == null || "".equals(database)) {
                                database = values[1];
                            }
                            break;
                        case "boxtracking":
                            // A flag key with no "=" yields an empty value, which is read as true
                            // below.
                            boxTracking = values.length > 1 ? values[1] : "";
                            break;
                        case "scancompletesound":
                            sCompleteSound = values.length > 1 ? values[1] : "";
                            break;
                        case "setlocationconfirmation":
                            setLocationConfirmation = values.length > 1 ? values[1] : "";
                            break;
                        case "donebyconfirmation":
                            doneByConfirmation = values.length > 1 ? values[1] : "";
                            break;
                    }
                }
            }

            if (apiUrl != null) {
                prefs.putString("serverURL", apiUrl);
            }
            if (oAuthUrl != null) {
                prefs.putString("oauthURL", oAuthUrl);
            }
            if (protocol != null) {
                prefs.putString("protocol", protocol);
            }
            if (username != null) {
                prefs.putString("loggedInID", username);
            }
            if (password != null) {
                prefs.putString("password", password);
            }
            if (host != null) {
                prefs.putString("host", host);
            }
            if (port != -1) {
                prefs.putInt("port", port);
            }

            if (path != null) {
                prefs.putString("path", path);
            }
            if (database != null) {
                prefs.putString("dbname", database);
            }
            // Exactly "on", "", "yes", "1" or "true" (case-sensitive) store true; any other value,
            // such as "off" or "True", stores false.
            if (boxTracking != null) {
                prefs.putBoolean("boxTracking",
                        boxTracking.equals("on") || boxTracking.equals("") ||
                                boxTracking.equals("yes") || boxTracking.equals("1") || boxTracking.equals("true"));
            }
            if (sCompleteSound != null) {
                prefs.putBoolean("scanSound",
                        sCompleteSound.equals("on") || sCompleteSound.equals("") ||
                                sCompleteSound.equals("yes") || sCompleteSound.equals("1") || sCompleteSound.equals("true"));
            }
            if (setLocationConfirmation != null) {
                prefs.putBoolean("locationConfirmation",
                        setLocationConfirmation.equals("on") || setLocationConfirmation.equals("") ||
                                setLocationConfirmation.equals("yes") || setLocationConfirmation.equals("1") || setLocationConfirmation.equals("true"));
            }
            if (doneByConfirmation != null) {
                prefs.putBoolean("doneByConfirmation",
                        doneByConfirmation.equals("on") || doneByConfirmation.equals("") ||
                                doneByConfirmation.equals("yes") || doneByConfirmation.equals("1") || doneByConfirmation.equals("true"));
            }
            // Callers also call apply() after this method returns.
            prefs.apply();


        } catch (MalformedURLException e) {
            // A URL that cannot be parsed writes nothing and never reaches apply(), so the stored
            // settings stay unchanged.
            e.printStackTrace();

        }
    }

}
