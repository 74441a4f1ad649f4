package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.settings.WidgetSettingsActivity;
import weldelia.marungbaehr.de.weldelia.widget.LosungenWidget;
import weldelia.marungbaehr.de.weldelia.widget.LosungenWidgetConfigureActivity;
import weldelia.marungbaehr.de.weldelia.widget.WidgetRemoteViewsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 13: the home-screen widget, its configuration and the widgets list. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    private ShadowAppWidgetManager widgets;
    private CalendarEntry today;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Manager manager = AppHost.loadYear(AppHost.YEAR);
        today = manager.loadCalendarEntryAtAbsoluteIndexPosition(manager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date()));
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** The rows the widget's list shows, as its host gets them from the service. */
    private List<View> rows(int widgetId) {
        Intent intent = new Intent(context, WidgetRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetRemoteViewsService.class).onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(context, new FrameLayout(context)));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void configuringAndAddingAWidgetShowsTheChosenTextsInTheChosenColours() throws Exception {
        int id = widgets.createWidget(LosungenWidget.class, R.layout.losungen_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        LosungenWidgetConfigureActivity activity = Robolectric.buildActivity(LosungenWidgetConfigureActivity.class, configure).setup().get();
        AppHost.settle();
        View screen = activity.getWindow().getDecorView();
        assertEquals(today.watchword.claim.text, ((TextView) activity.findViewById(R.id.widgetTextClaim)).getText().toString());

        // Design: red text, a blue background.
        AppHost.tap(screen, "Schriftfarbe");
        pickColour("Rot");
        AppHost.tap(screen, "Hintergrundfarbe");
        pickColour("Blau");
        assertEquals(0xFFD32F2F, ((TextView) activity.findViewById(R.id.widgetTextClaim)).getCurrentTextColor());

        // Content: without the study text.
        ((ViewPager) activity.findViewById(R.id.widgetConfigureViewPager)).setCurrentItem(1, false);
        AppHost.settle();
        AppHost.tap(screen, context.getString(R.string.CONTENT_STUDY));

        activity.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ImageView background = widgets.getViewFor(id).findViewById(R.id.widgetBackgroundImageView);
        assertEquals(new PorterDuffColorFilter(0xFF1976D2, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());

        List<View> rows = rows(id);
        List<String> claims = new ArrayList<>();
        for (View row : rows) {
            claims.add(text(row, R.id.widgetTextClaim));
        }
        assertTrue(claims.contains(today.watchword.claim.text));
        assertFalse(claims.contains(today.studytext.claim.text));
        assertEquals(0xFFD32F2F, ((TextView) rows.get(0).findViewById(R.id.widgetTextClaim)).getCurrentTextColor());
    }

    private void pickColour(String name) throws Exception {
        AppHost.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    @Test
    public void theWidgetsListShowsAPlacedWidgetAndOpensItsConfiguration() throws Exception {
        WidgetSettingsActivity list = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutNoEntries).getVisibility());

        int id = widgets.createWidget(LosungenWidget.class, R.layout.losungen_widget);
        list = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        AppHost.settle();
        AppHost.tap(list.getWindow().getDecorView(), today.watchword.claim.text);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(LosungenWidgetConfigureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(started.getBooleanExtra("from_settings", false));
    }
}
