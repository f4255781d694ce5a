package com.cydavex.argusmobile;

import androidx.fragment.app.Fragment;

/**
 * Holds the Multi Move tab: MultiMoveFragment, and the object and box details opened from it.
 */
public class MultiMoveToObjectFragment extends TabFrameFragment {

    public MultiMoveToObjectFragment() {
        super(R.layout.fragment_multi_move_to_object, R.id.root_multi_move_frame);
    }

    @Override
    Fragment firstScreen() {
        return new MultiMoveFragment();
    }
}
