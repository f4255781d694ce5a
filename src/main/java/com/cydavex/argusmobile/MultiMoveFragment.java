/*
 * Lets a logged-in user move objects, and boxes when box tracking is on, from a scanned current
 * location to a scanned new location. Each location field resolves its text through a fallback
 * chain of GET requests: the barcode record, then a LocationID search, then a staff search by
 * initials. A resolved location then loads up to 100 of the items held there, and the current
 * side's items fill a selectable list. Set Location sends one PATCH per selected item, tallies the
 * replies in shared counters and, when the last reply is counted, shows one summary and looks both
 * locations up again. Server addresses are built from protocol, host, port, optional path and
 * database name in the app's private preferences, which also hold the login flag, the chosen
 * location type and the done-by staff member; while a lookup runs the controls are locked by
 * disabled(true) and released with day or night colors when it ends.
 */
package com.cydavex.argusmobile;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.adapters.MultiMoveDetailAdapter;
import com.cydavex.argusmobile.models.ArgusObject;
import com.cydavex.argusmobile.models.Barcode;
import com.cydavex.argusmobile.models.Box;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.Staff;
import com.cydavex.argusmobile.utils.APICall;
import com.cydavex.argusmobile.utils.APIInterface;
import com.cydavex.argusmobile.utils.Alerts;
import com.cydavex.argusmobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks created in the methods below capture either fields of this fragment or the lists and
 * views passed to them, and they run later when each request replies. Methods that call
 * requireActivity throw if such a reply arrives after the fragment has left its activity.
 */
public class MultiMoveFragment extends Fragment {

    /**
     * View references bound once in onCreateView from the inflated layout. Methods below use them
     * directly, so none of them may run before onCreateView has finished.
     */
    private Button newLocationScanButton;
    private Button currentLocationScanButton;
    private Button selectAll;
    private Button selectNone;
    private ImageButton moveToCurrent;
    private ImageButton moveToNew;

    private TextView newLocationText;
    private TextView multiMoveObjectCount;
    private TextView newLocationObjLbl;

    private TextView currentLocationText;
    private TextView currentLocationObjLbl;

    private EditText newLocationField;
    private EditText currentLocationField;

    private ProgressBar newLocationProgress;
    private ProgressBar currentLocationProgress;
    private ProgressBar progressBarHorizontal;

    private Button newLocationClose;
    private Button currentLocationClose;
    private Button doneByBtnMulti;
    private Button locationTypeBtn;
    private Button setLocationBtn;

    private RecyclerView recyclerView;
    private MultiMoveDetailAdapter adapter;

    /**
     * Barcode for each side. setNewLocationField and setCurrentLocationField replace it with a
     * fresh Barcode as soon as text is submitted, and the lookup callbacks fill it in place.
     * swapLocations exchanges the two, and the clear methods reset them to null. createJSONForMove
     * reads the new side's lookup ID as the destination.
     */
    private Barcode newLocationBarcode;
    private Barcode currentLocationBarcode;

    /**
     * Items found at each location. The current-side lists feed the list adapter, and their
     * selection flags decide what Set Location sends. The new-side lists are used for the item
     * count shown on that side. Both are refilled in place by getObjectsFromLocation, so these
     * references never change.
     */
    private final ArrayList<ArgusObject> newLocationObjects = new ArrayList<>();
    private final ArrayList<ArgusObject> currentLocationObjects = new ArrayList<>();
    private final ArrayList<Box> newLocationBoxes = new ArrayList<>();
    private final ArrayList<Box> currentLocationBoxes = new ArrayList<>();

    /**
     * Full text of the chosen location type, read from preferences. While it equals either default
     * 'set type' label, enableSetLocation treats no type as chosen. A label containing 'Permanent'
     * makes each move also set the permanent-location marker.
     */
    private String locationType;
    /**
     * Staff member written as DoneBy in each move. getDoneBy loads it from the stored 'employee'
     * JSON, giving null when that is absent or unreadable. It is replaced when a staff barcode is
     * scanned into a location field.
     */
    private Staff doneBy;

    /**
     * Counters for one Set Location batch. The click handler zeroes them, and the two list
     * builders add to objSelected, boxSelected and skipped. uploadSize is the number of PATCH
     * requests sent, and uploaded and failed each grow by one per reply. isMoveFinished treats
     * uploaded + failed == uploadSize as the end of the batch.
     */
    private int objSelected;
    private int boxSelected;
    private int skipped;
    private int uploadSize;
    private int uploaded;
    private int failed;

