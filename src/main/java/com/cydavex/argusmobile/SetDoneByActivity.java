package com.cydavex.argusmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.cydavex.argusmobile.models.Barcode;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.Staff;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SetDoneByActivity class demonstrates the list of people (staff) that the application can
 * return to the main activity if the user selects a staff member. It displays a Loading bar
 * while it gets the list from the server.  It also does a barcode lookup for staff member.
 */
public class SetDoneByActivity extends AppCompatActivity {

    public ProgressBar progressBar;
    /**
     * Resource id of the active sort button; it sets the list order and the order restored after a
     * barcode lookup.
     */
    private int viewID;
    private SwipeRefreshLayout pullToRefresh;
    private IntentIntegrator qrScan;
    private EditText txtStaff;
    private final static String TAG = "SetDoneByActivity.java";

    /**
     * The onCreate method gets called when the activity gets called
     * @param savedInstanceState (Bundle) the saved state of the application
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogLevel.verbose(TAG,  "#### onCreate ####");
        // Keeps the keyboard closed on entry so the list is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_set_done_by);
        progressBar = findViewById(R.id.progressBar);

        // Load the pull down to refresh action for the list
        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            LogLevel.verbose(TAG,  "#### onRefresh - Callback ####");
            getStaff();
            // Clears the pull-down spinner at once rather than when getStaff's load ends.
            pullToRefresh.setRefreshing(false);
        });
        //Load the selected sort button and the staff list if they were saved in preferences.
        SharedPreferences shared = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        // With no saved choice, the list is sorted by initials.
        viewID = shared.getInt("selectedButton", R.id.initialsBtn);
        // The cached staff list is stored as a Set of JSON strings. If nothing is cached, the list
        // is loaded from the server.
        Set<String> allStaffStr = shared.getStringSet("Staff", null);
        if (allStaffStr != null) {
            ArrayList<Staff> allStaff = new ArrayList<>();
            try {
                LogLevel.info(TAG,  "Get staff list from saved data");
                for (String s : allStaffStr) {
                    JSONObject info = new JSONObject(s);
                    // Any missing field throws JSONException, which drops the whole cached list;
                    // setStaff is never reached.
                    UUID staffID = UUID.fromString(info.getString("id"));
                    String initial = info.getString("initial");
                    String name = info.getString("name");
                    String uri = info.getString("uri");
                    allStaff.add(new Staff(staffID, initial, name, uri));
                }
                Staff.setStaff(allStaff);
                // A Set has no order, so the cached staff must be sorted before they are shown.
                Staff.sortStaff(viewID, this);
                Staff.updateStaff(this);
                ListView list = findViewById(R.id.doneByList);
                // The tapped position is used directly as an index into Staff.staff, so the list
                // must show staff in Staff.staff's current order.
                list.setOnItemClickListener((AdapterView<?> parent, final View view, int position, long id) ->
                        returnIntent(position));
            } catch (JSONException e) {
                LogLevel.error(TAG,  "Unable to get saved staff data");
                e.printStackTrace();
            }
        } else {
            getStaff();
        }

        //Wires up the functionality of the cancel button
        Button buttonCancel = findViewById(R.id.cancelbtn);
        buttonCancel.setOnClickListener((View view) -> finish());

        //Sets up the scan button
        qrScan = new IntentIntegrator(this);
        qrScan.setOrientationLocked(false);
        qrScan.setDesiredBarcodeFormats(
                Collections.unmodifiableList(Arrays.asList(
                        "CODE_39",
                        "CODE_128",
                        "QR_CODE")));
        qrScan.setCaptureActivity(QRCaptureActivity.class);

        //Sets the initials search
        txtStaff = findViewById(R.id.txtStaffBarcode);
        txtStaff.setOnEditorActionListener((TextView view,int actionId, KeyEvent event) -> {
            LogLevel.verbose(TAG, "#### onEditorAction - Callback ####");
            // Platform editor action codes: 4 is the Send action and 0 is what a hardware Enter
            // key reports. Other actions are left to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                findStaffMember();
                return true;
            }
            return false;
        });
    }

    /**
     * getStaff will load the staff from the server
     */
    private void getStaff(){
        LogLevel.verbose(TAG, "#### getStaff ####");
        Staff.getStaff(this, viewID);
        //Add on onclick listener for the doneByList
        ListView list = findViewById(R.id.doneByList);
        list.setOnItemClickListener((AdapterView<?> parent, final View view, int position, long id) ->
                returnIntent(position));
    }

