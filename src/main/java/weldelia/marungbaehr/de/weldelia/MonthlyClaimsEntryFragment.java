/*
 * Shows the monthly claims for one year as a scrolling list. The year is chosen by a position
 * index into the Manager's list of available years. onCreate resolves the year and loads its
 * entries once. onCreateView turns each entry that has a claim into a CalendarEntryViewModel and
 * hands the list to ClaimAdapter. The position is written to the saved state so that a recreated
 * fragment reloads the same year.
 */
package weldelia.marungbaehr.de.weldelia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.adapters.ClaimAdapter;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthlyClaimsEntryFragment extends Fragment {
    /**
     * Index into manager.loadAllAvailableYears(), not a year value; it must be a valid index into
     * that list.
     */
    private int pos;
    private int currentYear;
    private List<CalendarEntry> calendarEntries = null;

    public MonthlyClaimsEntryFragment() {
    }


    /**
     * Only a freshly built fragment gets pos from here. After recreation the no-argument
     * constructor runs, and pos is read back from the "pos" key that onSaveInstanceState writes.
     */
    @SuppressLint("ValidFragment")
    public MonthlyClaimsEntryFragment(int pos) {
        this.pos = pos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.pos = savedInstanceState.getInt("pos");
        }

        // getInstance may return null, so a Manager is built from the hosting activity in that
        // case.
        Manager manager = Manager.getInstance();
        if(manager == null) {
            manager = new Manager(getActivity());
        }

        // With years [2019, 2020] and pos 1, this picks 2020.
        currentYear = manager.loadAllAvailableYears().get(pos);

        calendarEntries = manager.loadMonthlyClaimsForYear(currentYear);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos", pos);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_monthlyclaims_entry, container, false);

        // calendarEntries is filled in onCreate, so this relies on onCreate having run before the
        // view is built.
        if(calendarEntries.size() > 0) {
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
            recyclerView.setLayoutManager(mLayoutManager);

            List<CalendarEntryViewModel> calendarEntryViewModels = new ArrayList<>();

            for (CalendarEntry calendarEntry : calendarEntries) {
                // Entries without a monthly claim are skipped, so the list can have fewer rows
                // than there are entries. The month label comes from the entry date using the full
                // month name pattern "MMMM".
                if (calendarEntry.monthlyClaim != null && calendarEntry.monthlyClaim.claim != null) {
                    CalendarEntryViewModel calendarEntryViewModel = new CalendarEntryViewModel(calendarEntry.monthlyClaim.claim.text, calendarEntry.monthlyClaim.claim.reference.text, DateFormat.format("MMMM", calendarEntry.getDate()).toString(), true);
                    if (calendarEntry.monthlyClaim.claim.reference.link != null) {
                        calendarEntryViewModel.setReferenceLink(calendarEntry.monthlyClaim.claim.reference.link);
                    }
                    calendarEntryViewModels.add(calendarEntryViewModel);
                }
            }

            ClaimAdapter claimAdapter = new ClaimAdapter(calendarEntryViewModels, getContext());

            recyclerView.setAdapter(claimAdapter);

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Calendar.MONTH is zero-based, so in March this scrolls to row 2, the third row.
            if (currentYear == cal.get(Calendar.YEAR)) {
                recyclerView.scrollToPosition(cal.get(Calendar.MONTH));
            }
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            // The empty-state frame appears only for the current year; an empty past year shows a
            // blank layout.
            if (currentYear == cal.get(Calendar.YEAR)) {
                rootView.findViewById(R.id.frame_no_entries).setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }
}
