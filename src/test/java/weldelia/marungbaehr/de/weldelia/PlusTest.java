/*
 * Exercises the Plus purchase and restore flows of MainActivity under Robolectric, where billing
 * never completes a purchase. Each path therefore ends in a purchase error or a "Keine Einkäufe
 * vorhanden" message. pressInPlusDialog opens the drawer, taps the Plus entry and presses one
 * button of the AlertDialog that appears; latestMessage collects the texts of whatever dialog came
 * last. Further tests cover a restore whose answer arrives while the app is stopped, the tour's
 * own Plus button, and the observer count of the Manager singleton after the activity is
 * recreated.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.List;

/** Buying and restoring Plus; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PlusTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private void pressInPlusDialog(int button) throws Exception {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        AppHost.settle();
        AppHost.tap(activity.getWindow().getDecorView(), "Plus-Version");
        AlertDialog plus = ShadowAlertDialog.getLatestAlertDialog();
        // In these tests the positive button buys and the neutral button restores.
        plus.getButton(button).performClick();
        AppHost.settle();
    }

    private List<String> latestMessage() {
        // Reads the most recent dialog of any kind, so it sees the result dialog shown after the
        // Plus dialog closed.
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void buyingFromTheDrawerEndsInThePurchaseError() throws Exception {
        activity = AppHost.launchWithData();
        pressInPlusDialog(DialogInterface.BUTTON_POSITIVE);
        // The list itself is the failure message, so a mismatch shows every text the dialog held.
        assertTrue(latestMessage().toString(), latestMessage().contains(
                "Bei der Kauftransaktion ist ein Fehler aufgetreten mit der Meldung \"Kein App-Store für Käufe verfügbar\""));
    }

    @Test
    public void restoringFromTheDrawerFindsNoPurchasesAndReturns() throws Exception {
        activity = AppHost.launchWithData();
        pressInPlusDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(latestMessage().contains("Keine Einkäufe vorhanden"));
        // After the restore answer, the content frame is back on MainFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
    }

    @Test
    public void restoringWhileTheAppIsInTheBackgroundReturnsWhenItComesBack() throws Exception {
        AppHost.prepareLaterStart();
        ActivityController<MainActivity> controller = AppHost.start();
        activity = controller.get();
        AppHost.choose(activity, R.id.nav_settings);
        // The restore's answer can reach the main thread only when that runs on, after the app has
        // gone to the background.
        AppHost.press(activity.getWindow().getDecorView(), "Käufe wiederherstellen");
        // Pause, state saving and stop follow the same order Android uses when an app goes to the
        // background; settling here lets pending work run while the activity is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        AppHost.settle();

        // The message and fragment are checked only after restart and resume, when the activity is
        // back in the foreground.
        controller.restart().resume();
        AppHost.settle();
        assertTrue(latestMessage().contains("Keine Einkäufe vorhanden"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
    }

    @Test
    public void aRecreatedActivityAloneHearsThePurchaseEvents() throws Exception {
        AppHost.prepareLaterStart();
        ActivityController<MainActivity> controller = AppHost.start();
        // recreate() replaces the activity with a new one; a count of 1 means the observers of the
        // old and the new activity are not both registered.
        controller.recreate();
        AppHost.settle();
        assertEquals(1, Manager.getInstance().countObservers());
    }

    @Test
    public void buyingFromTheTourEndsInThePurchaseError() throws Exception {
        activity = AppHost.launch();
        // Launching without prepared data starts the tour; skipping it leads to a screen with its
        // own "Plus-Version" entry.
        AppHost.tap(activity.getWindow().getDecorView(), "Überspringen");
        AppHost.tap(activity.getWindow().getDecorView(), "Plus-Version");
        AlertDialog plus = ShadowAlertDialog.getLatestAlertDialog();
        plus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Only the start of the first text is checked here, while the drawer test matches the full
        // message.
        assertTrue(latestMessage().toString(), latestMessage().get(0).startsWith("Bei der Kauftransaktion ist ein Fehler aufgetreten"));
    }
}
