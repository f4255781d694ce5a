/*
 * Inflates move_object_fragment as this fragment's view, passing false so the fragment manager,
 * not the inflater, attaches it to the container; it keeps no state.
 */
package com.cydavex.argusmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MoveObjectFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.move_object_fragment, container, false);

    }
}
