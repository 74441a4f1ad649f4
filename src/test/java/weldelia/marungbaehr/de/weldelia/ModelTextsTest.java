/*
 * Checks, under Robolectric, the plain share text and the HTML link text that the calendar models
 * build from one stored day, and the StringUtils helpers they rest on. Each model test stores a
 * day as JSON through the Manager's storeJsonProductsData and reads it back as the entry at
 * absolute index 0. The expected strings therefore pin down the section order, headings and
 * separators that toText produces. The StringUtils test needs no stored data and checks how the
 * helpers treat empty, null and overlapping input.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.Holiday;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The texts that the models build for sharing and for links, and StringUtils beneath them. */
@RunWith(RobolectricTestRunner.class)
public class ModelTextsTest {
    private Context context;
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        // reset() runs both before and after every test, so each test begins from the same state;
        // the Manager here is built directly on the application context rather than through an
        // activity.
        AppHost.reset();
        context = RuntimeEnvironment.getApplication();
        manager = new Manager(context);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void aDaysShareTextHoldsEachSectionInOrder() throws Exception {
        // org.json parses leniently, so unquoted keys and single-quoted strings are accepted. The
        // specification names Lk 2 twice but lists the reference once, so the expected text shows
        // that every occurrence gets the link. The second bible reading reference has no link and
        // is printed bare.
        JSONObject day = new JSONObject("{date: 1717200000,"
                + " monthly_claim: {claim: {text: 'Monatstext', reference: {text: 'Ps 2', link: 'https://p'}}},"
                + " memorial_days_ek: [{name: 'EK-Tag'}], memorial_days_ebu: [{name: 'EBU-Tag'}],"
                + " holidays: [{name: 'Fest', claim: {text: 'Festtext', reference: {text: 'Lk 1'}},"
                + "   specification: {text: 'Lies Lk 2 und Lk 2', references: [{text: 'Lk 2', link: 'https://l'}]}}],"
                + " watchword: {pre_text: 'Gott spricht', author: 'Mose', claim: {text: 'Losung', reference: {text: 'Jes 1'}}},"
                + " study_text: {claim: {text: 'Lehrtext', reference: {text: 'Joh 1'}}},"
                + " bible_reading_references: [{text: 'Mt 1', link: 'https://m'}, {text: 'Mt 2'}]}");
        // The day is wrapped in a calendar_entries array as the products payload; as the only
        // entry, it sits at index 0.
        manager.storeJsonProductsData(new JSONObject().put("calendar_entries", new JSONArray().put(day)));
        CalendarEntry entry = manager.loadCalendarEntryAtAbsoluteIndexPosition(0);

        // Sections are separated by three newlines and a heading from its body by two. The order
        // is fixed by toText, not by the JSON: month claim, EKD days, holidays, watchword, study
        // text, bible reading, EBU days. The watchword puts pre_text and a colon before the claim
        // and adds the author as a second " - " line after the reference. Bible reading references
        // stay on the heading line, separated by commas.
        assertEquals("Monatsspruch:\n\nMonatstext\n\n - Ps 2 (https://p)"
                + "\n\n\nGedenktage (EKD):\n\nEK-Tag"
                + "\n\n\nFeiertage:\n\nFest\n\nFesttext\n\n - Lk 1\n\nLies Lk 2 (https://l) und Lk 2 (https://l)"
                + "\n\n\nLosung:\n\nGott spricht: Losung\n\n - Jes 1\n\n - Mose"
                + "\n\n\nLehrtext:\n\nLehrtext\n\n - Joh 1"
                + "\n\n\nBibellese: Mt 1 (https://m), Mt 2"
                + "\n\n\nGedenktage (EBU):\n\nEBU-Tag", entry.toText(context));

        Holiday holiday = entry.holidays().iterator().next();
        // toLinkText turns each occurrence of a reference into an anchor, with the link as href
        // and the reference text as label.
        assertEquals("Lies <a href=\"https://l\">Lk 2</a> und <a href=\"https://l\">Lk 2</a>", holiday.specification.toLinkText(context));
        // With name and specification set to null, the holiday text is only its claim and
        // reference, so null parts are left out rather than printed.
        holiday.name = null;
        holiday.specification = null;
        assertEquals("Festtext\n\n - Lk 1", holiday.toText(context));
        // Without a reference, the claim text stands alone with no trailing " - " line.
        holiday.claim.reference = null;
        assertEquals("Festtext", holiday.claim.toText(context));
    }

    @Test
    public void anEmptyDayGivesAnEmptyText() throws Exception {
        // A day that holds only a date has no sections, so the text is empty rather than made of
        // headings with empty bodies.
        manager.storeJsonProductsData(new JSONObject("{calendar_entries: [{date: 1717200000}]}"));
        assertEquals("", manager.loadCalendarEntryAtAbsoluteIndexPosition(0).toText(context));
    }

    @Test
    public void stringUtils() {
        // An empty iterator and one holding only null both give "". A null between values still
        // leaves an empty slot, so a, null, b gives "a,,b". A null separator joins the values with
        // nothing between them.
        assertEquals("", StringUtils.join(Collections.emptyIterator(), ","));
        assertEquals("", StringUtils.join(Collections.singletonList(null).iterator(), ","));
        assertEquals("a,,b", StringUtils.join(Arrays.asList("a", null, "b").iterator(), ","));
        assertEquals("ab", StringUtils.join(Arrays.asList("a", "b").iterator(), null));

        // Trailing empty pieces are dropped, so "a;b;;" yields only a and b.
        assertEquals(new ArrayList<>(Arrays.asList("a", "b")), StringUtils.split("a;b;;", ";"));

        // indexOf returns the earliest position, at or after the start index, where any tag
        // begins. From 0, "<i>" at 1 beats "<b>" at 5. From 2, only "<b>" at 5 is left. From 6,
        // nothing matches, giving -1.
        String[] tags = {"<b>", "<i>"};
        assertEquals(1, StringUtils.indexOf(tags, "x<i>y<b>", 0));
        assertEquals(5, StringUtils.indexOf(tags, "x<i>y<b>", 2));
        assertEquals(-1, StringUtils.indexOf(tags, "x<i>y<b>", 6));

        Map<String, String> values = new LinkedHashMap<>();
        values.put("name", "Eva");
        // With the flag false, only the exact-case {name} is replaced and {NAME} stays. With true,
        // both become Eva. Null delimiters match the bare key, so the word name itself is
        // replaced.
        assertEquals("Hallo Eva, {NAME}!", StringUtils.mapReplace(values, "Hallo {name}, {NAME}!", "{", "}", false));
        assertEquals("Hallo Eva, Eva!", StringUtils.mapReplace(values, "Hallo {name}, {NAME}!", "{", "}", true));
        assertEquals("Hallo Eva", StringUtils.mapReplace(values, "Hallo name", null, null, false));

        StringBuilder builder = new StringBuilder("a-a");
        // "a-a" becomes "aa-aa", so inserted text is not scanned again for the pattern, which
        // would otherwise never end.
        StringUtils.replaceAll(builder, "a", "aa");
        assertEquals("aa-aa", builder.toString());
    }
}
