/*
 * Drives a search screen that queries a REST search-result endpoint for either objects or boxes
 * and lists the hits in a RecyclerView. The two search modes share one pair of text fields, one
 * match label and one move button, so setObjects and setBoxes swap per-mode copies of their
 * contents in and out whenever the segmented control changes position. A search goes from the
 * search button or keyboard action through searchObject, which first catches local LOG= commands.
 * It then reaches doSearch, which builds the URL and passes it to Utils.callAPIFromURL with
 * objectIn or boxIn as the callback that fills the matching adapter. Box mode is offered only
 * while the box-tracking preference is on; onResume re-reads that preference and forces object
 * mode when it is off. The move button passes the ID in its label to any MoveFragment in the
 * parent fragment manager.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.material.tabs.TabLayout;
import com.cydavex.argusmobile.adapters.BoxResultsAdapter;
import com.cydavex.argusmobile.adapters.ObjectResultsAdapter;
import com.cydavex.argusmobile.models.Box;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.ObjectResult;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Tag for the verbose and debug log lines written from this fragment.
     */
    private final String TAG = "SearchFragment.java";
    /**
     * Second segment of segmentedButtonGroup; its label is set to the box-search string only while
     * box tracking is enabled, and onResume blanks it otherwise.
     */
    SegmentedButton searchBoxes;
    private TextView lblObject;
    private EditText txtObjectID;
    private TextView lblSynopsis;
    private EditText txtSynopsis;
    private Button buttonSearchObject;
    private Button buttonClearObjectSearch;
    private TextView matchesLabel;
    private Button searchMoveButton;
    private RecyclerView recyclerView;
    /**
     * Both adapters are created in onCreateView, and setObjects and setBoxes swap them into the
     * one recyclerView, so the adapter that is not attached keeps its rows for when its tab
     * returns.
     */
    private ObjectResultsAdapter objectAdapter = null;
    private BoxResultsAdapter boxAdapter = null;
    /**
     * Backing lists handed to the two adapters at creation; the callbacks add and clear rows
     * through the adapter methods, not on these lists directly.
     */
    private final ArrayList<ObjectResult> objectResultList = new ArrayList<>();
    private final ArrayList<Box> boxResultList = new ArrayList<>();
    private ProgressBar progressBar = null;
    private SegmentedButtonGroup segmentedButtonGroup;
    /**
     * Saved text for the tab that is off screen: the objectID, synopsis and objectMatch values
     * hold the objects tab while boxes are shown, and the boxID, content and boxMatch values hold
     * the boxes tab while objects are shown.
     */
    private String objectIDValue = "";
    private String synopsisValue = "";
    private String boxIDValue = "";
    private String contentValue = "";
    private String objectMatchValue = "";
    private String boxMatchValue = "";
    /**
     * Saved move-button labels per tab; an empty string means the button is hidden when that tab
     * is shown again.
     */
    private String moveObjectText = "";
    private String moveBoxText = "";

    /**
     * Callback for object searches: PreExecute locks the inputs and shows the spinner before the
     * request, and PostExecute unlocks them and turns the JSON reply into ObjectResult rows.
     */
    APIInterface<JSONObject> objectIn = new APIInterface<JSONObject>() {
        @Override
        public void PreExecute() {
            disableAllButtons();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public <T> void PostExecute(T result) {
            LogLevel.verbose(TAG, "#### doSearch.PostExecute ####");
            progressBar.setVisibility(View.GONE);
            enableAllButtons();

            // The reply is expected to hold an integer total and a records array whose items carry
            // ObjectID and Synopsis arrays, each read from the display field of its first element.
            // A JSONException or a null result stops the parse with only a stack trace, keeping
            // whatever rows were added so far.
            try {
                JSONObject jsonObject = (JSONObject) result;
                LogLevel.debug(TAG, "Data: " + jsonObject);
                int total = jsonObject.getInt("total");
                enableButton(buttonClearObjectSearch);
                if (total == 0) {
                    matchesLabel.setText(requireActivity().getString(R.string.no_matches));
                } else {
                    // Example: total 1 gives "1 match", total 37 gives "37 matches".
                    String matchText = total == 1 ? " match" : " matches";
                    matchesLabel.setText(String.format("%s%s", total, matchText));
                    JSONArray jsonArray = jsonObject.getJSONArray("records");
                    // The request asks for page-size 100, so with a total of 250 the label still
                    // reads 250 matches while the toast explains that only 100 rows appear.
                    if (total > 100) {
                        Toast.makeText(requireActivity(), "Only the first 100 matching objects are shown. ", Toast.LENGTH_LONG).show();
                    }
                    // Stops at the end of the returned array or at index 100, whichever comes
                    // first, so at most 100 rows are added even if more records arrive.
                    for (int i = 0; i < jsonArray.length() && i != 100; i++) {
                        JSONObject joRec = (JSONObject) jsonArray.get(i);
                        JSONArray jaObject = joRec.getJSONArray("ObjectID");
                        JSONArray jaSynopsis = joRec.getJSONArray("Synopsis");
                        JSONObject joObjectID = jaObject.getJSONObject(0);
                        JSONObject joSynopsis = jaSynopsis.getJSONObject(0);
                        String sArgusID = joObjectID.getString("display");
                        String sSynopsis = joSynopsis.getString("display");
                        objectAdapter.addObject(new ObjectResult(sArgusID, sSynopsis));
                        objectAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException | NullPointerException jsonException) {
                jsonException.printStackTrace();
            }
        }
    };
    /**
     * Box counterpart of objectIn, with the same locking, match label and 100-row cap, but each
     * record is read from its BoxID and Content arrays and added to boxAdapter.
     */
    APIInterface<JSONObject> boxIn = new APIInterface<JSONObject>() {
        @Override
        public void PreExecute() {
            disableAllButtons();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public <T> void PostExecute(T result) {
            LogLevel.verbose(TAG, "#### doSearch.PostExecute ####");
            progressBar.setVisibility(View.GONE);
            enableAllButtons();

            try {
                JSONObject jsonObject = (JSONObject) result;
                LogLevel.debug(TAG, "Data: " + jsonObject);
                int total = jsonObject.getInt("total");
                enableButton(buttonClearObjectSearch);
                if (total == 0) {
                    matchesLabel.setText(requireActivity().getString(R.string.no_matches));
                } else {
                    String matchText = total == 1 ? " match" : " matches";
                    matchesLabel.setText(String.format("%s%s", total, matchText));
                    JSONArray jsonArray = jsonObject.getJSONArray("records");
                    if (total > 100) {
                        Toast.makeText(requireActivity(), "Only the first 100 matching objects are shown. ", Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < jsonArray.length() && i != 100; i++) {
                        JSONObject joRec = (JSONObject) jsonArray.get(i);
                        JSONArray jaBox = joRec.getJSONArray("BoxID");
                        JSONArray jaContent = joRec.getJSONArray("Content");
                        JSONObject joBoxID = jaBox.getJSONObject(0);
                        JSONObject joContent = jaContent.getJSONObject(0);
                        String sBoxID = joBoxID.getString("display");
                        String sContent = joContent.getString("display");
                        boxAdapter.addBox(new Box(sBoxID, sContent));
                        boxAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException | NullPointerException jsonException) {
                jsonException.printStackTrace();
            }
        }
    };

    /**
     * Binds the views, wires the listeners and adapters, and applies the box-tracking preference.
     * onResume runs after this and applies the preference again, so a change made while the screen
     * was away takes effect on return.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        LogLevel.verbose(TAG, "#### onCreateView ####");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        recyclerView = view.findViewById(R.id.objectResultsRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        lblObject = view.findViewById(R.id.objectIDlbl);
        txtObjectID = view.findViewById(R.id.txtObjectID);
        lblSynopsis = view.findViewById(R.id.synopsis);
        txtSynopsis = view.findViewById(R.id.txtsynopsis);
        buttonSearchObject = view.findViewById(R.id.buttonSearchObject);
        matchesLabel = view.findViewById(R.id.matcheslbl);
        progressBar = view.findViewById(R.id.searchObjectProgressBar);
        searchMoveButton = view.findViewById(R.id.searchMoveObjectButton);
        buttonClearObjectSearch = view.findViewById(R.id.buttonClearObjectSearch);
        segmentedButtonGroup = view.findViewById(R.id.searchObjectsOrBoxes);
        searchBoxes = view.findViewById(R.id.searchBoxes);
        // The box-tracking preference defaults to false, so box mode stays off until it has been
        // stored as true.
        SharedPreferences sharedPreferences =
                requireActivity().getSharedPreferences(
                        "Argus_Prefs_Key", Context.MODE_PRIVATE);
        boolean boxTrackEnabled = sharedPreferences.getBoolean(
                getString(R.string.prefBoxTracking), false);

        // Every non-EditText view under the root layout hides the soft keyboard when touched; see
        // touchOutsideKeyboard.
        View rootView = view.findViewById(R.id.search_layout);
        touchOutsideKeyboard(rootView);

        //set move button icon color based on dark/light mode
        int mode = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        int iconColor;
        // Any night mode other than UI_MODE_NIGHT_NO, including an undefined one, gets the white
        // icon.
        if (mode == Configuration.UI_MODE_NIGHT_NO) {
            iconColor = Color.BLACK;
        } else {
            iconColor = Color.WHITE;
        }
        // Compound drawable tint lists need API 23, so older devices keep the drawable's own
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            searchMoveButton.setCompoundDrawableTintList(ColorStateList.valueOf(iconColor));
        }

        // Both the button and the keyboard action pass only the ID field's text; searchObject uses
        // it to spot LOG= commands, and doSearch reads both fields itself.
        buttonSearchObject.setOnClickListener(v -> searchObject(txtObjectID.getText().toString()));

        buttonClearObjectSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the objects tab and any other position the boxes tab, the same
                // rule used throughout the fragment.
                int currentPosition = segmentedButtonGroup.getPosition();
                if (currentPosition == 0) {
                    clearObject();
                } else {
                    clearBox();
                }
            }
        });

        // One watcher serves both fields, so an edit in either one runs the upper-casing and the
        // button-state check again.
        TextWatcher validatorWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogLevel.verbose(TAG, "#### scanEditText.onTextChanged - callback ####");

                // Upper-cases the ID field whichever field changed. setText fires this watcher
                // again, but the second pass sees text that already equals its upper case, so it
                // stops after one round. The cursor is moved to the end because setText resets it.
                String txt = txtObjectID.getText().toString();
                String upperCaseTxt = txt.toUpperCase();
                if (!txt.equals(upperCaseTxt)) {
                    txtObjectID.setText(upperCaseTxt);
                    txtObjectID.setSelection(txtObjectID.length());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Search and clear are enabled while either field has non-blank text; for example,
                // a synopsis of "cable" with an empty ID still enables both, and whitespace alone
                // counts as empty.
                if (txtObjectID.getText().toString().trim().length() > 0 || txtSynopsis.getText().toString().trim().length() > 0) {
                    enableButton(buttonSearchObject);
                    enableButton(buttonClearObjectSearch);
                } else {
                    disableButton(buttonSearchObject);
                    disableButton(buttonClearObjectSearch);
                }
            }
        };
        txtObjectID.addTextChangedListener(validatorWatcher);
        txtSynopsis.addTextChangedListener(validatorWatcher);

        TextView.OnEditorActionListener mListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives with a KeyEvent and is taken on key down only, so the
                // matching key up does not search a second time. A soft-keyboard search arrives as
                // IME_ACTION_SEARCH and its event may be null, hence the null check.
                if (((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) || (EditorInfo.IME_ACTION_SEARCH == actionId)) {

                    searchObject(txtObjectID.getText().toString());

                    Utils.hideSoftKeyboard(getActivity());
                    // Returning true consumes the action so the IME does not apply its default
                    // handling as well.
                    return true;
                }
                return false;
            }
        };

        txtObjectID.setOnEditorActionListener(mListener);
        txtSynopsis.setOnEditorActionListener(mListener);

        // The move button acts on whichever tab is showing when it is tapped.
        searchMoveButton.setOnClickListener(v -> {
            if (segmentedButtonGroup.getPosition() == 0) {
                moveObject();
            } else {
                moveBox();
            }
        });

        // The adapters must exist before the position listener below or the setObjects and
        // setBoxes calls can run, since those attach them to the recycler.
        objectAdapter = new ObjectResultsAdapter(requireActivity(), objectResultList, this);

        boxAdapter = new BoxResultsAdapter(requireActivity(), boxResultList, this);

        // Switching segments saves the outgoing tab's field text, match label and move text, then
        // restores the incoming tab's.
        segmentedButtonGroup.setOnPositionChangedListener(position -> {
            if (position == 0) {
                setObjects();
            } else {
                setBoxes();
            }
        });

        // With tracking enabled, the current segment is applied at once so the labels, hints and
        // adapter match it. With tracking off, nothing here attaches an adapter; onResume, which
        // follows, handles that case.
        int currentPosition = segmentedButtonGroup.getPosition();
        if (boxTrackEnabled) {
            searchBoxes.setText(getString(R.string.searchBoxes));
            segmentedButtonGroup.setEnabled(true);
            if (currentPosition == 0) {
                setObjects();
            } else {
                setBoxes();
            }
        } else {
            segmentedButtonGroup.setEnabled(false);
        }

        return view;
    }

    /**
     * Re-reads the box-tracking preference on every resume. When it is on, the box segment is
     * labelled and enabled. When it is off, the screen is forced back to objects mode and the
     * segmented control is locked.
     */
    @Override
    public void onResume() {
        LogLevel.verbose(TAG, "#### onResume ####");
        super.onResume();
        SharedPreferences sharedPreferences =
                requireActivity().getSharedPreferences(
                        "Argus_Prefs_Key", Context.MODE_PRIVATE);
        boolean boxTrackEnabled = sharedPreferences.getBoolean(
                getString(R.string.prefBoxTracking), false);
        int currentPosition = segmentedButtonGroup.getPosition();
        if (boxTrackEnabled) {
            searchBoxes.setText(getString(R.string.searchBoxes));
            segmentedButtonGroup.setEnabled(true);
        } else {
            // Already on objects: the visible fields are first copied into the object slots, so
            // setObjects, which writes those slots back into the fields, leaves the typed text
            // unchanged. clearBox at position 0 only resets the saved box values.
            if (currentPosition == 0) {
                objectIDValue = txtObjectID.getText().toString();
                synopsisValue = txtSynopsis.getText().toString();
                objectMatchValue = matchesLabel.getText().toString();
                clearBox();
                setObjects();
            } else {
                // On the boxes tab, order matters: clearBox only empties the visible fields and
                // box list while the position is still non-zero, so it must run before the group
                // is moved to position 0.
                clearBox();
                segmentedButtonGroup.setPosition(0, false);
            }
            segmentedButtonGroup.setEnabled(false);
            searchBoxes.setText("");
        }

        // This is a one-shot request stored under the key txtObjectID. When it is true, both
        // search fields are blanked and the flag is written back as false, so the blanking happens
        // once per request.
        boolean clearSearchFields = sharedPreferences.getBoolean(
                "txtObjectID", false);
        if (clearSearchFields) {
            // Both fields are looked up through the activity, and each lookup is null-checked
            // before use.
            EditText etxtObjectID = requireActivity().findViewById(R.id.txtObjectID);
            EditText etxtSynopsis = requireActivity().findViewById(R.id.txtsynopsis);
            if (etxtObjectID != null) {
                etxtObjectID.setText("");
            }
            if (etxtSynopsis != null) {
                etxtSynopsis.setText("");
            }
            SharedPreferences.Editor sharedPreferencesEditor = requireActivity().getSharedPreferences(
                    "Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putBoolean("txtObjectID", false);
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * Resets the objects tab completely: the visible fields, result list, match label, move button
     * and their saved copies. Clearing the fields also fires the text watcher, which leaves search
     * and clear disabled once both are empty.
     */
    private void clearObject() {
        LogLevel.verbose(TAG, "#### clearObject ####");
        searchMoveButton.setVisibility(View.INVISIBLE);
        searchMoveButton.setText("");
        moveObjectText = "";
        objectAdapter.clearObjectList();
        objectAdapter.notifyDataSetChanged();
        matchesLabel.setText("");
        txtObjectID.setText("");
        txtSynopsis.setText("");
        disableButton(buttonClearObjectSearch);
        objectMatchValue = "";
        objectIDValue = "";
        synopsisValue = "";
    }

    /**
     * Always forgets the saved box-tab text, so a later switch to boxes shows empty fields; the
     * box list and visible widgets are only cleared when boxes are on screen.
     */
    private void clearBox() {
        LogLevel.verbose(TAG, "#### clearBox ####");
        moveBoxText = "";
        boxMatchValue = "";
        boxIDValue = "";
        contentValue = "";
        int currentPosition = segmentedButtonGroup.getPosition();
        //the search fields are left untouched while the objects tab is active
        if (currentPosition != 0) {
            searchMoveButton.setVisibility(View.INVISIBLE);
            searchMoveButton.setText("");
            boxAdapter.clearBoxList();
            boxAdapter.notifyDataSetChanged();
            matchesLabel.setText("");
            txtObjectID.setText("");
            txtSynopsis.setText("");
            disableButton(buttonClearObjectSearch);
        }
    }

    /**
     * Resets both tabs. In objects mode clearBox only drops the saved box values, and in boxes
     * mode it also empties the box list, so in either mode the visible fields end up empty.
     */
    public void clearAll() {
        clearObject();
        clearBox();
    }


    /**
     * Takes the ID from the move button label by removing "Move " and trimming, so "Move AB12"
     * becomes "AB12". It then selects the first tab and passes that ID to every fragment in the
     * parent manager whose toString starts with MoveFragment, which Fragment's default toString
     * does through the simple class name.
     */
    private void moveObject() {
        LogLevel.verbose(TAG, "#### moveObject ####");
        String moveObjectString = searchMoveButton.getText().toString().replace("Move ", "").trim();
        TabLayout tabLayout = requireActivity().findViewById(R.id.tab_layout);
        TabLayout.Tab Tab = tabLayout.getTabAt(0);
        if (Tab != null) {
            Tab.select();
        }

        for (Fragment fragment : this.getParentFragmentManager().getFragments()) {
            if (fragment.toString().startsWith("MoveFragment")) {
                MoveFragment currentFragment = (MoveFragment) fragment;
                currentFragment.handleDoneClickOnScanEditText(moveObjectString);
                currentFragment.closeObjectFragment();
            }
        }
    }

    /**
     * Same steps as moveObject, using the box ID taken from the move button label.
     */
    private void moveBox() {
        LogLevel.verbose(TAG, "#### moveObject ####");
        String moveBoxString = searchMoveButton.getText().toString().replace("Move ", "").trim();
        TabLayout tabLayout = requireActivity().findViewById(R.id.tab_layout);
        TabLayout.Tab Tab = tabLayout.getTabAt(0);
        if (Tab != null) {
            Tab.select();
        }

        for (Fragment fragment : this.getParentFragmentManager().getFragments()) {
            if (fragment.toString().startsWith("MoveFragment")) {
                MoveFragment currentFragment = (MoveFragment) fragment;
                currentFragment.handleDoneClickOnScanEditText(moveBoxString);
                currentFragment.closeObjectFragment();
            }
        }
    }

    /**
     * Stores the box tab's visible state, restores the object tab's, and relabels the shared
     * label, hint and recycler for objects. The move button is shown only if move text was saved
     * for objects; otherwise it is blanked and hidden.
     */
    private void setObjects() {
        boxIDValue = txtObjectID.getText().toString();
        contentValue = txtSynopsis.getText().toString();
        boxMatchValue = matchesLabel.getText().toString();

        txtObjectID.setText(objectIDValue);
        txtSynopsis.setText(synopsisValue);
        matchesLabel.setText(objectMatchValue);
        moveBoxText = searchMoveButton.getText().toString();
        if (moveObjectText.equals("")) {
            searchMoveButton.setText("");
            searchMoveButton.setVisibility(View.INVISIBLE);
        } else {
            searchMoveButton.setText(moveObjectText);
            searchMoveButton.setVisibility(View.VISIBLE);
        }


        lblObject.setText(R.string.objectID);
        txtObjectID.setHint(R.string.objectIDHint);
        lblSynopsis.setText(R.string.synopsis);
        txtSynopsis.setHint(R.string.synopsisHint);
        recyclerView.setAdapter(objectAdapter);
    }

    /**
     * Mirror of setObjects: stores the object tab's visible state, restores the box tab's, and
     * relabels the shared widgets for boxes with the box adapter attached.
     */
    private void setBoxes() {
        objectIDValue = txtObjectID.getText().toString();
        synopsisValue = txtSynopsis.getText().toString();
        objectMatchValue = matchesLabel.getText().toString();

        txtObjectID.setText(boxIDValue);
        txtSynopsis.setText(contentValue);
        matchesLabel.setText(boxMatchValue);
        moveObjectText = searchMoveButton.getText().toString();
        if (moveBoxText.equals("")) {
            searchMoveButton.setText("");
            searchMoveButton.setVisibility(View.INVISIBLE);
        } else {
            searchMoveButton.setText(moveBoxText);
            searchMoveButton.setVisibility(View.VISIBLE);
        }
        lblObject.setText(getString(R.string.boxID));
        txtObjectID.setHint(getString(R.string.boxHint));
        lblSynopsis.setText(getString(R.string.content));
        txtSynopsis.setHint(getString(R.string.contentHint));
        recyclerView.setAdapter(boxAdapter);
    }

    /**
     * Used around a request: disableAllButtons runs in PreExecute and enableAllButtons in
     * PostExecute, so both fields and both buttons are locked while a search is in flight.
     */
    private void enableAllButtons() {
        LogLevel.verbose(TAG, "#### enableAllButtons ####");
        enableButton(buttonSearchObject);
        enableButton(buttonClearObjectSearch);
        txtObjectID.setEnabled(true);
        txtSynopsis.setEnabled(true);
    }

    private void disableAllButtons() {
        LogLevel.verbose(TAG, "#### disableAllButtons ####");
        disableButton(buttonSearchObject);
        disableButton(buttonClearObjectSearch);
        txtObjectID.setEnabled(false);
        txtSynopsis.setEnabled(false);
    }

    /**
     * Enabled buttons use the link color; disableButton uses dark gray in light mode and light
     * gray in any other mode.
     */
    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setTextColor(getResources().getColor(R.color.colorLink));
    }

    private void disableButton(Button button) {
        button.setEnabled(false);
        int mode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (mode == Configuration.UI_MODE_NIGHT_NO) {
            button.setTextColor(getResources().getColor(R.color.colorDarkGray));
        } else {
            button.setTextColor(getResources().getColor(R.color.colorLightGray));
        }
    }


    /**
     * Adds the given fragment on top of root_frame rather than replacing what is there, and
     * records the transaction on the back stack so Back removes it again; searchObject uses this
     * to open LogFragment.
     */
    public void gotoPage(Fragment fragment) {

        LogLevel.verbose(TAG, "#### gotoPage ####");
        // method to navigate throughout the activity based on the fragment transitions
        FragmentTransaction fragmentTransaction =
                this.getParentFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.root_frame, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    //search for object/box
    private void searchObject(String sObjectID) {
        // Nothing happens unless the login key named by R.string.isLoggedIn is stored. The ID text
        // is matched exactly against the LOG= commands, and some levels accept several spellings,
        // such as TRACE, ALL and VERBOSE.
        LogLevel.verbose(TAG, "#### searchObject ####");
        SharedPreferences sharedPreferences =
                requireActivity().getSharedPreferences(
                        "Argus_Prefs_Key", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            if (sharedPreferences.contains(getString(R.string.isLoggedIn))) {

                // local logging commands are entered as LOG=...
                switch (sObjectID) {
                    // Because the ID field is upper-cased as it is typed, lower-case input such as
                    // log=debug still matches these cases.
                    case "LOG=OFF":
                        LogLevel.setLogONOFF(requireActivity(), false);
                        break;
                    case "LOG=CLEAR":
                        LogLevel.clearLog(requireActivity(), true);
                        break;
                    case "LOG=TRACE":
                    case "LOG=ALL":
                    case "LOG=VERBOSE":
                        LogLevel.setVerbose(requireActivity());
                        break;
                    case "LOG=ON":
                        LogLevel.setLogONOFF(requireActivity(), true);
                        break;
                    case "LOG=DEBUG":
                        LogLevel.setDebug(requireActivity());
                        break;
                    case "LOG=WARN":
                        LogLevel.setWarn(requireActivity());
                        break;
                    case "LOG=INFO":
                    case "LOG=STATUS":
                        LogLevel.setInfo(requireActivity());
                        break;
                    case "LOG=ERROR":
                        LogLevel.setError(requireActivity(), true);
                        break;
                    case "LOG=NONE":
                        LogLevel.setError(requireActivity(), false);
                        break;
                    case "LOG=SHOW":
                        Utils.hideSoftKeyboard(requireActivity());
                        gotoPage(new LogFragment());
                        break;
                    default:
                        // Any other text containing LOG= is not a known command and shows the
                        // current level message, or the logging-off message when there is none.
                        // Only text without LOG= reaches doSearch.
                        if (sObjectID.contains("LOG=")) {
                            if (LogLevel.levelMessage == null || "".equals(LogLevel.levelMessage)) {
                                Alerts.alertDialog(requireActivity(),
                                        this.requireActivity().getString(R.string.logging),
                                        this.requireActivity().getString(R.string.logging_off_message));
                            } else {
                                Alerts.alertDialog(requireActivity(),
                                        this.requireActivity().getString(R.string.logging),
                                        LogLevel.levelMessage);
                            }
                        } else {
                            doSearch();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Builds the search URL from the stored connection settings and the two fields, clears the
     * current tab's list and starts the request. Without a stored login it shows an error dialog
     * instead.
     */
    private void doSearch() {
        LogLevel.verbose(TAG, "#### doSearch ####");
        SharedPreferences sharedPreferences =
                requireActivity().getSharedPreferences(
                        "Argus_Prefs_Key", Context.MODE_PRIVATE);

        // If both fields are blank, whitespace included, the method returns with no request and no
        // message.
        if (txtObjectID.getText().toString().trim().length() < 1 && txtSynopsis.getText().toString().trim().length() < 1) {
            return;
        }

        //clear alphanumeric keyboard
        txtObjectID.clearFocus();
        txtSynopsis.clearFocus();

        // The previous move target is hidden before new results arrive.
        searchMoveButton.setText("");
        searchMoveButton.setVisibility(View.INVISIBLE);

        if (sharedPreferences.contains("isLoggedIn")) {

            String url;
            String protocol = sharedPreferences.getString("protocol", null);
            String host = sharedPreferences.getString("host", null);
            int port = sharedPreferences.getInt("port", -1);
            String path = sharedPreferences.getString("path", null);
            String dbname = sharedPreferences.getString("dbname", null);
            String baseUrl = protocol + "://" + host + ":" + port;
            if (path != null) {
                baseUrl = baseUrl + "/" + path;
            }
            String templateType;
            String fieldType;
            // Single quotes are doubled for the quoted search term, so O'Brien becomes O''Brien.
            // The terms are URL-encoded, so an & # + or space stays part of the command.
            String objectValue = Uri.encode(txtObjectID.getText().toString().trim().replace("'", "''"));
            String synopsisValue = Uri.encode(txtSynopsis.getText().toString().trim().replace("'", "''"));
            // The same code serves both tabs by substituting Object and Synopsis, or Box and
            // Content, into the template, field and sort names.
            int currentPosition = segmentedButtonGroup.getPosition();
            if (currentPosition == 0) {
                templateType = "Object";
                fieldType = "Synopsis";
            } else {
                templateType = "Box";
                fieldType = "Content";
            }

            // Encoding keeps the emptiness of the trimmed text, so these tests choose the branch.
            // In objects mode with ID AB12 and no synopsis, the query becomes
            // command=ObjectID"'AB12' sortby
            // ObjectID&fields=SystemKey,ObjectID,Synopsis&page=0&page-size=100. The blank check
            // above rules out both fields being empty, so the last branch means both are set and
            // joined with AND.
            if (objectValue.length() > 0 && synopsisValue.length() < 1) {
                //use objectID only in the query if only objectID has a value
                url = baseUrl + "/_rest/databases/" + dbname
                        + "/templates/" + templateType + "/search-result?command="
                        + templateType + "ID\"'" + objectValue + "' sortby "
                        + templateType + "ID&fields=SystemKey," + templateType + "ID,"
                        + fieldType + "&page=0&page-size=100";
            } else if (objectValue.length() < 1 && synopsisValue.length() > 0) {
                //use synopsis only in the query if only synopsis has a value
                url = baseUrl + "/_rest/databases/" + dbname
                        + "/templates/" + templateType + "/search-result?command="
                        + fieldType + "\"'" + synopsisValue + "'"
                        + " sortby " + templateType + "ID"
                        + "&fields=SystemKey," + templateType + "ID," + fieldType
                        + "&page=0&page-size=100";
            } else {
                //use both objectID and synopsis in the query if they both have a value
                url = baseUrl + "/_rest/databases/" + dbname
                        + "/templates/" + templateType + "/search-result?command="
                        + templateType + "ID\"'" + objectValue + "'"
                        + " AND " + fieldType + "\"'" + synopsisValue + "'"
                        + " sortby " + templateType + "ID"
                        + "&fields=SystemKey," + templateType + "ID," + fieldType
                        + "&page=0&page-size=100";
            }

            // The visible list is emptied before the call, so an empty or unreadable reply leaves
            // no old rows. The progress bar and the callback for the current tab are passed to the
            // call helper.
            if (currentPosition == 0) {
                objectAdapter.clearObjectList();
                objectAdapter.notifyDataSetChanged();
                Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), url, progressBar, objectIn);
            } else {
                boxAdapter.clearBoxList();
                boxAdapter.notifyDataSetChanged();
                Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), url, progressBar, boxIn);
            }
        } else {
            Alerts.alertDialog(requireActivity(), getString(R.string.error), getString(R.string.must_log_in));
        }
    }

    /**
     * Recursively attaches a keyboard-hiding touch listener to the view and all its descendants
     * except EditTexts, so tapping a field still brings the keyboard up. The listener returns
     * false, so the touch still reaches the view's normal handling, and a button still clicks.
     */
    private void touchOutsideKeyboard(View view) {
        LogLevel.verbose(TAG, "#### touchOutsideKeyboard ####");
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener((v, event) -> {
                Utils.hideSoftKeyboard(requireActivity());
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);
                touchOutsideKeyboard(innerView);
            }
        }
    }
}
