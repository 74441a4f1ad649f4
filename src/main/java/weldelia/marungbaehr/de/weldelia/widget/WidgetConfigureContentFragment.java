/*
 * Shows a checkable list of six content kinds and keeps the checked labels as the widget's stored
 * text set. When the view is built it loads the saved selection; with none saved, every row is
 * checked and every label is selected. Each tap toggles the tapped label and saves the whole
 * selection at once, keyed by the displayed label text.
 */
package weldelia.marungbaehr.de.weldelia.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import weldelia.marungbaehr.de.weldelia.R;

import java.util.ArrayList;
import java.util.Arrays;

public class WidgetConfigureContentFragment extends Fragment {

    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * Static and set by newInstance, so every instance uses the activity passed in the latest
     * call.
     */
    private static LosungenWidgetConfigureActivity mActivity;

    public static WidgetConfigureContentFragment newInstance(LosungenWidgetConfigureActivity activity) {
        mActivity = activity;
        WidgetConfigureContentFragment fragment = new WidgetConfigureContentFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_widget_configure_content, container, false);

        final ListView contentListView = rootView.findViewById(R.id.widgetConfigureContentListView);
        contentListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String[] list = {getString(R.string.CONTENT_WATCHWORD), getString(R.string.CONTENT_STUDY), getString(R.string.CONTENT_THIRD), getString(R.string.CONTENT_HOLIDAYS), getString(R.string.CONTENT_MEMORIAL_EKD), getString(R.string.CONTENT_MEMORIAL_EBU)};
        ArrayAdapter<String> listadapter = new ArrayAdapter<>(getContext(), R.layout.row_layout_checkable, R.id.checkedTextView, list);
        contentListView.setAdapter(listadapter);

        // Uses the activity's widget id, so newInstance must have run before this view is created.
        ArrayList<String> checkedItems = LosungenWidgetConfigureActivity.loadTextsPref(mActivity, mActivity.mAppWidgetId);

        if (checkedItems != null) {
            selectedItems = checkedItems;
        } else {
            selectedItems.addAll(Arrays.asList(list));
        }

        // With nothing saved every row is checked; otherwise only rows whose label is in the saved
        // selection.
        for (int i = 0; i < list.length; i++) {
            if (checkedItems == null || selectedItems.contains(list[i])) {
                contentListView.setItemChecked(i, true);
            }
        }

        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Relies on the clicked row's root view being a TextView; the label text, not the
                // position, is what gets toggled and stored.
                TextView clickedView = (TextView) view;
                String clickedItem = clickedView.getText().toString();
                if (selectedItems.contains(clickedItem)) {
                    selectedItems.remove(clickedItem);
                } else {
                    selectedItems.add(clickedItem);
                }

                // Saved on every tap, so the selection is never held only in memory.
                LosungenWidgetConfigureActivity.saveTextsPref(mActivity, mActivity.mAppWidgetId, selectedItems);
            }
        });

        return rootView;
    }
}
