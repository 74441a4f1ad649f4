/*
 * Exercises MainActivity's daily page against the data loaded at launch: the title and cards for
 * the day shown, paging by days, card reuse in ClaimAdapter, taps on references and third texts,
 * the date picker and sharing. entryOf looks up a day in two steps, date to absolute index and
 * index to CalendarEntry, so expected texts come from Manager rather than being written into the
 * test. screen gives the decor view that AppHost.find searches for a view by its text. Each test
 * runs between two AppHost.reset calls.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import weldelia.marungbaehr.de.weldelia.adapters.ClaimAdapter;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** The daily page, going to a date, sharing. */
@RunWith(RobolectricTestRunner.class)
public class DailyPageTest {
    private MainActivity activity;
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        activity = AppHost.launchWithData();
        manager = Manager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Loading returns null when no entry is stored at the index, and callers dereference the
     * result, so the date must have stored data.
     */
    private CalendarEntry entryOf(Date date) {
        return manager.loadCalendarEntryAtAbsoluteIndexPosition(manager.readAbsoluteIndexPositionOfCalendarEntryDate(date));
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void todaysCardsAndSwipingMovesADay() throws Exception {
        Date today = new Date();
        CalendarEntry entry = entryOf(today);
        // The pattern EEEE, d.M.yyyy gives the weekday name followed by the date with no leading
        // zeros, such as 2.3.2024.
        assertEquals(DateFormat.format("EEEE, d.M.yyyy", today).toString(), activity.getTitle().toString());
        assertNotNull(AppHost.find(screen(), entry.watchword.claim.text));
        assertNotNull(AppHost.find(screen(), entry.studytext.claim.text));

        ViewPager pager = activity.findViewById(R.id.pager);
        // One page to the right is one day later; passing false makes the change immediate, and
        // settle lets the new page's work finish before the title is read.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        AppHost.settle();
        // The code adds 86 400 000 ms to today's instant; only the date part reaches the compared
        // title.
        Date tomorrow = new Date(today.getTime() + 24 * 60 * 60 * 1000L);
        assertEquals(DateFormat.format("EEEE, d.M.yyyy", tomorrow).toString(), activity.getTitle().toString());
        assertNotNull(AppHost.find(screen(), entryOf(tomorrow).watchword.claim.text));

        // A jump of several pages, as when the pager puts back its saved page, moves as many days.
        pager.setCurrentItem(pager.getCurrentItem() + 3, false);
        AppHost.settle();
        // This is four days on in all: one page and then three more.
        Date fourDaysOn = new Date(today.getTime() + 4 * 24 * 60 * 60 * 1000L);
        assertEquals(DateFormat.format("EEEE, d.M.yyyy", fourDaysOn).toString(), activity.getTitle().toString());
    }

    @Test
    public void aReusedCardShowsOnlyItsNewRow() throws Exception {
        // The first model carries a headline, a pre-text and a specification containing a link.
        // The other three are claim rows whose reference links differ: a web address, none at all,
        // and the two letters EG.
        CalendarEntryViewModel memorialDay = new CalendarEntryViewModel(true);
        memorialDay.setTextHeadline("Gedenktag");
        memorialDay.setTextPre("Vortext");
        memorialDay.setTextSpecification("Lies <a href=\"https://x\">Lk 2</a>");
        CalendarEntryViewModel linked = new CalendarEntryViewModel("Losungstext", "Ps 1,1");
        linked.setReferenceLink("https://x");
        CalendarEntryViewModel unlinked = new CalendarEntryViewModel("Lehrtext", "Joh 1,1");
        CalendarEntryViewModel shortLink = new CalendarEntryViewModel("Liedvers", "EG 1");
        shortLink.setReferenceLink("EG");
        ClaimAdapter adapter = new ClaimAdapter(Arrays.asList(memorialDay, linked, unlinked, shortLink), activity);
        // The test binds one holder to each position in turn, as RecyclerView reuses a card, so
        // every bind must undo what the row before it set.
        ClaimAdapter.ViewHolder card = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        adapter.onBindViewHolder(card, 0);
        adapter.onBindViewHolder(card, 1);
        // After the claim row is bound over the first row, the headline, pre-text and
        // specification views must be hidden again.
        assertEquals(View.GONE, card.textHeadline.getVisibility());
        assertEquals(View.GONE, card.textPre.getVisibility());
        assertEquals(View.GONE, card.textSpecification.getVisibility());
        assertEquals(View.VISIBLE, card.textClaim.getVisibility());
        assertEquals(View.VISIBLE, card.textSource.getVisibility());

        adapter.onBindViewHolder(card, 2);
        // A reference with no link opens nothing, so no fragment tagged detail appears after
        // settling.
        card.textSource.performClick();
        AppHost.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("detail"));

        // A link of fewer than four characters is no web address: its text shows in the dialog.
        adapter.onBindViewHolder(card, 3);
        card.textSource.performClick();
        // The latest dialog Robolectric recorded is the one just opened; android.R.id.message is
        // the view that holds an AlertDialog's message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("EG", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aReferenceLinkOpensItsPage() throws Exception {
        // Tapping today's watchword reference opens WebViewFragment under the tag detail, and that
        // fragment's WebView must have loaded the reference's link.
        CalendarEntry entry = entryOf(new Date());
        AppHost.find(screen(), entry.watchword.claim.reference.text).performClick();
        AppHost.settle();
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals(entry.watchword.claim.reference.link,
                shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aThirdTextOpensItsDialog() throws Exception {
        // Dates in the data are epoch seconds of the normalized day, which is why the milliseconds
        // are divided by 1000.
        long today = manager.getNormalizedDate(new Date()).getTime() / 1000;
        // org.json's parser accepts the unquoted keys and single-quoted strings used here.
        JSONObject data = new JSONObject("{calendar_entries: [{date: " + today + ","
                + " watchword: {claim: {text: 'Losungstext', reference: {text: 'Ps 1,1'}}},"
                + " third_party_text: {author: 'Eine Dichterin', claim: {text: 'Ein Liedvers', source: 'Ein Buch', reference: {text: 'EG 1'}}}}]}");
        // Storing over today's entry and then choosing the daily page again makes the screen show
        // the new third text.
        assertTrue(manager.storeJsonProductsData(data));
        AppHost.choose(activity, R.id.nav_main);

        // The card shows the author's name as its tappable text, and the dialog it opens must name
        // the author, the reference and the source.
        AppHost.find(screen(), "Eine Dichterin").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Passing the message as the assert text shows what the dialog held if the check fails.
        assertTrue(message, message.contains("Eine Dichterin") && message.contains("EG 1") && message.contains("Ein Buch"));
    }

    @Test
    public void theDatePickerShowsThePickedDay() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_date);
        AppHost.settle();
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepicker");
        // The later start loaded next year's free data too.
        assertEquals(AppHost.YEAR, picker.getMinYear());
        // The picker spans the launch year and the following year, so any date two years on is out
        // of range.
        assertEquals(AppHost.YEAR + 1, picker.getMaxYear());
        assertTrue(picker.isOutOfRange(AppHost.YEAR + 2, 0, 1));

        // Selecting a day only marks it; the OK click confirms it, and settle lets the pager move
        // to that day.
        picker.onDayOfMonthSelected(AppHost.YEAR, Calendar.MARCH, 2);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppHost.settle();
        // Calendar.getInstance keeps the current time of day; the lookup goes by date alone.
        Calendar march2 = Calendar.getInstance();
        march2.set(AppHost.YEAR, Calendar.MARCH, 2);
        assertNotNull(AppHost.find(screen(), entryOf(march2.getTime()).watchword.claim.text));
    }

    @Test
    public void shareSendsTheTextOfTheDayShown() throws Exception {
        // Share starts a chooser whose EXTRA_INTENT is the send intent; that intent's EXTRA_TEXT
        // must equal CalendarEntry.toText for today and contain the watchword.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(entryOf(new Date()).toText(activity), text);
        assertTrue(text.contains(entryOf(new Date()).watchword.claim.text));
    }
}
