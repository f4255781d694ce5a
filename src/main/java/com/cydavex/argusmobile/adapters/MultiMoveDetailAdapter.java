/*
 * Shows the objects and boxes picked for a multi-move as one list, with objects at the start and
 * boxes after them. Each row's label and background come from the item's selected flag. Tapping a
 * row toggles the flag, updates the running object or box count, and reports the counts and totals
 * to the MultiMoveFragment found in the fragment manager. The info button stacks an ObjectFragment
 * or a BoxFragment over the multi-move frame. The counts start at the list sizes, and the two
 * setters let the caller reset them.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.cydavex.argusmobile.BoxFragment;
import com.cydavex.argusmobile.MultiMoveFragment;
import com.cydavex.argusmobile.ObjectFragment;
import com.cydavex.argusmobile.R;
import com.cydavex.argusmobile.models.ArgusObject;
import com.cydavex.argusmobile.models.Box;
import com.cydavex.argusmobile.models.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class MultiMoveDetailAdapter extends RecyclerView.Adapter<MultiMoveDetailAdapter.ViewHolder>{

    private final String TAG = "MultiMoveDetailAdapter.java";

    /**
     * Objects take adapter positions 0 to objs.size()-1, and boxes take the positions after them.
     */
    private final ArrayList<ArgusObject> objs;
    private final ArrayList<Box> boxes;

    private final LayoutInflater inflater;
    private final FragmentManager fm;
    private final Activity act;
    /**
     * Selected counts start at the list sizes, which counts every item as selected; row taps and
     * the setters change them later.
     */
    private int objectsSelected;
    private int boxesSelected;

    // data is passed into the constructor
    public MultiMoveDetailAdapter(Activity act, ArrayList<ArgusObject> objs, ArrayList<Box> boxes, FragmentManager fm) {
        LogLevel.verbose(TAG, "#### MultiMoveDetailAdapter ####");
        this.fm = fm;
        this.act = act;
        this.inflater = LayoutInflater.from(act.getApplicationContext());
        this.objs = objs;
        this.boxes = boxes;
        this.objectsSelected = objs.size();
        this.boxesSelected = boxes.size();
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public MultiMoveDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogLevel.verbose(TAG, "#### onCreateViewHolder ####");
        View view = inflater.inflate(R.layout.multi_move_object_list, parent, false);
        return new MultiMoveDetailAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row; objects come first, then boxes
    @Override
    public void onBindViewHolder(@NonNull MultiMoveDetailAdapter.ViewHolder holder, int position) {
        LogLevel.verbose(TAG, "#### onBindViewHolder ####");
        // Index mapping example: with 3 objects and 2 boxes, position 4 is not below 3, so it
        // binds boxes.get(1).
        int objectsNumber = objs.size();
        if(position < objectsNumber) {
            holder.bindRow(objs.get(position));
        }
        else {
            holder.bindRow(boxes.get(position- objectsNumber));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        LogLevel.verbose(TAG, "#### getItemCount ####");
        return objs.size() + boxes.size();
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView multiMoveObjectCount;
        TextView objLbl;
        Button objInfoBtn;

        ViewHolder(View view) {
            super(view);
            LogLevel.verbose(TAG, "#### ViewHolder ####");
            multiMoveObjectCount = view.findViewById(R.id.multiMoveObjectCount);
            objLbl = view.findViewById(R.id.multiObjectLbl);
            objInfoBtn = view.findViewById(R.id.multiObjectInfo);
        }

        <T> void bindRow(final T row) {
            LogLevel.verbose(TAG, "#### bindObject ####");
            int currentNightMode = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            // This holds a colour resource ID, not a colour value, so it is applied with
            // setBackgroundResource.
            final int color;

            if (Configuration.UI_MODE_NIGHT_NO == currentNightMode) {
                color = R.color.colorLightGray;
            } else {
                color = R.color.colorDarkGray;
            }

            boolean selected;
            String rowLabel;

            // Only a runtime class named exactly ArgusObject takes this branch; any other row is
            // cast to Box.
            if (row.getClass().getName().equals("com.cydavex.argusmobile.models.ArgusObject")) {
                ArgusObject tempObj = (ArgusObject)row;
                rowLabel = tempObj.getObjectID() + ": " + tempObj.getSynopsis();
                objLbl.setText(rowLabel);
                selected = tempObj.getSelected();
            }
            else {
                Box tempBox = (Box)row;
                String boxContent = tempBox.getContent();
                // Box label example: ID "B3" with blank content gives "Box B3"; with content
                // "Files" it gives "Box B3: Files".
                if ("".equals(boxContent.trim()))
                    rowLabel = "Box " + tempBox.getBoxID();
                else
                    rowLabel = "Box " + tempBox.getBoxID() + ": " + boxContent;

                objLbl.setText(rowLabel);
                selected = tempBox.getSelected();
            }

            // A recycled view keeps its old background, so the model flag decides the colour again
            // on every bind.
            if(selected) {
                itemView.setBackgroundResource(color);
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            objInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogLevel.verbose(TAG, "#### bindObject callback onClick ####");
                    // Without a fragment manager the info button does nothing.
                    if(fm != null) {
                        Bundle args = new Bundle();
                        Fragment fragment;

                        if (row instanceof ArgusObject) {
                            args.putString("synopsis", ((ArgusObject) row).getSynopsis());
                            args.putString("objectID", ((ArgusObject) row).getObjectID());
                            fragment = new ObjectFragment();
                        }
                        else {
                            args.putString("content", ((Box) row).getContent());
                            args.putString("boxID", ((Box) row).getBoxID());
                            fragment = new BoxFragment();
                        }

                        fragment.setArguments(args);
                        FragmentTransaction ft = fm.beginTransaction();
                        // The detail page is added over the list in root_multi_move_frame and put
                        // on the back stack, so Back returns to the list.
                        ft.add(R.id.root_multi_move_frame, fragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            });

            // The tap changes the model flag, this row's background and the matching count
            // together, keeping all three in step.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogLevel.verbose(TAG, "#### bindObject callback onClick ####");
                    boolean toSetSelected;
                    if (row instanceof ArgusObject) {
                        toSetSelected = !((ArgusObject) row).getSelected();
                        ((ArgusObject) row).setSelected(toSetSelected);

                        if(toSetSelected) {
                            view.setBackgroundResource(color);
                            objectsSelected++;
                        }
                        else {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            objectsSelected--;
                        }
                    }
                    else {
                        toSetSelected = !((Box) row).getSelected();
                        ((Box) row).setSelected(toSetSelected);

                        if(toSetSelected) {
                            view.setBackgroundResource(color);
                            boxesSelected++;
                        }
                        else {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            boxesSelected--;
                        }
                    }

                    // The first fragment whose toString contains "MultiMoveFragment" gets the
                    // selected counts and the totals. A null manager gives an empty list, so no
                    // fragment is updated.
                    List<Fragment> fragments = (fm != null) ? fm.getFragments() : new ArrayList<>();
                    MultiMoveFragment multiMoveFragment;

                    for(Fragment fragment: fragments) {
                        if(fragment.toString().contains("MultiMoveFragment")) {
                            multiMoveFragment = (MultiMoveFragment)fragment;
                            multiMoveFragment.setItemsCount(objectsSelected, boxesSelected, objs.size(), boxes.size());
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Overwrites the count without changing any item's selected flag, so the caller must keep the
     * two consistent.
     */
    public void setObjectsSelected(int objectsSelected) {
        LogLevel.verbose(TAG, "#### setObjectsSelected ####");
        this.objectsSelected = objectsSelected;
    }

    /**
     * Like setObjectsSelected, but for the box count.
     */
    public void setBoxesSelected(int boxesSelected) {
        LogLevel.verbose(TAG, "#### setBoxesSelected ####");
        this.boxesSelected = boxesSelected;
    }
}