    /**
     * Inflates the layout, binds the views, sets labels from preferences and screen width, sets
     * the starting enabled state and attaches the listeners. The listeners test login when they
     * fire, through the preferences handle captured below, so logging in or out later changes what
     * they do without rebuilding the view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreateView ####");
        View rv = inflater.inflate(R.layout.multi_move_fragment, container, false);

        final SharedPreferences prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key",
                MODE_PRIVATE);

        newLocationScanButton = rv.findViewById(R.id.scanNewLocation);
        currentLocationScanButton = rv.findViewById(R.id.scanCurrentLocation);
        locationTypeBtn = rv.findViewById(R.id.locationTypeBtnMulti);
        doneByBtnMulti = rv.findViewById(R.id.doneByBtnMulti);
        doneBy = getDoneBy();
        String doneByString;
        String locationTypeString;
        // Labels come from preferences only when logged in; otherwise the layout's own texts stay
        // on the done-by and type buttons.
        if (prefs != null && prefs.contains(getString(R.string.isLoggedIn))) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width in dp is pixels divided by density, truncated to an int. For example, 1080 px
            // at density 2.625 gives 411 dp, which is not over 480, so the narrow labels become
            // the defaults. The same test picks wording in logoutClear, currentLocationClear,
            // onResume, fillRecyclerView, setItemsCount and getDoneByText.
            int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
            if (widthDP > 480) {
                doneByString = getString(R.string.doneByButton);
                locationTypeString = getString(R.string.setTypeButton);
            } else {
                doneByString = getString(R.string.doneByButtonNarrow);
                locationTypeString = getString(R.string.setTypeButtonNarrow);
            }

            // A stored done-by label, when present, replaces the width-based default.
            doneByString = prefs.getString(getString(R.string.doneBy), doneByString);
            doneByBtnMulti.setText(doneByString, null);

            locationType = prefs.getString("locationTypeBtnMulti", locationTypeString);
            // locationType keeps the stored full text for later checks; only the button text is
            // shortened. On a narrow screen a stored 'Permanent Location' is shown as 'Permanent',
            // because 'Location' is removed and the rest is trimmed.
            if (widthDP <= 480 && locationType.contains("Location")) {
                locationTypeString = locationType.replace("Location", "").trim();
            } else {
                locationTypeString = locationType;
            }
            locationTypeBtn.setText(locationTypeString);
        }

        // Makes every non-text view in the layout hide the soft keyboard when touched.
        touchOutsideKeyboard(rv.findViewById(R.id.multiMoveFragment));

        selectAll = rv.findViewById(R.id.selectAllbtn);
        selectNone = rv.findViewById(R.id.selectNonebtn);
        setLocationBtn = rv.findViewById(R.id.setLocationbtnMulti);
        // Masking uiMode keeps only the night bits. In day mode (UI_MODE_NIGHT_NO) the disabled
        // select buttons get light gray text and Set Location gets dark gray. For any other night
        // value, including undefined, the two shades are swapped. The same pairing recurs wherever
        // these buttons are grayed.
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
            disableButton(selectAll,
                    getResources().getColor(R.color.colorLightGray));
            disableButton(selectNone,
                    getResources().getColor(R.color.colorLightGray));
            disableButton(setLocationBtn,
                    getResources().getColor(R.color.colorDarkGray));
        } else {
            disableButton(selectAll,
                    getResources().getColor(R.color.colorDarkGray));
            disableButton(selectNone,
                    getResources().getColor(R.color.colorDarkGray));
            disableButton(setLocationBtn,
                    getResources().getColor(R.color.colorLightGray));
        }

        // round_corners marks Set Location as unavailable. enableSetLocation swaps in
        // border_round_corners when all its conditions hold.
        setLocationBtn.setBackgroundResource(R.drawable.round_corners);

        newLocationClose = rv.findViewById(R.id.newLocationMultiClose);
        currentLocationClose = rv.findViewById(R.id.currentLocationMultiClose);

        // Only moveToNew starts enabled. From then on the field watchers, lookups and clear
        // methods recompute both arrows.
        moveToCurrent = rv.findViewById(R.id.moveToCurrentbtn);
        moveToCurrent.setEnabled(false);
        moveToNew = rv.findViewById(R.id.moveToNewbtn);
        moveToNew.setEnabled(true);

        newLocationText = rv.findViewById(R.id.newLocationMulti);
        currentLocationText = rv.findViewById(R.id.currentLocationMulti);
        multiMoveObjectCount = rv.findViewById(R.id.multiMoveObjectCount);
        newLocationField = rv.findViewById(R.id.txtNewLocation);
        currentLocationField = rv.findViewById(R.id.txtCurrentLocation);

        newLocationProgress = rv.findViewById(R.id.newLocationProgressBar);
        currentLocationProgress = rv.findViewById(R.id.currentLocationProgressBar);

        newLocationObjLbl = rv.findViewById(R.id.newLocationObjectlbl);
        currentLocationObjLbl = rv.findViewById(R.id.currentLocationObjectlbl);

        recyclerView = rv.findViewById(R.id.multiMoveObjectList);
        // The adapter is replaced by a new instance whenever the current location changes (clear,
        // swap or list reload). This first one is built over the empty current-side lists.
        adapter = new MultiMoveDetailAdapter(requireActivity(), currentLocationObjects,
                currentLocationBoxes, getParentFragmentManager());
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(rv.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        //Improve performance if the contents do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Horizontal bar shown only during a Set Location batch. It is hidden again when the batch
        // ends or a reply fails.
        progressBarHorizontal = rv.findViewById(R.id.horizontalBar);

        // Scanning is handed to the host activity, which is cast to MainActivity, so the fragment
        // must be hosted there. Without a login an error dialog is shown and no scan starts.
        newLocationScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LogLevel.verbose(TAG, "#### New Location scan button callback onClick ####");
                if (prefs != null && prefs.contains(getString(R.string.isLoggedIn))) {
                    MainActivity activity = ((MainActivity) requireActivity());
                    activity.scanForNewLocation(v);
                } else {
                    Alerts.alertDialog(getActivity(),"Error","You must log in to proceed.");
                }
            }
        });

        currentLocationScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LogLevel.verbose(TAG, "#### Current Location scan button callback onClick ####");
                if (prefs != null && prefs.contains(getString(R.string.isLoggedIn))) {
                    MainActivity activity = ((MainActivity) requireActivity());
                    activity.scanForCurrentLocation(v);
                } else {
                    Alerts.alertDialog(getActivity(),"Error","You must log in to proceed.");
                }
            }
        });

        // Marks every current-side object and box selected, refreshes the rows and tells the
        // adapter the counts. It passes selected equal to total to setItemsCount, so the summary
        // reads as a full selection and Select All is grayed. enableSetLocation then rechecks the
        // button.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogLevel.verbose(TAG, "#### Select All callback onClick ####");
                for (ArgusObject obj : currentLocationObjects) {
                    obj.setSelected(true);
                }
                for (Box box : currentLocationBoxes) {
                    box.setSelected(true);
                }
                adapter.notifyDataSetChanged();
                adapter.setObjectsSelected(currentLocationObjects.size());
                adapter.setBoxesSelected(currentLocationBoxes.size());
                setItemsCount(currentLocationObjects.size(), currentLocationBoxes.size(),
                        currentLocationObjects.size(), currentLocationBoxes.size());
                enableSetLocation();
            }
        });

        // The mirror of Select All: every item is unselected and zero is passed as both selected
        // counts. setItemsCount then grays Select None, and enableSetLocation grays Set Location
        // because nothing is selected.
        selectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogLevel.verbose(TAG, "#### Select None callback onClick ####");
                for (ArgusObject obj : currentLocationObjects) {
                    obj.setSelected(false);
                }
                for (Box box : currentLocationBoxes) {
                    box.setSelected(false);
                }
                adapter.notifyDataSetChanged();
                adapter.setObjectsSelected(0);
                adapter.setBoxesSelected(0);
                setItemsCount(0, 0, currentLocationObjects.size(),
                        currentLocationBoxes.size());
                enableSetLocation();
            }
        });

        // Closing a side forgets its location; newLocationClear and currentLocationClear show what
        // each resets.
        newLocationClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogLevel.verbose(TAG, "#### New location close callback onClick ####");
                newLocationClear();
            }
        });

        currentLocationClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogLevel.verbose(TAG, "#### Current location close callback onClick ####");
                currentLocationClear();
            }
        });

        // Both arrows do the same thing: they exchange the two locations.
        moveToCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapLocations();
            }
        });

        moveToNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapLocations();
            }
        });

        // An Enter key release from a hardware keyboard, or the IME Done action, looks the text
        // up. Other actions are consumed with no lookup. When logged out, an error dialog is shown
        // and false is returned, so the event is left to the default handling.
        newLocationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (prefs != null && prefs.contains(getString(R.string.isLoggedIn))) {
                    if ((event != null && (event.getAction() == KeyEvent.ACTION_UP)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        LogLevel.verbose(TAG, "#### New location Field callback onEditorAction ####");
                        setNewLocationField(tv);
                    }
                } else {
                    Alerts.alertDialog(getActivity(),"Error","You must log in to proceed.");
                    return false;
                }
                return true;
            }
        });

        // Same handling as the new-location field, but the text goes to setCurrentLocationField.
        currentLocationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (prefs != null && prefs.contains(getString(R.string.isLoggedIn))) {
                    if ((event != null && (event.getAction() == KeyEvent.ACTION_UP)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        LogLevel.verbose(TAG, "#### Current location Field callback onEditorAction ####");
                        setCurrentLocationField(tv);
                    }
                } else {
                    Alerts.alertDialog(getActivity(),"Error","You must log in to proceed.");
                    return false;
                }
                return true;
            }
        });

        // Keeps the new-location text tidy and the arrows in step. onTextChanged removes a space
        // that follows punctuation; afterTextChanged forces upper case and recomputes
        // moveToCurrent.
        newLocationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogLevel.verbose(TAG, "#### New location Field callback onTextChanged ####");

                // Only insertions of two or more characters are checked, such as a keyboard
                // inserting a mark and a space together; single keystrokes pass through. The
                // placeholder 'a' values fail the punctuation test, so nothing is removed when no
                // pair is read.
                if (2 <= count) {
                    char prevChar = 'a';
                    char nextChar = 'a';
                    if (2 == count) {
                        prevChar = s.charAt(start);
                        nextChar = s.charAt(start + 1);
                    } else {
                        // For longer changes, start is moved forward by the replaced length. The
                        // pair there is read only when both characters lie inside the text.
                        start += before;
                        if (s.length() > (start + 1)) {
                            prevChar = s.charAt(start);
                            nextChar = s.charAt(start + 1);
                        }
                    }
                    // Example: the field holds 'A1' and '. ' is inserted at index 2, so start is
                    // 2, prevChar is '.' and nextChar is ' '. subText becomes the first three
                    // characters, 'A1.'. The length 4 is not greater than start + 2, so no tail is
                    // appended and the field becomes 'A1.'. When there is text after the pair, the
                    // tail from start + 2 is kept.
                    if (' ' == nextChar && ('.' == prevChar || '?' == prevChar || '!' == prevChar || ',' == prevChar ||
                            '_' == prevChar || '-' == prevChar ||':' == prevChar || ';' == prevChar)) {
                        // Get cursor position
                        int selectionStart = newLocationField.getSelectionStart();
                        int selectionEnd = newLocationField.getSelectionEnd();
                        // Remove extra space
                        String subText = s.subSequence(0, start + 1).toString();
                        int len = s.length();
                        if (len > (start + 2)) {
                            subText += s.subSequence(start + 2, len);
                        }
                        // setText runs the watchers again on the shortened text. The text is now
                        // one character shorter, so a cursor saved at the old end would lie past
                        // the new end. Both ends are clamped before setSelection, which throws for
                        // an out-of-range index.
                        newLocationField.setText(subText);
                        // Keep the cursor within the new text
                        if (selectionStart > newLocationField.length()) {
                            selectionStart = newLocationField.length();
                        }
                        if (selectionEnd > newLocationField.length()) {
                            selectionEnd = newLocationField.length();
                        }
                        newLocationField.setSelection(selectionStart, selectionEnd);
                    }
                }
            }

            // Empty text grays and disables moveToCurrent and shows the single arrows. Non-empty
            // text is forced to upper case, and moveToCurrent is enabled and tinted black or white
            // by mode. Both arrows show the up-down icon when the current field also has text.
            @Override
            public void afterTextChanged(Editable s) {
                LogLevel.verbose(TAG, "#### New location Field callback afterTextChanged ####");
                String text = s.toString();
                int uiMode = getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                if ("".equals(text)) {
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToCurrent.setColorFilter(
                                getResources().getColor(R.color.colorLightGray));
                    } else {
                        moveToCurrent.setColorFilter(
                                getResources().getColor(R.color.colorDarkGray));
                    }
                    moveToCurrent.setImageResource(R.drawable.arrow_down);
                    moveToNew.setImageResource(R.drawable.arrow_up);
                    moveToCurrent.setEnabled(false);
                } else {
                    // Upper-casing calls setText, so a typed 'ab1' re-enters this method as 'AB1'.
                    // That second pass finds the text unchanged and carries on. The cursor is then
                    // put at the end.
                    String uCText = text.toUpperCase();
                    if (!text.equals(uCText)){
                        newLocationField.setText(uCText);
                        newLocationField.setSelection(newLocationField.length());
                    }
                    if ("".equals(currentLocationField.getText().toString())){
                        moveToCurrent.setImageResource(R.drawable.arrow_down);
                        moveToNew.setImageResource(R.drawable.arrow_up);
                    } else {
                        moveToCurrent.setImageResource(R.drawable.arrow_up_down);
                        moveToNew.setImageResource(R.drawable.arrow_up_down);
                    }
                    moveToCurrent.setEnabled(true);
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToCurrent.setColorFilter(Color.argb(255, 0, 0, 0));
                    } else {
                        moveToCurrent.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                }
            }
        });

        // Same tidying as the new-location watcher, applied to the current field and to moveToNew.
        currentLocationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogLevel.verbose(TAG, "#### Current location Field callback onTextChanged ####");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogLevel.verbose(TAG, "#### Current location Field callback onTextChanged ####");

                if (2 <= count) {
                    char prevChar = 'a';
                    char nextChar = 'a';
                    if (2 == count) {
                        prevChar = s.charAt(start);
                        nextChar = s.charAt(start + 1);
                    } else {
                        start += before;
                        if (s.length() > (start + 1)) {
                            prevChar = s.charAt(start);
                            nextChar = s.charAt(start + 1);
                        }
                    }
                    if (' ' == nextChar && ('.' == prevChar || '?' == prevChar || '!' == prevChar || ',' == prevChar ||
                            '_' == prevChar || '-' == prevChar ||':' == prevChar || ';' == prevChar)) {
                        // Get cursor position
                        int selectionStart = currentLocationField.getSelectionStart();
                        int selectionEnd = currentLocationField.getSelectionEnd();
                        // Remove extra space
                        String subText = s.subSequence(0, start + 1).toString();
                        int len = s.length();
                        if (len > (start + 2)) {
                            subText += s.subSequence(start + 2, len);
                        }
                        currentLocationField.setText(subText);
                        // Keep the cursor within the new text
                        if (selectionStart > currentLocationField.length()) {
                            selectionStart = currentLocationField.length();
                        }
                        if (selectionEnd > currentLocationField.length()) {
                            selectionEnd = currentLocationField.length();
                        }
                        currentLocationField.setSelection(selectionStart, selectionEnd);
                    }
                }
           }

            // As for the new field, but here an empty field disables moveToNew and filled text
            // enables it.
            @Override
            public void afterTextChanged(Editable s) {
                LogLevel.verbose(TAG, "#### Current location Field callback afterTextChanged ####");
                String text = s.toString();
                int uiMode = getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                if ("".equals(text)) {
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToNew.setColorFilter(
                                getResources().getColor(R.color.colorLightGray));
                    } else {
                        moveToNew.setColorFilter(
                                getResources().getColor(R.color.colorDarkGray));
                    }
                    moveToCurrent.setImageResource(R.drawable.arrow_down);
                    moveToNew.setImageResource(R.drawable.arrow_up);
                    moveToNew.setEnabled(false);
                } else {
                    // Unlike the new-location field, the cursor keeps its place after
                    // upper-casing. Both ends are clamped to the text length.
                    String uCText = text.toUpperCase();
                    if (!text.equals(uCText)){
                        int selectionStart = currentLocationField.getSelectionStart();
                        int selectionEnd = currentLocationField.getSelectionEnd();
                        currentLocationField.setText(uCText);
                        if (selectionStart > currentLocationField.length()) {
                            selectionStart = currentLocationField.length();
                        }
                        if (selectionEnd > currentLocationField.length()) {
                            selectionEnd = currentLocationField.length();
                        }
                        currentLocationField.setSelection(selectionStart, selectionEnd);
                    }
                    if ("".equals(newLocationField.getText().toString())){
                        moveToCurrent.setImageResource(R.drawable.arrow_down);
                        moveToNew.setImageResource(R.drawable.arrow_up);
                    } else {
                        moveToCurrent.setImageResource(R.drawable.arrow_up_down);
                        moveToNew.setImageResource(R.drawable.arrow_up_down);
                    }
                    moveToNew.setEnabled(true);
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToNew.setColorFilter(Color.argb(255, 0, 0, 0));
                    } else {
                        moveToNew.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                }
            }
        });

        // Sends the move for every selected current-side item. When logged out, nothing is sent
        // and an error dialog appears instead.
        setLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogLevel.verbose(TAG, "#### Set location callback onClick ####");
                final SharedPreferences prefs =
                        requireActivity().getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE);
                if (prefs.contains("isLoggedIn")) {
                    String protocol = prefs.getString("protocol", null);
                    String host = prefs.getString("host", null);
                    int port = prefs.getInt("port", -1);
                    String basePath = prefs.getString("path", null);
                    String baseUrlPart1 = protocol + "://" + host + ":" + port;
                    if (null != basePath) {
                        baseUrlPart1 += "/" + basePath;
                    }
                    String dbName = prefs.getString("dbname", null);

                    // Zeroed first, because the two list builders below add to these counters
                    // instead of assigning them.
                    objSelected = 0;
                    boxSelected = 0;
                    skipped = 0;
                    ArrayList<JSONArray> newLocJsonObjList = getNewLocationObjectString();
                    ArrayList<JSONArray> newLocJsonBoxList = getNewLocationBoxString();
                    String URL_OBJECT = baseUrlPart1 + "/_rest/databases/" + dbName + "/templates/Object/records";
                    String URL_BOX = baseUrlPart1 + "/_rest/databases/" + dbName + "/templates/Box/records";
                    // One PATCH is sent per selected item, so uploadSize equals objSelected +
                    // boxSelected. For example, 3 selected objects and 2 selected boxes give 5
                    // requests, and the summary waits for 5 replies. With nothing selected, no
                    // request is sent, no reply arrives and no summary appears.
                    uploadSize = newLocJsonObjList.size() + newLocJsonBoxList.size();
                    uploaded = 0;
                    failed = 0;
                    // One callback instance serves every PATCH in the batch. PreExecute and
                    // PostExecute run once per request, and every run updates the same counters.
                    APIInterface<String> updateAPICallback = new APIInterface<String>() {
                        @Override
                        public void PreExecute() {
                            LogLevel.verbose(TAG, "#### Set location API callback PreExecute ####");
                            progressBarHorizontal.setVisibility(View.VISIBLE);
                            progressBarHorizontal.setIndeterminate(true);
                            progressBarHorizontal.setMax(currentLocationObjects.size());
                        }

                        @Override
                        public <T> void PostExecute(T results) {
                            LogLevel.verbose(TAG, "#### Set location API callback PostExecute ####");
                            // Wording for the summary: 'object'/'objects' by default, and
                            // 'box'/'boxes' when only boxes were selected. It is 'item'/'items'
                            // when boxes are mixed with objects or no more than one object was
                            // selected.
                            String singular = "object";
                            String plural = "objects";
                            if (objSelected == 0) {
                                if (boxSelected != 0) {
                                    if (boxSelected > 0) {
                                        singular = "box";
                                        plural = "boxes";
                                    } else {
                                        singular = "boxes";
                                        plural = "boxes";
                                    }
                                }
                            } else {
                                if (boxSelected != 0 || objSelected <= 1) {
                                    singular = "item";
                                    plural = "items";
                                }
                            }
                            // Only an Integer result of 204 (HTTP No Content) counts as uploaded.
                            // Any other status, or a null result, is counted by moveFailed and
                            // hides the progress bars. The cast expects the PATCH result to be an
                            // Integer status.
                            if (results != null && ((Integer) results) == 204) {
                                LogLevel.debug(TAG, "#### Set location API returned 204 ####");
                                uploaded += 1;
                            } else {
                                moveFailed();
                                LogLevel.warn(TAG,
                                        "#### Set location API move failed with code " + results + " ####");
                                progressBarHorizontal.setVisibility(View.INVISIBLE);
                                newLocationProgress.setVisibility(View.INVISIBLE);
                                currentLocationProgress.setVisibility(View.INVISIBLE);
                            }
                            // Runs after either outcome, so the last reply always reaches the
                            // completion check.
                            isMoveFinished(singular, plural);
                        }
                    };

                    // One request per selected object, each sent to the Object records URL with a
                    // one-element patch array. newLocationProgress is the progress view handed to
                    // each call.
                    for (JSONArray jsonArray : newLocJsonObjList) {
                        Utils.callAPIFromURL(APICall.request_option.PATCH_REQUEST,
                                requireActivity(), URL_OBJECT, newLocationProgress,
                                updateAPICallback, jsonArray.toString());
                    }

                    // The same for selected boxes, sent to the Box records URL once every object
                    // request has been started.
                    for (JSONArray jsonArray : newLocJsonBoxList) {
                        Utils.callAPIFromURL(APICall.request_option.PATCH_REQUEST,
                                requireActivity(), URL_BOX, newLocationProgress,
                                updateAPICallback, jsonArray.toString());
                    }
                } else {
                    Alerts.alertDialog(requireActivity(), getString(R.string.error), getString(R.string.must_log_in));
                }
            }
        });
        // Called again in onResume.
        Utils.showDoneByConfirmationIfNeeded(requireActivity());
        return rv;
    }

    /**
     * Resets both sides and puts the default width-based labels back on the type and done-by
     * buttons. This method writes nothing to preferences.
     */
    public void logoutClear() {
        LogLevel.verbose(TAG, "#### logoutClear ####");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
        String doneByString;
        String locationTypeString;

        newLocationClear();
        currentLocationClear();

        if (widthDP > 480) {
            doneByString = getString(R.string.doneByButton);
            locationTypeString = getString(R.string.setTypeButton);
        } else {
            doneByString = getString(R.string.doneByButtonNarrow);
            locationTypeString = getString(R.string.setTypeButtonNarrow);
        }
        if (null != locationTypeBtn) {
            locationTypeBtn.setText(locationTypeString);
        }
        doneByBtnMulti.setText(doneByString);
    }

