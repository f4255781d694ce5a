package com.cydavex.argusmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A tab page that holds a frame, in which it shows the tab's first screen. That screen, and the
 * screens it opens in the frame, are added through the activity's fragment manager, where the
 * other screens look them up by name.
 */
public abstract class TabFrameFragment extends Fragment {

    private final int layout;
    private final int frame;

    TabFrameFragment(int layout, int frame) {
        this.layout = layout;
        this.frame = frame;
    }

    abstract Fragment firstScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager.findFragmentById(frame) == null) {
            fragmentManager.beginTransaction().add(frame, firstScreen()).commit();
        }
        return view;
    }
}
