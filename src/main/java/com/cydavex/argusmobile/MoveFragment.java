/*
 * Runs the move screen, which records a new location for a museum object or a box. Text typed or
 * scanned into the scan field is resolved by a chain of REST lookups. A barcode lookup comes
 * first. Then come object ID, box ID, location ID and staff initials, and each step falls through
 * to the next when the server returns no records. The chosen staff member is saved as JSON under
 * the "employee" preference. Once an item, a location, a staff member and a location type are
 * present, a PATCH adds a location record, and success reloads the item's history into the list.
 * Button states are recomputed by calling disableAllButtons and then enabledAllButtons around each
 * request.
 */
package com.cydavex.argusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.adapters.MoveObjectDetailsAdapter;
import com.cydavex.argusmobile.models.ArgusObject;
import com.cydavex.argusmobile.models.Barcode;
import com.cydavex.argusmobile.models.Box;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.ObjectLocation;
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
 * Holds the view references bound in onCreateView, the server address read from preferences at the
 * start of each search or update, and the item currently shown. Every shown assignment to
 * objectFound and boxFound keeps at most one of them non-null. Most network callbacks hide the
 * progress bar and re-run enabledAllButtons when they finish, so control state always follows the
 * latest response.
 */
public class MoveFragment extends Fragment {

    private final String TAG = "MoveFragment.java";
    /**
     * Shows "Box" or "Object" depending on which kind of record the last successful lookup
     * produced.
     */
    private TextView resultType;
    private NestedScrollView moveTabScrollView;
    private EditText scanEditText;
    private ConstraintLayout locationTextlayout;
    private TextView objectSynopsis;
    private TextView objectIdText;
    private TextView locationIdText;
    private ImageView objectImage;
    /**
     * The last bitmap loaded for the object; setImageSize reads it to size objectImage, both after
     * a download and on configuration change.
     */
    private Bitmap imageMap;
    /**
     * Key label shown only on narrow screens, where the locations caption uses a short fixed title
     * instead of a count.
     */
    private TextView keyText;
    private TextView locationsCaption;

    private Button locationClearButton;
    private Button objectClearButton;
    private Button boxLinkButton;
    private Button imageInfoBtn;
    private Button doneByBtn;
    private Button setLocationTypeBtn;

    private Button scanButton;
    private Button setLocationBtn;
    private Button returnToLastPermanentLocBtn;

    /**
     * Shown by PreExecute callbacks and hidden again in the matching PostExecute; it is also
     * passed to Utils.callAPIFromURL with every request.
     */
    private ProgressBar progressBar = null;

    /**
     * The server fields protocol through dbname, and prefixUrl, are filled from preferences only
     * in handleSetLocationBtnClick and handleDoneClickOnScanEditText. The search and history
     * methods build their URLs from prefixUrl and dbname, so one of those two entry points must
     * run before them.
     */
    private String protocol;
    private String host;
    private int port;
    private String path;
    private String dbname;
    /**
     * Trimmed scan text captured when a search starts; the location-ID fallback in searchBoxByID
     * uses this value rather than the field's current text.
     */
    private String searchText;
    private String prefixUrl;

    /**
     * Created in onCreateView; disableAllButtons and enabledAllButtons dereference it, so neither
     * may run before the view is created.
     */
    private MoveObjectDetailsAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * Backing list handed to the adapter; the adapter's clearLocations and addLocation calls are
     * what change the rows shown.
     */
    private ArrayList<ObjectLocation> locations = new ArrayList<>();

    /**
     * The object currently shown; goToObject, getLocationHistoryAndImage and the set-location code
     * read it without a null check when no box is selected.
     */
    private ArgusObject objectFound = null;
    private Staff doneBy = null;

    /**
     * Replaced with a fresh instance on each navigation, so closeObjectFragment and
     * closeBoxFragment remove the most recently opened detail screen.
     */
    private Fragment objectFragment;
    private Fragment boxFragment;

    /**
     * Set true after a successful location update. The next history load hands it to the adapter
     * at the first row it adds and then resets it, so the hand-off happens once per update.
     */
    private boolean addStarToSetLocation = false;
    /**
     * URIs taken in order from the object record's Image1.DerivedIma entries; combined with
     * publicImageURIList by Utils.getImageFinalImageURI to pick the image to download.
     */
    private ArrayList<String> objectImageURIList = new ArrayList<>();
    /**
     * Cleared at the start of each getPublicImageURIs call and filled only with images whose type
     * text equals "Public Image".
     */
    private ArrayList<String> publicImageURIList = new ArrayList<>();

    private Box boxFound = null;

