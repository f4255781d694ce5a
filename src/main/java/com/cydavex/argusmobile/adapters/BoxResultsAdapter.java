/*
 * Shows the boxes found by a search as a scrolling list, one row per box, with its ID followed by
 * its content when there is any. Tapping a row highlights only that row and shows the activity's
 * shared move button labelled with that box's ID; tapping the same row again clears the highlight
 * and hides the button. The row's info button builds a BoxFragment and hands it to the search
 * fragment for navigation. Selection is kept in selectedPos, and the parent list saved when
 * holders are created is used to clear every visible row's colour. addBox and clearBoxList only
 * change the list, so the caller must tell the RecyclerView to refresh afterwards.
 */
package com.cydavex.argusmobile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.BoxFragment;
import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.SearchFragment;
import com.cydavex.argusmobile.models.Box;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.utils.Utils;

import java.util.List;

public class BoxResultsAdapter extends RecyclerView.Adapter<BoxResultsAdapter.ViewHolder> {

    private final String TAG = "BoxResultsAdapter.java";

    /**
     * Adapter position of the highlighted row, or -1 when no row is selected; at most one row
     * holds it at a time.
     */
    private int selectedPos = -1;
    /**
     * Parent RecyclerView saved in onCreateViewHolder; the row click handler walks its children to
     * reset their backgrounds.
     */
    private ViewGroup vg;
    private final LayoutInflater mInflater;
    private final SearchFragment searchFragment;

    // data is passed into the constructor
    private final List<Box> boxList;
    private final Activity act;

    public BoxResultsAdapter(Activity act, List<Box> boxList, SearchFragment searchFragment) {
        LogLevel.verbose(TAG, "#### BoxResultsAdapter ####");
        // The inflater is built from the application context, not from the activity.
        this.mInflater = LayoutInflater.from(act.getApplicationContext());
        this.boxList = boxList;
        this.searchFragment = searchFragment;
        this.act = act;
    }

    public void addBox(Box box) {
        LogLevel.verbose(TAG, "#### addBox ####");
        boxList.add(box);
    }

    public void clearBoxList() {
        LogLevel.verbose(TAG, "#### clearBoxList ####");
        boxList.clear();
        // Resetting the selection keeps a stale index from highlighting whichever new box lands at
        // the same position.
        selectedPos = -1;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public BoxResultsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogLevel.verbose(TAG, "#### onCreateViewHolder ####");
        View view = mInflater.inflate(R.layout.object_result_list, parent, false);
        vg = parent;
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final BoxResultsAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        LogLevel.verbose(TAG, "#### onBindViewHolder ####");

        // The move button belongs to the activity layout, not to the row, so every row's click
        // handler drives the same button.
        Button moveButton = act.findViewById(R.id.searchMoveObjectButton);

        // Label example: ID "B12" with content "Tools" gives "B12: Tools"; content of only spaces
        // gives "B12".
        String contentText = getItem(position).getBoxID();

        if (getItem(position).getContent().trim().length() > 0) {
            contentText += ": " + getItem(position).getContent();
        }

        LogLevel.debug(TAG, "Content Text: " + contentText);

        holder.boxIdText.setText(contentText);

        // Opens the box detail page with its content, ID and a "searchTab" referrer, using the
        // position captured at bind time.
        holder.moreInfoButton.setOnClickListener(v -> {
            LogLevel.verbose(TAG, "#### onBindViewHolder:moreInfoButton ####");
            Fragment objectFragment = new BoxFragment();
            Bundle args = new Bundle();
            args.putString("content", getItem(position).getContent());
            args.putString("boxID", getItem(position).getBoxID());
            args.putString("referrer", "searchTab");
            objectFragment.setArguments(args);
            searchFragment.gotoPage(objectFragment);
        });

        // Highlight the selected row only
        ConstraintLayout backGrCl = (ConstraintLayout) holder.boxIdText.getParent();

        // Recycled views carry their old background, so every bind sets the colour again: gray for
        // selectedPos, transparent otherwise.
        if (position != selectedPos) {
            backGrCl.setBackgroundColor(Color.TRANSPARENT);
        } else {
            int currentNightMode = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            if (Configuration.UI_MODE_NIGHT_NO == currentNightMode) {
                backGrCl.setBackgroundColor(act.getResources().getColor(R.color.colorLightGray));
            } else {
                backGrCl.setBackgroundColor(act.getResources().getColor(R.color.colorDarkGray));
            }

        }

        backGrCl.setOnClickListener(v -> {
            LogLevel.verbose(TAG, "#### onBindViewHolder:setOnClickListener ####");
            Utils.hideSoftKeyboard(act);

            int selectedColor;

            int currentNightMode = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            // Any night mode other than UI_MODE_NIGHT_NO, including undefined, gets dark gray, as
            // in the bind branch above.
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    selectedColor = act.getResources().getColor(R.color.colorLightGray);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                default:
                    selectedColor = act.getResources().getColor(R.color.colorDarkGray);
                    break;
            }

            LogLevel.debug(TAG, "Adapter position: " + position);
            LogLevel.debug(TAG, "Old selected position: " + selectedPos);

            // A second tap on the selected row toggles it off, hides the move button and returns
            // to the -1 state.
            if (position == selectedPos) {
                v.setBackgroundColor(Color.TRANSPARENT);
                moveButton.setVisibility(View.INVISIBLE);
                selectedPos = -1;
            } else {
                // The previously selected row could be any visible child, so all of them are
                // cleared; off-screen rows get the right colour when they are next bound.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    vg.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }

                v.setBackgroundColor(selectedColor);
                moveButton.setVisibility(View.VISIBLE);
                // For example, "Move B12" for box B12.
                moveButton.setText("Move " + getItem(position).getBoxID());
                selectedPos = position;
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        LogLevel.verbose(TAG, "#### getItemCount ####");
        return boxList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views come from the row layout and are found once per holder, not on each bind.
         */
        TextView boxIdText;
        Button moreInfoButton;

        ViewHolder(View itemView) {
            super(itemView);
            LogLevel.verbose("BoxResultsAdapter.java", "#### BoxResultsAdapter:ViewHolder ####");
            boxIdText = itemView.findViewById(R.id.objectIdText);
            moreInfoButton = itemView.findViewById(R.id.moreInfoButton);
        }
    }

    // convenience method for getting data at click position
    public Box getItem(int id) {
        LogLevel.verbose(TAG, "#### getItem ####");
        // An index outside 0 to size-1 makes List.get throw IndexOutOfBoundsException.
        return boxList.get(id);
    }

}
