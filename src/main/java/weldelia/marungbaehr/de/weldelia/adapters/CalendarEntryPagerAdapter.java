package weldelia.marungbaehr.de.weldelia.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import weldelia.marungbaehr.de.weldelia.CalendarEntryFragment;
import weldelia.marungbaehr.de.weldelia.models.Manager;

/**
 * One page per calendar entry. The count is read from Manager, narrowed from long to int, and kept
 * until notifyDataSetChanged: the pager fails when the count changes without being told, as it
 * does while data is stored in the background.
 */
public class CalendarEntryPagerAdapter extends FragmentStatePagerAdapter {
    private int count = -1;

    public CalendarEntryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CalendarEntryFragment getItem(int i) {
        return new CalendarEntryFragment(i);
    }

    @Override
    public int getCount() {
        if (count < 0) {
            Manager manager = Manager.getInstance();

            count = (int) manager.countCalendarEntries();
        }
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        count = -1;
        super.notifyDataSetChanged();
    }
}
