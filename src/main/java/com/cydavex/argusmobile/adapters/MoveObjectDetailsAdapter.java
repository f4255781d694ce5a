/*
 * Lists an object's location history on the move screen: the location ID with markers, then the
 * date with the initials of whoever recorded it, then the location type. Position 0 is treated as
 * the current location. On narrow screens (under 480 dp) the markers are symbol prefixes explained
 * by a key label, and on wider screens they are text suffixes. Each row's select button copies
 * that location into the activity's move form, saves its type to the "Argus_Prefs_Key" preferences
 * and may enable the set-location button. The enabled flag, the two tints and addStarToSetLocation
 * are read on each bind, so changes show only on rows bound afterwards.
 */
package com.cydavex.argusmobile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.ObjectLocation;

import java.util.List;

public class MoveObjectDetailsAdapter extends RecyclerView.Adapter<MoveObjectDetailsAdapter.ViewHolder> {

    private final String TAG = "MoveObjectDetailsAdapter.java";

    private LayoutInflater mInflater;
    private List<ObjectLocation> locations;
    private Activity act;

    /**
     * When false, every row bound afterwards gets a disabled select button; setEnabled does not
     * refresh rows that are already shown.
     */
    private boolean enabled;
    private int enabledTint;
    private int disabledTint;

    /**
     * The location picked by the most recent select-button click.
     */
    private ObjectLocation selectedLocation;

    /**
     * Assigned whenever a ViewHolder is built and scrolled to the top when a location is selected.
     */
    private NestedScrollView moveTabScrollView;

    /**
     * Read when row 0 is bound: when true the first row gets a star prefix and the key label is
     * changed to explain it.
     */
    public boolean addStarToSetLocation;

