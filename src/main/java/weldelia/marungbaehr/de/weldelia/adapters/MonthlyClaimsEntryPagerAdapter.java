/*
 * Pages through monthly-claim entries, one page per element of the year list loaded through the
 * manager; each page is a new fragment built only from its position.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import weldelia.marungbaehr.de.weldelia.MonthlyClaimsEntryFragment;
import weldelia.marungbaehr.de.weldelia.models.Manager;

public class MonthlyClaimsEntryPagerAdapter extends FragmentStatePagerAdapter {
    public MonthlyClaimsEntryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public MonthlyClaimsEntryFragment getItem(int position) {
        // A fresh fragment is created on every call, and it receives the index rather than a year
        // value.
        return new MonthlyClaimsEntryFragment(position);
    }

    @Override
    public int getCount() {
        // The year list is loaded again on each count query.
        return Manager.getInstance().loadAllAvailableYears().size();
    }
}
