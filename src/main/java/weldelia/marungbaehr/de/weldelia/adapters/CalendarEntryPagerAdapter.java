package weldelia.marungbaehr.de.weldelia.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import weldelia.marungbaehr.de.weldelia.CalendarEntryFragment;
import weldelia.marungbaehr.de.weldelia.models.Manager;

/**
 * One page per calendar entry. The count is read from Manager on every call and narrowed from long
 * to int.
 */
public class CalendarEntryPagerAdapter extends FragmentStatePagerAdapter {

    public CalendarEntryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CalendarEntryFragment getItem(int i) {
        return new CalendarEntryFragment(i);
    }

    @Override
    public int getCount() {
        Manager manager = Manager.getInstance();

        return (int) manager.countCalendarEntries();
    }
}
