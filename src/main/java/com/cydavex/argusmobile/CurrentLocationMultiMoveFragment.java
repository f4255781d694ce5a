/*
 * Inflates a single location input whose Done key shows an error alert with the must-log-in
 * message; the typed text is never read.
 */
package com.cydavex.argusmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cydavex.argusmobile.utils.Alerts;

public class CurrentLocationMultiMoveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_current_location_multi_move, container, false);
        EditText currentLocationInput = v.findViewById(R.id.txtCurrentLocation);
        currentLocationInput.setOnEditorActionListener((textView, actionId, event) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                Alerts.alertDialog(getActivity(), getString(R.string.error), getString(R.string.must_log_in));
            }
            // Returning true consumes every editor action, not only Done, so the keyboard performs
            // none of its default actions.
            return true;
        });
        return v;
    }
}
