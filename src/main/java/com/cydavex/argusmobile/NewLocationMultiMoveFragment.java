/*
 * Inflates fragment_new_location_multi_move as this fragment's view, with attachToRoot false so
 * the fragment manager adds it to the container; it has no other behaviour.
 */
package com.cydavex.argusmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class NewLocationMultiMoveFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_new_location_multi_move, container, false);

    }
}
