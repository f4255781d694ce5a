package com.cydavex.argusmobile.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cydavex.argusmobile.MoveFragment;
import com.cydavex.argusmobile.MultiMoveToObjectFragment;
import com.cydavex.argusmobile.SearchToLogFragment;
import com.cydavex.argusmobile.SettingsToServerToLogFragment;

/**
 * Serves four fixed tab fragments, each created once in the constructor.
 */
public class PagerAdapter
        extends FragmentStatePagerAdapter
{
    // Integer to hold the number of tabs.
    private int numberOfTabs;
    // The child fragments that can be pointed to for each of the
    // tabs.
    private Fragment childFragments[];

    // Constructor that initializes the number of tabs, as well as
    // the child fragments.
    public PagerAdapter( FragmentManager fm,
                         int numberOfTabs
    )
    {
        super(fm, numberOfTabs);

        this.numberOfTabs = numberOfTabs;

        // The array holds exactly four fragments. numberOfTabs must not exceed 4, or getItem
        // throws ArrayIndexOutOfBoundsException.
        this.childFragments = new Fragment[4];
        this.childFragments[0] = new MoveFragment();
        this.childFragments[1] = new MultiMoveToObjectFragment();
        this.childFragments[2] = new SearchToLogFragment();
        this.childFragments[3] = new SettingsToServerToLogFragment();
    }

    // Method to get the tab, given it's position number.
    @Override
    public Fragment getItem(int position)
    {
        // Returns the same instance every time for a given position. It does not create a new
        // fragment.
        return childFragments[position];
    }

    // Get the number of tabs.
    @Override
    public int getCount()
    {
        return numberOfTabs;
    }
}
