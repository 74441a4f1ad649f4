/*
 * Reads every yearly watchword in order of year and turns each one that has a claim into a card.
 * The card shows the claim text, the reference, the year as headline and, when there is one, the
 * reference link. The cards go to ClaimAdapter, or the no-entries frame shows when there are none.
 * The info item of the options menu replaces the content frame with the year's help page and puts
 * it on the back stack.
 */
package weldelia.marungbaehr.de.weldelia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.adapters.ClaimAdapter;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.YearlyWatchword;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The yearly watchwords, one card a year with the year as headline.
 */
public class YearFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showContentFrame();
        // Without this, onCreateOptionsMenu is never called and the info item does not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_monthlyclaims_entry, container, false);
        getActivity().setTitle("Jahreslosungen");

        List<CalendarEntryViewModel> viewModels = new ArrayList<>();
        try {
            List<YearlyWatchword> watchwords = Manager.getInstance().dbModel().yearlyWatchwords()
                    .queryBuilder().orderBy("year", true).query();
            for (YearlyWatchword watchword : watchwords) {
                // A year with no claim gets no card, rather than an empty one.
                if (watchword.claim == null) {
                    continue;
                }
                CalendarEntryViewModel viewModel = new CalendarEntryViewModel(watchword.claim.text, watchword.claim.reference.text, String.valueOf(watchword.year), true);
                if (watchword.claim.reference.link != null) {
                    viewModel.setReferenceLink(watchword.claim.reference.link);
                }
                viewModels.add(viewModel);
            }
        } catch (SQLException e) {
            // A failed query leaves the list empty, so the no-entries frame shows.
            e.printStackTrace();
        }

        if (viewModels.isEmpty()) {
            rootView.findViewById(R.id.frame_no_entries).setVisibility(View.VISIBLE);
        } else {
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            recyclerView.setAdapter(new ClaimAdapter(viewModels, getContext()));
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.month_year, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item is handled here; all other items go to the base class.
        if (item.getItemId() == R.id.action_info) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Jahreslosung");
            bundle.putString("uri", "file:///android_asset/help/year.html");
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(bundle);
            // On the back stack, so Back returns from the help page to the year list.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, "detail")
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
