package weldelia.marungbaehr.de.weldelia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

/**
 * Fragment used to show loading layout while loading data.
 */
public class LoadingFragment extends Fragment {

    private ConstraintLayout mLayout;

    /**
     * Default constructor for LoadingFragment.
     */
    public LoadingFragment() {
    }

    /**
     * Default method after onCreate.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Default method after onCreateView.
     * @param inflater inflater to inflate fragment.
     * @param container container to handle.
     * @param savedInstanceState possible savedInstanceState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Assumes the host is MainActivity; the action bar is hidden and the progress dialog shown
        // every time the view is created.
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.getSupportActionBar().hide();
        mainActivity.showProgressDialog(null, "Daten werden geladen...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        // Kept so that hideLayout can reach the layout after onCreateView has run.
        mLayout = view.findViewById(R.id.loadingLayout);
        return view;
    }

    /**
     * Default method after onAttach.
     * @param context context to handle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Default method after onDetach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides layout
     */
    public void hideLayout(){
        // Only valid after onCreateView has set mLayout. Transparency hides the layout while it
        // keeps its place.
        mLayout.setAlpha(0f);
    }
}
