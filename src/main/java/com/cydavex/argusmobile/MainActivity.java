/*
 * Hosts the app's four-tab screen (Move, Multi Move, Search, Settings) as a ViewPager kept in step
 * with a TabLayout, and launches the helper activities and the barcode scanner whose results it
 * routes back into the fragments' views. State is shared partly through fields (the chosen
 * employee, the two location types, the scan target view, the intro stage) and partly through the
 * "Argus_Prefs_Key" preferences file, which onCreate reads back. Each launch uses its own request
 * code, and onActivityResult dispatches on that code. It updates buttons or text fields found by
 * id, persists the change and notifies the matching fragment, found by the prefix of its toString.
 * A scan has to be started through one of the scanFor methods so that its result has a target
 * view.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cydavex.argusmobile.adapters.PagerAdapter;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.Staff;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.IntentIntegratorExtension;
import com.cydavex.argusmobile.utils.IntentResult;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity.java";

    /**
     * Scan beep setting used when the user has never saved a preference for it.
     */
    private final boolean DEFAULT_SOUND = true;
    /**
     * Private request codes for the location-type and done-by activities; all six request codes in
     * this class are distinct, so onActivityResult can tell which launch a result belongs to.
     */
    private final int LOCATION_TYPE_RETURN = 8458;
    private final int DONE_BY_RETURN = 9562;
    /**
     * Public scanner request codes: the first fills the server URL fields, the other three are
     * passed by the scanFor methods below.
     */
    public static final int SERVER_SCAN_RETURN = 3184;
    public static final int MOVE_SCAN_RETURN = 5570;
    public static final int NEW_LOCATION_SCAN_RETURN = 4653;
    public static final int CURRENT_LOCATION_SCAN_RETURN = 3585;

    /**
     * Employee credited with moves: restored from the "employee" JSON preference in onCreate,
     * replaced by the done-by result and null when none is chosen. Its initial is appended to both
     * done-by button labels.
     */
    private Staff doneBy;

    /**
     * Stages of the first-run guidance: SERVER_SCREEN after the welcome dialog, DONE once finished
     * or skipped, and MOVE_SCREEN is the stage in which selecting the Move tab shows the final
     * tip.
     */
    public enum Introduction {
        SERVER_SCREEN,
        MOVE_SCREEN,
        DONE
    }

    /**
     * Not persisted itself; the persisted counterpart is the introMessage boolean, which is
     * written false whenever this class sets the stage to DONE.
     */
    public Introduction intro;
    private TextView barcodeTextView; // receives result from activity launched for expected #_RETURN fields
    /**
     * Current location type label for each tab, seeded from preferences and passed to
     * LocationTypeActivity as its starting value.
     */
    private String moveLocation, multiMoveLocation;
    /**
     * Scanner launcher configured once in onCreate; its beep flag is set again from preferences
     * before every scan.
     */
    private IntentIntegratorExtension qrScan;

    // tab icons
    private int[] tabIcons = {
            R.drawable.single_move_arrow,
            R.drawable.multi_move_arrows,
            R.drawable.search,
            R.drawable.gear
    };

    /**
     * Builds the tabbed UI, restores saved state and decides whether to start the introduction.
     * The soft input mode is set before the layout is inflated so the keyboard starts hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreate ####");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        barcodeTextView = null;
        // A null location type here means none was saved.
        SharedPreferences sharedPrefs = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        moveLocation = sharedPrefs.getString("locationTypeBtn", null);
        multiMoveLocation = sharedPrefs.getString("locationTypeBtnMulti", null);
        // A missing "employee" key makes requireNonNull throw, and a malformed string or absent
        // field throws JSONException; both land in the catch and leave no employee. The fields
        // read match what the done-by result stores through Staff.toJSON.
        try { // load saved employee
            String employeeJSON = Objects.requireNonNull(sharedPrefs.getString("employee", null));
            JSONObject json = new JSONObject(employeeJSON);
            UUID id = UUID.fromString(json.getString("id"));
            String initial = json.getString("initial");
            String name = json.getString("name");
            String uri = json.getString("uri");
            doneBy = new Staff(id, initial, name, uri);
            LogLevel.info(TAG, "Found saved employee");
        }
        catch (JSONException | NullPointerException e) {
            doneBy = null;
            LogLevel.info(TAG, "No saved employee");
        }

        // create TabLayout
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tabs, icons and pages are linked only by index: tab i gets tabIcons[i], selecting it
        // shows page i, and index 3 is the page opened for server setup.
        tabLayout.addTab(tabLayout.newTab().setText("Move"));
        tabLayout.addTab(tabLayout.newTab().setText("Multi Move"));
        tabLayout.addTab(tabLayout.newTab().setText("Search"));
        tabLayout.addTab(tabLayout.newTab().setText("Settings"));

        // light/dark themed icons
        final int iconColor;
        // Inactive icon tint follows the night-mode bits of the configuration: dark grey on a
        // light theme, light grey otherwise, including when the mode is undefined.
        if (Configuration.UI_MODE_NIGHT_NO == (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            iconColor = Color.DKGRAY;
        }
        else {
            iconColor = Color.LTGRAY;
        }
        // Every icon is tinted inactive first, then tab 0 gets the link color directly, because
        // the selection listener is registered only further down and so never fires for the
        // initially selected tab.
        for (int i = 0; i < 4; i++) { // reset tab icons
            Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(tabIcons[i]);
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getIcon()).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); // set tab icons to inactive color
        }
        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setColorFilter(getResources().getColor(R.color.colorLink), PorterDuff.Mode.SRC_IN); // set first tab icon to active color

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL); // initialize TabLayout

        // set ViewPager with fragment adapter with 4 pages
        final ViewPager viewPager = findViewById(R.id.pager);
        // Page count is taken from the tab count, which is 4 at this point.
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // With four pages, a limit of 3 keeps every page alive, which lets findViewById on this
        // activity reach views in fragments that are not showing, such as the done-by buttons of
        // both move tabs.
        viewPager.setOffscreenPageLimit(3);

        // The two listeners keep pager and tabs in step both ways: swiping selects the tab, and
        // selecting a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LogLevel.verbose(TAG, "#### onTabSelected - Callback ####");

                viewPager.setCurrentItem(tab.getPosition());
                // set tab icon to active color
                Objects.requireNonNull(tab.getIcon()).setColorFilter(getResources().getColor(R.color.colorLink), PorterDuff.Mode.SRC_IN);

                // Final intro step: reaching the Move tab in MOVE_SCREEN ends the intro, saves
                // introMessage false so it is not repeated, and shows the usage tip once.
                if (tab.getPosition() == 0 && intro == Introduction.MOVE_SCREEN) {
                    intro = Introduction.DONE;
                    SharedPreferences.Editor editor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("introMessage", false);
                    editor.apply();
                    Alerts.alertDialog(MainActivity.this, "Tip", "Use the Move tab to move an object.\n\n" +
                            "Use the Multi Move tab to move the objects at a location.\n\n" +
                            "Use the Search tab to search the database.");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LogLevel.verbose(TAG, "#### onTabUnselected - Callback ####");
                // set tab icon to inactive color
                Objects.requireNonNull(tab.getIcon()).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                LogLevel.verbose(TAG, "#### onTabReselected - Callback ####");
            }
        });

        // initialize scanner
        qrScan = new IntentIntegratorExtension(this);
        qrScan.setOrientationLocked(false);
        qrScan.setDesiredBarcodeFormats(Collections.unmodifiableList(Arrays.asList("CODE_39", "CODE_128", "QR_CODE")));
        qrScan.setCaptureActivity(QRCaptureActivity.class);

        // An optional tabToSwitchTo extra opens a page at start; any value type works as long as
        // its toString is a decimal integer, otherwise parseInt throws.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            Object switchTab = extra.get("tabToSwitchTo");
            if (switchTab != null) {
                int tabNum = Integer.parseInt(switchTab.toString());
                viewPager.setCurrentItem(tabNum);
            }
        }
        // The intro is skipped if it was already finished or the isLoggedIn key exists with any
        // value, and introMessage is written false so later starts skip it too. Otherwise the
        // pager jumps to page 3, overriding any tabToSwitchTo page, and the welcome dialog asks
        // for the server.
        if (!sharedPrefs.getBoolean("introMessage", true) || sharedPrefs.contains(getString(R.string.isLoggedIn))) { // restrict introduction message
            intro = Introduction.DONE;
            SharedPreferences.Editor editor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
            editor.putBoolean("introMessage", false);
            editor.apply();
        }
        else { // show introduction message
            intro = Introduction.SERVER_SCREEN;
            // automatically switch to Server settings tab
            viewPager.setCurrentItem(3);
            Alerts.alertDialog(MainActivity.this, "Welcome to Argus Mobile!", "Please identify your Argus server.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogLevel.verbose(TAG, "#### onStart ####");
    }

    /**
     * Only RESULT_OK with a non-null intent is handled here; anything else goes to the superclass,
     * while an OK result with an unrecognized code is ignored. Views are looked up by id across
     * the whole activity, which works because every page stays instantiated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogLevel.verbose(TAG, "#### onActivityResult ####");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Width in density-independent pixels, truncated; 480 or less counts as narrow and selects
        // short labels. For example 1080 pixels at density 3.0 gives 360, narrow, while 1600 at
        // density 2.0 gives 800, wide.
        int widthDpi = (int) (width/metrics.density);

        // Only the four scan branches use this, and each of them does nothing when it is null.
        IntentResult scanningResult = IntentIntegratorExtension.parseActivityResultExtension(requestCode, resultCode, intent);

        if (RESULT_OK == resultCode && intent != null) {
            if (LOCATION_TYPE_RETURN == requestCode) {
                LogLevel.info(TAG, "Return to main activity from LocationTypeActivity");
                Bundle b = intent.getExtras();
                if (b != null) {
                    // The label comes back under the locationType key with its id under
                    // locationID, and the returned intent must also carry the buttonID extra,
                    // since it picks the button to update; an id of 0 finds no button.
                    String extra = b.getString(getString(R.string.locationType));
                    String id = b.getString("locationID");
                    if (extra != null) {
                        int btnId = intent.getIntExtra(getString(R.string.buttonID), 0);
                        Button btn = findViewById(btnId);
                        SharedPreferences.Editor editor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                        String btnText;
                        // On narrow screens the placeholder label is shortened for the multi-move
                        // button, and real types lose the word Location, so "Storage Location"
                        // becomes "Storage". Wide screens show the label unchanged.
                        if (widthDpi <= 480) {
                            if (extra.equalsIgnoreCase(getString(R.string.setTypeButton))) {
                                if (btnId == R.id.locationTypeBtnMulti) { // special case for narrow button text
                                    btnText = getString(R.string.setTypeButtonNarrow);
                                }
                                else {
                                    btnText = getString(R.string.setTypeButton);
                                }
                            }
                            else {
                                // strip "Location" from text if necessary
                                if (extra.contains("Location")) {
                                    btnText = extra.replace("Location", "").trim();
                                }
                                else {
                                    btnText = extra;
                                }
                            }
                        }
                        else { btnText = extra; }
                        btn.setText(btnText); // set button text

                        // set name field
                        if (btnId == R.id.locationTypeBtn) { // set Move Fragment button
                            // The unshortened label is kept in memory and in preferences; a
                            // placeholder label, in either width form, clears the saved type and
                            // id instead of storing them.
                            moveLocation = extra;
                            if (extra.equals(getString(R.string.setTypeButton)) || extra.equals(getString(R.string.setTypeButtonNarrow))) {
                                editor.remove("locationTypeBtn");
                                editor.remove("locationTypeID");
                            }
                            else {
                                editor.putString("locationTypeBtn", extra);
                                editor.putString("locationTypeID", id);
                            }
                            LogLevel.info(TAG, "Move fragment Location Type button set");
                        }
                        else if (btnId == R.id.locationTypeBtnMulti) { // set Multi-Move Fragment button
                            // Multi Move uses its own keys, locationTypeBtnMulti and
                            // locationTypeMultiId, spelled exactly like this, so the two tabs keep
                            // separate types.
                            multiMoveLocation = extra;
                            if (extra.equals(getString(R.string.setTypeButton)) || extra.equals(getString(R.string.setTypeButtonNarrow))) {
                                editor.remove("locationTypeBtnMulti");
                                editor.remove("locationTypeMultiId");
                            }
                            else {
                                editor.putString("locationTypeBtnMulti", extra);
                                editor.putString("locationTypeMultiId", id);
                            }
                            LogLevel.info(TAG, "Move fragment Location Type button set");
                        }

                        // View.getForeground exists from API 23, hence the version check; the
                        // foreground must be a TransitionDrawable for the cast, and a null one is
                        // skipped. It fades in over 200 ms and is then reversed over 700 ms,
                        // giving a brief flash.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // flash the button
                            TransitionDrawable transDrawable = (TransitionDrawable) btn.getForeground();
                            if (transDrawable != null) {
                                transDrawable.startTransition(200);
                                transDrawable.reverseTransition(700);
                            }
                        }
                        // apply writes in the background, so the in-memory fields set above are
                        // what goToLocationType reads next.
                        editor.apply();

                        // disable and enable Move and Multi-Move fragment buttons
                        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                            if (fragment.toString().startsWith("MoveFragment")) {
                                MoveFragment moveFragment = (MoveFragment)fragment;
                                moveFragment.disableAllButtons();
                                moveFragment.enabledAllButtons();
                            }
                            if (fragment.toString().startsWith("MultiMoveFragment")) {
                                MultiMoveFragment multiMoveFragment = (MultiMoveFragment)fragment;
                                multiMoveFragment.enableSetLocation();
                            }
                        }
                    }
                }
            }
            else if (DONE_BY_RETURN == requestCode) { // return to main activity from set employee activity
                LogLevel.info(TAG, "Return to main activity from SetDoneByActivity");
                // A null employee means the selection was cleared.
                Staff returnVal = intent.getParcelableExtra(getString(R.string.doneBy));
                Button btn = findViewById(R.id.doneByBtn); // move fragment done by button
                Button btnMulti = findViewById(R.id.doneByBtnMulti); // multi move fragment done by button
                SharedPreferences.Editor editor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                String btnText;
                // Clearing restores the width-dependent default label and drops both the saved
                // JSON and the saved label.
                if (returnVal == null) { // null return -> force default button label
                    if (widthDpi > 480) {
                        btnText = getString(R.string.doneByButton);
                    }
                    else {
                        btnText = getString(R.string.doneByButtonNarrow);
                    }
                    doneBy = null;
                    editor.remove("employee");
                    editor.remove(getString(R.string.doneBy));
                    LogLevel.info(TAG, "Done by button set to default");
                }
                else { // employee return -> force Done By label change and save new employee
                        // The label is the width-dependent prefix plus the initial, so "Done By "
                        // plus "AB" gives "Done By AB", or "By AB" when narrow. The label is saved
                        // under doneBy and the employee as JSON under employee, which onCreate
                        // reads back.
                        btnText = getDoneByText() +
                                returnVal.getInitial();
                        editor.putString(getString(R.string.doneBy), btnText);
                    doneBy = returnVal;
                    editor.putString("employee", returnVal.toJSON().toString());
                    LogLevel.info(TAG, "Done by button set to employee");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // flash the buttons
                        TransitionDrawable transDrawable = (TransitionDrawable) btn.getForeground();
                        TransitionDrawable transDrawableMulti = (TransitionDrawable) btnMulti.getForeground();
                        if (transDrawable != null) {
                            transDrawable.startTransition(200);
                            transDrawable.reverseTransition(700);
                        }
                        if (transDrawableMulti != null) {
                            transDrawableMulti.startTransition(200);
                            transDrawableMulti.reverseTransition(700);
                        }
                    }
                }
                // Both tabs' done-by buttons get the same text, so one employee is shared between
                // Move and Multi Move.
                btn.setText(btnText); // set Done By button text move fragment
                btnMulti.setText(btnText); // set Done By button text multi move fragment
                editor.apply();

                // disable and enable fragment buttons
                for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                    if (fragment.toString().startsWith("MoveFragment")) {
                        MoveFragment moveFragment = (MoveFragment)fragment;
                        moveFragment.disableAllButtons();
                        moveFragment.enabledAllButtons();
                    }
                    if (fragment.toString().startsWith("MultiMoveFragment")) {
                        MultiMoveFragment multiMoveFragment = (MultiMoveFragment)fragment;
                        multiMoveFragment.enableSetLocation();
                    }
                }
            }
            else if (SERVER_SCAN_RETURN == requestCode) { // return from server url QR scan
                LogLevel.info(TAG, "Return to main activity from Barcode Scanner");
                EditText urlEntry = findViewById(R.id.urlEntry);
                EditText databaseEntry = findViewById(R.id.databaseEntry);
                if (scanningResult != null) {
                    String scannedUrl = scanningResult.getContents();
                    SharedPreferences.Editor editor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                    // resetApp clears every preference and applies its own editor first; this
                    // editor, holding the scanned URL, is applied afterwards, so the URL lands in
                    // the freshly cleared file instead of being wiped.
                    resetApp();
                    ServerFragment.saveUrl(scannedUrl, "", editor);
                    editor.apply();
                    // The settings page is refreshed so it shows the reset values.
                    for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                        if (fragment.toString().startsWith("SettingsFragment")) {
                            ((SettingsFragment) fragment).refreshSettings();
                            break;
                        }
                    }

                    // Fields are filled from what saveUrl stored, falling back to the raw scan for
                    // the URL and to an empty database name. On API 23 and later both entry fields
                    // must have TransitionDrawable foregrounds, since these are used without a
                    // null check.
                    SharedPreferences sharedPrefs = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
                    urlEntry.setText(sharedPrefs.getString("oauthURL", scannedUrl));
                    databaseEntry.setText(sharedPrefs.getString("dbname", ""));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // flash the entry fields
                        TransitionDrawable transDrawableUrl = (TransitionDrawable) urlEntry.getForeground();
                        TransitionDrawable transDrawableDb = (TransitionDrawable) databaseEntry.getForeground();
                        transDrawableUrl.startTransition(200);
                        transDrawableDb.startTransition(200);
                        transDrawableUrl.reverseTransition(700);
                        transDrawableDb.reverseTransition(700);
                    }

                    // During the introduction a successful server scan goes straight on to the
                    // login step.
                    if (intro == Introduction.SERVER_SCREEN) {
                        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                            if (fragment.toString().startsWith("ServerFragment")) {
                                ServerFragment serverFragment = (ServerFragment) fragment;
                                serverFragment.gotoLogin();
                                break;
                            }
                        }
                    }
                }
            }
            else if (MOVE_SCAN_RETURN == requestCode) { // return from move QR scan
                // barcodeTextView was set by scanForMove before the scan. Plain codes are written
                // into it, and the Move fragment then handles them as if Done had been pressed in
                // that field. Text that passes isUrl is opened with ACTION_VIEW instead and never
                // reaches the field.
                if (scanningResult != null) {
                    if (!isUrl(scanningResult.getContents())) {
                        barcodeTextView.setText(scanningResult.getContents());

                        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                            if (fragment.toString().startsWith("MoveFragment")) {
                                MoveFragment moveFragment = (MoveFragment)fragment;
                                moveFragment.handleDoneClickOnScanEditText();
                                break;
                            }
                        }
                    }
                    else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(scanningResult.getContents()));
                        startActivity(browserIntent);
                    }
                }
            }
            else if (NEW_LOCATION_SCAN_RETURN == requestCode) { // return from Multi-Move new location QR scan
                // Same rule as the move scan; the multi-move fragment is handed the view that
                // scanForNewLocation chose.
                if (scanningResult != null) {
                    if (!isUrl(scanningResult.getContents())) {
                        barcodeTextView.setText(scanningResult.getContents());

                        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                            if (fragment.toString().startsWith("MultiMoveFragment")) {
                                MultiMoveFragment multiMoveFragment = (MultiMoveFragment)fragment;
                                multiMoveFragment.setNewLocationField(barcodeTextView);
                                break;
                            }
                        }
                    }
                    else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(scanningResult.getContents()));
                        startActivity(browserIntent);
                    }
                }
            }
            else if (CURRENT_LOCATION_SCAN_RETURN == requestCode) { // return from Multi-Move current location QR scan
                // Likewise for the current-location field chosen by scanForCurrentLocation.
                if (scanningResult != null) {
                    if (!isUrl(scanningResult.getContents())) {
                        barcodeTextView.setText(scanningResult.getContents());

                        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                            if (fragment.toString().startsWith("MultiMoveFragment")) {
                                MultiMoveFragment multiMoveFragment = (MultiMoveFragment)fragment;
                                multiMoveFragment.setCurrentLocationField(barcodeTextView);
                                break;
                            }
                        }
                    }
                    else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(scanningResult.getContents()));
                        startActivity(browserIntent);
                    }
                }
            }
        }
        else super.onActivityResult(requestCode, resultCode, intent);
    }

    // checks if a string is a valid url form
    public static boolean isUrl(String s)
    {
        LogLevel.verbose(TAG, "#### isUrl ####");

        try
        {
            // A string counts only if java.net.URL accepts it, which needs a protocol it knows
            // such as http, and toURI then accepts its syntax. Any exception, including one from a
            // null input, gives false, so a code like OBJ-0042 with no protocol is not a URL.
            new URL(s).toURI();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Prefix for the done-by label; it ends in a space so the initial can follow, and uses the
     * same 480 dp cut-off as the labels in onActivityResult and resetApp.
     */
    private String getDoneByText() {
        LogLevel.verbose(TAG, "#### getDoneByText ####");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int widthDpi = (int) (width/metrics.density);

        if (widthDpi > 480) { return "Done By "; }
        else { return "By "; }
    }

    // actions for Move fragment set location type button
    public void goToLocationTypeMove(View v) {
        LogLevel.verbose(TAG, "#### goToLocationTypeMove - call from Move fragment ####");
        // Passes the Move tab's current type as the chooser's starting value.
        goToLocationType(v, moveLocation);
    }

    // actions for Multi-Move fragment set location type button
    public void getGoToLocationTypeMulti(View v) {
        LogLevel.verbose(TAG, "#### getGoToLocationTypeMulti - call from Multi-Move fragment ####");
        // Passes the Multi Move tab's own type, kept apart from the Move tab's.
        goToLocationType(v, multiMoveLocation);
    }

    // actions for Move and Multi-Move fragment set location type button
    private void goToLocationType(View v, String locationType) {
        LogLevel.verbose(TAG, "#### goToLocationType - call from Move and Multi-Move fragments ####");
        SharedPreferences sharedPrefs = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        // Being logged in means only that the isLoggedIn key exists; otherwise an error dialog is
        // shown and nothing is launched. The clicked button's id goes with the request so the
        // result can relabel that button.
        if (sharedPrefs != null && sharedPrefs.contains(getString(R.string.isLoggedIn))) { // must be logged in
            Intent intent = new Intent(this, LocationTypeActivity.class);
            intent.putExtra(getString(R.string.buttonID), v.getId());
            intent.putExtra("LocationType", locationType);
            startActivityForResult(intent, LOCATION_TYPE_RETURN);
        }
        else { Alerts.alertDialog(this, getString(R.string.error), getString(R.string.must_log_in)); }
    }

    // actions for Move and Multi-Move fragment done by button
    public void goToDoneBy(View v) {
        LogLevel.verbose(TAG, "#### goToDoneBy - call from Move and Multi-Move fragments ####");
        SharedPreferences sharedPrefs = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(getString(R.string.isLoggedIn))) { // must be logged in
            Intent intent = new Intent(this, SetDoneByActivity.class);
            intent.putExtra(getString(R.string.buttonID), v.getId());
            // Passed even when null; a null employee coming back in the result clears the
            // selection.
            intent.putExtra("Staff", doneBy);
            startActivityForResult(intent, DONE_BY_RETURN);
        }
        else { Alerts.alertDialog(this, getString(R.string.error), getString(R.string.must_log_in)); }
    }

    // actions for Move fragment scan button
    public void scanForMove(View unused) {
        LogLevel.verbose(TAG, "#### scanForMove - call from Move fragment ####");
        // The target view is chosen before the scan, and onActivityResult writes into whatever
        // barcodeTextView holds when a result arrives, so only one scan should be outstanding at a
        // time.
        barcodeTextView = findViewById(R.id.moveScanField);
        SharedPreferences s = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        // Beep follows the scan-sound preference and is on when it was never set.
        qrScan.setBeepEnabled(s.getBoolean(getString(R.string.prefScanSound), DEFAULT_SOUND));
        qrScan.initiateScan(MOVE_SCAN_RETURN);
    }

    // actions for Multi-Move fragment new location button
    public void scanForNewLocation(View unused) {
        LogLevel.verbose(TAG, "#### scanForNewLocation - call from Multi-Move fragment ####");
        // The new-location field becomes the scan target for NEW_LOCATION_SCAN_RETURN.
        barcodeTextView = findViewById(R.id.txtNewLocation);
        SharedPreferences s = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        qrScan.setBeepEnabled(s.getBoolean(getString(R.string.prefScanSound), DEFAULT_SOUND));
        qrScan.initiateScan(NEW_LOCATION_SCAN_RETURN);
    }

    // actions for Multi-Move fragment current location button
    public void scanForCurrentLocation(View unused) {
        LogLevel.verbose(TAG, "#### scanForCurrentLocation - call from Multi-Move fragment ####");
        // The current-location field becomes the scan target for CURRENT_LOCATION_SCAN_RETURN.
        barcodeTextView = findViewById(R.id.txtCurrentLocation);
        SharedPreferences s = getSharedPreferences(getString(R.string.prefSettings), Context.MODE_PRIVATE);
        qrScan.setBeepEnabled(s.getBoolean(getString(R.string.prefScanSound), DEFAULT_SOUND));
        qrScan.initiateScan(CURRENT_LOCATION_SCAN_RETURN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // updates the Done By labels and the tab layout for the new configuration
        LogLevel.verbose(TAG, "#### onConfigurationChanged ####");

        super.onConfigurationChanged(newConfig);
        Button btn = findViewById(R.id.doneByBtn);
        Button btnMulti = findViewById(R.id.doneByBtnMulti);
        // Labels are rebuilt only when an employee is chosen and both buttons exist; otherwise the
        // current text stays.
        if (doneBy != null && btn != null && btnMulti != null) {
            String doneByText = getDoneByText() +
                    doneBy.getInitial();
            btn.setText(doneByText);
            btnMulti.setText(doneByText);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int widthDpi = (int) (width/metrics.density);

        TextView introText = findViewById(R.id.textView2);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Landscape or a wide screen puts icon and label side by side and shows textView2; narrow
        // portrait stacks them and hides it. A narrow screen with undefined orientation changes
        // neither.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || widthDpi > 480) {
            tabLayout.setInlineLabel(true);
            if (introText != null) introText.setVisibility(View.VISIBLE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            tabLayout.setInlineLabel(false);
            if (introText != null) introText.setVisibility(View.GONE);
        }
    }

    /**
     * Wipes the whole preferences file, including login, server and employee entries, then writes
     * true under a fixed list of keys and resets the visible location-type labels and the Move
     * done-by label. The doneBy, moveLocation and multiMoveLocation fields keep their values.
     */
    public void resetApp() {
        SharedPreferences.Editor editor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
        editor.clear(); // reset everything
        editor.putBoolean("moveScanField", true);
        editor.putBoolean("objlbl", true);
        editor.putBoolean("objNamelbl", true);
        editor.putBoolean("locationlbl", true);
        editor.putBoolean("clearBtn", true);
        editor.putBoolean("infoBtn", true);
        editor.putBoolean("tagBtn", true);
        editor.putBoolean("objImgView", true);
        editor.putBoolean("recyclerView", true);
        editor.putBoolean("txtNewLocation", true);
        editor.putBoolean("txtCurrentLocation", true);
        editor.putBoolean("txtObjectID", true);
        editor.apply();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int widthDpi = (int) (width/metrics.density);

        String doneByText;
        String setTypeText;
        // Literal labels chosen by the same 480 dp cut-off; the done-by label has no trailing
        // space because no initial follows it.
        if (widthDpi > 480) {
            doneByText = "Done By";
            setTypeText = "Set Location Type";
        }
        else {
            doneByText = "By";
            setTypeText = "Set Type";
        }

        Button locationTypeBtn = findViewById(R.id.locationTypeBtn);
        Button locationTypeBtnMulti = findViewById(R.id.locationTypeBtnMulti);
        if (locationTypeBtn != null)  locationTypeBtn.setText(setTypeText);
        if (locationTypeBtnMulti != null) locationTypeBtnMulti.setText(setTypeText);
        Button doneByBtn = findViewById(R.id.doneByBtn);
        if (doneByBtn != null) doneByBtn.setText(doneByText);
    }
}