    public MoveObjectDetailsAdapter(Activity act, List<ObjectLocation> locations) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter ####");
        this.mInflater = LayoutInflater.from(act.getApplicationContext());
        this.locations = locations;
        this.act = act;
        this.enabled = true;
        // Both tints are resolved from colour resources once, at construction.
        this.enabledTint = act.getResources().getColor(R.color.colorLink);
        this.disabledTint = act.getResources().getColor(R.color.colorLightGray);
    }

    public void addLocation(ObjectLocation objectLocation) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.addLocation ####");
        locations.add(objectLocation);
    }

    public void clearLocations() {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.clearLocations ####");
        locations.clear();
    }

    public void setEnabled(boolean enabled) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.setEnabled ####");
        this.enabled = enabled;
    }

    /**
     * Replaces the default light-gray tint for disabled select buttons on rows bound afterwards.
     */
    public void setDisabledTint(int disabledTint) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.setDisabledTint ####");
        this.disabledTint = disabledTint;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.onCreateViewHolder ####");
        View view = mInflater.inflate(R.layout.move_object_list, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.onBindViewHolder ####");

        final ObjectLocation objectLocation = locations.get(position);

        // The default display's metrics decide between compact symbol labels and wide text labels.
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        TextView keyLbl = act.findViewById(R.id.keylbl);


        // screen width in dp
        int screenWidth = (int)(metrics.widthPixels / metrics.density);

        StringBuilder locText = new StringBuilder(objectLocation.getLocationID());
        // Only binding row 0 touches the key label, because row 0 is the current location.
        if (position == 0) {
            if (addStarToSetLocation) {
                locText.insert(0, "\u2605");
                keyLbl.setVisibility(android.view.View.VISIBLE);
                if (screenWidth < 480)
                    keyLbl.setText(act.getString(R.string.locationsKeyStar));
                else
                    keyLbl.setText(act.getString(R.string.locationsKeyStarWide));
            } else {
                // With no star, narrow screens show the key for the symbols, while wide screens
                // hide it because the text suffixes need no key.
                if (screenWidth < 480)
                    keyLbl.setText(act.getString(R.string.locationsKey));
                else
                    keyLbl.setVisibility(android.view.View.GONE);
            }

            // Prefixes go in at index 0 after the star, so on narrow screens the symbols come
            // before the star, which stays next to the ID.
            if (objectLocation.isLastPermentLocation()) {
                if (screenWidth < 480)
                    locText.insert(0, "\uD83D\uDCCD\u2193");
                else
                    locText.append(" (current and permanent location)");
            } else {
                if (screenWidth < 480)
                    locText.insert(0, "\uD83D\uDCCD");
                else
                    locText.append(" (current location)");
            }
        } else if (objectLocation.isLastPermentLocation()) {
            if (screenWidth < 480)
                locText.insert(0, "\u2193");
            else
                locText.append(" (permanent location)");
        }

        // For example, a date followed by " done by " and then the initials.
        String secondaryText = objectLocation.getLocnDt() + " done by " + objectLocation.getDoneByInitials();
        holder.objectIdText.setText(locText.toString());

        // The tag stores the bound position so the select listener, set once per holder, finds the
        // current row after recycling.
        holder.objectIdText.setTag(position);
        holder.locationDetails.setText(secondaryText);
        holder.locationType.setText(objectLocation.getLocationTyCodeDesc());

        if (enabled) {
            // The select button is enabled only when the shown label is longer than one character
            // after trimming; for example, an unmarked row "7" stays disabled while "A7" is
            // enabled.
            if (holder.objectIdText.getText().toString().trim().length() > 1) {
                holder.selectButton.setEnabled(true);
                holder.selectButton.setTextColor(enabledTint);
            } else {
                holder.selectButton.setEnabled(false);
                holder.selectButton.setTextColor(disabledTint);
            }
        } else {
            holder.selectButton.setEnabled(false);
            holder.selectButton.setTextColor(disabledTint);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.getItemCount ####");
        return locations.size();
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView objectIdText;
        TextView locationDetails;
        TextView locationType;
        Button selectButton;

        /**
         * These views come from the activity layout, not the row, so every holder holds references
         * to the same form widgets.
         */
        Button doneByButton;
        Button locationTypeBtn;
        TextView lookUpIdText;
        Button tagBtn;
        Button setLocationBtn;

        ViewHolder(View itemView) {
            super(itemView);

            LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.RecyclerView.ViewHolder ####");
            objectIdText = itemView.findViewById(R.id.objectIdText);
            locationDetails = itemView.findViewById(R.id.locationDetails);
            locationType = itemView.findViewById(R.id.locationType);
            selectButton = itemView.findViewById(R.id.selectButton);

            doneByButton = act.findViewById(R.id.doneByBtn);
            locationTypeBtn = act.findViewById(R.id.locationTypeBtn);
            lookUpIdText = act.findViewById(R.id.LookupIdText);
            tagBtn = act.findViewById(R.id.tagBtn);
            setLocationBtn = act.findViewById(R.id.setLocationBtn);
            moveTabScrollView = act.findViewById(R.id.moveTabScrollView);

            selectButton.setOnClickListener(v -> {
                LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.selectButton.onClick ####");


                // Reads the position from the tag set at bind time, because the listener is made
                // once and cannot capture a position.
                selectedLocation = getItem((Integer) objectIdText.getTag());
                String locationTypeSystemKey = selectedLocation.getLocationTySystemKey();

                lookUpIdText.setVisibility(View.VISIBLE);
                lookUpIdText.setText(selectedLocation.getLocationID());
                moveTabScrollView.smoothScrollTo(0,0);

                // Copies the row's displayed type text into the form's location type button.
                locationTypeBtn.setText(locationType.getText());
                tagBtn.setVisibility(View.VISIBLE);

                // A null stored employee counts as no employee chosen.
                SharedPreferences pref = act.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
                String storedEmployee = pref.getString("employee", null);

                boolean employeeSelected = (storedEmployee != null);

                // Set-location is enabled only with a non-empty lookup ID, a stored employee, and
                // a row type other than the setTypeButton placeholder (compared ignoring case);
                // otherwise it is left unchanged.
                if (!"".equals(lookUpIdText.getText().toString()) && employeeSelected &&
                        !act.getString(R.string.setTypeButton).equalsIgnoreCase(locationType.getText().toString())) {

                    setLocationBtn.setBackgroundResource(R.drawable.border_round_corners);
                    setLocationBtn.setTextColor(act.getResources().getColor(R.color.colorLink));
                    setLocationBtn.setEnabled(true);
                }

                // Saves the type label and its system key under "locationTypeBtn" and
                // "locationTypeID".
                SharedPreferences.Editor editor = act.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE).edit();
                editor.putString("locationTypeBtn", locationType.getText().toString());
                editor.putString("locationTypeID", locationTypeSystemKey);
                editor.apply();

                // View.getForeground exists only from API 23 (M), so older devices skip the
                // highlight animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The casts require the foregrounds to be TransitionDrawables; if either is
                    // null, no animation runs.
                    TransitionDrawable lookupIdTextForeground = (TransitionDrawable) lookUpIdText.getForeground();
                    TransitionDrawable locationTypeBtnForeground = (TransitionDrawable) locationTypeBtn.getForeground();

                    if(locationTypeBtnForeground != null && lookupIdTextForeground != null) {
                        // Both fields are animated the same way: started over 200 ms, then
                        // reversed over 700 ms.
                        lookupIdTextForeground.startTransition(200);
                        locationTypeBtnForeground.startTransition(200);
                        locationTypeBtnForeground.reverseTransition(700);
                        lookupIdTextForeground.reverseTransition(700);
                    }
                }
            });
        }
    }

    // convenience method for getting data at click position
    private ObjectLocation getItem(int id) {
        LogLevel.verbose(TAG, "#### MoveObjectDetailsAdapter.getItem ####");
        return locations.get(id);
    }

}