    /**
     * Applies one-shot reset flags read from the "Argus_Prefs_Key" preferences, then writes every
     * flag back to false so the same reset does not repeat on the next resume. Last, it reloads
     * the saved staff member and recomputes control states.
     */
    @Override
    public void onResume() {
        LogLevel.verbose(TAG, "#### onResume ####");
        super.onResume();
        final SharedPreferences preferences = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        boolean resetMoveScanField = preferences.getBoolean("moveScanField", false);
        if(resetMoveScanField){
            scanEditText.setText("");
        }
        boolean resetObjNameText = preferences.getBoolean("objNamelbl", false);
        if (resetObjNameText) {
            objectSynopsis.setVisibility(View.INVISIBLE);
            objectSynopsis.setText("");
        }
        boolean resetObjText = preferences.getBoolean("objlbl", false);
        if (resetObjText) {
            objectIdText.setVisibility(View.INVISIBLE);
            objectIdText.setText("");
        }
        boolean resetLocationClearBtn = preferences.getBoolean("tagBtn", false);
        if (resetLocationClearBtn) {
            locationClearButton.setVisibility(View.INVISIBLE);
        }
        boolean resetImageDetail = preferences.getBoolean("objImgView", false);
        if (resetImageDetail) {
            objectImage.setVisibility(View.GONE);
        }
        boolean resetInfoLink = preferences.getBoolean("infoBtn", false);
        if (resetInfoLink) {
            imageInfoBtn.setVisibility(View.INVISIBLE);
        }
        boolean resetLocationTypeLbl = preferences.getBoolean("locationlbl", false);
        if (resetLocationTypeLbl) {
            locationsCaption.setVisibility(View.INVISIBLE);
            locationsCaption.setText("");
        }
        boolean resetObjClearBtn = preferences.getBoolean("clearBtn", false);
        if (resetObjClearBtn) {
            objectClearButton.setVisibility(View.INVISIBLE);
        }
        // The list reset is keyed on the same "clearBtn" flag as the object clear button, so both
        // are reset together.
        boolean resetRecyclerView = preferences.getBoolean("clearBtn", false);
        if(resetRecyclerView){
            // The adapter is attached in onCreateView; the null checks keep this step from running
            // against an unset list.
            if(null != recyclerView && null != recyclerView.getAdapter()){
                ((MoveObjectDetailsAdapter) recyclerView.getAdapter()).clearLocations();
                recyclerView.setVisibility(View.INVISIBLE);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // An empty saved location type leaves the button's current label in place; otherwise the
        // saved label is shown.
        String locType = preferences.getString("locationTypeBtn", "");
        if (!"".equals(locType))
        {
            setLocationTypeBtn.setText(locType);
        }
        // Every flag is cleared after it is read, so a flag raised once causes exactly one reset.
        SharedPreferences prefs =  requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("moveScanField", false);
        editor.putBoolean("objlbl", false);
        editor.putBoolean("objNamelbl", false);
        editor.putBoolean("locationlbl", false);
        editor.putBoolean("clearBtn", false);
        editor.putBoolean("infoBtn", false);
        editor.putBoolean("tagBtn", false);
        editor.putBoolean("objImgView", false);
        editor.putBoolean("recyclerView", false);
        editor.apply();
        // The staff member lives in preferences rather than only in this fragment, so it is
        // re-read here. A null result leaves the button label unchanged.
        doneBy = getDoneBy();
        if (null != doneBy)
        {
            String text = getDoneByText() + " " + doneBy.getInitial();
            doneByBtn.setText(text);
        }
        // enabledAllButtons enables Set Location and Return only when their conditions hold and
        // never disables them. Disabling everything first makes this pair a full recompute, so a
        // stale enabled state cannot survive.
        disableAllButtons();
        enabledAllButtons();
        Utils.showDoneByConfirmationIfNeeded(requireActivity());
    }

    /**
     * Puts every control into its disabled look. In day mode disabled text is light gray and
     * link-style text dark gray, and in night mode the two swap. scanButton and setLocationBtn get
     * the link-style gray, and the rest get the disabled gray.
     */
    void disableAllButtons()
    {
        LogLevel.verbose(TAG, "#### disableAllButtons ####");
        scanEditText.setEnabled(false);
        int disabledTextColor;
        int linkTextColor;
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; only an explicit "night
        // no" selects the day palette, so "undefined" falls to the night colors.
        if(Configuration.UI_MODE_NIGHT_NO == (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)){
            disabledTextColor = getResources().getColor(R.color.colorLightGray);
            linkTextColor = getResources().getColor(R.color.colorDarkGray);
        }else{
            disabledTextColor = getResources().getColor(R.color.colorDarkGray);
            linkTextColor = getResources().getColor(R.color.colorLightGray);
        }
        disableButton(scanButton, linkTextColor);
        disableButton(setLocationBtn, linkTextColor);
        disableButton(setLocationTypeBtn, disabledTextColor);
        disableButton(returnToLastPermanentLocBtn, disabledTextColor);
        disableButton(locationClearButton, disabledTextColor);
        disableButton(objectClearButton, disabledTextColor);
        disableButton(imageInfoBtn, disabledTextColor);
        disableButton(doneByBtn, disabledTextColor);

        // The list rows are disabled and given the same disabled tint, so the list matches the
        // buttons while a request runs.
        adapter.setEnabled(false);
        adapter.setDisabledTint(disabledTextColor);
        adapter.notifyDataSetChanged();

        // Drops the border drawable that enableSetLocationButton adds, so Set Location looks
        // inactive until it is enabled again.
        setLocationBtn.setBackgroundResource(R.drawable.round_corners);
    }

    /**
     * Re-enables the always-available controls in the link color. Set Location and Return to
     * Permanent are then enabled only if their own conditions hold. If the fragment is detached,
     * the resource lookup throws IllegalStateException; it is logged and the adapter and
     * conditional steps still run.
     */
    void enabledAllButtons()
    {
        LogLevel.verbose(TAG, "#### enabledAllButtons ####");
        try {
            int linkTextColor = getResources().getColor(R.color.colorLink);
            scanEditText.setEnabled(true);
            enableButton(scanButton, linkTextColor);
            enableButton(setLocationTypeBtn, linkTextColor);
            enableButton(locationClearButton, linkTextColor);
            enableButton(objectClearButton, linkTextColor);
            enableButton(imageInfoBtn, linkTextColor);
            enableButton(doneByBtn, linkTextColor);
        } catch(IllegalStateException e){
            LogLevel.error(TAG, e.getMessage());
        }

        adapter.setEnabled(true);
        adapter.notifyDataSetChanged();

        enableReturnToPermanent();
        enableSetLocationButton();


    }

    /**
     * Turns a button off and recolors its text; the color is chosen by the caller according to the
     * night mode.
     */
    private void disableButton(Button button, int textColor){
        LogLevel.verbose(TAG, "#### disableButton ####");
        button.setEnabled(false);
        button.setTextColor(textColor);
    }

    /**
     * Turns a button on and applies the given text color, which is the link color at each shown
     * call.
     */
    private void enableButton(Button button, int color){
        LogLevel.verbose(TAG, "#### enableButton ####");
        button.setEnabled(true);
        button.setTextColor(color);
    }

    /**
     * Enables Set Location only when three things hold: a location ID is shown, a staff member is
     * saved in preferences, and the type button no longer shows the wide placeholder (compared
     * ignoring case). It refreshes the doneBy field from preferences as a side effect.
     */
    private void enableSetLocationButton(){
        LogLevel.verbose(TAG, "#### enableSetLocationButton ####");
        doneBy = getDoneBy();
        String setLocationType = setLocationTypeBtn.getText().toString();
        // Set up SetLocation button
        if (!"".equals(locationIdText.getText().toString()) &&
                null != doneBy &&
                !getString(R.string.setTypeButton).equalsIgnoreCase(setLocationType)) {
            setLocationBtn.setBackgroundResource(R.drawable.border_round_corners);
            setLocationBtn.setTextColor(getResources().getColor(R.color.colorLink));
            setLocationBtn.setEnabled(true);
        }

    }

    /**
     * Because && binds tighter than ||, the condition reads as "an object with a permanent
     * location, or a box with one". The doneBy check uses the field as last loaded; this method
     * does not re-read preferences.
     */
    private void enableReturnToPermanent(){
        LogLevel.verbose(TAG, "#### enableReturnToPermanent ####");
        // Enable the return to permanent location button if they have a current permanent location
        if (null != objectFound && null != objectFound.getLastPermanentLocation()
                || (null != boxFound && null != boxFound.getLastPermanentLocation())){
            if (null != doneBy){
                returnToLastPermanentLocBtn.setTextColor(getResources().getColor(R.color.colorLink));
                returnToLastPermanentLocBtn.setEnabled(true);
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup happens in onCreateView.
     */
    public MoveFragment() {
    }

    /**
     * Inflates the layout, binds views, attaches click, text and editor listeners, sets a hint
     * sized to the screen width, and creates the list adapter. It must complete before onResume,
     * because onResume touches these views and the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogLevel.verbose(TAG, "#### onCreateView ####");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.move_fragment, container, false);

        resultType = (TextView) rootView.findViewById(R.id.textView5);
        boxLinkButton = (Button)rootView.findViewById(R.id.boxLink);
        scanButton = (Button) rootView.findViewById(R.id.scanButton);
        progressBar = (ProgressBar) rootView.findViewById(R.id.moveProgressBar);
        scanEditText = (EditText) rootView.findViewById(R.id.moveScanField);

        objectSynopsis = (TextView) rootView.findViewById(R.id.objectNamelbl);
        objectIdText = (TextView) rootView.findViewById(R.id.objectlbl);
        locationIdText = (TextView) rootView.findViewById(R.id.LookupIdText);
        locationClearButton = (Button) rootView.findViewById(R.id.tagBtn);

        objectImage = (ImageView) rootView.findViewById(R.id.objectImageView);
        imageInfoBtn = (Button) rootView.findViewById(R.id.imageInfobtn);

        locationsCaption = (TextView) rootView.findViewById(R.id.locationslbl);
        keyText = (TextView)rootView.findViewById(R.id.keylbl);

        objectClearButton = (Button) rootView.findViewById(R.id.clearbtn);
        doneByBtn = (Button)rootView.findViewById(R.id.doneByBtn);
        setLocationBtn = (Button) rootView.findViewById(R.id.setLocationBtn);
        setLocationTypeBtn = (Button) rootView.findViewById(R.id.locationTypeBtn);
        returnToLastPermanentLocBtn = (Button) rootView.findViewById(R.id.returnBtn);
        moveTabScrollView  = (NestedScrollView)rootView.findViewById(R.id.moveTabScrollView);
        // Placeholder instances; goToObject and goToBox replace them with new fragments carrying
        // arguments.
        objectFragment = new ObjectFragment();
        boxFragment = new BoxFragment();

        View parent = rootView.findViewById(R.id.moveFragmentContainer);
        // Attaches keyboard-hiding touch listeners to the container and all its descendants except
        // EditText fields.
        touchOutsideKeyboard(parent);
        // Limit width of the locationIDText so it always shows the Location Clear Button.
        locationTextlayout = (ConstraintLayout) rootView.findViewById(R.id.locationTextConstraint);
        // Posting defers the measurement until after layout, when widths are no longer zero. The
        // location text is capped so the clear button beside it is never pushed off.
        locationTextlayout.post(() -> locationIdText.setMaxWidth(locationTextlayout.getWidth() - locationClearButton.getWidth()));
        // The box link's text is the box ID set by searchObjectById. Clicking puts that ID into
        // the scan field and runs the full search chain, which resolves it as a box.
        boxLinkButton.setOnClickListener(v -> {
            handleDoneClickOnScanEditText(boxLinkButton.getText().toString());
        });
        // Set click listener for the Set Location button
        setLocationBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### setLocationBtn.onClick - callback ####");
                // Only set the location once staff, location type, location and an object or box are chosen
                if (!doneByBtn.getText().toString().trim().toLowerCase().equals("done by")
                        && !doneByBtn.getText().toString().trim().toLowerCase().equals("by")
                        && !setLocationTypeBtn.getText().toString().trim().toLowerCase().equals("set location type")
                        && locationIdText.getText().toString().trim().length() > 1 && (objectFound != null || boxFound != null))
                {
                    handleSetLocationBtnClick(false);
                }
            }
        });

        // Set click listener for the Return to LastPermanentLoc button
        returnToLastPermanentLocBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Checks are re-done here because the button can hold an enabled state from an
                // earlier item. A box takes precedence over an object. Nothing happens when no
                // staff member is saved or when neither item is found.
                LogLevel.verbose(TAG, "#### returnToLastPermanentLocBtn.onClick - callback ####");
                doneBy = getDoneBy();
                if (null != doneBy){
                    if (null != boxFound) {
                        if (null != boxFound.getLastPermanentLocation())
                        {
                            handleSetLocationBtnClick(true);
                        } else {
                            Alerts.alertDialog(requireActivity(), getString(R.string.error), "Box " + boxFound.getBoxID() + " has no permanent location.");
                        }
                    } else if (null != objectFound){
                        if (null != objectFound.getLastPermanentLocation()) {
                            handleSetLocationBtnClick(true);
                        } else {
                            Alerts.alertDialog(requireActivity(), getString(R.string.error), "Object " + objectFound.getObjectID() + " has no permanent location.");
                        }
                    }
                }
            }
        });

        // Set the click listener for the location clear button
        locationClearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### locationClearButton.onClick - callback ####");
                locationClear();
            }
        });

        // Set the click listener for the object clear button
        objectClearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### objectClearButton.onClick - callback ####");
                objectClear();
            }
        });

        // The width in dp is pixels divided by density. For example, 1080 px at density 3.0 gives
        // 360 dp, which is not over 480, so the short hint is used.
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dpWidth = (int)(dm.widthPixels/dm.density);
        final SharedPreferences prefs =  requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        // The box-tracking preference only changes the wording of the hint; the search chain below
        // tries boxes either way.
        boolean boxTracking = prefs.getBoolean(getString(R.string.prefBoxTracking), false);
        String emptyHintText;
        if(dpWidth > 480) {
            if(boxTracking){
                emptyHintText = "object barcode or id, box barcode or id, location barcode or id, staff barcode or initials";
            }else{
                emptyHintText = "object barcode or id, location barcode or id, staff barcode or initials";
            }
        }else{
            if(boxTracking){
                emptyHintText = "barcode or id of object, box, loc, or staff";
            }else{
                emptyHintText = "barcode or id of object, loc, or staff";
            }
        }
        scanEditText.setHint(emptyHintText);
        // Rewrites typed text: after a punctuation mark a space inserted together with it is
        // dropped, and all text is forced to uppercase.
        scanEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                LogLevel.verbose(TAG, "#### New location Field callback onTextChanged ####");
                // If at least two characters were added
                if (2 <= (count))
                {
                    // The 'a' defaults never match the rule, so no space is dropped when the pair
                    // cannot be read.
                    char priorChar = 'a';
                    char lastChar  = 'a';

                    // If two characters have just been typed
                    if (2 == (count))
                    {
                        // The prior char is the first character added
                        priorChar = s.charAt(start);
                        // The last char is the second character added
                        lastChar = s.charAt(start+1);
                    }
                    else
                    {
                        // For longer insertions start is moved forward by the replaced length, and
                        // the pair is read there only if both positions exist. A whole-field
                        // replacement therefore moves start past the end and is skipped.
                        start += before;
                        if (s.length() > (start+1))
                        {
                            priorChar = s.charAt(start);
                            lastChar = s.charAt(start+1);
                        }
                    }
                    // If the last character is a space, and the prior char is a punctuation mark, drop the space
                    if ((lastChar == ' ') &&
                            ((priorChar == '.') || (priorChar == '?') || (priorChar == '!') || (priorChar == ',') ||
                                    (priorChar == '_') || (priorChar == '-') || (priorChar == ':') || (priorChar == ';') ))
                    {
                        // The selection is saved before setText, because setText resets the
                        // cursor. It is then clamped to the new, one-character-shorter length.
                        int selectionStart = scanEditText.getSelectionStart();
                        int selectionEnd = scanEditText.getSelectionEnd();
                        // Keeps everything up to and including the punctuation mark and appends
                        // whatever follows the space. For example, "A" plus an inserted ", " gives
                        // priorChar ',' and lastChar ' ', and the result is "A,".
                        CharSequence newString = s.subSequence(0, start+1).toString();
                        if (s.length() > (start+2))
                        {
                            newString = newString.toString() + s.subSequence(start+2, s.length());
                        }
                        // setText calls this watcher again with start 0 and before equal to the
                        // old length. start then lands past the shorter text, the pair check is
                        // skipped, and no loop results.
                        scanEditText.setText(newString);
                        selectionStart = selectionStart > scanEditText.length() ? scanEditText.length() : selectionStart;
                        selectionEnd = selectionEnd > scanEditText.length() ? scanEditText.length() : selectionEnd;
                        scanEditText.setSelection(selectionStart, selectionEnd);
                    }
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Noop
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                LogLevel.verbose(TAG, "#### scanEditText.afterTextChanged - callback ####");
                // Force the text to uppercase
                String text = s.toString();

                // Replacing the text re-enters this callback, but the text is then already
                // uppercase, so the comparison fails and recursion stops. The cursor is moved to
                // the end afterwards.
                if (!text.equals(text.toUpperCase()))
                {
                    scanEditText.setText(text.toUpperCase());
                    scanEditText.setSelection(scanEditText.length());
                }
            }
        });

        // Opens the box detail screen when a box is shown, otherwise the object detail screen;
        // goToObject needs objectFound to be non-null.
        imageInfoBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### imageInfoBtn.onClick - callback ####");
                if(boxFound != null){
                    goToBox();
                }else {
                    goToObject();
                }
            }
        });

        // Tapping the image always opens the object detail screen, whatever item type is shown.
        objectImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LogLevel.verbose(TAG, "#### objectImage.onClick - callback ####");
                goToObject();
            }
        });

        // The list uses a vertical linear layout with divider lines and shares the locations list
        // with the adapter.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.moveObjectList);
        // Initialize a new layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        // Use the provided layout manager
        recyclerView.setLayoutManager(mLayoutManager);
        // Add decoration for dividers between list items
        recyclerView.addItemDecoration(new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL));
        // Create the adapter
        adapter = new MoveObjectDetailsAdapter(requireActivity(), locations);
        // Use the adapter
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Set listener for if the user presses the "done" button on the keyboard
        scanEditText.setOnEditorActionListener(
                new EditText.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        LogLevel.verbose(TAG, "#### scanEditText.onEditorAction - callback ####");
                        // Verify that the Search String is more than one character
                        if ((v.getText().toString().trim().length() > 1) && (prefs.contains(getString(R.string.isLoggedIn))))
                        {
                            // If the enter button was pressed, or if the DONE action key is pressed
                            if (((event != null) && (KeyEvent.ACTION_UP == event.getAction()) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) || (actionId == EditorInfo.IME_ACTION_DONE))
                            {
                                handleDoneClickOnScanEditText();
                            }
                            // consume the event
                            return true;
                        }
                        // leave event alone
                        return false;
                    }
                });
        // Check doneByBtn label
        Utils.showDoneByConfirmationIfNeeded(requireActivity());
        return rootView;
    }

    // Close the ObjectFragment
    void closeObjectFragment()
    {
        LogLevel.verbose(TAG, "#### closeObjectFragment ####");
        getParentFragmentManager().beginTransaction().remove(objectFragment).commit();
    }

    /**
     * Removes through the parent fragment manager whichever BoxFragment goToBox last created.
     */
    void closeBoxFragment() {
        LogLevel.verbose(TAG, "#### closeBoxFragment ####");
        getParentFragmentManager().beginTransaction().remove(boxFragment).commit();
    }

    // Reset all the controls
    public void logoutClear()
    {
        LogLevel.verbose(TAG, "#### logoutClear ####");
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dpWidth = (int)(dm.widthPixels/dm.density);

        objectClear();
        locationClear();
        String setLocButtonText;
        String doneByText;
        if(dpWidth > 480) {
            doneByText = getString(R.string.doneByButton);
            setLocButtonText = getString(R.string.setTypeButton);
        }else{
            doneByText = getString(R.string.doneByButtonNarrow);
            setLocButtonText = getString(R.string.setTypeButtonNarrow);
        }
        scanEditText.setText("");
        setLocationTypeBtn.setText(setLocButtonText);
        doneByBtn.setText(doneByText);
    }

    /**
     * Hides every view tied to the found item, forgets both objectFound and boxFound, and empties
     * the list. Recomputing buttons after the item is forgotten leaves Return to Permanent
     * disabled.
     */
    private void objectClear()
    {
        LogLevel.verbose(TAG, "#### objectClear ####");
        objectImage.setVisibility(View.GONE);
        imageInfoBtn.setVisibility(View.INVISIBLE);
        locationsCaption.setText("");
        locationsCaption.setVisibility(View.INVISIBLE);
        keyText.setVisibility(View.INVISIBLE);
        objectClearButton.setVisibility(View.INVISIBLE);
        objectSynopsis.setText("");
        objectSynopsis.setVisibility(View.INVISIBLE);
        objectIdText.setText("");
        objectIdText.setVisibility(View.INVISIBLE);
        objectFound = null;
        boxFound = null;
        // Runs after both item fields are nulled, so enableReturnToPermanent sees no permanent
        // location and leaves Return disabled.
        disableAllButtons();
        enabledAllButtons();
        adapter.clearLocations();
        recyclerView.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();
    }

    // Reset all the controls that revolve around the Location
    private void locationClear()
    {
        LogLevel.verbose(TAG, "#### locationClear ####");
        locationIdText.setText("");
        disableAllButtons();
        enabledAllButtons();
        locationIdText.setVisibility(View.INVISIBLE);
        locationClearButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a fresh ObjectFragment with synopsis, objectID and referrer "moveTab", and replaces
     * this screen's container with it on the back stack, so Back returns here. objectFound must be
     * non-null. If the activity is gone, the arguments are built but no transaction runs.
     */
    private void goToObject()
    {
        LogLevel.verbose(TAG, "#### goToObject ####");
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        objectFragment = new ObjectFragment();
        Bundle arguments = new Bundle();
        // Send info about the object
        arguments.putString("synopsis", objectFound.getSynopsis());
        arguments.putString("objectID", objectFound.getObjectID());
        arguments.putString("referrer", "moveTab");
        objectFragment.setArguments(arguments);
        if (activity != null)
        {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.moveFragmentContainer, objectFragment).addToBackStack(null).commit();
        }
    }

    /**
     * Builds a fresh BoxFragment with boxID and referrer "moveTab", and replaces the container on
     * the back stack; boxFound must be non-null.
     */
    private void goToBox()
    {
        LogLevel.verbose(TAG, "#### goToBox ####");
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        boxFragment = new BoxFragment();
        Bundle arguments = new Bundle();
        // Send info about the box
        arguments.putString("boxID", boxFound.getBoxID());
        arguments.putString("referrer", "moveTab");
        boxFragment.setArguments(arguments);
        if (activity != null)
        {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.moveFragmentContainer, boxFragment).addToBackStack(null).commit();
        }
    }


    // Code used by both the Set Location and Return to Permanent buttons
    private void handleSetLocationBtnClick(boolean useLastPermanentLocation)
    {
        LogLevel.verbose(TAG, "#### handleSetLocationBtnClick ####");
        final SharedPreferences preferences = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        if (preferences.contains("isLoggedIn"))
        {
            protocol = preferences.getString("protocol", null);
            host = preferences.getString("host", null);
            port = preferences.getInt("port", -1);
            path = preferences.getString("path", null);
            dbname = preferences.getString("dbname", null);
            prefixUrl = protocol + "://" + host + ":" + port;
            if (path != null) {
                prefixUrl = prefixUrl + "/" + path;
            }
            String locationDataString = getNewLocationString(useLastPermanentLocation);
            // The records endpoint of the Box template is used whenever a box is shown, otherwise
            // the Object template.
            String newLocURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/" + (boxFound==null ? "Object" : "Box") +"/records";
            final SharedPreferences.Editor prefsEditor = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
            prefsEditor.putString("locationString", locationDataString);
            prefsEditor.apply();
            // The body is parsed back here only so the callback can report the location ID sent.
            // An empty body fails to parse, leaving finalLocations null and the reported ID null.
            JSONArray locations = null;
            try{
                locations = new JSONArray(locationDataString);
            } catch (JSONException e){
                e.printStackTrace();
            }
            final JSONArray finalLocations = locations;

            APIInterface completionReceiver = new APIInterface<String>() {
                @Override
                public void PreExecute() {
                    disableAllButtons();
                    progressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public <T> void PostExecute(T s){
                    LogLevel.verbose(TAG, "#### handleSetLocationBtnClick.PostExecute - callback ####");
                    LogLevel.debug(TAG, "Data: " + s.toString());
                    progressBar.setVisibility(View.GONE);
                    enabledAllButtons();
                    String locID = null;
                    try {
                        if (null != finalLocations) {
                            // Reads [0].value[0].Record.LocationID from the body. For a return to
                            // permanent this is the permanent location's ID, not the text shown in
                            // the location field.
                            locID = finalLocations.getJSONObject(0).getJSONArray("value").getJSONObject(0).getJSONObject("Record").getString("LocationID");
                            LogLevel.debug(TAG, "locID: " + locID);
                        }
                    } catch (
                            JSONException e) {
                        LogLevel.error(TAG, e.getMessage());
                        LogLevel.error(TAG, e.toString());
                    }
                    String searchID = null;
                    String statusText = null;
                    String errorStatusText = null;
                    // Messages name the box when one is shown, otherwise the object, matching the
                    // template chosen for the request.
                    if(boxFound != null){
                        searchID = boxFound.getBoxID();
                        statusText = "Box " + boxFound.getBoxID() + " set to location " + locID + ".";
                        errorStatusText = "Unable to update database to set box " + boxFound.getBoxID() + " to location " + locID + ".";
                    }else{
                        searchID = objectFound.getObjectID();
                        statusText = "Object " + objectFound.getObjectID() + " set to location " + locID + ".";
                        errorStatusText = "Unable to update database to set object " + objectFound.getObjectID() + " to location " + locID + ".";
                    }
                    // Verify that updating the DB worked
                    if (204 == (Integer) s)
                    {
                        // Sets the pending star flag before the re-search, so the history load it
                        // triggers hands the flag to the adapter.
                        addStarToSetLocation = true;
                        if(boxFound != null){
                            // In the query, %3D%3D encodes "==" and %20 a space. The search sorts
                            // by newest location date and then creation time, and asks for one
                            // record.
                            String searchBoxIdUrl = prefixUrl + "/_rest/databases/" + dbname + "/templates/Box/search-result?command=" +
                                    "BoxID%3D%3D'" + searchID + "'%20sortby%20Location1.LocnDt%20desc,%20" +
                                    "Location1.DtTmCreated%20desc&fields=" +
                                    "SystemKey,BoxID,BoxType.SystemKey,BoxType.BoxTypeTex,Department.CodeDesc,CurLocLink,PerLocLink," +
                                    "Location1.SystemKey,Content,Notes,Descripti1&page=0&page-size=1";
                            searchBoxByID(searchBoxIdUrl);
                        }else{
                            // Update all the info and images for the object
                            String searchObjIDUrl = prefixUrl + "/_rest/databases/" + dbname + "/templates/Object/search-result?command=" +
                                    "ObjectID%3D%3D'" + searchID + "' sortby Location1.LocnDt desc, " +
                                    "Location1.DtTmCreated desc&fields=" +
                                    "SystemKey,ObjectID,Synopsis,CurLocLink,PerLocLink,Location1.SystemKey,Image1.DerivedIma,Box.SystemKey,Box.BoxID&page=0&page-size=1";
                            searchObjectById(searchObjIDUrl, searchID);
                        }
                        // The success dialog appears only when the location-confirmation
                        // preference is on; a failure dialog always appears.
                        if(preferences.getBoolean(getString(R.string.prefLocationConfirmation), false)){
                            Alerts.alertDialog(requireActivity(), "Location Changed", statusText);
                            LogLevel.info(TAG, statusText);
                        }
                    } else { // Inform the user of the error
                        Alerts.alertDialog(requireActivity(), "Error", errorStatusText);
                        LogLevel.warn(TAG, errorStatusText);
                    }
                }
            };
            Utils.callAPIFromURL(APICall.request_option.PATCH_REQUEST, requireActivity(), newLocURL , progressBar, completionReceiver);
        }else{
            Alerts.alertDialog(requireActivity(), getString(R.string.error), getString(R.string.must_log_in));
            LogLevel.error(TAG, getString(R.string.must_log_in));
        }
    }

    /**
     * Builds a one-element JSON Patch array with an "add" operation. Its path is
     * "/<systemKey>/Location1/-", where the trailing "-" means append to that array. The new
     * location record goes in value[0].Record. The result is "" when not returning to permanent
     * and either the saved type label or its key is empty, or when building the JSON throws.
     */
    private String getNewLocationString(boolean returnToPermanent)
    {
        LogLevel.verbose(TAG, "#### getNewLocationString ####");
        JSONArray fieldsJSONArray = new JSONArray();

        JSONObject fieldsJSONObject = new JSONObject();
        final SharedPreferences preferences = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        String locType = preferences.getString("locationTypeBtn", "");
        String locTypeSystemKey = preferences.getString("locationTypeID", "");
        if (returnToPermanent || !("".equals(locType) || "".equals(locTypeSystemKey)))
        {
            try
            {
                String uriStr = "";
                if(boxFound != null){
                    uriStr = "/" + boxFound.getSystemKey() + "/Location1/-";
                }else {
                    uriStr = "/" + objectFound.getSystemKey() + "/Location1/-";
                }
                fieldsJSONObject.put("op", "add");
                fieldsJSONObject.put("path", uriStr);
                JSONArray value = new JSONArray();
                JSONObject valueObj = new JSONObject();
                JSONObject recordObj = new JSONObject();
                // Formats today's date as month/day/year with no leading zeros, using US
                // conventions whatever the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
                String dateString = simpleDateFormat.format(new Date());
                // The staff member is re-read from preferences and must be non-null here; both
                // click handlers check for a chosen staff member before calling.
                doneBy = getDoneBy();
                String locationID = locationIdText.getText().toString();
                // When returning to permanent, the item's last permanent location supplies both
                // the type key and the location ID, overriding the saved type and the location
                // field.
                if (returnToPermanent && null != boxFound)
                {
                    locTypeSystemKey = boxFound.getLastPermanentLocation().getLocationTySystemKey();
                    locationID = boxFound.getLastPermanentLocation().getLocationID();
                } else if (returnToPermanent && null != objectFound){
                    locTypeSystemKey = objectFound.getLastPermanentLocation().getLocationTySystemKey();
                    locationID = objectFound.getLastPermanentLocation().getLocationID();
                }
                recordObj.put("LocationID", locationID);
                recordObj.put("Box", "");
                recordObj.put("LocationTy", locTypeSystemKey);
                recordObj.put("DoneBy", doneBy.getId());
                recordObj.put("LocnDt", dateString);
                recordObj.put("Notes", (boxFound==null ? "Object" : "Box") + " was moved using the Argus mobile app.");
                // The new record is always marked as current. It is marked permanent when
                // returning, or when the type label contains "Permanent", so a label such as
                // "Permanent Storage" gives "yes".
                recordObj.put("#CurLocLink_Marker", "yes");
                String permanent = returnToPermanent || setLocationTypeBtn.getText().toString().contains("Permanent") ? "yes" : "no";
                recordObj.put("#PerLocLink_Marker", permanent);
                valueObj.put("Record", recordObj);
                value.put(valueObj);
                fieldsJSONObject.put("value", value);
                fieldsJSONArray.put(fieldsJSONObject);
            } catch (JSONException e){
                LogLevel.error(TAG, e.getMessage());
                LogLevel.error(TAG, e.toString());
                return "";
            }
        } else {
            return "";
        }
        LogLevel.debug(TAG, "Location: " + fieldsJSONArray.toString());
        return fieldsJSONArray.toString();
    }

    /**
     * Loads the shown object's location history into the list and sets the caption. The caller's
     * URL asks for at most 50 records, newest first. Each record is turned into an ObjectLocation,
     * added to objectFound's history and to the adapter. The objectID argument is not read here.
     */
    private void getLocationHistoryAndImage(String locationHistoryUrl, final String objectID)
    {
        LogLevel.verbose(TAG, "#### getLocationHistoryAndImage ####");
        disableAllButtons();
        final APIInterface completionReceiver = new APIInterface() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void PostExecute(Object fromServer){
                LogLevel.verbose(TAG, "#### getLocationHistoryAndImage.History.PostExecute ####");
                try {
                    // "total" counts all matching records on the server, while "records" holds
                    // only the page returned, so the two can differ.
                    int arraySize =  (Integer)((JSONObject)fromServer).get("total");
                    JSONArray jsonArray = (JSONArray)((JSONObject)fromServer).get("records");
                    LogLevel.debug(TAG, "Location History size: " + arraySize);
                    LogLevel.debug(TAG, "Array From Server: " + jsonArray.toString());
                    DisplayMetrics dm = new DisplayMetrics();
                    requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int dpWidth = (int)(dm.widthPixels/dm.density);
                    locationsCaption.setVisibility(View.VISIBLE);
                    String locText;
                    // Wide screens show a count. A total of 1 gives "1 Location", 0 gives
                    // "Locations", 30 gives "30 Locations", and 120 with 50 records returned gives
                    // "50 of 120 Locations". Narrow screens use a fixed short title and show the
                    // key instead.
                    if(dpWidth > 480) {
                        if(arraySize == 1) {
                            locText = jsonArray.length() + " Location";
                        }else  if(arraySize == 0){
                            locText = "Locations";
                        }else if(arraySize <= 50){
                            locText = jsonArray.length() + " Locations";
                        } else {
                            locText = jsonArray.length() + " of " + arraySize + " Locations";
                        }
                        keyText.setVisibility(View.GONE);
                        locationsCaption.setText(locText);
                    }else{
                        locText =  requireActivity().getString(R.string.locationsTitleNarrow);
                        locationsCaption.setText(locText);
                        keyText.setVisibility(View.VISIBLE);
                    }
                    imageInfoBtn.setVisibility(View.VISIBLE);
                    if(jsonArray.length() > 0){
                        // The toast warns that the list is truncated whenever the server total
                        // exceeds the 50-record page.
                        if(arraySize > 50){
                            String locLimit = "Only the 50 most recent locations are shown.";
                            Toast.makeText(requireActivity(), locLimit, Toast.LENGTH_LONG).show();
                            LogLevel.info(TAG, locLimit);
                        }
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            // Each field of a search-result record is an array whose first entry
                            // holds the readable text under "display"; each field below is read
                            // the same way.
                            String locID = ((JSONObject) ((JSONArray) obj.get("LocationID")).get(0)).get("display").toString();
                            String doneByInitial = ((JSONObject) ((JSONArray) obj.get("DoneBy.Initials")).get(0)).get("display").toString();
                            String locType = ((JSONObject) ((JSONArray) obj.get("LocationTy.CodeDesc")).get(0)).get("display").toString();
                            String locDateStr = ((JSONObject) ((JSONArray) obj.get("LocnDt")).get(0)).get("display").toString();
                            String doneByName = ((JSONObject) ((JSONArray) obj.get("DoneBy.Name")).get(0)).get("display").toString();
                            String doneBySystemKey = ((JSONObject) ((JSONArray) obj.get("DoneBy.SystemKey")).get(0)).get("display").toString();
                            String locationTySystemKey = ((JSONObject) ((JSONArray) obj.get("LocationTy.SystemKey")).get(0)).get("display").toString();
                            String boxSystemKey = ((JSONObject) ((JSONArray) obj.get("Box.SystemKey")).get(0)).get("display").toString();
                            String dtTmCreated = ((JSONObject) ((JSONArray) obj.get("DtTmCreated")).get(0)).get("display").toString();
                            String systemKey = ((JSONObject) ((JSONArray) obj.get("SystemKey")).get(0)).get("display").toString();
                            ObjectLocation newLoc = new ObjectLocation(locID, locType, locDateStr, doneByInitial);
                            newLoc.setUri(obj.get("_uri").toString());
                            newLoc.setDoneByName(doneByName);
                            newLoc.setDoneBySystemKey(doneBySystemKey);
                            newLoc.setLocationTySystemKey(locationTySystemKey);
                            newLoc.setBoxSystemKey(boxSystemKey);
                            newLoc.setDtTmCreated(dtTmCreated);
                            newLoc.setSystemKey(systemKey);
                            objectFound.addToLocationHistory(newLoc);
                            // Records arrive newest first, so the first one whose type text
                            // contains "Permanent" becomes the object's last permanent location
                            // and later ones are ignored.
                            if (null == objectFound.getLastPermanentLocation())
                            {
                                if(locType.contains("Permanent")) {
                                    objectFound.setLastPermanentLocation(newLoc);
                                    newLoc.setLastPermentLocation(true);
                                }
                            }
                            // The pending star flag is handed to the adapter at the first row
                            // added after an update and then cleared.
                            if (addStarToSetLocation){
                                adapter.addStarToSetLocation = true;
                                addStarToSetLocation = false;
                            }
                            adapter.addLocation(newLoc);
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e){
                    LogLevel.error(TAG, e.getMessage());
                    LogLevel.error(TAG, e.toString());
                }
                // The progress bar is hidden and controls recomputed even when parsing failed.
                // This also refreshes Return to Permanent now that a permanent location may be
                // known.
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD , requireActivity(), locationHistoryUrl, progressBar, completionReceiver);
    }

    /**
     * Fetches the object's image records and keeps the derived-image URI of each one typed "Public
     * Image". It then asks Utils.getImageFinalImageURI to choose one URI from the object and
     * public lists. If the result is non-blank, a second request downloads that image and shows it
     * sized by setImageSize.
     */
    private void getPublicImageURIs(String imagesNoLocationUrl)
    {
        LogLevel.verbose(TAG, "#### getPublicImageURIs ####");
        disableAllButtons();
        publicImageURIList.clear();
        APIInterface completionReceiver = new APIInterface<JSONObject>() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public <T> void PostExecute(T fromServer) {
                LogLevel.verbose(TAG, "#### getPublicImageURIs.PostExecute ####");
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();
                JSONObject theJSONObject = (JSONObject) fromServer;
                LogLevel.debug(TAG, theJSONObject.toString());
                try {
                    JSONArray jsonrecords = theJSONObject.getJSONArray("records");
                    for (int i = 0; i < jsonrecords.length(); i++) {
                        JSONObject record = jsonrecords.getJSONObject(i);
                        String imageType = record.getJSONArray("ImageType.CodeDesc").getJSONObject(0).getString("display");
                        if (imageType.equals("Public Image")) {
                            String imageURI = record.getJSONArray("DerivedIma").getJSONObject(0).getString("uri");
                            publicImageURIList.add(imageURI);
                        }
                    }

                    // A blank choice means no image is requested, and the image view is hidden
                    // instead.
                    String uri = Utils.getImageFinalImageURI(objectImageURIList,publicImageURIList);
                    if (!uri.trim().equals("")) {
                        disableAllButtons();
                        APIInterface imageCompletionReceiver = new APIInterface<Bitmap>() {
                            @Override
                            public void PreExecute() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void PostExecute(Object s){
                                LogLevel.verbose(TAG, "#### getLocationHistoryAndImage.Image.PostExecute ####");
                                // Put the image on the screen
                                if (null != s){
                                    objectImage.setVisibility(View.VISIBLE);
                                    imageMap = (Bitmap) s;
                                    objectImage.setImageBitmap(imageMap);
                                    DisplayMetrics dm = new DisplayMetrics();
                                    requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    int dpWidth = (int)(dm.widthPixels/dm.density);
                                    int dpHeight = (int)(dm.heightPixels/dm.density);
                                    setImageSize(dpWidth, dpHeight);
                                } else {
                                    objectImage.setVisibility(View.GONE);
                                }
                                progressBar.setVisibility(View.GONE);
                                enabledAllButtons();
                                // Scrolls back to the top so the newly shown image and item
                                // details are in view.
                                moveTabScrollView.scrollTo(0, 0);
                            }
                        };
                        // The image URI is relative to the REST root, so it is joined to prefixUrl
                        // plus "/_rest".
                        Utils.callAPIFromURL(APICall.request_option.GET_IMAGE , requireActivity(), prefixUrl + "/_rest"  + uri, progressBar, imageCompletionReceiver);
                    } else {
                        objectImage.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // If the fragment is no longer attached to an activity, no request is made and the list
        // cleared above stays empty.
        if (getActivity() != null) {
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD , getActivity(), imagesNoLocationUrl, progressBar, completionReceiver);
        }
    }

    /**
     * Same parsing and caption rules as the object history loader, but records go into boxFound's
     * history and set boxFound's last permanent location. The caller's URL limits the page to 50
     * records, newest first.
     */
    private void searchBoxLocationHistoryByID(String locationHistoryUrl) {
        LogLevel.verbose(TAG, "#### searchBoxLocationHistoryByID ####");
        disableAllButtons();
        final APIInterface completionReceiver = new APIInterface() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void PostExecute(Object fromServer){
                LogLevel.verbose(TAG, "#### searchBoxLocationHistoryByID.PostExecute ####");
                try {
                    int arraySize =  (Integer)((JSONObject)fromServer).get("total");
                    JSONArray jsonArray = (JSONArray)((JSONObject)fromServer).get("records");
                    LogLevel.debug(TAG, "Location History size: " + arraySize);
                    LogLevel.debug(TAG, "Array From Server: " + jsonArray.toString());
                    DisplayMetrics dm = new DisplayMetrics();
                    requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int dpWidth = (int)(dm.widthPixels/dm.density);
                    locationsCaption.setVisibility(View.VISIBLE);
                    String locText;
                    if(dpWidth > 480) {
                        if(arraySize == 1) {
                            locText = jsonArray.length() + " Location";
                        }else  if(arraySize == 0){
                            locText = "Locations";
                        }else if(arraySize <= 50){
                            locText = jsonArray.length() + " Locations";
                        } else {
                            locText = jsonArray.length() + " of " + arraySize + " Locations";
                        }
                        keyText.setVisibility(View.GONE);
                        locationsCaption.setText(locText);
                    }else{
                        locText =  requireActivity().getString(R.string.locationsTitleNarrow);
                        locationsCaption.setText(locText);
                        keyText.setVisibility(View.VISIBLE);
                    }
                    imageInfoBtn.setVisibility(View.VISIBLE);
                    if(jsonArray.length() > 0){
                        if(arraySize > 50){
                            String locLimit = "Only the 50 most recent locations are shown.";
                            Toast.makeText(requireActivity(), locLimit, Toast.LENGTH_LONG).show();
                            LogLevel.info(TAG, locLimit);
                        }
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            String locID = ((JSONObject) ((JSONArray) obj.get("LocationID")).get(0)).get("display").toString();
                            String doneByInitial = ((JSONObject) ((JSONArray) obj.get("DoneBy.Initials")).get(0)).get("display").toString();
                            String locType = ((JSONObject) ((JSONArray) obj.get("LocationTy.CodeDesc")).get(0)).get("display").toString();
                            String locDateStr = ((JSONObject) ((JSONArray) obj.get("LocnDt")).get(0)).get("display").toString();
                            String doneByName = ((JSONObject) ((JSONArray) obj.get("DoneBy.Name")).get(0)).get("display").toString();
                            String doneBySystemKey = ((JSONObject) ((JSONArray) obj.get("DoneBy.SystemKey")).get(0)).get("display").toString();
                            String locationTySystemKey = ((JSONObject) ((JSONArray) obj.get("LocationTy.SystemKey")).get(0)).get("display").toString();
                            String boxSystemKey = ((JSONObject) ((JSONArray) obj.get("Box.SystemKey")).get(0)).get("display").toString();
                            String dtTmCreated = ((JSONObject) ((JSONArray) obj.get("DtTmCreated")).get(0)).get("display").toString();
                            String systemKey = ((JSONObject) ((JSONArray) obj.get("SystemKey")).get(0)).get("display").toString();
                            ObjectLocation newLoc = new ObjectLocation(locID, locType, locDateStr, doneByInitial);
                            newLoc.setUri(obj.get("_uri").toString());
                            newLoc.setDoneByName(doneByName);
                            newLoc.setDoneBySystemKey(doneBySystemKey);
                            newLoc.setLocationTySystemKey(locationTySystemKey);
                            newLoc.setBoxSystemKey(boxSystemKey);
                            newLoc.setDtTmCreated(dtTmCreated);
                            newLoc.setSystemKey(systemKey);
                            // boxFound must be non-null; it is set just before this request is
                            // started in searchBoxByID.
                            boxFound.addToLocationHistory(newLoc);
                            if (null == boxFound.getLastPermanentLocation())
                            {
                                if(locType.contains("Permanent")) {
                                    boxFound.setLastPermanentLocation(newLoc);
                                    newLoc.setLastPermentLocation(true);
                                }
                            }
                            if (addStarToSetLocation){
                                adapter.addStarToSetLocation = true;
                                addStarToSetLocation = false;
                            }
                            adapter.addLocation(newLoc);
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e){
                    LogLevel.error(TAG, e.getMessage());
                    LogLevel.error(TAG, e.toString());
                }
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD , requireActivity(), locationHistoryUrl, progressBar, completionReceiver);
    }

    /**
     * The third step of the search chain, looking the text up as a location ID. A match shows the
     * ID in the location field, flashes its highlight and recomputes buttons, which may enable Set
     * Location. No match passes the trimmed current scan text on to the staff-initials lookup.
     */
    private void searchLocationByID(final String searchLocationByIdUrl)
    {
        LogLevel.verbose(TAG, "#### searchLocationById ####");
        APIInterface completionReceiver = new APIInterface() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                disableAllButtons();
            }
            @Override
            public void PostExecute(Object fromServer){
                LogLevel.verbose(TAG, "#### searchLocationById.PostExecute ####");
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();

                LogLevel.debug(TAG, fromServer.toString());
                JSONArray jsonArray;
                JSONObject jsonObject;
                JSONObject data = (JSONObject) fromServer;
                try
                {
                    jsonArray = data.getJSONArray("records");
                    if (0 < jsonArray.length())
                    {
                        jsonObject = (JSONObject) jsonArray.get(0);
                        JSONArray IDArray = (JSONArray)jsonObject.get("LocationID");
                        String locationID = ((JSONObject)IDArray.get(0)).get("display").toString();
                        locationIdText.setVisibility(View.VISIBLE);
                        locationClearButton.setVisibility(View.VISIBLE);
                        locationIdText.setText(locationID);
                        // View foregrounds exist only from API 23 (M), so older devices get no
                        // highlight flash.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        }else{
                            TransitionDrawable locationIdBackground = (TransitionDrawable)locationIdText.getForeground();
                            if(locationIdBackground != null) {
                                // Starting a 200 ms transition and then reversing it over 700 ms
                                // makes the highlight flash and fade back.
                                locationIdBackground.startTransition(200);
                                locationIdBackground.reverseTransition(700);
                            }
                        }
                        enabledAllButtons();
                    }
                    else
                    {
                        // Not a location, so try it as staff initials
                        String searchStaffURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/Staff/search-result?command=" +
                                "Initials%3D%3D'" + scanEditText.getText().toString().trim() +
                                "'&fields=SystemKey,Initials,Name&page=0&page-size=1";
                        searchStaffByInitials(searchStaffURL);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD , requireActivity(), searchLocationByIdUrl, progressBar, completionReceiver);
    }

    /**
     * The last step of the search chain. A match builds a Staff from the record's SystemKey
     * (parsed as a UUID), initials, name and _uri, then shows the initials on the Done By button.
     * It saves the member as JSON under "employee" so getDoneBy and later resumes find it. No
     * match shows an "Unrecognized" dialog for the scan text.
     */
    private void searchStaffByInitials(String searchByInitialsUrl) {
        LogLevel.verbose(TAG, "#### searchStaffByInitials ####");
        APIInterface completionReceiver = new APIInterface() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                disableAllButtons();
            }
            @Override
            public void PostExecute(Object fromServer){
                LogLevel.verbose(TAG, "#### searchStaffByInitials.PostExecute ####");
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();
                LogLevel.debug(TAG, fromServer.toString());
                JSONArray jsonArray;
                JSONObject jsonObject;
                JSONObject data = (JSONObject) fromServer;
                try
                {
                    jsonArray = data.getJSONArray("records");
                    if (0 < jsonArray.length())
                    {
                        jsonObject = (JSONObject) jsonArray.get(0);
                        JSONArray IDArray = (JSONArray)jsonObject.get("SystemKey");
                        String systemID = ((JSONObject)IDArray.get(0)).get("display").toString();
                        JSONArray InitialsArray = (JSONArray)jsonObject.get("Initials");
                        String staffInitials = ((JSONObject)InitialsArray.get(0)).get("display").toString();
                        JSONArray NameArray = (JSONArray)jsonObject.get("Name");
                        String staffName = ((JSONObject)NameArray.get(0)).get("display").toString();
                        String uri = jsonObject.getString("_uri");
                        doneBy  = new Staff(UUID.fromString(systemID), staffInitials, staffName, uri);
                        String text = getDoneByText() +" "+ doneBy.getInitial();
                        doneByBtn.setText(text);
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        }else{
                            TransitionDrawable doneButtonBackground = (TransitionDrawable)doneByBtn.getForeground();
                            if(doneButtonBackground != null) {
                                doneButtonBackground.startTransition(200);
                                doneButtonBackground.reverseTransition(700);
                            }
                        }
                        // apply() updates the in-memory preferences at once, so the
                        // enabledAllButtons call just after already sees the new staff member
                        // through getDoneBy.
                        final SharedPreferences.Editor prefsEditor = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                        prefsEditor.putString("employee", doneBy.toJSON().toString());
                        prefsEditor.apply();
                        enabledAllButtons();
                    }
                    else
                    {
                        Alerts.alertDialog(getActivity(), "Unrecognized", scanEditText.getText().toString().trim()+ " was not recognized as a barcode or ID.");
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), searchByInitialsUrl, progressBar, completionReceiver);
    }

    /**
     * The second step of the search chain, looking the text up as a box ID. A match replaces any
     * shown object with the box, builds its description, and reloads the box's location history.
     * No match passes the saved searchText to the location lookup.
     */
    private void searchBoxByID(final String searchByBoxIdUrl){
        LogLevel.verbose(TAG, "#### searchBoxById ####");
        APIInterface completionReceiver = new APIInterface() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                disableAllButtons();
            }
            @Override
            public void PostExecute(Object fromServer){
                LogLevel.verbose(TAG, "#### searchBoxById.PostExecute ####");
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();
                JSONArray jsonArray;
                JSONObject jsonObject;
                JSONObject data = (JSONObject) fromServer;
                try
                {
                    jsonArray = data.getJSONArray("records");
                    LogLevel.debug(TAG, fromServer.toString());
                    if (0 < jsonArray.length()){
                        jsonObject = (JSONObject) jsonArray.get(0);
                        // Non-blank parts are joined with " | " in the order type, content,
                        // department, description. For example, "Crate", "Books", "" and "Spare"
                        // give "Crate | Books | Spare". When the description is blank, the
                        // trailing pipe is cut off.
                        String fullDescription = "";
                        String boxID = ((JSONObject)(((JSONArray)jsonObject.get("BoxID")).get(0))).get("display").toString();
                        String boxName = ((JSONObject)(((JSONArray)jsonObject.get("BoxType.BoxTypeTex")).get(0))).get("display").toString();
                        String department = ((JSONObject)(((JSONArray)jsonObject.get("Department.CodeDesc")).get(0))).get("display").toString();
                        String content = ((JSONObject)(((JSONArray)jsonObject.get("Content")).get(0))).get("display").toString();
                        String systemKey =  ((JSONObject)(((JSONArray)jsonObject.get("SystemKey")).get(0))).get("display").toString();
                        String boxDescrip = ((JSONObject)(((JSONArray)jsonObject.get("Descripti1")).get(0))).get("display").toString();
                        // The object is forgotten and its box link and image hidden, keeping at
                        // most one of objectFound and boxFound set.
                        objectFound = null;
                        boxLinkButton.setVisibility(View.INVISIBLE);
                        objectImage.setVisibility(View.GONE);
                        boxFound = new Box(systemKey, boxID, boxName, department, content);
                        // The search URL is kept on the box.
                        boxFound.setBoxUrl(searchByBoxIdUrl);
                        boxFound.setDescripti1(boxDescrip);
                        if (!boxName.trim().equals("")) {
                            fullDescription += boxName + " | ";
                        }
                        if (!content.trim().equals("")) {
                            fullDescription += content + " | ";
                        }
                        if (!department.trim().equals("")) {
                            fullDescription += department + " | ";
                        }
                        if (!boxDescrip.trim().equals("")) {
                            fullDescription += boxDescrip;
                        }
                        fullDescription = fullDescription.trim();
                        if (fullDescription.endsWith("|")) {
                            fullDescription = fullDescription.substring(0, fullDescription.length() - 1); //Get rid of the pipe at the end
                        }
                        resultType.setText("Box");
                        objectClearButton.setVisibility(View.VISIBLE);
                        objectIdText.setVisibility(View.VISIBLE);
                        objectIdText.setText(boxFound.getBoxID());
                        objectSynopsis.setVisibility(View.VISIBLE);
                        objectSynopsis.setText(fullDescription);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        } else {
                            TransitionDrawable objectIdForeground = (TransitionDrawable) objectIdText.getForeground();
                            if (objectIdForeground != null) {
                                objectIdForeground.startTransition(200);
                                objectIdForeground.reverseTransition(700);
                            }
                        }
                        // The history query matches location records linked to this box ID, newest
                        // first, at most 50 per page.
                        String boxHistoryUrl = prefixUrl + "/_rest/databases/" + dbname + "/templates/LocationD/search-result?command=" +
                                "Location1@Box.BoxID%3D%3D'" + boxID + "'%20sortby%20LocnDt%20desc,%20DtTmModifd%20desc&fields=" +
                                "SystemKey,DtTmCreated,LocationID,Box.SystemKey,LocationTy.SystemKey,LocationTy.CodeDesc," +
                                "DoneBy.SystemKey,DoneBy.Initials,DoneBy.Name,LocnDt&page=0&page-size=" + 50;
                        // The old rows are cleared and the list hidden before the new history
                        // request, so stale rows never mix with the new ones.
                        adapter.clearLocations();
                        recyclerView.setVisibility(View.INVISIBLE);
                        adapter.notifyDataSetChanged();
                        searchBoxLocationHistoryByID(boxHistoryUrl);


                    } else {
                        String searchLocationIDURL =  prefixUrl  + "/_rest/databases/" + dbname + "/templates/LocationD/search-result?command=" +
                                "LocationID%3D%3D'" + searchText + "'&fields=SystemKey,DtTmCreated,LocationID,LocnDt&page=0&page-size=1";
                        searchLocationByID(searchLocationIDURL);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), searchByBoxIdUrl, progressBar, completionReceiver);
    }

    /**
     * The first ID step of the search chain. It treats the scan text as an object ID. An empty
     * result hands the trimmed current scan text to the box lookup. A match replaces any shown box
     * with the object, fills the labels and box link, then starts the history and image requests.
     */
    private void searchObjectById(final String searchByIdUrl, final String objectID)
    {
        LogLevel.verbose(TAG, "#### searchObjectById ####");
        APIInterface completionReceiver = new APIInterface() {
            @Override
            public void PreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                disableAllButtons();
            }
            @Override
            public void PostExecute(Object fromServer){
                LogLevel.verbose(TAG, "#### searchObjectById.PostExecute ####");
                progressBar.setVisibility(View.GONE);
                enabledAllButtons();
                try
                {
                    LogLevel.debug(TAG, fromServer.toString());
                    JSONObject data = (JSONObject) fromServer;
                    JSONArray array;
                    array = (JSONArray) data.get("records");
                    // "1 > length" means no records; the return stops the object path so the box
                    // lookup owns the result.
                    if (1 > array.length()){
                        String boxIDURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/Box/search-result?command=" +
                                "BoxID%3D%3D'" + scanEditText.getText().toString().trim() + "'%20sortby%20Location1.LocnDt%20desc,%20" +
                                "Location1.DtTmCreated%20desc&fields=" +
                                "SystemKey,BoxID,BoxType.SystemKey,BoxType.BoxTypeTex,Department.CodeDesc,CurLocLink,PerLocLink," +
                                "Location1.SystemKey,Content,Notes,Descripti1&page=0&page-size=1";
                        searchBoxByID(boxIDURL);
                        return;
                    }
                    boxLinkButton.setVisibility(View.INVISIBLE);
                    boxFound = null;
                    // Display the Object label view instead of the Box label view
                    resultType.setText("Object");
                    JSONObject obj = (JSONObject) array.get(0);
                    String objSystemKey = ((JSONObject)((JSONArray)obj.get("SystemKey")).get(0)).get("display").toString();
                    String objectID = ((JSONObject)((JSONArray)obj.get("ObjectID")).get(0)).get("display").toString();
                    String boxIDStr = ((JSONObject)((JSONArray)obj.get("Box.BoxID")).get(0)).get("display").toString();
                    String synopsis = ((JSONObject)((JSONArray)obj.get("Synopsis")).get(0)).get("display").toString();
                    String curLocLink = ((JSONObject)((JSONArray)obj.get("CurLocLink")).get(0)).get("display").toString();
                    String perLocLink = ((JSONObject)((JSONArray)obj.get("PerLocLink")).get(0)).get("display").toString();
                    JSONArray imagesList = (JSONArray)obj.get("Image1.DerivedIma");

                    // The list is emptied first so URIs from an earlier object never carry over;
                    // entries without a "uri" key are skipped.
                    objectImageURIList.clear();
                    //see which image belongs to the object
                    for (int i = 0; i < imagesList.length();i++){
                        // Verify that this part of the array has a key "uri"
                        if (imagesList.getJSONObject(i).has("uri")) {
                            // Add this to the stack in order we got it
                            objectImageURIList.add(imagesList.getJSONObject(i).get("uri").toString());
                        }
                    }

                    objectFound = new ArgusObject(objSystemKey, objectID, synopsis);
                    objectFound.setCurLocLink(curLocLink);
                    objectFound.setPerLocLink(perLocLink);
                    objectFound.setDerivedImage("");
                    objectFound.setUri(obj.get("_uri").toString());
                    objectSynopsis.setVisibility(View.VISIBLE);
                    String synopsisText;
                    // The label is "ID: synopsis", or the ID alone when the synopsis is blank; for
                    // example "1999.1.2: Vase".
                    if (synopsis.trim().length() > 0) {
                        synopsisText = objectID + ": " + synopsis;
                    } else {
                        synopsisText = objectID;
                    }
                    objectSynopsis.setText(synopsisText);
                    objectIdText.setVisibility(View.VISIBLE);
                    objectIdText.setText(objectID);
                    objectClearButton.setVisibility(View.VISIBLE);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    }else{
                        TransitionDrawable objectIdForeground = (TransitionDrawable)objectIdText.getForeground();
                        if(objectIdForeground != null) {
                            objectIdForeground.startTransition(200);
                            objectIdForeground.reverseTransition(700);
                        }
                    }
                    // The box link appears only when the object belongs to a box, and its text is
                    // that box's ID, ready for the box link's click handler.
                    if (!boxIDStr.trim().equals("")) {
                        boxLinkButton.setVisibility(View.VISIBLE);
                        boxLinkButton.setText(boxIDStr);
                    }

                    String locationHistoryUrl = prefixUrl + "/_rest/databases/" + dbname + "/templates/LocationD/search-result?command=" +
                            "Location1@Object.ObjectID%3D%3D'" + objectID + "' sortby LocnDt desc, DtTmModifd desc&fields=" +
                            "SystemKey,DtTmCreated,LocationID,Box.SystemKey,LocationTy.SystemKey,LocationTy.CodeDesc," +
                            "DoneBy.SystemKey,DoneBy.Initials,DoneBy.Name,LocnDt&page=0&page-size=" + 50;
                    // Up to 100 image records linked to the object are requested, with their type
                    // and derived-image fields.
                    String imagesNoLocationUrl = prefixUrl + "/_rest/databases/" + dbname + "/templates/Image/search-result?command=" +
                            "Image1@Object.ObjectID=='" + objectID + "'&fields=SystemKey,ImageType.CodeDesc,DerivedIma&page=0&page-size=100";
                    adapter.clearLocations();
                    recyclerView.setVisibility(View.INVISIBLE);
                    adapter.notifyDataSetChanged();
                    // Both requests start one after the other without waiting, and either may
                    // finish first; each callback recomputes controls on its own.
                    getLocationHistoryAndImage(locationHistoryUrl, objectID);
                    getPublicImageURIs(imagesNoLocationUrl);
                } catch (JSONException e){
                    LogLevel.error(TAG, e.getMessage());
                    LogLevel.error(TAG, e.toString());
                }
            }
        };
        Utils.callAPIFromURL(APICall.request_option.GET_RECORD, requireActivity(), searchByIdUrl, progressBar, completionReceiver);
    }

    /**
     * Puts the given text into the scan field and runs the normal search, so the text passes
     * through the uppercase and punctuation watcher before it is searched.
     */
    void handleDoneClickOnScanEditText(String searchText) {
        scanEditText.setText(searchText);
        handleDoneClickOnScanEditText();
    }

    // Pull up the object the user searched for
    void handleDoneClickOnScanEditText()
    {
        LogLevel.verbose(TAG, "#### handleDoneClickOnScanEditText ####");
        // Any pending star flag is handed to the adapter before the new search replaces the rows.
        adapter.addStarToSetLocation = addStarToSetLocation;
        SharedPreferences prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        // Only search when logged in
        if (prefs.contains("isLoggedIn"))
        {
            // Retrieve server address and db name
            protocol = prefs.getString("protocol", null);
            host = prefs.getString("host", null);
            port = prefs.getInt("port", -1);
            path = prefs.getString("path", null);
            dbname = prefs.getString("dbname", null);
            searchText = scanEditText.getText().toString().trim();
            // Create the URL of the user's Argus server, accounting for optional (null) path
            if (path == null) {
                prefixUrl = protocol + "://" + host + ":" + port;
            }
            else {
                prefixUrl = protocol + "://" + host + ":" + port + "/" + path;
            }
            // The Barcode is built from the trimmed text, and its URL is the first request;
            // breakUpJSON then fills in its template and lookup ID from the reply.
            Barcode bc = new Barcode(requireActivity(), searchText);
            APIInterface apiInterface = new APIInterface<JSONObject>() {
                @Override
                public void PreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                    disableAllButtons();
                }
                @Override
                public void PostExecute(Object data) {
                    LogLevel.verbose(TAG, "#### handleDoneClickOnScanEditText.PostExecute ####");
                    progressBar.setVisibility(View.GONE);
                    enabledAllButtons();
                    // A null reply leaves the screen as it was, apart from the control recompute
                    // above.
                    if (null != data)
                    {
                        try
                        {
                            LogLevel.debug(TAG, data.toString());
                            bc.breakUpJSON((JSONObject) data);
                            // If the barcode is null then assume that the object can be found by object id that was scanned
                            if (bc.getBarcode() == null) {
                                String searchIdURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/Object/search-result?command=" +
                                        "ObjectID%3D%3D'" + searchText + "' sortby Location1.LocnDt desc, " +
                                        "Location1.DtTmCreated desc&fields=" +
                                        "SystemKey,ObjectID,Synopsis,CurLocLink,PerLocLink,Location1.SystemKey,Image1.DerivedIma,Box.SystemKey,Box.BoxID&page=0&page-size=1";
                                searchObjectById(searchIdURL, "");
                            } else { //The barcode exists
                                boxLinkButton.setVisibility(View.INVISIBLE);
                                // Used only for the Staff template. It reads one staff record,
                                // sets and saves doneBy the same way as searchStaffByInitials, and
                                // reports when the staff member named by the barcode is missing.
                                APIInterface barcodeCompletionReceiver = new APIInterface() {
                                    @Override
                                    public void PreExecute() {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void PostExecute(Object fromServer) {
                                        LogLevel.verbose(TAG, "#### handleDoneClickOnScanEditText.barcode.PostExecute ####");
                                        progressBar.setVisibility(View.GONE);
                                        enabledAllButtons();
                                        try {
                                            LogLevel.debug(TAG, fromServer.toString());
                                            JSONObject fromserverObj = (JSONObject) fromServer;
                                            JSONArray objectRecordsArray = (JSONArray) fromserverObj.get("records");

                                            if (objectRecordsArray.length() < 1) {
                                                Alerts.alertDialog(requireActivity(), "Unrecognized", "Barcode "+searchText+" is the barcode for staff member "+bc.getLookupID()+", but staff member "+bc.getLookupID()+" was not found.");
                                            } else {
                                                JSONObject obj = (JSONObject) objectRecordsArray.get(0);
                                                String systemKey = ((JSONObject)((JSONArray)obj.get("SystemKey")).get(0)).get("display").toString();
                                                String initials = ((JSONObject)((JSONArray)obj.get("Initials")).get(0)).get("display").toString();
                                                String name = ((JSONObject)((JSONArray)obj.get("Name")).get(0)).get("display").toString();
                                                String uri = obj.getString("_uri");
                                                doneBy  = new Staff(UUID.fromString(systemKey), initials, name, uri);
                                                String text = getDoneByText() +" "+ doneBy.getInitial();
                                                doneByBtn.setText(text);
                                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                                }else{
                                                    TransitionDrawable doneButtonBackground = (TransitionDrawable)doneByBtn.getForeground();
                                                    if(doneButtonBackground != null) {
                                                        doneButtonBackground.startTransition(200);
                                                        doneButtonBackground.reverseTransition(700);
                                                    }
                                                }
                                                final SharedPreferences.Editor prefsEditor = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                                                prefsEditor.putString("employee", doneBy.toJSON().toString());
                                                prefsEditor.apply();
                                                enabledAllButtons();
                                            }

                                        } catch (JSONException e) {
                                            LogLevel.error(TAG, e.getMessage());
                                            LogLevel.error(TAG, e.toString());
                                        }
                                    }
                                };
                                // Handle the barcode according to its template
                                String newString;
                                // A location barcode needs no further request: its lookup ID goes
                                // straight into the location field, and the buttons are
                                // recomputed.
                                if ("LocationD".equals(bc.getTemplateID())) {
                                    locationIdText.setVisibility(View.VISIBLE);
                                    locationClearButton.setVisibility(View.VISIBLE);
                                    locationIdText.setText(bc.getLookupID());
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                    }else{
                                        TransitionDrawable locationIdBackground = (TransitionDrawable)locationIdText.getForeground();
                                        if(locationIdBackground != null) {
                                            locationIdBackground.startTransition(200);
                                            locationIdBackground.reverseTransition(700);
                                        }
                                    }
                                    enabledAllButtons();
                                } else if ("Object".equals(bc.getTemplateID())) {
                                    String searchBarcodeURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/Object/search-result?command=" +
                                            "ObjectID%3D%3D'" + bc.getLookupID() + "' sortby Location1.LocnDt desc, " +
                                            "Location1.DtTmCreated desc&fields=" +
                                            "SystemKey,ObjectID,Synopsis,CurLocLink,PerLocLink,Location1.SystemKey,Image1.DerivedIma,Box.SystemKey,Box.BoxID&page=0&page-size=1";
                                    searchObjectById(searchBarcodeURL, bc.getLookupID());
                                } else if ("Party".equals(bc.getTemplateID()))  {
                                    newString = "Barcode "+ searchText +" is not the barcode for an object, staff member, or location. It is the barcode for party " +
                                            bc.getLookupID();
                                    Alerts.alertDialog(requireActivity(), "Unrecognized", newString);
                                    enabledAllButtons();
                                } else if ("Box".equals(bc.getTemplateID())) {
                                    enabledAllButtons();
                                    String boxIDURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/Box/search-result?command=" +
                                            "BoxID%3D%3D'" + bc.getLookupID() + "'%20sortby%20Location1.LocnDt%20desc,%20" +
                                            "Location1.DtTmCreated%20desc&fields=" +
                                            "SystemKey,BoxID,BoxType.SystemKey,BoxType.BoxTypeTex,Department.CodeDesc,CurLocLink,PerLocLink," +
                                            "Location1.SystemKey,Content,Notes,Descripti1&page=0&page-size=1";
                                    searchBoxByID(boxIDURL);
                                } else if ("Staff".equals(bc.getTemplateID())) {
                                    // Staff barcodes are resolved by matching the lookup ID
                                    // against staff initials.
                                    String getStaffRecordURL = prefixUrl + "/_rest/databases/" + dbname + "/templates/Staff/search-result?command=" +
                                            "Initials=='" + bc.getLookupID() +
                                            "'&fields=SystemKey,Initials,Name&page=0&page-size=1";
                                    Utils.callAPIFromURL(APICall.request_option.GET_RECORD , requireActivity(), getStaffRecordURL,progressBar, barcodeCompletionReceiver);
                                } else {
                                    newString = "Barcode "+ searchText +" is not the barcode for an object, staff member, or location. It is the barcode for " +
                                            bc.getLookupID();
                                    Alerts.alertDialog(requireActivity(), "Unrecognized", newString);
                                    enabledAllButtons();
                                }
                            }
                        } catch (JSONException e)
                        {
                            LogLevel.error(TAG, e.getMessage());
                            LogLevel.error(TAG, e.toString());
                        }
                    }
                }
            };
            Utils.callAPIFromURL(APICall.request_option.GET_RECORD , requireActivity(), bc.getBarcodeUrl(), progressBar, apiInterface);
        } else {
            Alerts.alertDialog(requireActivity(), getString(R.string.error), getString(R.string.must_log_in));
        }
    }

    /**
     * Rebuilds the saved staff member from the "employee" preference, reading the keys id,
     * initial, name and uri. A missing preference makes requireNonNull throw, and bad JSON throws
     * JSONException; both return null, which callers treat as no staff chosen.
     */
    private Staff getDoneBy(){
        LogLevel.verbose(TAG, "#### getDoneBy ####");
        try {
            SharedPreferences prefs = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
            UUID staffUuid = null;
            String initial = null;
            String name = null;
            String uri = null;
            String empString = prefs.getString("employee", null);
            Objects.requireNonNull(empString);
            JSONObject doneByObj = new JSONObject(empString);
            staffUuid =  UUID.fromString(doneByObj.getString("id"));
            initial = doneByObj.getString("initial");
            name = doneByObj.getString("name");
            uri = doneByObj.getString("uri");
            return new Staff(staffUuid, initial, name, uri);
        }catch (JSONException | NullPointerException ignored){
            return null;
        }
    }

    /**
     * Returns "Done By" on screens wider than 480 dp and "By" otherwise. These match the labels
     * the Set Location click treats as no staff chosen, so only a label with initials appended
     * passes that check.
     */
    private String getDoneByText(){
        LogLevel.verbose(TAG, "#### getDoneByText ####");
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dpWidth = (int)(dm.widthPixels/dm.density);
        if(dpWidth > 480) {
            return "Done By";
        } else {
            return "By";
        }
    }

    /**
     * Fits the image within a third of the screen width and half its height, keeping its aspect
     * ratio. The larger of the two overflow ratios decides the scale. For example, with 360x640 dp
     * at density 3, the limits are 360x960 px. A 1200x800 image scales by 3.33 to 360x240. A
     * 100x80 image would scale up to 360x288, so it keeps its own 100x80.
     */
    private void setImageSize(int dpWidth, int dpHeight) {
        if (null != imageMap) {
            LogLevel.verbose(TAG, "#### setImageSize ####");
            // The limits are in dp; the layout takes pixels.
            float density = getResources().getDisplayMetrics().density;
            float maxWidth = dpWidth / 3.0f * density;
            float maxHeight = dpHeight / 2.0f * density;
            int width = imageMap.getWidth();
            int height = imageMap.getHeight();
            float scaledifX = ((float) width) / maxWidth;
            float scaledifY = ((float) height) / maxHeight;
            int scaledWidth;
            int scaledHeight;
            if (scaledifX >= scaledifY) {
                scaledWidth = (int) maxWidth;
                scaledHeight = (int) (((float) height) / scaledifX);
            } else {
                scaledWidth = (int) (((float) width) / scaledifY);
                scaledHeight = (int) maxHeight;
            }
            // Keep small images at their own size
            if(width < scaledWidth && height < scaledHeight){
                objectImage.getLayoutParams().width = width;
                objectImage.getLayoutParams().height = height;
            }else{
                objectImage.getLayoutParams().width = scaledWidth;
                objectImage.getLayoutParams().height = scaledHeight;
            }
            objectImage.requestLayout();
        }
    }

    /**
     * When the configuration changes, the placeholder type label is restored if no type is saved,
     * the image is resized for the new dimensions, and the location text is re-capped. The cap is
     * the screen width in pixels minus the clear button, the title label, the Set Location button
     * and 48 px. For example, 1080 - 100 - 200 - 250 - 48 = 482.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        LogLevel.verbose(TAG, "#### onConfigurationChanged ####");
        super.onConfigurationChanged(newConfig);
        final SharedPreferences preferences = requireActivity().getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dpWidth = (int)(dm.widthPixels/dm.density);
        int dpHeight = (int)(dm.heightPixels/dm.density);
        // The title label is found through the activity's view hierarchy, not this fragment's root
        // view.
        TextView newLocTitle = (TextView)requireActivity().findViewById(R.id.newLocationTitleLbl);
        // A saved type label is left alone; only the placeholder is re-chosen, since its wide and
        // narrow forms depend on the new width.
        if (null != setLocationTypeBtn && preferences.getString("locationTypeBtn", null) == null)
        {
            String locationType;
            if(dpWidth > 480) {
                locationType = requireActivity().getString(R.string.setTypeButton);
            }else{
                locationType = requireActivity().getString(R.string.setTypeButtonNarrow);
            }

            setLocationTypeBtn.setText(locationType);
        }
        setImageSize(dpWidth, dpHeight);
        locationIdText.setMaxWidth(dm.widthPixels - locationClearButton.getWidth() - newLocTitle.getWidth() - setLocationBtn.getWidth() - 48);
    }
    /**
     * Walks the view tree depth-first and gives every view except EditText a touch listener that
     * hides the soft keyboard. Returning false lets the touch continue to the view's normal
     * handling, so clicks and scrolling still work. The listener replaces any touch listener
     * already set on those views.
     */
    private void touchOutsideKeyboard(View view) {
        LogLevel.verbose(TAG, "#### touchOutsideKeyboard ####");
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(getActivity());
                    return false;
                }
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
