package com.cydavex.argusmobile;

import androidx.fragment.app.Fragment;

/**
 * Holds the Search tab: SearchFragment, and the details and log screens opened from it.
 */
public class SearchToLogFragment extends TabFrameFragment {

    public SearchToLogFragment() {
        super(R.layout.fragment_search_to_log, R.id.root_frame);
    }

    @Override
    Fragment firstScreen() {
        return new SearchFragment();
    }
}
