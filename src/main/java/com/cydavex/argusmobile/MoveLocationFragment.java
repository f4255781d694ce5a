/*
 * Supplies the view for this fragment by inflating move_location_fragment with attachToRoot false,
 * so the fragment manager adds it to the container; it has no other behaviour.
 */
package com.cydavex.argusmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MoveLocationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.move_location_fragment, container, false);
        return view;
    }
}
