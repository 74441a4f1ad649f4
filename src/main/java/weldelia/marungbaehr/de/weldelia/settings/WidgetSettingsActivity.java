/*
 * Lists one preview for each home-screen widget of the LosungenWidget provider. Each preview
 * carries today's claim and reference plus the font, link and background colors stored for that
 * widget id. When no widget exists, an empty-state layout is shown instead of the list.
 * loadWidgetPreviews refills the shared mWidgets list and reports whether any widget exists.
 * onCreate and onResume use that result to switch the visibility of the two views, and onResume
 * reloads so changes made while the screen was away appear.
 */
package weldelia.marungbaehr.de.weldelia.settings;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.adapters.WidgetPreviewAdapter;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.WidgetPreview;
import weldelia.marungbaehr.de.weldelia.widget.LosungenWidget;
import weldelia.marungbaehr.de.weldelia.widget.LosungenWidgetConfigureActivity;

import java.util.ArrayList;
import java.util.Date;

public class WidgetSettingsActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private ConstraintLayout mNoEntriesLayout;
    private WidgetPreviewAdapter mAdapter;
    /**
     * Created on the first load and after that only cleared and refilled, never replaced. The list
     * handed to the adapter in onCreate is therefore the one that later reloads change.
     */
    private ArrayList<WidgetPreview> mWidgets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Widgets");

        setContentView(R.layout.activity_widget_settings);

        mRecyclerView = findViewById(R.id.widgetSettingsRecyclerView);
        mNoEntriesLayout = findViewById(R.id.layoutNoEntries);

        // Only the empty case is set here. onResume runs after onCreate and sets both views either
        // way.
        boolean displayEntries = loadWidgetPreviews();
        if(!displayEntries) {
            mRecyclerView.setVisibility(View.GONE);
            mNoEntriesLayout.setVisibility(View.VISIBLE);
        }

        mAdapter = new WidgetPreviewAdapter(mWidgets, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns true when at least one widget exists and false otherwise. In both cases mWidgets is
     * emptied first, so no preview is left over from an earlier call.
     */
    private boolean loadWidgetPreviews(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, LosungenWidget.class);
        // The ids of every placed instance of this provider. An empty array means no widget is on
        // the home screen.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        Manager losungenManager = Manager.getInstance();
        long currentAbsoluteIndexPosition = losungenManager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date());
        CalendarEntry todaysEntry = losungenManager.loadCalendarEntryAtAbsoluteIndexPosition(currentAbsoluteIndexPosition);

        if(mWidgets != null) mWidgets.clear();
        else mWidgets = new ArrayList<WidgetPreview>();

        if(appWidgetIds.length > 0) {
            // Today's entry is only read when at least one widget exists. Without one, the
            // previews keep the layout's own text.
            String todaysClaim = null;
            String todaysReference = null;
            if (todaysEntry != null && todaysEntry.watchword != null) {
                todaysClaim = todaysEntry.watchword.claim.text;
                todaysReference = todaysEntry.watchword.claim.reference.text;
            }
            for (int appWidgetId : appWidgetIds) {
                // Claim and reference are null for every preview when today has no entry or no
                // watchword.
                WidgetPreview widget = new WidgetPreview(appWidgetId, todaysClaim, todaysReference);
                // Colors are looked up by the same widget id with three fixed keys, so each
                // preview shows its own widget's settings.
                widget.setTextColor(LosungenWidgetConfigureActivity.loadColorPref(this, appWidgetId, "font_color"));
                widget.setLinkColor(LosungenWidgetConfigureActivity.loadColorPref(this, appWidgetId, "link_color"));
                widget.setBackgroundColor(LosungenWidgetConfigureActivity.loadColorPref(this, appWidgetId, "background_color"));
                mWidgets.add(widget);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Together with the call in onCreate, this loads twice on first start. The second load
        // clears the list first, so nothing is duplicated.
        boolean displayEntries = loadWidgetPreviews();
        if(displayEntries) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoEntriesLayout.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mNoEntriesLayout.setVisibility(View.VISIBLE);
        }
        // Needed because the list's contents changed in place while the adapter keeps the same
        // list object.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
