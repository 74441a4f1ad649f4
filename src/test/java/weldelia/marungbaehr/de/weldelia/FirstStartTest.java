/*
 * Covers the first launch with no data stored: an eight-page tour comes up while the free data is
 * fetched from the server started in setUp. One test walks the tour's buttons and page indicator
 * and leaves by the free button to today's page. The other keeps a write transaction open, leaves
 * the tour early and expects a fragment tagged loading until the transaction ends. todaysWatchword
 * reads the expected text through Manager once the data is in.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.DatabaseModel;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.Date;

/** The tour on the first start, while the free data arrives from the server. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Only the server is started here; each test does its own launch.
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * This must be called only after the data has arrived, because loading returns null when no
     * entry is stored and the result is dereferenced.
     */
    private static String todaysWatchword() {
        Manager manager = Manager.getInstance();
        CalendarEntry today = manager.loadCalendarEntryAtAbsoluteIndexPosition(manager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date()));
        return today.watchword.claim.text;
    }

    @Test
    public void tourPagesThenTodaysPage() throws Exception {
        MainActivity activity = AppHost.launch();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View prev = activity.findViewById(R.id.btnPrev);
        // The tour has eight pages, numbered 0 to 7, and page 0 shows no previous button.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(View.GONE, prev.getVisibility());
        // By the time launch returns, the launch year's free data already counts as installed.
        assertTrue(Manager.getInstance().productIsInstalledForYear(AppHost.YEAR));

        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        assertEquals(0, pager.getCurrentItem());
        ((ViewGroup) activity.findViewById(R.id.indicatorLayout)).getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        activity.findViewById(R.id.btnSkip).performClick();
        // Skip goes to the last page, 7, where next is hidden and the plus button shows.
        assertEquals(7, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.btnNext).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlus).getVisibility());

        activity.findViewById(R.id.btnFree).performClick();
        AppHost.settle();
        // Free leaves the tour for the daily page, titled with today's date.
        assertEquals(DateFormat.format("EEEE, d.M.yyyy", new Date()).toString(), activity.getTitle().toString());
        assertNotNull(AppHost.find(activity.getWindow().getDecorView(), todaysWatchword()));
    }

    @Test
    public void closingTheTourEarlyShowsTheLoadingScreenUntilTheDataIsIn() throws Exception {
        // The test's open transaction holds the database, so the first start's worker can't store
        // the downloaded data before the tour is closed; this thread's own queries go through it.
        SQLiteDatabase database = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseModel.class).getWritableDatabase();
        database.beginTransaction();
        // The activity is built directly rather than through AppHost.launch, so nothing waits for
        // its work to finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSkip).performClick();
        activity.findViewById(R.id.btnFree).performClick();
        // Only the main looper is run here; settle waits until after the transaction has ended.
        shadowOf(Looper.getMainLooper()).idle();
        // With the data not yet stored, the fragment tagged loading is shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loading") != null);

        database.setTransactionSuccessful();
        // Ending the transaction frees the database; settle then lets the stored data replace the
        // loading screen with today's page.
        database.endTransaction();
        AppHost.settle();
        assertNotNull(AppHost.find(activity.getWindow().getDecorView(), todaysWatchword()));
    }
}
