/*
 * Serves a ViewPager a fixed list of fragments given by the caller; each position indexes straight
 * into that list, and the page count is the list's size.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class IntroPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> _pages;

    public IntroPagerAdapter(FragmentManager fm, ArrayList<Fragment> pages) {
        super(fm);

        // The caller's list is stored by reference, not copied.
        this._pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return this._pages.get(position);
    }

    @Override
    public int getCount() {
        return this._pages.size();
    }
}
