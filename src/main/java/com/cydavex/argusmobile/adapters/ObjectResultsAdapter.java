/*
 * Shows a list of object results in a RecyclerView, where each row displays an object's id with
 * its synopsis and the user can pick at most one row at a time. The adapter works on the caller's
 * list directly, so addObject and clearObjectList change the same data that getItemCount and
 * getItem read. Binding a row sets up two taps. The info button opens an ObjectFragment through
 * the SearchFragment. A tap on the row toggles its highlight, shows or hides the activity's move
 * button and records the choice in selectedPos.
 */
package com.cydavex.argusmobile.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.ObjectFragment;
import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.SearchFragment;
import com.cydavex.argusmobile.models.LogLevel;
import com.cydavex.argusmobile.models.ObjectResult;
import com.cydavex.argusmobile.utils.Utils;

import java.util.List;

public class ObjectResultsAdapter
        extends RecyclerView.Adapter<ObjectResultsAdapter.ViewHolder>
{
    private final String TAG = "ObjectResultsAdapter.java";

    /**
     * Same list object the caller passed in; rows are read from it by index, so its order is the
     * row order on screen.
     */
    private List<ObjectResult> objectList;
    private LayoutInflater mInflater;
    private SearchFragment searchFragment;
    private Activity act;
    /**
     * Adapter position of the highlighted row, or -1 when no row is chosen; the bind step compares
     * against it to redraw the highlight on recycled rows.
     */
    private int selectedPos = -1;
    /**
     * Parent RecyclerView from the most recent onCreateViewHolder call; the row tap handler walks
     * its attached children to clear every highlight.
     */
    private ViewGroup vg;

    public class ViewHolder
            extends RecyclerView.ViewHolder
    {
        TextView objectIdText;
        Button moreInfoButton;

        /**
         * Looks up the row's two views once per inflated row so each bind can reuse them.
         */
        ViewHolder(View itemView)
        {
            super(itemView);

            LogLevel.verbose(TAG, "#### ObjectResultsAdapter.RecyclerView.ViewHolder ####");

            objectIdText = itemView.findViewById(R.id.objectIdText);
            moreInfoButton = itemView.findViewById(R.id.moreInfoButton);
        }
    }

    // Constructor
    public ObjectResultsAdapter( Activity act,
                                 List<ObjectResult> objectList,
                                 SearchFragment searchFragment
    )
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter ####");

        this.mInflater = LayoutInflater.from( act.getApplicationContext() );
        this.objectList = objectList;
        this.searchFragment = searchFragment;
        this.act = act;
    }

    public void addObject(ObjectResult newObject)
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter.addObject ####");

        objectList.add( newObject );
    }

    /**
     * Resetting the selection together with the list matters because otherwise whichever new item
     * later lands at the old index would be drawn as selected.
     */
    public void clearObjectList()
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter.clearObjectList ####");

        // Clear the item list and selected value
        objectList.clear();

        // As we clear the object list, the selectedPos must be set to -1.
        selectedPos = -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter.onCreateViewHolder ####");

        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the layout's root parameters apply.
        View view = mInflater.inflate(R.layout.object_result_list, parent, false);

        vg = parent;

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter.onBindViewHolder ####");

        final Button moveButton;
        // The move button lives in the activity layout, not in the row, so every row's tap handler
        // shows, hides and relabels this same button.
        moveButton = act.findViewById(R.id.searchMoveObjectButton);

        final String objectId = getItem(position).getObjectId();
        // The trimmed synopsis decides the label: id A7 with synopsis Chair gives A7: Chair, while
        // a synopsis of only spaces leaves just A7. The untrimmed synopsis is what gets shown.
        String myObjectIdText = getItem(position).getSynopsis().trim().length() > 0 ? objectId + ": " + getItem(position).getSynopsis() : objectId;

        holder.objectIdText.setText(myObjectIdText);

        // Passes the synopsis, the object id and a referrer of searchTab to a new ObjectFragment
        // and asks the SearchFragment to navigate to it.
        holder.moreInfoButton.setOnClickListener(view ->
                                {
                                    LogLevel.verbose(TAG, "#### ObjectResultsAdapter.moreInfo.onClick ####");

                                    Fragment objectFragment = new ObjectFragment();
                                    Bundle b = new Bundle();
                                    b.putString("synopsis",getItem(position).getSynopsis());
                                    b.putString("objectID",getItem(position).getObjectId());
                                    b.putString("referrer","searchTab");
                                    objectFragment.setArguments(b);
                                    searchFragment.gotoPage(objectFragment);
                                }
        );

        // The highlight and the row tap listener both go on the view that directly contains the id
        // text; the cast throws ClassCastException if that view is not a ConstraintLayout.
        ConstraintLayout parentLayout = (ConstraintLayout) holder.objectIdText.getParent();

        int nightModeFlags = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Recycled rows keep their old background, so every bind sets it explicitly: transparent
        // unless this position is the stored selection.
        if( position != selectedPos )
        {
            parentLayout.setBackgroundColor( Color.TRANSPARENT );
        }
        else
        {
            // Only UI_MODE_NIGHT_NO picks light gray; night mode and an undefined mode both get
            // dark gray.
            if( Configuration.UI_MODE_NIGHT_NO == nightModeFlags )
                parentLayout.setBackgroundColor( act.getResources().getColor(R.color.colorLightGray) );
            else
                parentLayout.setBackgroundColor( act.getResources().getColor(R.color.colorDarkGray) );
        }

        parentLayout.setOnClickListener(view ->
                                {
                                    LogLevel.verbose(TAG, "#### ObjectResultsAdapter.OnClick ####");
                                    Utils.hideSoftKeyboard( act );
                                    // The mode is read again at tap time instead of reusing
                                    // nightModeFlags, so a theme change after binding still picks
                                    // the matching color.
                                    int currentNightModeFlags = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                                    int selectedColor;
                                    if( Configuration.UI_MODE_NIGHT_NO == currentNightModeFlags )
                                        selectedColor = act.getResources().getColor(R.color.colorLightGray);
                                    else
                                        selectedColor = act.getResources().getColor(R.color.colorDarkGray);
                                    // Example: with row 2 selected, tapping row 2 clears it and
                                    // sets selectedPos to -1. Tapping row 5 instead clears all
                                    // highlights, colors row 5, relabels the button to Move plus
                                    // row 5's id and stores 5.
                                    if( position == selectedPos )  // The selected view was selected again. (i.e., it got unselected)
                                    {
                                        view.setBackgroundColor(Color.TRANSPARENT);
                                        moveButton.setVisibility(View.INVISIBLE);
                                        selectedPos = -1;
                                    }
                                    else  // A new view was selected. So, make the previous selected view's color go away.
                                    {
                                        // Only children currently attached to vg are cleared here;
                                        // rows scrolled off screen get their background reset by
                                        // the position check when they are bound again.
                                        int count = vg.getChildCount();

                                        // Clear the highlight on all the views in the list.
                                        for (int i = 0; i < count; i++)
                                        {
                                            View childView = vg.getChildAt(i);
                                            childView.setBackgroundColor( Color.TRANSPARENT );
                                        }

                                        // Make the view that was tapped on  to  be selected.
                                        view.setBackgroundColor(selectedColor);
                                        moveButton.setVisibility(View.VISIBLE);
                                        moveButton.setText("Move " + getItem(position).getObjectId());
                                        selectedPos = position;
                                    }
                                }
        );
    }

    @Override
    public int getItemCount()
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter.getItemCount ####");

        return objectList.size();
    }

    public ObjectResult getItem(int id)
    {
        LogLevel.verbose(TAG, "#### ObjectResultsAdapter.getItem ####");

        // Throws IndexOutOfBoundsException for an id outside 0 to size minus one, as List.get
        // does.
        return objectList.get( id );
    }
}
