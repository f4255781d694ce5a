/*
 * Shows the details of one box whose ID arrives in the fragment arguments. onCreateView binds
 * every label/value row, hides them all, and then getBoxDetails builds three REST search URLs from
 * the saved connection preferences. It sends the box, barcode and location-history requests, and
 * each response callback fills and reveals only the rows it has data for, so rows without data
 * stay hidden. The three requests share one progress bar: each shows it before its call and hides
 * it in its callback. The move button hands the box ID to a MoveFragment on the first tab, and
 * goBack removes this fragment.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class BoxFragment extends Fragment {

    /**
     * Shared by all three requests and null until onCreateView binds it, so the request callbacks
     * rely on the view having been created first.
     */
    private ProgressBar progressBar = null;

    /**
     * Read from the "boxID" argument in onCreateView, then spliced into every search URL and into
     * the move hand-off.
     */
    private String boxID;

    /**
     * Shows the raw ID while loading and is replaced by the box label/value row once the box
     * record arrives.
     */
    private TextView boxIDTextView;
    /**
     * Each data row is a label/value pair that starts hidden, and both halves are shown together
     * once the value is set.
     */
    private TextView boxLabel;
    private TextView boxValue;
    private TextView boxTypeLabel;
    private TextView boxTypeValue;
    private TextView contentLabel;
    private TextView contentValue;
    private TextView departmentLabel;
    private TextView departmentValue;
    private TextView previousLocationLabel;
    private TextView previousLocationValue;
    private TextView currentLocationLabel;
    private TextView currentLocationValue;
    private TextView permanentLocationLabel;
    private TextView permanentLocationValue;
    private TextView barcodeLabel;
    private TextView barcodeValue;

    private final String TAG = "BoxFragment.java";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreateView ####");
        View view = inflater.inflate(R.layout.fragment_box, container, false);
        Toolbar toolbar = view.findViewById(R.id.boxToolbar);
        progressBar = view.findViewById(R.id.boxDetailsBar);
        Button moveBoxButton = view.findViewById(R.id.moveBoxButton);
        boxIDTextView = view.findViewById(R.id.boxId);
        boxLabel = view.findViewById(R.id.boxLabel);
        boxValue = view.findViewById(R.id.boxValue);
        boxTypeLabel = view.findViewById(R.id.boxTypeLabel);
        boxTypeValue = view.findViewById(R.id.boxTypeValue);
        contentLabel = view.findViewById(R.id.contentLabel);
        contentValue = view.findViewById(R.id.contentValue);
        departmentLabel = view.findViewById(R.id.departmentLabel);
        departmentValue = view.findViewById(R.id.departmentValue);
        previousLocationLabel = view.findViewById(R.id.boxPreviousLabel);
        previousLocationValue = view.findViewById(R.id.boxPreviousValue);
        currentLocationLabel = view.findViewById(R.id.boxCurrentLabel);
        currentLocationValue = view.findViewById(R.id.boxCurrentValue);
        permanentLocationLabel = view.findViewById(R.id.boxPermanentLabel);
        permanentLocationValue = view.findViewById(R.id.boxPermanentValue);
        barcodeLabel = view.findViewById(R.id.boxBarcodeLabel);
        barcodeValue = view.findViewById(R.id.boxBarcodeValue);
        // Only the bare ID starts visible; each other row is revealed later by the callback that
        // receives its data.
        boxIDTextView.setVisibility(View.VISIBLE);
        boxLabel.setVisibility(View.GONE);
        boxValue.setVisibility(View.GONE);
        boxTypeLabel.setVisibility(View.GONE);
        boxTypeValue.setVisibility(View.GONE);
        contentLabel.setVisibility(View.GONE);
        contentValue.setVisibility(View.GONE);
        departmentLabel.setVisibility(View.GONE);
        departmentValue.setVisibility(View.GONE);
        previousLocationLabel.setVisibility(View.GONE);
        previousLocationValue.setVisibility(View.GONE);
        currentLocationLabel.setVisibility(View.GONE);
        currentLocationValue.setVisibility(View.GONE);
        permanentLocationLabel.setVisibility(View.GONE);
        permanentLocationValue.setVisibility(View.GONE);
        barcodeLabel.setVisibility(View.GONE);
        barcodeValue.setVisibility(View.GONE);
        int color;
        // Masking uiMode keeps only the night bits. Light mode tints the button icon black, while
        // night mode, undefined or any other value gets white.
        int nightModeFlags =
                getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_NO:
                color = Color.BLACK;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                color = Color.WHITE;
                break;
        }
        // setCompoundDrawableTintList exists only from API 23, so older devices keep the
        // drawable's own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            moveBoxButton.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
        toolbar.setTitle("Box");

        // requireArguments throws if the fragment was added without a bundle, and a missing
        // "boxID" key gives null.
        Bundle arguments = requireArguments();
        boxID = arguments.getString("boxID");
        boxIDTextView.setText(boxID);

        // Any referrer other than "searchTab", including none, hides the button; INVISIBLE keeps
        // its space in the layout.
        if (!"searchTab".equals(arguments.getString("referrer"))) {
            moveBoxButton.setVisibility(View.INVISIBLE);
        }

        moveBoxButton.setOnClickListener(v -> {
            moveBox();
        });

        // Get the box data.
        getBoxDetails();

        // The toolbar's navigation icon removes this fragment through goBack rather than popping a
        // back stack entry.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        return view;
    }

    private void getBoxDetails() {
        LogLevel.verbose(TAG, "#### getBoxDetails ####");

        // Get the box data.
        SharedPreferences argusPrefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        if (argusPrefs.contains("isLoggedIn")) {
            String protocol = argusPrefs.getString("protocol", null);
            String host = argusPrefs.getString("host", null);
            int port = argusPrefs.getInt("port", -1);
            String path = argusPrefs.getString("path", null);
            String database = argusPrefs.getString("dbname", null);
            String baseUrl = protocol + "://" + host + ":" + port;
            if (path != null) {
                baseUrl += "/" + path;
            }

            // Sorting by location date and then creation time, newest first, with page-size 1
            // means only the box record with the latest location entry comes back.
            String searchBoxURL = baseUrl + "/_rest/databases/" + database + "/templates/Box/search-result?command=BoxID=='" +
                    boxID + "'%20sortby%20Location1.LocnDt%20desc,%20Location1.DtTmCreated%20desc&fields=SystemKey,BoxID,BoxType" +
                    ".SystemKey,BoxType.BoxTypeTex,Department.CodeDesc,CurLocLink,PerLocLink,Location1.SystemKey,Content," +
                    "Notes,Descripti1&page=0&page-size=1";

            // Barcode records are matched on template 'Box' and a LookupId equal to the box ID;
            // only the first match is fetched.
            String searchBarcodeURL = baseUrl + "/_rest/databases/" + database + "/templates/Barcode/search-result?" +
                    "command=TemplateId%3D'Box'%20AND%20LookupId%3D%3D'" + boxID + "'&fields=SystemKey,LookupId," +
                    "TemplateId,Barcode&page=0&page-size=1";

            // Returns up to 50 location entries, newest first; getLocationHistory treats record 0
            // as the current location and scans from there for a permanent one.
            String locationHistoryURL = baseUrl + "/_rest/databases/" + database + "/templates/LocationD/search-result?" +
                    "command=Location1@Box.BoxID%3D%3D'" + boxID + "'%20sortby%20LocnDt%20desc,%20DtTmModifd%20desc&" +
                    "fields=SystemKey,DtTmCreated,LocationID,Box.SystemKey,LocationTy.SystemKey," +
                    "LocationTy.CodeDesc,DoneBy.SystemKey,DoneBy.Initials,DoneBy.Name,LocnDt&page=0&page-size=50";

            LogLevel.debug(TAG, "searchBoxUrl: " + searchBoxURL);
            LogLevel.debug(TAG, "searchBarcodeURL: " + searchBarcodeURL);
            LogLevel.debug(TAG, "locationHistoryUrl: " + locationHistoryURL);

            // Each request fills only its own rows, so none depends on another's result.
            SearchBoxById(searchBoxURL);
            getBarcode(searchBarcodeURL);
            getLocationHistory(locationHistoryURL);
        } else {
            // Without a saved login no request is sent and every detail row stays hidden.
            Alerts.alertDialog(requireActivity(), getString(R.string.error), getString(R.string.must_log_in));
        }
    }

    /**
     * Fetches the box record and fills the box, type, content and department rows.
     */
    private void SearchBoxById(String URL) {
        LogLevel.verbose(TAG, "#### SearchBoxById ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public <T> void PostExecute(T result) {
                JSONObject record = null;
                LogLevel.verbose(TAG, "#### SearchBoxById.PostExecute ####");
                progressBar.setVisibility(View.GONE);
                JSONObject responseObj = (JSONObject) result;
                try {
                    LogLevel.debug(TAG, "Data: " + responseObj);
                    // An empty result becomes an empty object. The box ID row is still shown, but
                    // every has() check below fails and those rows stay hidden.
                    if (responseObj.getJSONArray("records").length() < 1) {
                        record = new JSONObject();
                    } else {
                        record = responseObj.getJSONArray("records").getJSONObject(0);
                    }
                    boxValue.setText(boxID);
                    boxValue.setVisibility(View.VISIBLE);
                    boxLabel.setVisibility(View.VISIBLE);
                    boxIDTextView.setVisibility(View.GONE);
                    // Each field comes back as an array of objects, and the text shown is the
                    // "display" value of its first element.
                    if (record.has("BoxType.BoxTypeTex")) {
                        String boxType = record.getJSONArray("BoxType.BoxTypeTex").getJSONObject(0).getString("display");
                        boxTypeValue.setText(boxType);
                        boxTypeLabel.setVisibility(View.VISIBLE);
                        boxTypeValue.setVisibility(View.VISIBLE);
                    }
                    if (record.has("Content")) {
                        String content = record.getJSONArray("Content").getJSONObject(0).getString("display");
                        contentValue.setText(content);
                        contentValue.setVisibility(View.VISIBLE);
                        contentLabel.setVisibility(View.VISIBLE);
                    }
                    if (record.has("Department.CodeDesc")) {
                        String department = record.getJSONArray("Department.CodeDesc").getJSONObject(0).getString("display");
                        departmentValue.setText(department);
                        departmentLabel.setVisibility(View.VISIBLE);
                        departmentValue.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    LogLevel.error(TAG, "SearchBoxByID unable to parse JSON data.");
                }
            }
        };

        // requireActivity throws if the fragment is no longer attached, whereas the other two
        // requests skip the call in that case.
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), URL, progressBar, apiInterface);
    }

    /**
     * Fetches the box's barcode record and reveals the barcode row only when its display text is
     * non-empty.
     */
    private void getBarcode(String URL) {
        LogLevel.verbose(TAG, "#### getBarcode ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public <T> void PostExecute(T result) {
                progressBar.setVisibility(View.GONE);
                LogLevel.verbose(TAG, "#### getBarcode.PostExecute ####");
                JSONObject responseObj = (JSONObject) result;
                try {
                    LogLevel.debug(TAG, "Data: " + responseObj);
                    JSONObject recordObject;
                    if (responseObj.getJSONArray("records").length() < 1) {
                        recordObject = new JSONObject();
                    } else {
                        recordObject = responseObj.getJSONArray("records").getJSONObject(0);
                    }
                    // A missing Barcode field or an empty display value leaves the row hidden.
                    if (recordObject.has("Barcode")) {
                        String barcode = recordObject.getJSONArray("Barcode").getJSONObject(0).getString("display");
                        if (!barcode.equals("")) {
                            barcodeValue.setText(recordObject.getJSONArray("Barcode").getJSONObject(0).getString("display"));
                            barcodeLabel.setVisibility(View.VISIBLE);
                            barcodeValue.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    LogLevel.error(TAG, "searchBarcodeURL unable to parse JSON data.");
                }
            }
        };
        // When the fragment is detached no request is made and the progress bar is left untouched.
        if(getActivity() != null) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD, getActivity(), URL, progressBar, apiInterface);
        }
    }

    /**
     * Fetches the location history and fills the previous, current and permanent location rows
     * from it.
     */
    private void getLocationHistory(String URL) {
        LogLevel.verbose(TAG, "#### getLocationHistory ####");

        APIInterface apiInterface = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostExecute(Object result) {
                LogLevel.verbose(TAG, "#### getLocationHistory.PostExecute ####");
                try {
                    LogLevel.debug(TAG, "Data: " + result.toString());
                    int total = 0;
                    try {
                        // The server's total counts all location entries, including the current
                        // one, so the previous count is total minus 1. A total of 3 shows 2, while
                        // a total of 0 gives -1 and keeps the row hidden. A missing "total" key
                        // throws JSONException to the outer catch.
                        total = Integer.parseInt(((JSONObject) result).get("total").toString()) - 1;
                    } catch (NumberFormatException nfe) {
                        LogLevel.warn(TAG, "Unable to convert total to a number.");
                    }
                    if (total >= 0) {
                        previousLocationValue.setText(String.valueOf(total));
                        previousLocationLabel.setVisibility(View.VISIBLE);
                        previousLocationValue.setVisibility(View.VISIBLE);
                    }
                    JSONArray recordArray = (JSONArray) ((JSONObject) result).get("records");
                    if (recordArray.length() > 0) {
                        // Records are sorted newest first, so record 0 is the current location; an
                        // empty display string leaves that row hidden.
                        JSONObject currentLocationObj = (JSONObject) recordArray.get(0);
                        String CurrentLocation = ((JSONObject) ((JSONArray) currentLocationObj.get("LocationID"))
                                .get(0)).get("display").toString();
                        if (!"".equals(CurrentLocation)) {
                            currentLocationValue.setText(CurrentLocation);
                            currentLocationValue.setVisibility(View.VISIBLE);
                            currentLocationLabel.setVisibility(View.VISIBLE);
                        }
                        // Scanning starts at 0 because the current location may itself be the
                        // permanent one.
                        getPermanentLocation(recordArray, 0);
                    }
                } catch (JSONException e) {
                    LogLevel.error(TAG, "getLocationHistory unable to parse JSON data.");
                }
                // The bar is hidden after the try, so it clears on parse failures as well.
                progressBar.setVisibility(View.GONE);
            }
        };

        if(getActivity() != null) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD, getActivity(), URL, progressBar, apiInterface);
        }
    }

    /**
     * Walks the rows by recursion from index i until one whose location type display contains
     * "Permanent", then shows that row's location ID. The first match wins, and with no match the
     * row stays hidden. Depth is bounded by the record count, at most 50 here. Example: types
     * ["Temporary", "Permanent"] skip index 0 and show index 1's location. A row lacking either
     * key throws JSONException to the caller.
     */
    private void getPermanentLocation(JSONArray jsonArray, int i) throws JSONException {
        LogLevel.verbose(TAG, "#### getPermanentLocation:recursive ####");
        if (i < jsonArray.length()) {
            JSONObject currentRow = (JSONObject) jsonArray.get(i);
            String locationID = ((JSONObject) ((JSONArray) currentRow.get("LocationID")).get(0)).get("display").toString();
            String locationTy = ((JSONObject) ((JSONArray) currentRow.get("LocationTy.CodeDesc")).get(0)).get("display").toString();
            if (locationTy.contains("Permanent")) {
                permanentLocationValue.setVisibility(View.VISIBLE);
                permanentLocationLabel.setVisibility(View.VISIBLE);
                permanentLocationValue.setText(locationID);
            } else {
                getPermanentLocation(jsonArray, (i + 1));
            }
        }
    }

    /**
     * Selects the first tab, then passes the box ID to each MoveFragment in the parent manager and
     * calls its closeBoxFragment.
     */
    private void moveBox() {
        LogLevel.verbose(TAG, "#### moveBox ####");
        TabLayout tabs = requireActivity().findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabs.getTabAt(0);
        // getTabAt returns null when there is no tab at that index.
        if (tab != null) {
            tab.select();
        }
        List<Fragment> fragments = getParentFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Fragment.toString starts with the class's simple name, so this prefix test picks out
            // MoveFragment instances before the cast.
            String frag = fragment.toString();
            if(frag.startsWith("MoveFragment")) {
                MoveFragment moveFragment = (MoveFragment) fragment;
                moveFragment.handleDoneClickOnScanEditText(boxID);
                moveFragment.closeBoxFragment();
            }
        }
    }

    /**
     * The removal is committed asynchronously, so the fragment is gone only after the transaction
     * runs.
     */
    public void goBack() {
        LogLevel.verbose(TAG, "#### goBack ####");
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
