/*
 * Drives the notes feature of MainActivity under Robolectric. On a year not bought, the note
 * button is disabled and labelled as a Plus feature. Once the year's product row is marked
 * purchased, a note can be written, edited, found in the notes overview and deleted by emptying
 * it. Dialogs are answered by taking the latest shown dialog, typing into its first EditText and
 * clicking a button. AppHost.settle() then lets the UI update before the screen is searched by its
 * visible texts.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.Product;

import java.util.Date;

/** Notes, a Plus function. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Each test assigns this itself; screen() reads its decor view so text searches cover the
     * whole window's view tree.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /** Writes the text into the open note dialog and presses one of its buttons. */
    private void answerNoteDialog(String text, int button) throws Exception {
        // This takes whichever dialog was shown last, so it must follow directly on the tap that
        // opens the note dialog. A null text leaves the field as it is.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            EditText editText = findEditText(dialog.getWindow().getDecorView());
            editText.setText(text);
        }
        dialog.getButton(button).performClick();
        // Settling after the click lets the save and the view updates it causes run before the
        // caller asserts.
        AppHost.settle();
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if the
     * tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void onAnUnpaidYearNotesComeWithPlus() throws Exception {
        activity = AppHost.launchWithData();
        Button button = (Button) AppHost.find(screen(), "Notizen gibt es in der Plus-Version");
        assertFalse(button.isEnabled());
        // On an unpaid year the write-note entry is missing altogether, not just disabled.
        assertNull(AppHost.find(screen(), "Notiz schreiben"));
    }

    @Test
    public void aNoteOnAPurchasedYearShowsOnItsDayAndInTheOverview() throws Exception {
        Manager manager = AppHost.prepareLaterStart();
        // The billing stand-in never pays: the test marks this year's product as bought.
        Product product = manager.dbModel().products().queryForId("watchword_" + AppHost.YEAR);
        product.purchased = true;
        manager.dbModel().products().update(product);
        activity = AppHost.launch();

        AppHost.tap(screen(), "Notiz schreiben");
        answerNoteDialog("Ein guter Tag", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppHost.find(screen(), "Ein guter Tag"));
        // After saving, the day shows both the note text and its "Notiz" heading.
        assertNotNull(AppHost.find(screen(), "Notiz"));

        AppHost.tap(screen(), "Notiz bearbeiten");
        answerNoteDialog("Ein sehr guter Tag", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppHost.find(screen(), "Ein sehr guter Tag"));
        // Editing replaces the note rather than adding a second one, so the stored count stays 1.
        assertEquals(1, manager.getAllComments().size());

        // Overview, and its tap back to the day, from another day.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        AppHost.choose(activity, R.id.nav_comments);
        // Formatted as weekday, then d.M.yyyy. The overview row shows the day in this form, and
        // the activity title must match it after the tap.
        String today = DateFormat.format("EEEE, d.M.yyyy", new Date()).toString();
        assertNotNull(AppHost.find(screen(), "Ein sehr guter Tag"));
        AppHost.tap(screen(), today);
        assertEquals(today, activity.getTitle().toString());
        assertNotNull(AppHost.find(screen(), "Ein sehr guter Tag"));

        // An emptied note is deleted.
        AppHost.tap(screen(), "Notiz bearbeiten");
        answerNoteDialog("", DialogInterface.BUTTON_POSITIVE);
        assertNull(AppHost.find(screen(), "Ein sehr guter Tag"));
        // Saving an empty text removes the note from the day and from storage, so the count drops
        // to 0.
        assertEquals(0, manager.getAllComments().size());
    }
}
