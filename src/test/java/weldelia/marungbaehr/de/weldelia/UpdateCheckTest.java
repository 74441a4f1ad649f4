/*
 * Checks what MainActivity does on a later start prepared by AppHost.prepareLaterStart. It records
 * next year's product, installs data for this year and the next, writes about.html, and decides
 * whether to show the new-product page. That page counts as shown when an IntroFragment fills the
 * content frame and its Next button is not visible. The page's schedule lives in default
 * SharedPreferences under keys that end with the year, so the test edits those keys to simulate
 * earlier sightings and passing time between launches.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.Product;
import weldelia.marungbaehr.de.weldelia.stubs.DataServer;

import java.io.File;
import java.nio.file.Files;

/** The update check on later starts and the rules of the new-product page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The year after AppHost.YEAR, whose product the update check should find and store.
     */
    private static final int NEXT = AppHost.YEAR + 1;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private static boolean showsNewProductPage(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // An IntroFragment alone is not enough; the hidden Next button is also required.
        return shown instanceof IntroFragment && activity.findViewById(R.id.btnNext).getVisibility() != android.view.View.VISIBLE;
    }

    @Test
    public void aLaterStartStoresTheProductsAndLoadsTheFreeData() throws Exception {
        Manager manager = AppHost.prepareLaterStart();
        // Before launch only one product row exists; the launch is what adds next year's.
        assertEquals(1, manager.dbModel().products().countOf());

        MainActivity activity = AppHost.launch();
        Product next = manager.dbModel().products().queryForId("watchword_" + NEXT);
        assertNotNull(next);
        assertEquals(1, next.version);
        assertTrue(manager.productIsInstalledForYear(NEXT));
        assertTrue(manager.productIsInstalledForYear(AppHost.YEAR));
        // The file written into the app's files directory must equal the served about.html, read
        // as UTF-8.
        assertEquals(DataServer.ABOUT_HTML, new String(Files.readAllBytes(new File(activity.getFilesDir(), "about.html").toPath()), "UTF-8"));
        // Here the page stays hidden; the next test shows it only after removing
        // new_product_dialog_newest_year.
        assertFalse(showsNewProductPage(activity));
    }

    @Test
    public void theNewProductPageShowsNowOnTheNextStartAfter30DaysAndNeverAgain() throws Exception {
        AppHost.prepareLaterStart();
        // Removing the recorded newest year makes NEXT look unseen on the coming launch.
        preferences.edit().remove("new_product_dialog_newest_year").commit();

        // First sight of next year's product: shown now, and armed for the next start.
        assertTrue(showsNewProductPage(AppHost.launch()));
        assertEquals(NEXT, preferences.getInt("new_product_dialog_newest_year", 0));

        // Next start: shown again, then disarmed, with the time it was opened.
        long before = System.currentTimeMillis();
        assertTrue(showsNewProductPage(AppHost.launch()));
        assertFalse(preferences.getBoolean("new_product_dialog_show_on_next_start_for_year_" + NEXT, true));
        assertTrue(preferences.getLong("new_product_dialog_last_opened_for_year_" + NEXT, 0) >= before);

        // Within 30 days: not shown.
        assertFalse(showsNewProductPage(AppHost.launch()));

        // 30 days later: shown with "never again", which holds from then on.
        preferences.edit().putLong("new_product_dialog_last_opened_for_year_" + NEXT,
                System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000).commit();
        MainActivity activity = AppHost.launch();
        assertTrue(showsNewProductPage(activity));
        // "Nicht mehr anzeigen" leaves for MainFragment. The following launch keeps the page
        // hidden even though last-opened is still 30 days old.
        AppHost.tap(activity.getWindow().getDecorView(), "Nicht mehr anzeigen");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        assertFalse(showsNewProductPage(AppHost.launch()));
    }
}
