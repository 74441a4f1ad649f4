/*
 * Tests the home-screen widget under Robolectric: the configure activity's design and content
 * tabs, the result it returns, the views and list rows the widget then shows, and the widgets list
 * in settings. Setup loads this year's data and keeps today's entry, so the expected texts come
 * from the stored day. Widgets are created through ShadowAppWidgetManager. List rows are built by
 * driving WidgetRemoteViewsService's factory directly, as a launcher host would. The texts and
 * colours chosen for a widget are saved and read through static methods of the configure activity,
 * keyed by widget id.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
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

/** The home-screen widget, its configuration and the widgets list. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    /**
     * Shadow of the platform AppWidgetManager, used to create widgets and read back the views
     * placed for them.
     */
    private ShadowAppWidgetManager widgets;
    private CalendarEntry today;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Manager manager = AppHost.loadYear(AppHost.YEAR);
        // The current date is turned into an absolute index, which the loader then uses to fetch
        // today's entry.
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
        // The intent carries the widget id, so each id yields rows from that widget's own saved
        // choices.
        Intent intent = new Intent(context, WidgetRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetRemoteViewsService.class).onGetViewFactory(intent);
        // onCreate, then onDataSetChanged, must run before getCount, because the data is loaded in
        // that order.
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews is applied into a throwaway FrameLayout to inflate real views that
            // can be searched.
            rows.add(factory.getViewAt(i).apply(context, new FrameLayout(context)));
        }
        return rows;
    }

    private static List<String> claims(List<View> rows) {
        List<String> claims = new ArrayList<>();
        for (View row : rows) {
            // Every row is expected to hold a widgetTextClaim view; a row without one would throw
            // a NullPointerException here.
            claims.add(((TextView) row.findViewById(R.id.widgetTextClaim)).getText().toString());
        }
        return claims;
    }

    @Test
    public void configuringAndAddingAWidgetShowsTheChosenTextsInTheChosenColours() throws Exception {
        int id = widgets.createWidget(LosungenWidget.class, R.layout.losungen_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        LosungenWidgetConfigureActivity activity = Robolectric.buildActivity(LosungenWidgetConfigureActivity.class, configure).setup().get();
        // setup() runs create, start and resume; settling then lets the preview fill with today's
        // watchword.
        AppHost.settle();
        View screen = activity.getWindow().getDecorView();
        assertEquals(today.watchword.claim.text, ((TextView) activity.findViewById(R.id.widgetTextClaim)).getText().toString());

        // Design: red text, a blue background.
        AppHost.tap(screen, "Schriftfarbe");
        // Each colour button opens a picker dialog, and pickColour taps the named colour in it.
        // Rot becomes 0xFFD32F2F as the text colour.
        pickColour("Rot");
        AppHost.tap(screen, "Hintergrundfarbe");
        pickColour("Blau");
        assertEquals(0xFFD32F2F, ((TextView) activity.findViewById(R.id.widgetTextClaim)).getCurrentTextColor());

        // Content: without the study text.
        ((ViewPager) activity.findViewById(R.id.widgetConfigureViewPager)).setCurrentItem(1, false);
        AppHost.settle();
        // Tapping the study-text label on the content tab, page 1 of the pager, deselects it, so
        // its claim is missing from the rows below.
        AppHost.tap(screen, context.getString(R.string.CONTENT_STUDY));

        activity.findViewById(R.id.add_button).performClick();
        // A configure activity must return RESULT_OK with the same widget id for the host to keep
        // the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ImageView background = widgets.getViewFor(id).findViewById(R.id.widgetBackgroundImageView);
        // The background is tinted with a SRC_ATOP colour filter of Blau, 0xFF1976D2, on the image
        // view, which keeps the image's shape.
        assertEquals(new PorterDuffColorFilter(0xFF1976D2, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());

        List<View> rows = rows(id);
        assertTrue(claims(rows).contains(today.watchword.claim.text));
        assertFalse(claims(rows).contains(today.studytext.claim.text));
        // The chosen text colour reaches the list rows as well as the preview.
        assertEquals(0xFFD32F2F, ((TextView) rows.get(0).findViewById(R.id.widgetTextClaim)).getCurrentTextColor());
    }

    private void pickColour(String name) throws Exception {
        // This assumes the picker is the latest dialog, so it must follow directly on the tap that
        // opens it.
        AppHost.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    @Test
    public void theWidgetsListShowsAPlacedWidgetAndOpensItsConfiguration() throws Exception {
        WidgetSettingsActivity list = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        // With no widget placed, the list shows its no-entries layout.
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutNoEntries).getVisibility());

        int id = widgets.createWidget(LosungenWidget.class, R.layout.losungen_widget);
        // A new list activity is built so that it sees the widget created just before.
        list = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        AppHost.settle();
        AppHost.tap(list.getWindow().getDecorView(), today.watchword.claim.text);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(LosungenWidgetConfigureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Tapping the row opens the configure activity for that widget id, with from_settings set
        // to true.
        assertTrue(started.getBooleanExtra("from_settings", false));

        // Without a text for today the list still opens, with the preview's own text.
        Manager.getInstance().deleteCalendarEntriesForYear(AppHost.YEAR);
        // After the delete, the list is built again, so its row is made without a calendar entry
        // for today.
        list = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        AppHost.settle();
        assertNotNull(AppHost.find(list.getWindow().getDecorView(), "Die Losung des Tages"));
    }

    @Test
    public void contentChoicesNothingSavedMeansAllAndAnEmptyChoiceStaysEmpty() throws Exception {
        // Nothing saved for widget 7 reads as null, and null means every text is shown.
        assertNull(LosungenWidgetConfigureActivity.loadTextsPref(context, 7));
        List<View> all = rows(7);
        assertTrue(claims(all).contains(today.watchword.claim.text));
        assertTrue(claims(all).contains(today.studytext.claim.text));
        // Colours never saved leave the layout's own.
        assertEquals(Color.BLACK, ((TextView) all.get(0).findViewById(R.id.widgetTextClaim)).getCurrentTextColor());

        // An empty saved list stays empty rather than reading as null, so it yields zero rows
        // instead of falling back to all texts.
        LosungenWidgetConfigureActivity.saveTextsPref(context, 7, new ArrayList<String>());
        assertTrue(LosungenWidgetConfigureActivity.loadTextsPref(context, 7).isEmpty());
        assertEquals(0, rows(7).size());
    }

    @Test
    public void theDesignTabStartsFromTheWidgetsColoursElseTheDefaults() throws Exception {
        // Only a text colour is saved for widget 8; from_settings opens the activity to edit an
        // existing widget.
        LosungenWidgetConfigureActivity.saveColorPref(context, 8, LosungenWidgetConfigureActivity.PREF_KEY_TEXT_COLOR, Color.RED);
        Intent edit = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8).putExtra("from_settings", true);
        LosungenWidgetConfigureActivity activity = Robolectric.buildActivity(LosungenWidgetConfigureActivity.class, edit).setup().get();
        SharedPreferences design = PreferenceManager.getDefaultSharedPreferences(context);
        // Opening copies the widget's colours into the default preferences that the design tab
        // edits. The saved red is used for the text, while the unsaved link and background colours
        // fall back to colorAccent and white.
        assertEquals(Color.RED, design.getInt("font_color", 0));
        assertEquals(context.getResources().getColor(R.color.colorAccent), design.getInt("link_color", 0));
        assertEquals(Color.WHITE, design.getInt("background_color", 0));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.widgetTextClaim)).getCurrentTextColor());
        // When opened from the settings list, the add button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.add_button).getVisibility());
    }
}
