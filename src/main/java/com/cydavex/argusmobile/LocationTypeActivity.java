/*
 * Shows a pick list of location types and returns the chosen name and its ID to the calling
 * activity through setResult. The names come either from a string set cached in SharedPreferences
 * or, when no cache exists or the user refreshes, from a REST search whose callback rebuilds the
 * list and rewrites the cache. Three fields are shared across these paths: locations, position and
 * locationIDs. getPosition only finds the caller's "LocationType" extra after locations has been
 * filled. Choosing "None of the above" returns the setTypeButton string in place of a name.
 */
package com.cydavex.argusmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTypeActivity extends AppCompatActivity {

    private final String TAG = "LocationActivity.java";
    private ProgressBar progressBar;
    private Button cancel;
    private Button refresh;
    private ListView locationTypeList;

    /**
     * Sorted type names with "None of the above" appended last; null until the cache or the API
     * response fills it.
     */
    private ArrayList<String> locations;
    /**
     * Index in locations of the caller's "LocationType" extra, or -1; updateList and PostExecute
     * read it to preselect a row.
     */
    private int position;

    /**
     * Maps each display name to its SystemKey display value; restored from prefs and then merged
     * with each API load, so a load adds or overwrites entries but never removes any.
     */
    private HashMap<String, String> locationIDs = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreate ####");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_type);

        progressBar = findViewById(R.id.locationProgressBar);
        cancel = findViewById(R.id.cancelbtn);
        refresh = findViewById(R.id.refreshLocations);
        locationTypeList = findViewById(R.id.locationTypeList);

        SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            LogLevel.verbose(TAG, "#### onRefresh - Callback ####");
            // Reads the list currently shown; the refreshed list sets it again when it loads.
            position = getPosition();
            getLocations();
            pullToRefresh.setRefreshing(false);
        });

        SharedPreferences sharedPreferences = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        Set<String> savedLocations = sharedPreferences.getStringSet(getString(R.string.locations), null);
        // The default "" makes new JSONObject("") throw JSONException, so a first run falls into
        // the catch with an empty map.
        String locations_id = sharedPreferences.getString("locationIDs", "");

        try {
            JSONObject obj = new JSONObject(locations_id);
            Iterator<?> keys = obj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String locationID = (String) obj.get(key);
                locationIDs.put(key, locationID);
            }
        } catch (JSONException e) {
            // Drops any pairs already copied before the parse failed, so the map is never left
            // half-restored.
            locationIDs.clear();
        }

        if (savedLocations == null) {
            // locations is still null on this path, so this yields -1 until the API list loads.
            position = getPosition();

            getLocations();

            LogLevel.info(TAG, "Locations loaded from API call");
        } else {
            // A stored set has no order, so it is sorted first and the sentinel is appended after
            // the sort to keep it last, e.g. {"Office","Lab"} becomes ["Lab","Office","None of the
            // above"].
            locations = new ArrayList<>(savedLocations);
            Collections.sort(locations);
            locations.add("None of the above");

            position = getPosition();

            updateList(locations);
            LogLevel.info(TAG, "Locations reloaded from saved data");
        }

        // Finishing without setResult leaves the caller with RESULT_CANCELED and no extras.
        cancel.setOnClickListener((View v) -> finish());
    }


    /**
     * Linear scan for an exact match of the extra; returns -1 when there are no extras, no
     * "LocationType", no list yet or no match, and the first match on duplicates.
     */
    private int getPosition() {
        LogLevel.verbose(TAG, "#### getPosition ####");
        int index = -1;
        String type = null;

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            type = bundle.getString("LocationType");
        }

        if (type != null && locations != null) {
            for (int i = 0; i < locations.size(); i++) {
                if (type.equals(locations.get(i))) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }


    private void getLocations() {
        LogLevel.verbose(TAG, "#### getLocations ####");

        SharedPreferences sharedPreferences = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);

        /* Get saved data to make API call */
        String protocol = sharedPreferences.getString("protocol", null);
        String host = sharedPreferences.getString("host", null);
        int port = sharedPreferences.getInt("port", -1);
        String path = sharedPreferences.getString("path", null);
        String dbname = sharedPreferences.getString("dbname", null);

        String url = path == null ? protocol + "://" + host + ":" + port + "/_rest/databases/" + dbname +
                "/templates/LocType/search-result?command=Obsolete%3D%3D'no'&fields=SystemKey,CodeDesc&page=0&page-size=999999" :
                protocol + "://" + host + ":" + port + "/" + path + "/_rest/databases/" + dbname +
                        "/templates/LocType/search-result?command=Obsolete%3D%3D'no'&fields=SystemKey,CodeDesc&page=0&page-size=999999";

        // PreExecute locks the controls while the request is out; PostExecute unlocks them and
        // then rebuilds the list from the response.
        APIInterface callback = new APIInterface<JSONObject>() {

            @Override
            public void PreExecute() {
                LogLevel.verbose(TAG, "#### PreExecute ####");
                /* Whatever needs to happen before the response returns */

                /* Disable all button options */
                cancel.setEnabled(false);
                refresh.setEnabled(false);
                locationTypeList.setEnabled(false);
            }

            @Override
            public <T> void PostExecute(T response) {
                LogLevel.verbose(TAG, "#### PostExecute ####");
                LogLevel.debug(TAG, "Locations returned...");
                LogLevel.debug(TAG, response.toString());
                /* Parse data here in the response for insertion */

                /* Re-enable all button options */
                progressBar.setVisibility(View.GONE);
                cancel.setEnabled(true);
                refresh.setEnabled(true);
                locationTypeList.setEnabled(true);

                // A fresh list replaces the old one, so a refresh does not stack new names onto
                // old ones.
                locations = new ArrayList<>();
                try {
                    JSONObject returnObj = (JSONObject) response;
                    JSONArray records = returnObj.getJSONArray("records");
                    int length = records.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject rec = records.getJSONObject(i);
                        // Each field is an array whose first element's "display" holds the value;
                        // a missing field throws JSONException, which skips the rest, leaving the
                        // previous adapter on screen and the cache unchanged.
                        String location = rec.getJSONArray(getString(R.string.CodeDesc)).getJSONObject(0).getString("display");
                        String location_id = rec.getJSONArray("SystemKey").getJSONObject(0).getString("display");

                        locations.add(location);
                        locationIDs.put(location, location_id);
                    }

                    Collections.sort(locations);

                    // Saved before the sentinel is added, so the cache holds only real names and
                    // onCreate appends the sentinel itself; the HashSet also collapses duplicate
                    // names.
                    Set<String> locationSet = new HashSet<>(locations);
                    JSONObject location_ids = new JSONObject(locationIDs);

                    SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                    sharedPreferenceEditor.putStringSet(getString(R.string.locations), locationSet);
                    sharedPreferenceEditor.putString("locationIDs", location_ids.toString());
                    sharedPreferenceEditor.apply();

                    locations.add("None of the above");
                    // Recomputed now that locations holds the fresh names.
                    position = getPosition();

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(LocationTypeActivity.this, R.layout.listview_location_type, locations);

                    ListView lvLocationTypeMenu = findViewById(R.id.locationTypeList);

                    /* Set up the list view and highlight from last position if exists */
                    lvLocationTypeMenu.setAdapter(adapter);

                    // Preselect only when the caller's type was found; with -1 the list keeps its
                    // default choice mode.
                    if (position >= 0) {
                        lvLocationTypeMenu.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                        lvLocationTypeMenu.setSelection(position);
                        lvLocationTypeMenu.setItemChecked(position, true);
                    }

                    /* On selection, get the value of the item */
                    lvLocationTypeMenu.setOnItemClickListener((parent, v, pos, id) -> {
                        String selection = (String) parent.getItemAtPosition(pos);

                        // The substituted string is also the key for the ID lookup below.
                        if (selection.equals("None of the above")) {
                            selection = getString(R.string.setTypeButton);
                        }

                        /* Create an intent to return the selection to the caller */
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(getString(R.string.locationType), selection);  // Return the location type
                        returnIntent.putExtra("locationID", locationIDs.get(selection));

                        // Echoes back which button opened this screen (0 if none was sent), so the
                        // caller can route the result.
                        int buttonID = getIntent().getIntExtra(getString(R.string.buttonID), 0);
                        returnIntent.putExtra(getString(R.string.buttonID), buttonID);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Controls are disabled in PreExecute and the list is rebuilt in PostExecute.
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, this, url, progressBar, callback);
    }

    /**
     * Takes a View so it can act as a click handler; it recomputes position from the list shown
     * now before reloading.
     */
    public void refreshList(View v) {
        LogLevel.verbose(TAG, "#### refreshList ####");

        position = getPosition();

        getLocations();
    }

    /*
     * Updates the list view with the given locations.
     */
    private void updateList(ArrayList<String> list) {
        LogLevel.verbose(TAG, "#### updateList ####");
        // Same adapter, preselection and click handling as PostExecute, used when the list comes
        // from the cache.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listview_location_type, list);

        ListView lvLocationTypeMenu = findViewById(R.id.locationTypeList);

        /* Set up the list view and highlight from last position if exists */
        lvLocationTypeMenu.setAdapter(adapter);
        lvLocationTypeMenu.setActivated(true);

        if (position >= 0) {
            lvLocationTypeMenu.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            lvLocationTypeMenu.setSelection(position);
            lvLocationTypeMenu.setItemChecked(position, true);
        }

        /* On selection, get the value of the item */
        lvLocationTypeMenu.setOnItemClickListener((parent, v, pos, id) -> {
            String selection = (String) parent.getItemAtPosition(pos);

            // The sentinel is swapped for setTypeButton text before the ID lookup, exactly as in
            // PostExecute.
            if (selection.equals("None of the above")) {
                selection = getString(R.string.setTypeButton);
            }

            /* Create an intent to return the selection to the caller */
            Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.locationType), selection);  // Return the location type
            returnIntent.putExtra("locationID", locationIDs.get(selection));

            // Default 0 when the caller sent no button ID.
            int buttonID = getIntent().getIntExtra(getString(R.string.buttonID), 0);
            returnIntent.putExtra(getString(R.string.buttonID), buttonID);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });
    }
}
