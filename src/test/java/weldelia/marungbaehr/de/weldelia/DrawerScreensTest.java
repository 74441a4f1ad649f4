/*
 * Drives each drawer entry of MainActivity through AppHost.choose and checks what it shows: the
 * month and year views, the info and help pages in the WebView, and the settings list with the
 * activities and actions behind its entries. shownPage looks up the WebView each time it is
 * called, so it reflects the screen chosen last. The checks compare texts, loaded URLs and started
 * intents. Each test launches with data between two AppHost.reset calls.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.YearlyWatchword;
import weldelia.marungbaehr.de.weldelia.settings.BackgroundImageSettingsActivity;
import weldelia.marungbaehr.de.weldelia.settings.FontSettingsActivity;
import weldelia.marungbaehr.de.weldelia.settings.WidgetSettingsActivity;
import weldelia.marungbaehr.de.weldelia.stubs.DataServer;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;

/** The screens of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        activity = AppHost.launchWithData();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private ShadowWebView shownPage() {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    @Test
    public void monthViewShowsTheMonthlyClaimsAndItsHelp() throws Exception {
        Manager manager = Manager.getInstance();
        // Storing a lone day two years on widens the month view's range, so that page 2 of its
        // pager exists.
        long inTwoYears = LocalDate.of(AppHost.YEAR + 2, 1, 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        assertTrue(manager.storeJsonProductsData(new JSONObject("{calendar_entries: [{date: " + inTwoYears + "}]}")));
        AppHost.choose(activity, R.id.nav_month);
        // The month view opens on the launch year's page.
        assertEquals("Monatssprüche " + AppHost.YEAR, activity.getTitle().toString());
        // The current month's claim is looked up through the first day of this month.
        Calendar firstOfMonth = Calendar.getInstance();
        firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        String claim = manager.loadCalendarEntryAtAbsoluteIndexPosition(
                manager.readAbsoluteIndexPositionOfCalendarEntryDate(firstOfMonth.getTime())).monthlyClaim.claim.text;
        assertNotNull(AppHost.find(screen(), claim));

        // A jump of two pages, as when the pager puts back its saved page, moves two years.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        AppHost.settle();
        assertEquals("Monatssprüche " + (AppHost.YEAR + 2), activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_info);
        AppHost.settle();
        // Info on the month view loads the bundled month help page from the assets.
        assertEquals("file:///android_asset/help/month.html", shownPage().getLastLoadedUrl());
    }

    @Test
    public void yearViewListsEachYearsWatchword() throws Exception {
        AppHost.choose(activity, R.id.nav_year);
        // Every stored yearly watchword's year must appear on the screen; exactly two are stored,
        // and the one for the launch year must show its claim text.
        for (YearlyWatchword watchword : Manager.getInstance().dbModel().yearlyWatchwords().queryForAll()) {
            assertNotNull(AppHost.find(screen(), String.valueOf(watchword.year)));
        }
        assertEquals(2, Manager.getInstance().dbModel().yearlyWatchwords().countOf());
        assertNotNull(AppHost.find(screen(), Manager.getInstance().dbModel().yearlyWatchwords().queryForId(AppHost.YEAR).claim.text));
    }

    @Test
    public void infoShowsTheDownloadedPageElseTheBundledOne() throws Exception {
        AppHost.choose(activity, R.id.nav_info);
        // The copy of about.html in the files folder is shown as data and must equal
        // DataServer.ABOUT_HTML.
        assertEquals(DataServer.ABOUT_HTML, shownPage().getLastLoadDataWithBaseURL().data);

        // After the file is deleted, switching away and back makes info load the bundled about
        // page from the assets instead.
        assertTrue(new File(activity.getFilesDir(), "about.html").delete());
        AppHost.choose(activity, R.id.nav_main);
        AppHost.choose(activity, R.id.nav_info);
        assertEquals("file:///android_asset/help/about.html", shownPage().getLastLoadedUrl());
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndActions() throws Exception {
        // Info's page puts back the title it found when it goes; settings keeps its own.
        AppHost.choose(activity, R.id.nav_year);
        AppHost.choose(activity, R.id.nav_info);
        AppHost.choose(activity, R.id.nav_settings);
        assertEquals("Einstellungen", activity.getTitle().toString());
        String[] titles = {"Hintergrundbild", "Schrift", "Widgets"};
        Class<?>[] screens = {BackgroundImageSettingsActivity.class, FontSettingsActivity.class, WidgetSettingsActivity.class};
        // Each tap must start exactly the activity at the same index of the two arrays.
        for (int i = 0; i < titles.length; i++) {
            AppHost.tap(screen(), titles[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        AppHost.tap(screen(), "Nach Updates suchen");
        // Searching for updates writes last_update to the default preferences, where 0 would mean
        // it never ran.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("last_update", 0) > 0);

        // Restoring and reloading ask the store for purchases; the stand-in knows none, and the
        // normal screen comes back.
        for (String title : new String[] {"Käufe wiederherstellen", "Daten neu laden"}) {
            AppHost.choose(activity, R.id.nav_settings);
            AppHost.tap(screen(), title);
            // The latest dialog's texts are searched for the no-purchases message before the
            // dialog is dismissed.
            assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Keine Einkäufe vorhanden"));
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        }
    }

    @Test
    public void helpOpensItsPagesAndTheTour() throws Exception {
        AppHost.choose(activity, R.id.nav_help);
        AppHost.tap(screen(), "Monatssprüche");
        assertEquals("file:///android_asset/help/month.html", shownPage().getLastLoadedUrl());

        // Back returns from the help page to the help list before the tour entry is tapped.
        activity.onBackPressed();
        AppHost.settle();
        AppHost.tap(screen(), "Tour starten");
        // The tour's pager appears, and its btnFree button reads Tour schließen when the tour is
        // opened from help.
        assertNotNull(activity.findViewById(R.id.viewPager));
        assertEquals("Tour schließen", ((android.widget.TextView) activity.findViewById(R.id.btnFree)).getText().toString());
    }
}
