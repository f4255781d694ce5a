package com.cydavex.argusmobile;

import androidx.fragment.app.Fragment;

/**
 * Holds the Settings tab: SettingsFragment, and the server and login screens opened from it.
 */
public class SettingsToServerToLogFragment extends TabFrameFragment {

    public SettingsToServerToLogFragment() {
        super(R.layout.fragment_settings_to_server_to_log, R.id.root_settings_frame);
    }

    @Override
    Fragment firstScreen() {
        return new SettingsFragment();
    }
}
