/*
 * Lists every note from Manager, using CommentAdapter with the hosting MainActivity so a row can
 * lead back to its day. When Manager gives null or an empty list, the layout's no-entries frame is
 * shown instead. onCreate asks the activity to show its content frame before the fragment is
 * created.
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

import weldelia.marungbaehr.de.weldelia.adapters.CommentAdapter;
import weldelia.marungbaehr.de.weldelia.models.Comment;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.ArrayList;

/**
 * All notes, newest first; a tap shows that day on the main screen.
 */
public class CommentOverviewFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showContentFrame();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the list layout of the other screens, which also has the no-entries frame.
        View rootView = inflater.inflate(R.layout.fragment_monthlyclaims_entry, container, false);
        getActivity().setTitle("Notizen");

        ArrayList<Comment> comments = Manager.getInstance().getAllComments();
        // Null and empty are handled the same.
        if (comments == null || comments.isEmpty()) {
            rootView.findViewById(R.id.frame_no_entries).setVisibility(View.VISIBLE);
        } else {
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            recyclerView.setAdapter(new CommentAdapter((MainActivity) getActivity(), comments));
        }
        return rootView;
    }
}
