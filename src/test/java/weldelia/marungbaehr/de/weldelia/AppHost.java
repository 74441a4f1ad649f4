package weldelia.marungbaehr.de.weldelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.services.API;
import weldelia.marungbaehr.de.weldelia.stubs.DataServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the phone does for the app in the tests and the start command: the data server stand-in,
 * the launcher's start of MainActivity, time for the app's worker threads, a fresh app per test.
 */
public final class AppHost {
    public static final int YEAR = LocalDate.now(ZoneOffset.UTC).getYear();
    private static DataServer server;

    private AppHost() {
    }

    /** Starts the data server stand-in once and points the app at it. */
    public static void startServer() throws Exception {
        if (server == null) {
            server = DataServer.start();
        }
        System.setProperty(API.SERVER_PROPERTY, server.url());
    }

    /** Forgets the singletons of the app's previous run: each test starts as a fresh install. */
    public static void reset() throws Exception {
        Manager manager = Manager.getInstance();
        if (manager != null) {
            manager.finish();
        }
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        while (helper.get(null) != null) {
            OpenHelperManager.releaseHelper();
        }
        setStatic(Manager.class, "_instance", null);
        setStatic(MainActivity.class, "_instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts MainActivity as the launcher does and lets its work finish. */
    public static MainActivity launch() throws Exception {
        return start().get();
    }

    /** The same start, with the controller that takes the activity through its lifecycle. */
    public static ActivityController<MainActivity> start() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * A later start: the first start is over, this year's free data is stored, and the user has
     * seen the page about next year's product.
     */
    public static MainActivity launchWithData() throws Exception {
        prepareLaterStart();
        return launch();
    }

    public static Manager prepareLaterStart() throws Exception {
        Manager manager = loadYear(YEAR);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStart", false)
                .putInt("new_product_dialog_newest_year", YEAR + 1)
                .commit();
        return manager;
    }

    /** Stores a year's free data from the stand-in, as the app's download does. */
    public static Manager loadYear(int year) throws Exception {
        startServer();
        Manager manager = Manager.getInstance();
        if (manager == null) {
            manager = new Manager(RuntimeEnvironment.getApplication());
        }
        HashMap<String, String> products = new HashMap<>();
        products.put("watchword_" + year, null);
        if (!manager.loadAndInsertProductsDataForPurchases(products)) {
            throw new AssertionError("no data for " + year);
        }
        return manager;
    }

    /**
     * Runs the main looper, with the clock going on and the screen drawn as for a user who waits
     * (scrolling pagers and drawers move on when drawn), until the app's worker threads (plain
     * "Thread-n" threads) have ended and animations are over.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                View window = activity.getWindow().getDecorView();
                if (window.getWidth() > 0 && window.getHeight() > 0) {
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.isAlive() && thread.getName().matches("Thread-\\d+");
            }
            quiet = busy ? 0 : quiet + 1;
            if (quiet > 20) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's background work did not end");
            }
            Thread.sleep(20);
        }
    }

    /** The on-screen text view showing exactly this text. */
    public static TextView find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getGlobalVisibleRect(new Rect())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text on screen and lets the app's work finish. */
    public static void tap(View root, String text) throws InterruptedException {
        press(root, text);
        settle();
    }

    /**
     * Taps the text on screen: the touch goes to the nearest clickable view holding it, or to the
     * row of the list holding it.
     */
    public static void press(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text + " in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** Opens the drawer and taps one of its items, as a user does. */
    public static void choose(MainActivity activity, int itemId) throws InterruptedException {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** The texts of the text views and buttons shown on screen under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
