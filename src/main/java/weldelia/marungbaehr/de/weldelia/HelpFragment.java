/*
 * Builds a fixed help menu of four rows for HelpAdapter. Three rows point to HTML pages bundled
 * under assets/help, and one is flagged as the tour. The adapter is given the activity both as its
 * context and, through setMainActivity, as the MainActivity it works with.
 */
package weldelia.marungbaehr.de.weldelia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.adapters.HelpAdapter;
import weldelia.marungbaehr.de.weldelia.models.HelpEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The bundled help pages under assets/help, and the tour.
 */
public class HelpFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showContentFrame();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is never empty, so the layout's no-entries frame stays hidden.
        View rootView = inflater.inflate(R.layout.fragment_monthlyclaims_entry, container, false);
        getActivity().setTitle("Hilfe");

        List<HelpEntry> entries = new ArrayList<>();
        entries.add(new HelpEntry("Bedienung", "file:///android_asset/help/usage.html"));
        entries.add(new HelpEntry("Monatssprüche", "file:///android_asset/help/month.html"));
        entries.add(new HelpEntry("Jahreslosung", "file:///android_asset/help/year.html"));
        // No page here; the true flag marks the row that starts the tour.
        entries.add(new HelpEntry("Tour starten", true));

        HelpAdapter adapter = new HelpAdapter(entries, getActivity());
        // Set separately from the constructor, which only takes the activity as a context.
        adapter.setMainActivity((MainActivity) getActivity());
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }
}