    /**
     * If the user scans the barcode of a staff member then get the staff member by the barcode.
     * Known to be called on an API GET call.
     * @param staffAttr is the barcode of the staff member scanned
     */
    private void getStaffByBarcode(final String staffAttr) {
        LogLevel.verbose(TAG, "#### getStaffByBarcode ####");
        final Barcode barcode = new Barcode(this, staffAttr);
        APIInterface sbApiInterface = new APIInterface() {
            @Override
            public void PreExecute() {
                // Locks every control while the lookup runs, so a tap or a second lookup cannot
                // act on the list mid-request.
                findViewById(R.id.txtStaffBarcode).setEnabled(false);
                findViewById(R.id.doneByList).setEnabled(false);
                findViewById(R.id.refreshDoneBy).setEnabled(false);
                findViewById(R.id.cancelbtn).setEnabled(false);
                findViewById(R.id.scanbtn).setEnabled(false);
                findViewById(R.id.initialsBtn).setEnabled(false);
                findViewById(R.id.fNameBtn).setEnabled(false);
                findViewById(R.id.lNameBtn).setEnabled(false);

            }
            @Override
            public void PostExecute(Object obj) {
                // A null response shows no alert and only unlocks the screen.
                if (obj != null) {
                    try {
                        //If we found a barcode in the json then use it to find the staff member
                        barcode.breakUpJSON((JSONObject) obj);
                        if (barcode.getBarcode() == null) {
                            Alerts.alertDialog(
                                    SetDoneByActivity.this,
                                    "Warning",
                                    "Barcode " + staffAttr + " was not recognized as a barcode or as initials.");
                        } else {
                            //First try to to get the staff member by lookupID
                            if (!binaryInitialSearch(barcode.getLookupID(), 0, Staff.staff.size() - 1)){
                                // Each known template gets its own message. Any other template
                                // gives no alert, and the user stays on this screen.
                                if ("Box".equals(barcode.getTemplateID())) {
                                    Alerts.alertDialog(SetDoneByActivity.this, "Warning",
                                            "Barcode " + staffAttr + " is not a staff barcode. It is the barcode for box " + barcode.getLookupID() + ".");
                                }
                                if ("LocationD".equals(barcode.getTemplateID())) {
                                    Alerts.alertDialog(SetDoneByActivity.this, "Warning",
                                            "Barcode " + staffAttr + " is not a staff barcode. It is the barcode for location " + barcode.getLookupID() + ".");
                                }
                                if ("Object".equals(barcode.getTemplateID())) {
                                    Alerts.alertDialog(SetDoneByActivity.this, "Warning",
                                            "Barcode " + staffAttr + " is not a staff barcode. It is the barcode for object " + barcode.getLookupID() + ".");
                                }
                                if ("Party".equals(barcode.getTemplateID())) {
                                    Alerts.alertDialog(SetDoneByActivity.this, "Warning",
                                            "Barcode " + staffAttr + " is not a staff barcode. It is the barcode for party " + barcode.getLookupID() + ".");
                                }
                                if ("Staff".equals(barcode.getTemplateID())) {
                                    Alerts.alertDialog(SetDoneByActivity.this, "Warning",
                                            "Barcode " + staffAttr + " is the barcode for staff member " +
                                                    barcode.getLookupID() +  ", but staff member " + barcode.getLookupID() + " was not found.");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        //The response could not be read as a barcode
                        Alerts.alertDialog(
                                SetDoneByActivity.this,
                                "Warning",
                                "Barcode " + staffAttr + " was not recognized as a barcode or as initials.");
                    }
                }
                // Puts the list back in the order the user picked after
                // findStaffMember sorted it by initials. Under initials sorting
                // nothing needs to change.
                if (viewID == findViewById(R.id.fNameBtn).getId()) {
                    Collections.sort(Staff.staff, Staff.fNameComparator);
                } else if (viewID == findViewById(R.id.lNameBtn).getId()) {
                    Collections.sort(Staff.staff, Staff.lNameComparator);
                }
                // Runs for every response, including a null one, so the controls are always
                // unlocked again.
                progressBar.setVisibility(View.INVISIBLE);
                findViewById(R.id.txtStaffBarcode).setEnabled(true);
                findViewById(R.id.doneByList).setEnabled(true);
                findViewById(R.id.refreshDoneBy).setEnabled(true);
                findViewById(R.id.cancelbtn).setEnabled(true);
                findViewById(R.id.scanbtn).setEnabled(true);
                findViewById(R.id.initialsBtn).setEnabled(true);
                findViewById(R.id.fNameBtn).setEnabled(true);
                findViewById(R.id.lNameBtn).setEnabled(true);
            }
        };
        Utils.callAPIFromURL(
                APICall.request_option.GET_RECORD,
                this,
                barcode.getBarcodeUrl(),
                progressBar,
                sbApiInterface);
    }

    /**
     * Finds the staff member by the entered initials, or else looks the entered value up as a
     * barcode.
     */
    private void findStaffMember() {
        LogLevel.verbose(TAG, "#### findStaffMember ####");
        String initial = txtStaff.getText().toString().trim();
        // Blank or whitespace-only input does nothing.
        if (initial.length() > 0) {

            // Binary search needs Staff.staff ordered by initials, so it is re-sorted first
            // whenever the list is shown in another order. A failed search sorts it back in
            // getStaffByBarcode; a match finishes the activity.
            if (viewID != findViewById(R.id.initialsBtn).getId()) {
                Collections.sort(Staff.staff, Staff.initialComparator);
            }
            // Upper-cased to match the upper-cased initials compared in binaryInitialSearch.
            if (!binaryInitialSearch(initial.toUpperCase(), 0, Staff.staff.size() - 1)) {
                getStaffByBarcode(initial);
            }
        }
    }

    /**
     * Search to find the staff member by initial.
     * @param initial is the initial of the staff member we are looking for
     * @param startIndex is the start index of the staff array
     * @param endIndex is the end index of the staff array
     */
    private boolean binaryInitialSearch(String initial, int startIndex, int endIndex) {
        LogLevel.verbose(TAG, "#### binaryInitialSearch ####");
        // Precondition: Staff.staff must be ordered the way upper-cased String.compareTo orders
        // initials, or matches are missed. An empty list gives endIndex -1 and returns false at
        // once.
        if (startIndex <= endIndex) {
            // Written as start + half the span so the sum cannot overflow. For example, start 4
            // and end 9 give mid 6.
            int mid = startIndex + ((endIndex - startIndex) / 2);
            String currInitial = Staff.staff.get(mid).getInitial().toUpperCase();
            if (initial.compareTo(currInitial) < 0){
               return binaryInitialSearch(initial, startIndex, mid - 1);
            } else if(initial.compareTo(currInitial) > 0){
               return binaryInitialSearch(initial, mid + 1, endIndex);
            } else if (initial.equals(currInitial)){
                // mid indexes the initials-sorted list; returnIntent finishes the activity.
                returnIntent(mid);
                return true;
            }
        }
        return false;
    }

    /**
     * refreshList handles the onclick event of the refresh button.
     * @param view is the refresh button
     */
    public void refreshList(View view) {
        LogLevel.verbose(TAG,  "#### refreshList ####");
        getStaff();
        // Passing the refresh button re-sorts by the existing viewID and leaves the sort choice
        // alone.
        sortList(view);
    }

    /**
     * scanForStaff handles the onclick event of the scan button
     * @param view is the scan button
     */
    public void scanForStaff(View view) {
        LogLevel.verbose(TAG,  "#### scanForStaff ####");
        SharedPreferences shared = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        // Beep follows the saved preference and defaults to on.
        qrScan.setBeepEnabled(shared.getBoolean(getString(R.string.prefScanSound), true));
        qrScan.initiateScan();
    }

    /**
     * the sortList method is called when the user presses the initials, firstName or lastName
     * buttons
     * @param view is the button pressed that dictates how the list is going to be sorted
     */
    public void sortList(View view) {
        LogLevel.verbose(TAG,  "#### sortList ####");
        //Set the default text color of the buttons depending on if the phone is in
        //dark mode.
        int txtColor;
        // Only an explicit light mode gets black text; night and undefined modes get white.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                txtColor = Color.BLACK;
                break;
            default:
                txtColor = Color.WHITE;
        }

        //Reset all the buttons
        Button initialsBtn = findViewById(R.id.initialsBtn);
        Button fNameBtn = findViewById(R.id.fNameBtn);
        Button lNameBtn = findViewById(R.id.lNameBtn);

        // The middle button uses a top-and-bottom border so it does not double the side borders of
        // its neighbours.
        initialsBtn.setBackgroundResource(R.drawable.border_color_tinted);
        fNameBtn.setBackgroundResource(R.drawable.border_color_tinted_top_bottom);
        lNameBtn.setBackgroundResource(R.drawable.border_color_tinted);
        initialsBtn.setTextColor(txtColor);
        fNameBtn.setTextColor(txtColor);
        lNameBtn.setTextColor(txtColor);

        //Once the buttons are reset set up the correct button to be sorted.
        if(findViewById(R.id.refreshDoneBy).getId() != view.getId()) {
            viewID = view.getId();
        }
        Staff.sortStaff(viewID, this);
        Staff.updateStaff(this);

        //Add on onclick listener for the doneByList
        ListView list = findViewById(R.id.doneByList);
        list.setOnItemClickListener((AdapterView<?> parent, final View view1, int position, long id) ->
                returnIntent(position));
    }

    /**
     * returnIntent is the onclick event for the list of staff that we get from the database.
     * @param index is the index of the staff member we are checking in or out to
     */
    public void returnIntent(int index) {
        LogLevel.verbose(TAG,  "#### returnIntent ####");
        //Sets up the connection to the main activity and gets the required data.
        Intent returnIntent = new Intent();
        // Echoes the caller's buttonID back so it can tell which field to fill; 0 if the caller
        // sent none.
        returnIntent.putExtra(getString(R.string.buttonID), getIntent().getIntExtra(getString(R.string.buttonID), 0));

        // An out-of-range index still returns RESULT_OK, but without the doneBy extra.
        if(index < Staff.staff.size()) {
            Staff staff = Staff.staff.get(index);
            returnIntent.putExtra(getString(R.string.doneBy), staff);
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * onActivityResult is the callback for the scan button
     * @param requestCode the activity being called
     * @param resultCode the resulting code from the requestCode
     * @param intent the bundle
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogLevel.verbose(TAG,  "#### onActivityResult ####");
        // Null means the result is not from the scanner, so it falls through to the default
        // handling.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // Null contents also covers the user backing out of the scanner.
            if(scanningResult.getContents() == null) {
                Toast.makeText(this, "Unable to connect to scanner", Toast.LENGTH_SHORT).show();
            } else if(SetDoneByActivity.isUrl(scanningResult.getContents())) {
                //If the qr code is a URL then take the url to the correct site.
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(scanningResult.getContents()));
                startActivity(browser);
            } else {
                //Find the staff member in the database or else return an alert
                txtStaff.setText(scanningResult.getContents());
                findStaffMember();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * isUrl will check if the scanned value is a url or not
     * @param  url is the string that we want to check is a url
     * @return true if url is a valid url and false if not.
     */
    public static boolean isUrl(String url) {
        LogLevel.verbose(TAG,  "#### isUrl ####");
        try{
            // toURI also rejects some strings that URL accepts. Any exception, such as plain
            // initials with no protocol, means not a URL.
            new URL(url).toURI();
            return true;
        }catch(Exception e){
            return false;
        }
    }
}
