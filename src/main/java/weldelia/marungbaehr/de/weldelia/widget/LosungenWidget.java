package weldelia.marungbaehr.de.weldelia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import weldelia.marungbaehr.de.weldelia.MainActivity;
import weldelia.marungbaehr.de.weldelia.R;

/**
 * The home-screen widget: the day's texts as a list served by WidgetRemoteViewsService, on the
 * background colour saved for the widget. A tap on a text opens the app.
 */
public class LosungenWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.losungen_widget);

        // The factory reads the widget id from the intent. The id is also put in the data, so that
        // each widget gets its own factory rather than a shared one.
        Intent serviceIntent = new Intent(context, WidgetRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widgetListView, serviceIntent);

        // Filled in by the factory's fill-in intent on each row.
        Intent appIntent = new Intent(context, MainActivity.class);
        views.setPendingIntentTemplate(R.id.widgetListView, PendingIntent.getActivity(context, 0, appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // As in the configuration preview: the RGB part tints the background, the alpha byte
        // becomes the image alpha.
        int backgroundColor = LosungenWidgetConfigureActivity.loadColorPref(context, appWidgetId, LosungenWidgetConfigureActivity.PREF_KEY_BACKGROUND_COLOR);
        if (backgroundColor != 0) {
            views.setInt(R.id.widgetBackgroundImageView, "setColorFilter", Color.rgb(Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
            views.setInt(R.id.widgetBackgroundImageView, "setImageAlpha", Color.alpha(backgroundColor));
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
