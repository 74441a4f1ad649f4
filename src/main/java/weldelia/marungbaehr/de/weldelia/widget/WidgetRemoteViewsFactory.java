/*
 * Supplies the rows of the widget's list for one widget id. It loads today's entry, turns it into
 * view models filtered by the widget's saved content selection, drops those marked
 * specification-only, and builds one row per remaining model colored with the widget's saved text
 * and link colors. The host calls onDataSetChanged, for example after the configure screen's
 * notifyAppWidgetViewDataChanged, which rebuilds the list before rows are requested through
 * getViewAt.
 */
package weldelia.marungbaehr.de.weldelia.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private int mAppWidgetId;
    private List<CalendarEntryViewModel> calendarEntries;

    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // Without an id this is INVALID_APPWIDGET_ID, for which no stored selection or colors are
        // found: the selection loads as null and colors as 0.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        loadCalendarEntries();

    }

    private void loadCalendarEntries() {
        Manager manager = Manager.getInstance();
        if (manager == null) {
            manager = new Manager(mContext);
        }

        long absoluteIndexPosition;

        absoluteIndexPosition = manager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date());

        CalendarEntry calendarEntry = manager.loadCalendarEntryAtAbsoluteIndexPosition(absoluteIndexPosition);

        // The returned list must be mutable, because removeAll below and clear in onDataSetChanged
        // modify it.
        this.calendarEntries = manager.getCalendarEntryViewModelsByCalendarEntry(calendarEntry, LosungenWidgetConfigureActivity.loadTextsPref(mContext, mAppWidgetId));

        // Models are collected first and removed afterwards, since removing inside the for-each
        // would throw ConcurrentModificationException.
        List<CalendarEntryViewModel> entriesToDelete = new ArrayList<>();
        for (CalendarEntryViewModel viewModel:this.calendarEntries) {
            if (viewModel.isSpecificationOnly) {
                entriesToDelete.add(viewModel);
            }
        }

        this.calendarEntries.removeAll(entriesToDelete);
    }

    @Override
    public void onCreate() {
        // Replaces whatever the constructor loaded with an empty list; rows are filled again in
        // onDataSetChanged.
        calendarEntries = new ArrayList<>();
    }

    @Override
    public void onDataSetChanged() {
        // Loading runs with this app's own calling identity instead of the host's; the saved token
        // is restored once loading is done.
        final long identityToken = Binder.clearCallingIdentity();

        calendarEntries.clear();

        loadCalendarEntries();

        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return calendarEntries.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Each row is inflated fresh, so hiding a view only needs to happen when its text is
        // missing.
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.row_layout_widget);

        try {

            CalendarEntryViewModel watchword = calendarEntries.get(position);

            if (watchword.textHeadline != null) {
                views.setViewVisibility(R.id.widgetTextHeadline, View.VISIBLE);
                views.setTextViewText(R.id.widgetTextHeadline, watchword.textHeadline);
            } else {
                views.setViewVisibility(R.id.widgetTextHeadline, View.GONE);
            }

            if (watchword.textClaim != null) {
                views.setTextViewText(R.id.widgetTextClaim, watchword.textClaim);
            } else {
                views.setViewVisibility(R.id.widgetTextClaim, View.GONE);
            }

            if (watchword.textReference != null) {
                views.setTextViewText(R.id.widgetTextSource, watchword.textReference);
            } else {
                views.setViewVisibility(R.id.widgetTextSource, View.GONE);
            }

            int prefColor;

            // Text color applies to claim and headline, link color to the source line; a color of
            // 0 is skipped and the layout color stays.
            prefColor = LosungenWidgetConfigureActivity.loadColorPref(mContext, mAppWidgetId, LosungenWidgetConfigureActivity.PREF_KEY_TEXT_COLOR);
            if (prefColor != 0) {
                views.setTextColor(R.id.widgetTextClaim, prefColor);
                views.setTextColor(R.id.widgetTextHeadline, prefColor);
            }

            prefColor = LosungenWidgetConfigureActivity.loadColorPref(mContext, mAppWidgetId, LosungenWidgetConfigureActivity.PREF_KEY_LINK_COLOR);
            if (prefColor != 0) {
                views.setTextColor(R.id.widgetTextSource, prefColor);
            }

            // Next, set a fill-intent, which will be used to fill in the pending intent template
            // that is set on the collection view.
            Intent fillInIntent = new Intent();
            // An empty fill-in intent makes a tap on any row send the collection's pending intent
            // template unchanged.
            views.setOnClickFillInIntent(R.id.widgetItemContainer, fillInIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Return the RemoteViews object.
        return views;
    }
    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id; hasStableIds is false because positions change whenever
        // the list is reloaded.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