    /**
     * Forgets the new location: it nulls the barcode, empties the label, field and count, hides
     * the close button, and grays and disables moveToCurrent with single arrows. Emptying the
     * field also runs its text watcher. enableSetLocation runs last and finds the new label empty,
     * so Set Location is grayed.
     */
    private void newLocationClear() {
        LogLevel.verbose(TAG, "#### newLocationClear ####");
        newLocationBarcode = null;
        newLocationText.setText("");
        newLocationField.setText("");
        newLocationObjLbl.setText("");
        newLocationClose.setVisibility(View.INVISIBLE);
        moveToCurrent.setImageResource(R.drawable.arrow_down);
        moveToCurrent.setEnabled(false);
        moveToNew.setImageResource(R.drawable.arrow_up);
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
            moveToCurrent.setColorFilter(
                    getResources().getColor(R.color.colorLightGray));
        } else {
            moveToCurrent.setColorFilter(
                    getResources().getColor(R.color.colorDarkGray));
        }
        enableSetLocation();
    }

    /**
     * Forgets the current location and its items. The lists are cleared and a new adapter over
     * them is installed, so the list shows nothing. Select All, Select None and moveToNew are
     * disabled and grayed.
     */
    private void currentLocationClear() {
        LogLevel.verbose(TAG, "#### currentLocationClear ####");
        currentLocationBarcode = null;
        currentLocationText.setText("");
        currentLocationField.setText("");
        currentLocationObjLbl.setText("");
        currentLocationClose.setVisibility(View.INVISIBLE);
        multiMoveObjectCount.setText("");
        currentLocationObjects.clear();
        currentLocationBoxes.clear();
        adapter = new MultiMoveDetailAdapter(requireActivity(), currentLocationObjects,
                currentLocationBoxes, getParentFragmentManager());
        recyclerView.setAdapter(adapter);
        moveToCurrent.setImageResource(R.drawable.arrow_down);
        moveToNew.setImageResource(R.drawable.arrow_up);
        moveToNew.setEnabled(false);
        selectAll.setEnabled(false);
        selectNone.setEnabled(false);
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
            disableButton(selectAll,
                    getResources().getColor(R.color.colorLightGray));
            disableButton(selectNone,
                    getResources().getColor(R.color.colorLightGray));
            moveToNew.setColorFilter(
                    getResources().getColor(R.color.colorLightGray));
        } else {
            disableButton(selectAll,
                    getResources().getColor(R.color.colorDarkGray));
            disableButton(selectNone,
                    getResources().getColor(R.color.colorDarkGray));
            moveToNew.setColorFilter(
                    getResources().getColor(R.color.colorDarkGray));
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
        // The Set Location label goes back to its plain text, long or short by width.
        // enableSetLocation then grays the button, since no item remains selected.
        String buttonText = (widthDP > 480) ? "Set Location" : "Set Type";
        setLocationBtn.setText(buttonText);
        enableSetLocation();
    }

    /**
     * Called once per PATCH response, after it was counted as uploaded or failed. The summary toast
     * appears only when the last response of the batch has been counted.
     */
    private void isMoveFinished(String singular, String plural) {
        LogLevel.verbose(TAG, "#### isMoveFinished ####");
        // The bar leaves indeterminate mode at the first reply and shows the uploaded count;
        // failed replies do not advance it.
        progressBarHorizontal.setIndeterminate(false);
        progressBarHorizontal.setProgress(uploaded);
        // Example: 4 selected objects with none unselected, and replies of 204, 204, 500 and 204.
        // After the fourth reply, uploaded 3 plus failed 1 equals uploadSize 4, and the message is
        // 'Location set for 3 of 4 objects. 1 could not be set.' Earlier replies fall through
        // without a message.
        if ((uploaded + failed) == uploadSize) {
            String message;
            // When no item was left unselected, the text names the count alone. When skipped is
            // above zero, the same messages gain the word 'selected'.
            if (0 == skipped) {
                // For a single item, the message depends only on whether its one reply was counted
                // as uploaded.
                if (objSelected + boxSelected == 1) {
                    if (uploaded == 1) {
                        message = "Location set for " + singular + ".";
                    } else {
                        message = "Location could not be set for " + singular + ".";
                    }
                } else {
                    if (uploaded == (objSelected + boxSelected)) {
                        message = "Location set for " + (objSelected + boxSelected) +
                                " " + plural + ".";
                    } else {
                        if (0 == uploaded) {
                            message = "Location could not be set for " + (objSelected + boxSelected) +
                                    " " + plural + ".";
                        } else {
                            message = "Location set for " + uploaded + " of " + (objSelected + boxSelected) +
                                    " " + plural + ". " + (objSelected + boxSelected - uploaded) +
                                    " could not be set.";
                        }
                    }
                }
            } else {
                if (objSelected + boxSelected == 1) {
                    if (uploaded == 1) {
                        message = "Location set for selected " + singular + ".";
                    } else {
                        message = "Location could not be set for selected " + singular + ".";
                    }
                } else {
                    if (uploaded == (objSelected + boxSelected)) {
                        message = "Location set for " + (objSelected + boxSelected) +
                                " selected " + plural + ".";
                    } else {
                        if (0 == uploaded) {
                            message = "Location could not be set for " + (objSelected + boxSelected) +
                                    " selected " + plural + ".";
                        } else {
                            message = "Location set for " + uploaded + " of " + (objSelected + boxSelected) +
                                " selected " + plural + ". "
                                + (objSelected + boxSelected - uploaded) +
                                " could not be set.";
                        }
                    }
                }
            }
            LogLevel.debug(TAG, "#### isMoveFinished - objectSelected: " + objSelected +
                    " boxSelected: "+ boxSelected + " Skipped: " + skipped +" Uploaded: " + uploaded +
                    " Failed: " + failed + " ####");
            LogLevel.debug(TAG, "#### isMoveFinished - " + message + " ####");
            Toast.makeText(requireActivity(),message,Toast.LENGTH_LONG).show();
            // After the summary both count labels are emptied. Both locations are then looked up
            // again through setLocationField, which reloads the items at each side from the
            // server.
            progressBarHorizontal.setVisibility(View.INVISIBLE);
            newLocationObjLbl.setText("");
            currentLocationObjLbl.setText("");
            setLocationField(newLocationBarcode, newLocationField, newLocationText,
                    moveToCurrent, newLocationClose, newLocationProgress);
            setLocationField(currentLocationBarcode, currentLocationField, currentLocationText,
                    moveToNew, currentLocationClose, currentLocationProgress);
        }
    }

    /**
     * This only counts the failure. Every response then runs the completion check in isMoveFinished.
     */
    private void moveFailed() {
        LogLevel.verbose(TAG, "#### moveFailed ####");
        failed += 1;
    }

    /**
     * Clears a location field when its flag in preferences is set, then resets both flags so each
     * request is honoured once. It also reloads doneBy and locationType from preferences and
     * recomputes Set Location.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogLevel.verbose(TAG, "#### onResume ####");

        SharedPreferences prefs = requireActivity().getSharedPreferences(
                "Argus_Prefs_Key", MODE_PRIVATE);

        // Does this really always need to be cleared ?
        if (prefs.getBoolean("txtNewLocation", false)) {
            // The field is found through the activity's view tree rather than this fragment's own
            // root; a null result is ignored.
            EditText mEditText = requireActivity().findViewById(R.id.txtNewLocation);
            if (null != mEditText) {
                mEditText.setText("");
            }
        }

        if (prefs.getBoolean("txtCurrentLocation", false)) {
            EditText mEditText = requireActivity().findViewById(R.id.txtCurrentLocation);
            if (null != mEditText) {
                mEditText.setText("");
            }
        }

        // Refreshed on every resume, so the check in enableSetLocation uses the stored staff
        // member.
        doneBy = getDoneBy();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
        String locationTypeString = (widthDP > 480) ? getString(R.string.setTypeButton) :
                getString(R.string.setTypeButtonNarrow);
        locationType = prefs.getString("locationTypeBtnMulti", locationTypeString);
        enableSetLocation();

        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = requireActivity()
                .getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE).edit();
        editor.putBoolean("txtNewLocation",false);
        editor.putBoolean("txtCurrentLocation",false);
        editor.apply();


        Utils.showDoneByConfirmationIfNeeded(requireActivity());
    }

    /**
     * Starts a lookup of the text submitted in the new-location field. A match with the current
     * side's barcode or lookup ID, ignoring case, only raises a warning. The lookup still goes
     * ahead with a fresh Barcode built from the raw text, which replaces any earlier one.
     */
    void setNewLocationField(TextView v) {
        LogLevel.verbose(TAG, "#### setNewLocationField ####");
        // If a non-null location barcode and displayed location are the same, notify the user
        if (null != currentLocationBarcode) {
            if (v.getText().toString().equalsIgnoreCase(currentLocationBarcode.getBarcode()) ||
                    v.getText().toString().equalsIgnoreCase(currentLocationBarcode.getLookupID())) {
                Alerts.alertDialog(getActivity(), "Warning", "The current location and new location are the same.");
            }
        }
        newLocationBarcode = new Barcode(requireActivity(), v.getText().toString());
        newLocationObjLbl.setText("");
        setLocationField(newLocationBarcode, v, newLocationText, moveToCurrent,
                newLocationClose, newLocationProgress);
    }

    /**
     * Mirror of setNewLocationField for the current side, warning when the text matches the new
     * side's barcode.
     */
    void setCurrentLocationField(TextView v) {
        LogLevel.verbose(TAG, "#### setCurrentLocationField ####");
        // If a non-null location barcode and displayed location are the same, notify the user
        if (null != newLocationBarcode) {
            if (v.getText().toString().equalsIgnoreCase(newLocationBarcode.getBarcode()) ||
                    v.getText().toString().equalsIgnoreCase(newLocationBarcode.getLookupID())) {
                Alerts.alertDialog(requireActivity(), "Warning", "The current location and new location are the same.");
            }
        }
        currentLocationBarcode = new Barcode(requireActivity(), v.getText().toString());
        currentLocationObjLbl.setText("");
        setLocationField(currentLocationBarcode, v, currentLocationText, moveToNew,
                currentLocationClose, currentLocationProgress);
    }

    /**
     *
     * @param barcode the barcode entered in the field.
     * @param barcodeField the field where the barcode was entered
     */
    private void setLocationField(Barcode barcode, TextView barcodeField,
                                  TextView locationField, ImageButton moveBtn,
                                  Button clearBtn, ProgressBar progressBar) {
        LogLevel.verbose(TAG, "#### setLocationField ####");
        // The field text is read once here; the callbacks use this copy in their messages and
        // searches.
        final String barcodeString = barcodeField.getText().toString();

        // Handles the barcode record reply. If parsing leaves the barcode or lookup ID null, the
        // text is searched as a LocationID. Otherwise the template ID picks the outcome: Box,
        // Object and Party records are rejected with a dialog, and a Staff record sets the done-by
        // member. A LocationD record is shown and its items are loaded.
        APIInterface<Object> setLocationCallback = new APIInterface<Object>() {
            @Override
            public void PreExecute() {
                LogLevel.verbose(TAG, "#### setLocationField API callback PreExecute ####");
                // Controls stay locked until a path ends with disabled(false), either directly or
                // through fillRecyclerView after the item load.
                disabled(true);
            }

            @Override
            public void PostExecute(Object results) {
                LogLevel.verbose(TAG, "#### setLocationField API callback PostExecute ####");
                if (null != results){
                    LogLevel.debug(TAG, "#### setLocationField - Results ####");
                    LogLevel.debug(TAG, results.toString());
                    try {
                        barcode.breakUpJSON((JSONObject) results);
                        if (barcode.getBarcode() == null || barcode.getLookupID() == null) {
                            final SharedPreferences prefs =
                                    requireActivity().getSharedPreferences(
                                            "Argus_Prefs_Key",
                                            MODE_PRIVATE);
                            // The LocationID search is started only when logged in. Its base
                            // address is built as in the Set Location handler.
                            if (prefs.contains("isLoggedIn")) {
                                String protocol = prefs.getString("protocol",
                                        null);
                                String host = prefs.getString("host", null);
                                int port = prefs.getInt("port", -1);
                                String basePath = prefs.getString("path", null);
                                String dbName = prefs.getString("dbname", null);

                                String baseUrl = protocol + "://" + host + ":" + port;
                                if (null != basePath) {
                                    baseUrl += "/" + basePath;
                                }
                                // Asks for one record (page 0, page size 1) whose LocationID
                                // equals the URI-encoded entered text. Only SystemKey,
                                // DtTmCreated, LocationID and LocnDt are returned.
                                String firstSearchURL = baseUrl + "/_rest/databases/" +
                                        dbName +
                                        "/templates/LocationD/search-result?command=LocationID%3D%3D'" +
                                        Uri.encode(barcodeString) + "'&fields=SystemKey,DtTmCreated,LocationID," +
                                        "LocnDt&page=0&page-size=1";

                                getLocationFromID(firstSearchURL, barcode, locationField, moveBtn,
                                        clearBtn, progressBar, barcodeString);
                            }
                        } else {
                            if ("Box".equals(barcode.getTemplateID())) {
                                Alerts.alertDialog(getActivity(), "Unrecognized",
                                        "Barcode " + barcodeString + " is not the barcode for a location." +
                                                " It is the barcode for box " + barcode.getLookupID() + ".");
                                LogLevel.warn(TAG, "Barcode " + barcodeString + " is not the barcode for a location." +
                                        " It is the barcode for box " + barcode.getLookupID() + ".");
                                newLocationProgress.setVisibility(View.INVISIBLE);
                                currentLocationProgress.setVisibility(View.INVISIBLE);
                                disabled(false);
                            } else if ("Staff".equals(barcode.getTemplateID())) {
                                // A staff barcode scanned into a location field sets the done-by
                                // member instead of a location, and no items are loaded.
                                LogLevel.debug(TAG, "Staff barcode found for " + barcode.getLookupID());
                                setEmployeeByBarcode(barcode, barcodeString);
                                newLocationProgress.setVisibility(View.INVISIBLE);
                                currentLocationProgress.setVisibility(View.INVISIBLE);
                                disabled(false);
                            } else if ("Object".equals(barcode.getTemplateID())) {
                                LogLevel.warn(TAG, "Barcode " + barcodeString + " is not the barcode for a location." +
                                        " It is the barcode for object " + barcode.getLookupID() + ".");
                                Alerts.alertDialog(getActivity(), "Unrecognized",
                                        "Barcode " + barcodeString + " is not the barcode for a location." +
                                                " It is the barcode for object " + barcode.getLookupID() + ".");
                                newLocationProgress.setVisibility(View.INVISIBLE);
                                currentLocationProgress.setVisibility(View.INVISIBLE);
                                disabled(false);
                            } else if ("Party".equals(barcode.getTemplateID())) {
                                LogLevel.warn(TAG, "Barcode " + barcodeString + " is not the barcode for a location." +
                                        " It is the barcode for party " + barcode.getLookupID() + ".");
                                Alerts.alertDialog(getActivity(), "Unrecognized",
                                        "Barcode " + barcodeString + " is not the barcode for a location." +
                                                " It is the barcode for party " + barcode.getLookupID() + ".");
                                newLocationProgress.setVisibility(View.INVISIBLE);
                                currentLocationProgress.setVisibility(View.INVISIBLE);
                                disabled(false);
                            } else if ("LocationD".equals(barcode.getTemplateID())) {
                                // Only this branch goes on to show the location and fetch its
                                // items.
                                setLocationInfo(barcode, locationField, moveBtn, clearBtn);
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that breakUpJSON cannot read is reported as unrecognized, and
                        // the controls are released.
                        LogLevel.warn(TAG, "Barcode " + barcodeString + " was not recognized.");
                        Alerts.alertDialog(getActivity(), "Unrecognized", "Barcode " +
                                barcodeField.getText().toString() + " was not recognized");
                        newLocationProgress.setVisibility(View.INVISIBLE);
                        currentLocationProgress.setVisibility(View.INVISIBLE);
                        disabled(false);
                    }
                } else {
                    // A null result, as from a failed request, ends in the same warning with the
                    // controls released.
                    LogLevel.warn(TAG, "Barcode " + barcodeString + " was not recognized.");
                    Alerts.alertDialog(getActivity(), "Warning", "Barcode " +  barcodeString + " was not recognized.");
                    newLocationProgress.setVisibility(View.INVISIBLE);
                    currentLocationProgress.setVisibility(View.INVISIBLE);
                    disabled(false);
                }
            }
        };
        // The first request of the chain uses the URL that the Barcode derives from the entered
        // text. progressBar is the spinner of the side being looked up.
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(),
                barcode.getBarcodeUrl(), progressBar, setLocationCallback);
    }

    /**
     * Runs the LocationID search. On a hit, the barcode becomes a LocationD record with the found
     * ID and a barcode search by that ID is started. setLocationInfo then loads the items at once,
     * without waiting for that search. With no hit, the text is tried as staff initials.
     */
    private void getLocationFromID(String URL_LOCATION, Barcode barcode,
                                   TextView locationName, ImageButton moveBtn,
                                   Button clearBtn, ProgressBar progressBar, String barcodeString) {
        LogLevel.verbose(TAG, "#### getLocationFromID ####");
        APIInterface<Object> locationByIDInterface = new APIInterface<Object>() {
            @Override
            public void PreExecute() {
                LogLevel.verbose(TAG, "#### locationByIDInterface API callback PreExecute ####");
                disabled(true);
            }

            @Override
            public void PostExecute(Object results) {
                LogLevel.verbose(TAG, "#### locationByIDInterface API callback PostExecute ####");

                JSONObject jsonFromStr = (JSONObject) results;
                try {
                    //Get JSONArray from the JSonObject by field name
                    JSONArray records = jsonFromStr.getJSONArray("records");
                    if (records.length() > 0) {
                        //Create JSonObjects from the JSONArray
                        JSONObject record = (JSONObject) records.get(0);
                        // Each field arrives as an array of objects carrying a 'display' entry.
                        // The first element's display text is the LocationID.
                        JSONArray locationIDArray = (JSONArray) record.get("LocationID");
                        JSONObject locationIDObject = (JSONObject) locationIDArray.get(0);
                        Object display = locationIDObject.get("display");
                        String locationID = display.toString();
                        barcode.setLookupID(locationID);
                        barcode.setTemplateID("LocationD");
                        getBarcodeByLocationID(locationID, barcode);
                        setLocationInfo(barcode, locationName, moveBtn, clearBtn);
                    } else {
                        //Check if a staff barcode was scanned
                        setEmployeeByBarcode(barcode, barcodeString);
                        // After the staff lookup is started, the spinners are hidden.
                        // setEmployeeByBarcode releases the controls when its reply arrives.
                        newLocationProgress.setVisibility(View.INVISIBLE);
                        currentLocationProgress.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException | NullPointerException e) {
                    // A failed search (an unreadable or null result) releases the controls.
                    e.printStackTrace();
                    newLocationProgress.setVisibility(View.INVISIBLE);
                    currentLocationProgress.setVisibility(View.INVISIBLE);
                    disabled(false);
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(),
                URL_LOCATION, progressBar, locationByIDInterface);
    }

    /**
     * Shows a resolved location on one side: it sets the label text, flashes it briefly, shows the
     * clear button, and enables and tints the arrow. When both fields hold text, both arrows are
     * enabled with the up-down icon. The side is found by comparing the label's view id with the
     * current-location label; that choice picks the lists, the count label and the index passed to
     * getObjectsFromLocation.
     */
    private void setLocationInfo(Barcode barcode, TextView locationName, ImageButton moveBtn,
                                 Button clearBtn) {
        LogLevel.verbose(TAG, "#### setLocationInfo ####");
        LogLevel.debug(TAG, barcode.getLookupID());
        locationName.setText(barcode.getLookupID());
        // getForeground is available from API 23 (M) onward, and the label's foreground must be a
        // TransitionDrawable for the cast. Starting the transition over 200 ms and reversing it
        // over 700 ms flashes the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TransitionDrawable foregroundTransition = (TransitionDrawable) locationName.getForeground();
            if (foregroundTransition != null) {
                foregroundTransition.startTransition(200);
                foregroundTransition.reverseTransition(700);
            }
        }
        clearBtn.setVisibility(View.VISIBLE);
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
            moveBtn.setColorFilter(Color.argb(255, 0, 0, 0));
        } else {
            moveBtn.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        moveBtn.setEnabled(true);
        if (!"".equals(currentLocationField.getText().toString()) &&
            !"".equals(newLocationField.getText().toString())) {
            if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                moveToNew.setColorFilter(Color.argb(255, 0, 0, 0));
                moveToCurrent.setColorFilter(Color.argb(255, 0, 0, 0));
            } else {
                moveToNew.setColorFilter(Color.argb(255, 255, 255, 255));
                moveToCurrent.setColorFilter(Color.argb(255, 255, 255, 255));
            }
            moveToNew.setEnabled(true);
            moveToCurrent.setEnabled(true);
            moveToNew.setImageResource(R.drawable.arrow_up_down);
            moveToCurrent.setImageResource(R.drawable.arrow_up_down);
        }

        ArrayList<ArgusObject> objs;
        ArrayList<Box> boxes;
        TextView objectlbl;
        int locationFragment;
        if (locationName.getId() == R.id.currentLocationMulti) {
            objs = currentLocationObjects;
            boxes = currentLocationBoxes;
            objectlbl = currentLocationObjLbl;
            locationFragment = CURRENT_LOCATION_FRAGMENT;
        } else {
            objs = newLocationObjects;
            boxes = newLocationBoxes;
            objectlbl = newLocationObjLbl;
            locationFragment = NEW_LOCATION_FRAGMENT;
        }
        getObjectsFromLocation(barcode.getLookupID(), objs, boxes, objectlbl, locationFragment);
    }

    /**
     * Looks up the Barcode record with template LocationD and the given lookup ID. It parses the
     * result into the shared barcode object, so its barcode text becomes known. No progress view
     * is passed. A parse error is only printed, which leaves the values set by getLocationFromID.
     */
    private void getBarcodeByLocationID(String locationID, final Barcode barcode) {
        LogLevel.verbose(TAG, "#### getBarcodeByLocationID ####");
        final SharedPreferences prefs =
                requireActivity().getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE);

        String protocol = prefs.getString("protocol", null);
        String host = prefs.getString("host", null);
        int port = prefs.getInt("port", -1);
        String basePath = prefs.getString("path", null);
        String dbName = prefs.getString("dbname", null);

        String baseUrl = protocol + "://" + host + ":" + port;
        if (null != basePath) {
            baseUrl += "/" + basePath;
        }

        // Requests one result (page 0, size 1), filtered on TemplateId 'LocationD' and on a
        // LookupId equal to the URI-encoded location ID.
        String URL_BARCODE = baseUrl + "/_rest/databases/" + dbName +
                "/templates/Barcode/search-result?command=" +
                "TemplateId%3D'LocationD'%20AND%20LookupId" +
                "%3D%3D'" + Uri.encode(locationID) + "'&fields=SystemKey,LookupId,TemplateId," +
                "Barcode&page=0&page-size=1";

        APIInterface<Object> locationByIDInterface = new APIInterface<Object>() {
            @Override
            public void PreExecute() {
                LogLevel.verbose(TAG, "#### locationByIDInterface API callback PreExecute ####");
                disabled(true);
            }

            @Override
            public void PostExecute(Object results) {
                LogLevel.verbose(TAG, "#### locationByIDInterface API callback PostExecute ####");

                try {
                    barcode.breakUpJSON((JSONObject) results);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(),
                URL_BARCODE, null, locationByIDInterface);
    }

    /**
     * Exchanges the two sides: it swaps the barcodes and field texts and empties the count labels.
     * Each side that now has a barcode is shown and looked up again through setLocationField,
     * which rebuilds its label and items. A side left without a barcode has its label and close
     * button cleared, and the current side also loses its list and adapter contents.
     */
    private void swapLocations()  {
        LogLevel.verbose(TAG, "#### swapLocations ####");
        Editable tmp;
        Barcode tmpBC;

        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;

        tmpBC = newLocationBarcode;
        newLocationBarcode = currentLocationBarcode;
        currentLocationBarcode = tmpBC;

        tmp = newLocationField.getText();
        newLocationField.setText(currentLocationField.getText());
        currentLocationField.setText(tmp);

        newLocationObjLbl.setText("");
        currentLocationObjLbl.setText("");

        // The field is reset from the barcode's own text, which runs the field watcher, and the
        // lookup is repeated for this side.
        if (null != newLocationBarcode) {
            if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                moveToCurrent.setColorFilter(Color.argb(255, 0, 0, 0));
            } else {
                moveToCurrent.setColorFilter(Color.argb(255, 255, 255, 255));
            }
            moveToCurrent.setEnabled(true);
            newLocationText.setText(newLocationBarcode.getLookupID());
            newLocationField.setText(newLocationBarcode.getBarcode());
            newLocationClose.setVisibility(View.VISIBLE);
            setLocationField(newLocationBarcode, newLocationField, newLocationText,
                    moveToCurrent, newLocationClose, newLocationProgress);
        } else {
            // With no barcode on either side, the arrow follows only whether the swapped field
            // text is empty. When the other side has a barcode, that side's lookup locks and later
            // re-evaluates both arrows through disabled().
            if (null == currentLocationBarcode) {
                if (!"".equals(newLocationField.getText().toString())) {
                    moveToCurrent.setEnabled(true);
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToCurrent.setColorFilter(Color.argb(255, 0, 0, 0));
                    } else {
                        moveToCurrent.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                } else {
                    moveToCurrent.setEnabled(false);
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToCurrent.setColorFilter(
                                getResources().getColor(R.color.colorLightGray));
                    } else {
                        moveToCurrent.setColorFilter(
                                getResources().getColor(R.color.colorDarkGray));
                    }
                }
            }
            newLocationText.setText("");
            newLocationObjLbl.setText("");
            newLocationClose.setVisibility(View.INVISIBLE);
        }

        if (null != currentLocationBarcode) {
            moveToNew.setEnabled(true);
            if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                moveToNew.setColorFilter(Color.argb(255, 0, 0, 0));
            } else {
                moveToNew.setColorFilter(Color.argb(255, 255, 255, 255));
            }
            currentLocationText.setText(currentLocationBarcode.getLookupID());
            currentLocationField.setText(currentLocationBarcode.getBarcode());
            currentLocationClose.setVisibility(View.VISIBLE);
            setLocationField(currentLocationBarcode, currentLocationField, currentLocationText,
                    moveToNew, currentLocationClose, currentLocationProgress);
        } else {
            if (null == newLocationBarcode) {
                if (!"".equals(currentLocationField.getText().toString())) {
                    moveToNew.setEnabled(true);
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToNew.setColorFilter(Color.argb(255, 0, 0, 0));
                    } else {
                        moveToNew.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                } else {
                    moveToNew.setEnabled(false);
                    if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                        moveToNew.setColorFilter(
                                getResources().getColor(R.color.colorLightGray));
                    } else {
                        moveToNew.setColorFilter(
                                getResources().getColor(R.color.colorDarkGray));
                    }
                }
            }
            // Without a barcode the current side is emptied completely, including its items and
            // adapter, so the list shows nothing.
            currentLocationText.setText("");
            currentLocationObjLbl.setText("");
            currentLocationClose.setVisibility(View.INVISIBLE);
            multiMoveObjectCount.setText("");
            currentLocationObjects.clear();
            currentLocationBoxes.clear();
            adapter = new MultiMoveDetailAdapter(requireActivity(), currentLocationObjects,
                    currentLocationBoxes, getParentFragmentManager());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Indexes into the per-side arrays below: 0 for the new location, 1 for the current location.
     */
    private final int NEW_LOCATION_FRAGMENT = 0;
    private final int CURRENT_LOCATION_FRAGMENT = 1;

    /**
     * Per side, these hold the 'total' the server reported for objects and boxes, which can exceed
     * the 100 records one page returns. They also record whether the object and box searches have
     * replied. fillRecyclerView acts only when both done flags of a side are true, and then clears
     * them.
     */
    private final int[] objectStatedLength = {0, 0};
    private final int[] boxStatedLength = {0, 0};
    private final boolean[] objectListDone = {false, false};
    private final boolean[] boxListDone = {false, false};

    /**
     * Starts the item searches for one side: objects, plus boxes when box tracking is on, whose
     * current-location link has the given ID. Each search is limited to page 0 of size 100. Each
     * reply refills its list in place and marks itself done, and whichever finishes second makes
     * fillRecyclerView do its work. The lists passed in are the side's own field lists.
     */
    private void getObjectsFromLocation(String locationID,
                                        final ArrayList<ArgusObject> objList,
                                        final ArrayList<Box> boxList,
                                        TextView objectlbl, final int locationFragment) {

        LogLevel.verbose(TAG, "#### getObjectsFromLocation ####");
        final SharedPreferences prefs =
                requireActivity().getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE);

        String protocol = prefs.getString("protocol", null);
        String host = prefs.getString("host", null);
        int port = prefs.getInt("port", -1);
        String basePath = prefs.getString("path", null);
        String dbName = prefs.getString("dbname", null);
        String URL_OBJECT;
        String URL_BOX;

        // Cleared before the requests are started, so the pair must be completed again.
        objectListDone[locationFragment] = false;
        boxListDone[locationFragment] = false;

        // The ID is URI-encoded and placed in single quotes in the search command.
        String encodedLocationID = Uri.encode(locationID);
        if (null == basePath) {
            URL_OBJECT = protocol + "://" + host + ":" + port + "/_rest/databases/" + dbName +
                    "/templates/Object/search-result?command=CurLocLink.LocationID==\'" + encodedLocationID +
                    "\'&fields=SystemKey,ObjectID,Synopsis&page=0&page-size=100";

            URL_BOX = protocol + "://" + host + ":" + port + "/_rest/databases/" + dbName +
                    "/templates/Box/search-result?command=CurLocLink.LocationID==\'" + encodedLocationID +
                    "\'&fields=SystemKey,BoxID,Content&page=0&page-size=100";
        } else {
            URL_OBJECT = protocol + "://" + host + ":" + port + "/" + basePath +
                    "/_rest/databases/" + dbName + "/templates/Object/search-result?command=" +
                    "CurLocLink.LocationID==\'" + encodedLocationID + "\'&fields=SystemKey,ObjectID," +
                    "Synopsis&page=0&page-size=100";

            URL_BOX = protocol + "://" + host + ":" + port + "/" + basePath +
                    "/_rest/databases/" + dbName + "/templates/Box/search-result?command=" +
                    "CurLocLink.LocationID==\'" + encodedLocationID + "\'&fields=SystemKey,BoxID," +
                    "Content&page=0&page-size=100";
        }
        LogLevel.debug(TAG, "#### getObjectsFromLocation - URL: " + URL_OBJECT + " ####");
        LogLevel.debug(TAG, "#### getBoxesFromLocation - URL: " + URL_BOX + " ####");

        APIInterface<Object> objectsAPICallback = new APIInterface<Object>() {
            @Override
            public void PreExecute() {
            }

            @Override
            public void PostExecute(Object results) {
                try {
                    LogLevel.verbose(TAG, "#### getObjectsFromLocation API objects callback PostExecute ####");
                    if (null != results) {
                        LogLevel.debug(TAG,"Data returned:");
                        LogLevel.debug(TAG,results.toString());

                        // 'total' counts every match on the server, while 'records' holds at most
                        // one page, so the two can differ.
                        objectStatedLength[locationFragment] = ((JSONObject) results).getInt("total");
                        JSONArray records = ((JSONObject) results).getJSONArray("records");
                        int numRecords = records.length();

                        objList.clear();

                        for (int i = 0; i < numRecords; ++i) {
                            JSONObject jRecord = records.getJSONObject(i);

                            // Every field is an array whose first object carries a 'display'
                            // string. A missing field throws JSONException, and the catch then
                            // empties the whole list, dropping records already added.
                            JSONArray jsystemKeyDisplay = jRecord.getJSONArray("SystemKey");
                            JSONObject jsystemKey = jsystemKeyDisplay.getJSONObject(0);
                            String systemKey = jsystemKey.getString("display");
                            LogLevel.debug(TAG, "System Key: " + systemKey);

                            JSONArray jObjectIDDisplay = jRecord.getJSONArray("ObjectID");
                            JSONObject jObjectID = jObjectIDDisplay.getJSONObject(0);
                            String objectID = jObjectID.getString("display");
                            LogLevel.debug(TAG, "Object ID: " + objectID);

                            JSONArray jSynopsisDisplay = jRecord.getJSONArray("Synopsis");
                            JSONObject jSynopsis = jSynopsisDisplay.getJSONObject(0);
                            String synopsis = jSynopsis.getString("display");
                            LogLevel.debug(TAG, "Synopsis: " + synopsis);

                            objList.add(new ArgusObject(systemKey, objectID, synopsis, true));
                        }
                    } else {
                        // A failed request leaves no items of the previous location in the list.
                        objList.clear();
                    }
                } catch (JSONException e) {
                    LogLevel.error(TAG,"#### getObjectsFromLocation API callback PostExecute - JSONException ####");
                    objList.clear();
                } finally {
                    // Marks this half done and tries to fill whether the reply parsed, failed or
                    // was null. A failed search therefore does not leave the pair waiting.
                    objectListDone[locationFragment] = true;
                    fillRecyclerView(objectlbl, locationFragment);
                }
            }
        };

        // Box counterpart of the object callback; it reads BoxID and Content.
        APIInterface<Object> boxsAPICallback = new APIInterface<Object>() {
            @Override
            public void PreExecute() {
            }

            @Override
            public void PostExecute(Object results) {
                try {
                    LogLevel.verbose(TAG, "#### getObjectsFromLocation API boxes callback PostExecute ####");
                    if (null != results) {
                        LogLevel.debug(TAG,"Data returned:");
                        LogLevel.debug(TAG,results.toString());

                        boxStatedLength[locationFragment] = ((JSONObject) results).getInt("total");
                        JSONArray records = ((JSONObject) results).getJSONArray("records");
                        int numRecords = records.length();

                        boxList.clear();

                        for (int i = 0; i < numRecords; ++i) {
                            JSONObject jRecord = records.getJSONObject(i);

                            JSONArray jsystemKeyDisplay = jRecord.getJSONArray("SystemKey");
                            JSONObject jsystemKey = jsystemKeyDisplay.getJSONObject(0);
                            String systemKey = jsystemKey.getString("display");
                            LogLevel.debug(TAG, "System Key: " + systemKey);

                            JSONArray jBoxIDDisplay = jRecord.getJSONArray("BoxID");
                            JSONObject jBoxID = jBoxIDDisplay.getJSONObject(0);
                            String boxID = jBoxID.getString("display");
                            LogLevel.debug(TAG, "Box ID: " + boxID);

                            JSONArray jContentDisplay = jRecord.getJSONArray("Content");
                            JSONObject jContent = jContentDisplay.getJSONObject(0);
                            String content = jContent.getString("display");
                            LogLevel.debug(TAG, "Box context: " + content);

                            boxList.add(new Box(systemKey, boxID, content, true));
                        }
                    } else {
                        boxList.clear();
                    }
                } catch (JSONException e) {
                    LogLevel.error(TAG,"#### getObjectsFromLocation API callback PostExecute - JSONException ####");
                    boxList.clear();
                } finally {
                    boxListDone[locationFragment] = true;
                    fillRecyclerView(objectlbl, locationFragment);
                }
            }
        };

        // Objects are always requested; boxes are requested only when the box tracking preference
        // is on.
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(),
                URL_OBJECT, null, objectsAPICallback);
        if (prefs.getBoolean(getString(R.string.prefBoxTracking),false)) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(),
                    URL_BOX, null, boxsAPICallback);
        } else {
            // With box tracking off, the box half counts as finished with no boxes and a zero
            // total, so the object reply alone completes the pair.
            boxList.clear();
            boxListDone[locationFragment] = true;
            boxStatedLength[locationFragment] = 0;
        }
    }

    /**
     * Does nothing until both searches of the side have replied. It then limits the shown items to
     * 100, warns when more exist, and either installs a new adapter with counts for the current
     * side or rechecks Set Location for the new side. Finally it writes the item count to the
     * side's label, clears the done flags and releases the controls.
     */
    private void fillRecyclerView(TextView objectlbl, int locationFragment) {
        LogLevel.verbose(TAG, "#### fillRecyclerView ####");
        if (objectListDone[locationFragment] && boxListDone[locationFragment]) {
            final ArrayList<ArgusObject> fillObjList;
            final ArrayList<Box> fillBoxList;
            if (locationFragment == CURRENT_LOCATION_FRAGMENT) {
                fillObjList = currentLocationObjects;
                fillBoxList = currentLocationBoxes;
            } else {
                fillObjList = newLocationObjects;
                fillBoxList = newLocationBoxes;
            }
            int statedLength = objectStatedLength[locationFragment] + boxStatedLength[locationFragment];
            int numItems = fillObjList.size() + fillBoxList.size();
            // Show at most 100 items
            if (numItems > 100) {
                // Objects are kept whole, and boxes are removed from the end until objects plus
                // boxes make 100. Example: 70 objects and 50 boxes give numBoxes 30, so boxes are
                // dropped until 30 remain. With exactly 100 objects, every box is dropped.
                int numBoxes = 100 - fillObjList.size();
                if (0 == numBoxes) {
                    fillBoxList.clear();
                } else {
                    int size = fillBoxList.size();
                    while (!(numBoxes >= size)) {
                        fillBoxList.remove(size - 1);
                        --size;
                    }
                }
                Alerts.alertDialog(requireActivity(), "Warning", "Only the first 100 items at this location are shown");
            } else {
                // The lists fit, but the server's totals say more than 100 items are at the
                // location, so the same warning is shown.
                if (statedLength > 100) {
                    Alerts.alertDialog(requireActivity(), "Warning", "Only the first 100 items at this location are shown");

                }
                while ((numItems < 100) && (boxStatedLength[locationFragment] < fillBoxList.size())) {
                    LogLevel.warn(TAG, "adding unknown box");
                    fillBoxList.add(new Box("unknown", "unknown", "unknown",
                            "unknown", "unknown"));
                    ++numItems;
                    ++boxStatedLength[locationFragment];
                }
                while ((numItems < 100) && (objectStatedLength[locationFragment] < fillObjList.size())) {
                    LogLevel.warn(TAG, "adding unknown object");
                    fillObjList.add(new ArgusObject("unknown", "unknown", "unknown", false));
                    ++numItems;
                    ++objectStatedLength[locationFragment];
                }
            }
            // For the current side, a new adapter over the refilled lists is installed.
            // setItemsCount receives the list sizes as both selected and total, so every loaded
            // item is reported as selected.
            if (locationFragment == CURRENT_LOCATION_FRAGMENT) {
                adapter = new MultiMoveDetailAdapter(requireActivity(), fillObjList,
                        fillBoxList, getParentFragmentManager());
                recyclerView.setAdapter(adapter);
                setItemsCount(fillObjList.size(), fillBoxList.size(), fillObjList.size(),
                        fillBoxList.size());
            } else {
                enableSetLocation();
            }
            int itemCount = fillObjList.size() + fillBoxList.size();
            // '1 item' for one item, otherwise 'N items', including '0 items'.
            String objectCount = (itemCount == 1) ? itemCount + " item" : itemCount + " items";
            objectlbl.setText(objectCount);
            LogLevel.debug(TAG, objectCount);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
            // The count is shown only on screens wider than 480 dp. On narrow screens the text is
            // set, but the label stays invisible.
            if (widthDP > 480) {
                objectlbl.setVisibility(View.VISIBLE);
            } else {
                objectlbl.setVisibility(View.INVISIBLE);
            }

            // Cleared so the next lookup on this side again waits for both replies.
            objectListDone[locationFragment] = false;
            boxListDone[locationFragment] = false;
            newLocationProgress.setVisibility(View.INVISIBLE);
            currentLocationProgress.setVisibility(View.INVISIBLE);
            disabled(false);
        }
    }

    /**
     * disabled(true) locks both fields, both arrows, and the select, done-by, type, scan and Set
     * Location buttons while a request runs, graying them for day or night mode. disabled(false)
     * re-enables the fields and the scan, done-by and type buttons, and enables each arrow whose
     * side shows a location. It enables Select None if any current item is selected and Select All
     * if any is unselected; buttons that match neither test keep their state. Set Location is left
     * to enableSetLocation.
     */
    private void disabled(boolean val) {
        LogLevel.verbose(TAG, "#### disabled ####");
        newLocationField.setEnabled(!val);
        currentLocationField.setEnabled(!val);
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (val) {
            moveToCurrent.setEnabled(false);
            moveToNew.setEnabled(false);
            if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                moveToCurrent.setColorFilter(
                        getResources().getColor(R.color.colorLightGray));
                moveToNew.setColorFilter(
                        getResources().getColor(R.color.colorLightGray));

                disableButton(selectAll,
                        getResources().getColor(R.color.colorLightGray));
                disableButton(selectNone,
                        getResources().getColor(R.color.colorLightGray));
                disableButton(doneByBtnMulti,
                        getResources().getColor(R.color.colorLightGray));
                disableButton(locationTypeBtn,
                        getResources().getColor(R.color.colorLightGray));
                disableButton(newLocationScanButton,
                        getResources().getColor(R.color.colorDarkGray));
                disableButton(currentLocationScanButton,
                        getResources().getColor(R.color.colorDarkGray));
                disableButton(setLocationBtn,
                        getResources().getColor(R.color.colorDarkGray));
            } else {
                moveToCurrent.setColorFilter(
                        getResources().getColor(R.color.colorDarkGray));
                moveToNew.setColorFilter(
                        getResources().getColor(R.color.colorDarkGray));

                disableButton(selectAll,
                        getResources().getColor(R.color.colorDarkGray));
                disableButton(selectNone,
                        getResources().getColor(R.color.colorDarkGray));
                disableButton(doneByBtnMulti,
                        getResources().getColor(R.color.colorDarkGray));
                disableButton(locationTypeBtn,
                        getResources().getColor(R.color.colorDarkGray));
                disableButton(newLocationScanButton,
                        getResources().getColor(R.color.colorLightGray));
                disableButton(currentLocationScanButton,
                        getResources().getColor(R.color.colorLightGray));
                disableButton(setLocationBtn,
                        getResources().getColor(R.color.colorLightGray));
            }
        } else {
            enableButton(doneByBtnMulti,
                    getResources().getColor(R.color.colorLink));
            enableButton(locationTypeBtn,
                    getResources().getColor(R.color.colorLink));
            enableButton(newLocationScanButton,
                    getResources().getColor(R.color.colorLink));
            enableButton(currentLocationScanButton,
                    getResources().getColor(R.color.colorLink));

            if (!"".equals(newLocationText.getText().toString())) {
                moveToCurrent.setEnabled(true);
                if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                    moveToCurrent.setColorFilter(
                            Color.argb(255, 0, 0, 0));
                } else {
                    moveToCurrent.setColorFilter(
                            Color.argb(255, 255, 255, 255));
                }
            }

            if (!"".equals(currentLocationText.getText().toString())) {
                moveToNew.setEnabled(true);
                if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                    moveToNew.setColorFilter(
                            Color.argb(255, 0, 0, 0));
                } else {
                    moveToNew.setColorFilter(
                            Color.argb(255, 255, 255, 255));
                }
            }

            // A mixed list enables both select buttons. A fully selected list enables only Select
            // None, and a fully unselected one only Select All.
            for (ArgusObject obj : currentLocationObjects) {
                if (obj.getSelected()) {
                    enableButton(selectNone,
                            getResources().getColor(R.color.colorLink));
                }
                if (!obj.getSelected()) {
                    enableButton(selectAll,
                            getResources().getColor(R.color.colorLink));
                }
            }
            for (Box box : currentLocationBoxes) {
                if (box.getSelected()) {
                    enableButton(selectNone,
                            getResources().getColor(R.color.colorLink));
                }
                if (!box.getSelected()) {
                    enableButton(selectAll,
                            getResources().getColor(R.color.colorLink));
                }
            }
        }
    }

    /**
     * Grays and disables a button. A null button is ignored, so a view missing from the layout
     * does not throw.
     */
    private void disableButton(Button b, int color) {
        LogLevel.verbose(TAG, "#### disableButton ####");
        if (null != b) {
            b.setEnabled(false);
            b.setTextColor(color);
        }
    }

    /**
     * Enables a button with the given text color; a null button is ignored, as in disableButton.
     */
    private void enableButton(Button b, int color) {
        LogLevel.verbose(TAG, "#### enableButton ####");
        if (null != b) {
            b.setEnabled(true);
            b.setTextColor(color);
        }
    }

    /**
     * Set Location becomes usable only when all of these hold: a done-by member is loaded, and
     * locationType differs from both default 'set type' labels. At least one current object or box
     * must also be selected, the user must be logged in, and both location labels must show a
     * resolved location. Otherwise the button is grayed by mode and given the plain rounded
     * background.
     */
    void enableSetLocation() {
        LogLevel.verbose(TAG, "#### enableSetLocation ####");
        final SharedPreferences prefs =
                requireActivity().getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE);
        // Boxes are checked only when no object is selected; a selection of either kind is enough.
        boolean isObjectSelected = false;
        for (ArgusObject object : currentLocationObjects) {
            if (object.getSelected()) {
                isObjectSelected = true;
                break;
            }
        }

        if (!isObjectSelected) {
            for (Box box : currentLocationBoxes) {
                if (box.getSelected()) {
                    isObjectSelected = true;
                    break;
                }
            }
        }
        boolean locLogged = prefs.contains(getString(R.string.isLoggedIn));
        if (null != doneBy && !getString(R.string.setTypeButton).equals(locationType) &&
                !getString(R.string.setTypeButtonNarrow).equals(locationType)
                && isObjectSelected && locLogged && !currentLocationText.getText().toString().equals("")
                && !newLocationText.getText().toString().equals("")) {
            enableButton(setLocationBtn, getResources().getColor(R.color.colorLink));
            setLocationBtn.setBackgroundResource(R.drawable.border_round_corners);
        } else {
            int uiMode = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
                disableButton(setLocationBtn,
                        getResources().getColor(R.color.colorDarkGray));
            } else {
                disableButton(setLocationBtn,
                        getResources().getColor(R.color.colorLightGray));
            }

            setLocationBtn.setBackgroundResource(R.drawable.round_corners);
        }
    }

    /**
     * Writes the selection summary and the Set Location label from the counts, and sets Select All
     * and Select None; sO and sB are shown as the selected share of tO and tB. Screens over 480 dp
     * get long wording, narrow ones short wording. Example: wide screen, box tracking on, sO 3 of
     * tO 5 and sB 2 of tB 4. That gives '5 of 9 items selected at this location' and 'Set Location
     * for 5 Items', with both select buttons enabled.
     */
    public void setItemsCount(int sO, int sB, int tO, int tB) {
        LogLevel.verbose(TAG, "#### setItemsCount ####");
        final SharedPreferences prefs =
                requireActivity().getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
        boolean boxTracking = prefs.getBoolean(getString(R.string.prefBoxTracking), false);
        String itemType = " Objects";
        String setLocPrefix = "Set Loc for ";
        String objectString = "Set Loc";
        String setLocOneObject = "Set Loc for 1 Obj";
        String oneObjectUnselected = "0 of 1 object";
        String oneBoxUnselected = "0 of 1 boxes";
        String oneObjectSelected = "1 object";
        String oneBoxSelected = "1 box";
        String setLocOneBox = "Set Location for 1 box";
        String selectionInfoStr = "No items at this location";
        String objectsSuffix;
        String boxesSuffix;
        String itemsSuffix;
        // On wide screens with box tracking, the label noun is ' Items' when objects and boxes are
        // both present and ' Boxes' when there are no objects. Without box tracking it stays '
        // Objects'.
        if (widthDP > 480) {
            if (boxTracking) {
                if (tO > 0 && tB > 0) {
                    itemType = " Items";
                } else if (tO <= 0) {
                    itemType = " Boxes";
                }
            } else {
                selectionInfoStr = "No objects at this location";
            }
            oneObjectUnselected = "1 object (not selected) at this location";
            oneBoxUnselected = "1 box (not selected) at this location";
            oneObjectSelected = "1 object selected at this location";
            oneBoxSelected = "1 box selected at this location";
            objectsSuffix = " objects selected at this location";
            boxesSuffix = " boxes selected at this location";
            itemsSuffix = " items selected at this location";
            objectString = "Set Location";
            setLocPrefix = "Set Location for ";
            setLocOneObject = "Set Location for 1 Object";
        } else {
            // On narrow screens the noun depends only on box tracking: ' Boxes' when it is on, '
            // Obj' when it is off.
            if (boxTracking) {
                selectionInfoStr = "No items";
                itemType = " Boxes";
            } else {
                selectionInfoStr = "No objects";
                itemType = " Obj";
            }
            setLocOneBox = "Set Loc for 1 Obj";
            objectsSuffix = " objects";
            boxesSuffix = " boxes";
            itemsSuffix = " items";
        }

        // Disabled select buttons and a disabled Set Location use opposite grays, swapped between
        // day and night mode.
        int disabledColor;
        int disabledSetLocColor;
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_NO == uiMode) {
            disabledColor = getResources().getColor(R.color.colorLightGray);
            disabledSetLocColor = getResources().getColor(R.color.colorDarkGray);
        } else {
            disabledColor = getResources().getColor(R.color.colorDarkGray);
            disabledSetLocColor = getResources().getColor(R.color.colorLightGray);
        }

        // Nothing at the location: all three buttons are grayed, and the 'No ...' summary stays.
        if (tO == 0 && tB == 0) {
            disableButton(selectAll, disabledColor);
            disableButton(selectNone, disabledColor);
            disableButton(setLocationBtn, disabledSetLocColor);
        } else if (1 == tO && 0 == sO && (0 == tB || !boxTracking)) {
            // Exactly one object, not selected, with no boxes counted: only Select All is offered.
            enableButton(selectAll, getResources().getColor(R.color.colorLink));
            disableButton(selectNone, disabledColor);
            disableButton(setLocationBtn, disabledSetLocColor);
            selectionInfoStr = oneObjectUnselected;
        } else if (1 == tO && 1 == sO && (0 == tB || !boxTracking)) {
            // Exactly one object and it is selected: only Select None is offered, and the label
            // names one object.
            disableButton(selectAll, disabledColor);
            enableButton(selectNone, getResources().getColor(R.color.colorLink));
            selectionInfoStr = oneObjectSelected;
            objectString = setLocOneObject;
        } else if (1 == tB && 0 == sB && 0 == tO) {
            // One box, no objects, and the box is not selected: only Select All is offered.
            enableButton(selectAll, getResources().getColor(R.color.colorLink));
            disableButton(selectNone, disabledColor);
            selectionInfoStr = oneBoxUnselected;
        } else if (1 == tB && 1 == sB && 0 == tO) {
            // One box, no objects, and the box is selected: only Select None is offered.
            disableButton(selectAll, disabledColor);
            enableButton(selectNone, getResources().getColor(R.color.colorLink));
            disableButton(setLocationBtn, disabledSetLocColor);
            selectionInfoStr = oneBoxSelected;
            objectString = setLocOneBox;
        } else {
            // General case. Without box tracking, boxes are left out of the totals. The summary
            // names objects, boxes or items depending on which kinds are present.
            int selectedItems;
            int totalItems;
            if (boxTracking) {
                selectedItems = sO + sB;
                totalItems = tO + tB;
            } else {
                selectedItems = sO;
                totalItems = tO;
            }
            if ((tO > 0) && (0 == tB || !boxTracking)) {
                selectionInfoStr = sO + " of " + tO + objectsSuffix;
            } else if ((tB > 0) && (0 == tO)) {
                selectionInfoStr = sB + " of " + tB + boxesSuffix;
            } else {
                selectionInfoStr = selectedItems + " of " + totalItems + itemsSuffix;
            }

            // When all items are selected, Select All is grayed. When none are, Select None is
            // grayed and the plain Set Location label is kept. A partial selection enables both
            // buttons and names the selected count.
            if (selectedItems == totalItems) {
                objectString = setLocPrefix + selectedItems + itemType;
                disableButton(selectAll, disabledColor);
                enableButton(selectNone, getResources().getColor(R.color.colorLink));
            } else if (0 == selectedItems) {
                enableButton(selectAll, getResources().getColor(R.color.colorLink));
                disableButton(selectNone, disabledColor);
            } else {
                objectString = setLocPrefix + selectedItems + itemType;
                enableButton(selectAll, getResources().getColor(R.color.colorLink));
                enableButton(selectNone, getResources().getColor(R.color.colorLink));
            }
        }

        // Runs after the cases above, so enableSetLocation alone decides whether Set Location ends
        // up usable. The cases here only settle its label and the select buttons.
        enableSetLocation();
        multiMoveObjectCount.setText(selectionInfoStr);
        setLocationBtn.setText(objectString);
    }

    /**
     * Walks the view tree from the given root. Every view that is not an EditText gets a touch
     * listener that hides the soft keyboard and returns false. The touch is therefore not
     * consumed, and the view's own handling still runs.
     */
    private void touchOutsideKeyboard(View view) {
        LogLevel.verbose(TAG, "#### touchOutsideKeyboard ####");
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText))
        {
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(requireActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup) view).getChildAt(i);
                touchOutsideKeyboard(innerView);
            }
        }
    }

    /**
     * Builds one patch array per selected current-side object and counts selected and skipped
     * objects into the batch counters, which the click handler zeroed. Example: 5 objects with 3
     * selected give 3 arrays, objSelected 3 and skipped 2.
     */
    private ArrayList<JSONArray> getNewLocationObjectString() {
        LogLevel.verbose(TAG, "#### getNewLocationObjectString ####");
        ArrayList<JSONArray> newLocJsonList = new ArrayList<>();
        JSONArray newLocJson;
        for (ArgusObject obj : currentLocationObjects) {
            if (obj.getSelected()) {
                newLocJson = createJSONForMove(obj, null);
                newLocJsonList.add(newLocJson);
                objSelected += 1;
            } else {
                skipped += 1;
            }
        }
        return newLocJsonList;
    }

    /**
     * Box counterpart: one patch array per selected box, adding to boxSelected and skipped.
     */
    private ArrayList<JSONArray> getNewLocationBoxString() {
        LogLevel.verbose(TAG, "#### getNewLocationBoxString ####");
        ArrayList<JSONArray> newLocJsonList = new ArrayList<>();
        JSONArray newLocJson;
        for (Box box : currentLocationBoxes) {
            if (box.getSelected()) {
                newLocJson = createJSONForMove(null, box);
                newLocJsonList.add(newLocJson);
                boxSelected += 1;
            } else {
                skipped += 1;
            }
        }
        return newLocJsonList;
    }
    /**
     * Builds a one-operation patch for one item that adds a location entry under its SystemKey.
     * The entry holds the new location's lookup ID, the stored location type URI, the done-by
     * staff id, today's date and a fixed note naming the template. It also sets a current-location
     * marker of 'yes', and a permanent-location marker that is 'yes' only when the type label
     * contains 'Permanent'. The object is used when non-null, otherwise the box.
     */
    private JSONArray createJSONForMove(ArgusObject object, Box box) {
        LogLevel.verbose(TAG, "#### createJSONForMove ####");
        final SharedPreferences prefs =
                requireActivity().getSharedPreferences("Argus_Prefs_Key",
                        MODE_PRIVATE);
        String systemKey;
        String templateID;
        if (null != object) {
            systemKey = object.getSystemKey();
            templateID = "Object";
        } else {
            systemKey = box.getSystemKey();
            templateID = "Box";
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();

        try {
            json.put("op", "add");
            // The path ends in '-', which in JSON Patch form appends a new element to the
            // Location1 array.
            json.put("path", "/" + systemKey + "/" + "Location1" + "/" + "-");

            JSONArray valueArray = new JSONArray();
            JSONObject valueEntry = new JSONObject();
            JSONObject record = new JSONObject();

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
            // The date is month/day/year in US format, with no leading zeros on month or day.
            String date = dateFormat.format(new Date());

            // doneBy and the type are read from preferences again for each item. When the type
            // label or its URI is empty, no value is attached and the patch carries only op and
            // path.
            doneBy = getDoneBy();
            locationType = prefs.getString("locationTypeBtnMulti","");
            String locationTypeUri = prefs.getString("locationTypeMultiId","");
            if (!"".equals(locationType) && !"".equals(locationTypeUri)) {

                record.put("LocationID", newLocationBarcode.getLookupID());
                record.put("Box", "");
                record.put("LocationTy", locationTypeUri);
                record.put("DoneBy", doneBy.getId());
                record.put("LocnDt", date);
                record.put("Notes", templateID + " was moved using the Argus mobile app.");
                record.put("#CurLocLink_Marker", "yes");
                String perLoc = "no";
                if (locationType.contains("Permanent")) {
                    perLoc = "yes";
                }
                record.put("#PerLocLink_Marker", perLoc);

                valueEntry.put("Record", record);
                valueArray.put(valueEntry);
                json.put("value", valueArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The operation is wrapped in an array, which is the form a patch body takes.
        jsonArray.put(json);

        LogLevel.debug(TAG, "JSONArray: " + jsonArray.toString());
        return jsonArray;
    }

    /**
     * Looks up a staff member by initials, using the barcode's lookup ID or, when that is null,
     * the raw text. On a match it builds a Staff from SystemKey (parsed as a UUID), Initials, Name
     * and _uri. It then shows the initials on the done-by button, flashes it, and stores the
     * member's JSON under 'employee', where getDoneBy reads it back.
     */
    private void setEmployeeByBarcode (final Barcode barcode, final String barcodeString)  {
        LogLevel.verbose(TAG, "#### setEmployeeByBarcode ####");
        SharedPreferences prefs =
                requireActivity().getSharedPreferences("Argus_Prefs_Key", MODE_PRIVATE);

        String protocol = prefs.getString("protocol", null);
        String host = prefs.getString("host", null);
        int port = prefs.getInt("port", -1);
        String basePath = prefs.getString("path", null);
        String dbName = prefs.getString("dbname", null);

        String baseUrl = protocol + "://" + host + ":" + port;
        if (null != basePath) {
            baseUrl += "/" + basePath;
        }
        String lookupID = barcode.getLookupID();
        if (lookupID == null) {
            lookupID = barcodeString;
        }
        final String URL_BARCODE = baseUrl + "/_rest/databases/" + dbName +
                "/templates/Staff/search-result?command=Initials==\'" + Uri.encode(lookupID) + "\'&fields=SystemKey,Initials,Name&page=0&page-size=1";

        final APIInterface<Object> barcodeAPICallback = new APIInterface<Object>() {
            @Override
            public void PreExecute() {}

            @Override
            public void PostExecute(Object results) {
                LogLevel.verbose(TAG,"#### handleDoneClickOnScanEditText.barcode.PostExecute ####");
                // Controls are released first, whatever the reply.
                disabled(false);
                try {
                    // A null reply throws NullPointerException here. The catch below only logs it,
                    // and the controls are already released.
                    LogLevel.info(TAG,results.toString());
                    JSONObject jsonFromStr = (JSONObject) results;
                    //Get JSONArray from the JSonObject by field name
                    JSONArray records = (JSONArray) jsonFromStr.get("records");
                    LogLevel.debug(TAG, records.toString());

                    //records.length should be at least 1.
                    if (records.length() < 1) {
                        // No match. If the text never resolved to a lookup ID, it is reported as
                        // unrecognized; otherwise it was a staff barcode whose staff record could
                        // not be found.
                        if (barcode.getLookupID() == null) {
                            LogLevel.warn(TAG, "Barcode " + barcodeString + " was not recognized.");
                            Alerts.alertDialog(getActivity(), "Warning", "Barcode " +  barcodeString + " was not recognized.");
                        } else {
                            Alerts.alertDialog(requireActivity(), "Unrecognized", "Barcode "
                                    + barcodeString + " is the barcode for staff member " +
                                    barcode.getLookupID() + ", but staff member " +
                                    barcode.getLookupID() + " was not found.");
                        }
                    } else {
                        //Create JSonObjects from the JSONArray
                        JSONObject record = (JSONObject) records.get(0);
                        JSONArray systemKeyArray = (JSONArray) record.get("SystemKey");
                        JSONObject systemKeyObject = (JSONObject) systemKeyArray.get(0);
                        Object systemKeyDisplay = systemKeyObject.get("display");
                        String systemKey = systemKeyDisplay.toString();

                        JSONArray initialsArray = (JSONArray) record.get("Initials");
                        JSONObject initialsObject = (JSONObject) initialsArray.get(0);
                        Object initialsDisplay = initialsObject.get("display");
                        String initials = initialsDisplay.toString();

                        JSONArray nameArray = (JSONArray) record.get("Name");
                        JSONObject nameObject = (JSONObject) nameArray.get(0);
                        Object nameDisplay = nameObject.get("display");
                        String name = nameDisplay.toString();

                        String uri = record.getString("_uri");

                        doneBy = new Staff(UUID.fromString(systemKey), initials, name, uri);

                        // The label is 'Done By' or 'By', chosen by width, followed by the
                        // initials, for example 'By XY' on a narrow screen.
                        String doneByText = getDoneByText();
                        String doneByInitials = doneByText + " " + doneBy.getInitial();
                        doneByBtnMulti.setText(doneByInitials);
                        // Flash text
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            TransitionDrawable foregroundTransition = (TransitionDrawable) doneByBtnMulti.getForeground();
                            if (foregroundTransition != null) {
                                foregroundTransition.startTransition(200);
                                foregroundTransition.reverseTransition(700);
                            }
                        }

                        SharedPreferences.Editor editor =
                                requireActivity().getSharedPreferences("Argus_Prefs_Key",
                                        MODE_PRIVATE).edit();
                        editor.putString("employee", doneBy.toJSON().toString());
                        editor.apply();
                    }
                } catch (JSONException | NullPointerException e) {
                    LogLevel.error(TAG, e.getMessage());
                    LogLevel.error(TAG, e.toString());
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(),
                URL_BARCODE, null, barcodeAPICallback);
    }

    /**
     * Rebuilds the stored staff member from the 'employee' JSON with keys id, initial, name and
     * uri. A missing entry (requireNonNull throws NullPointerException) or a missing key gives
     * null, which keeps Set Location disabled.
     */
    private Staff getDoneBy() {
        LogLevel.verbose(TAG, "#### getDoneBy ####");
        Staff employee = null;
        try {
            SharedPreferences prefs = requireActivity().getSharedPreferences(
                        "Argus_Prefs_Key", MODE_PRIVATE);
            String jsonStr = Objects.requireNonNull(prefs.getString("employee", null));
            JSONObject jsonEmployee = new JSONObject(jsonStr);
            UUID id = UUID.fromString(jsonEmployee.getString("id"));
            String initial = jsonEmployee.getString("initial");
            String name = jsonEmployee.getString("name");
            String URL = jsonEmployee.getString("uri");
            employee = new Staff(id, initial, name, URL);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        return employee;
    }

    /**
     * Returns 'Done By' on screens wider than 480 dp and 'By' otherwise. Without an attached
     * activity it returns 'Done By'.
     */
    private String getDoneByText() {
        LogLevel.verbose(TAG, "#### getDoneByText ####");
        Activity cont = getActivity();
        String buttonText = "Done By";
        if (cont != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            cont.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthDP = (int) (displayMetrics.widthPixels / displayMetrics.density);
            if (widthDP > 480) {
                buttonText = "Done By";
            } else {
                buttonText = "By";
            }
        }
        return buttonText;
    }

    /**
     * Log tag passed to every LogLevel call in this class.
     */
    private final String TAG = "MultiMoveFragment.java";
}
