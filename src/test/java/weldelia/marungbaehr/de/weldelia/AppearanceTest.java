/*
 * Checks that choices made on the background-image and font settings screens reach MainActivity's
 * daily page. Each test launches MainActivity with data between two AppHost.reset calls, builds a
 * settings activity beside it, acts on that screen, then chooses the daily page again through the
 * drawer before reading its views. The background test also binds one holder twice to check that a
 * highlight does not survive reuse. The font test measures the card that shows today's watchword.
 */
package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import weldelia.marungbaehr.de.weldelia.adapters.BackgroundImageAdapter;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.settings.BackgroundImageSettingsActivity;
import weldelia.marungbaehr.de.weldelia.settings.FontSettingsActivity;

import java.util.Date;

/** The chosen background image, font size and typeface. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset runs both here and in tearDown, so each test starts from and leaves the same base
        // state.
        AppHost.reset();
        activity = AppHost.launchWithData();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void theChosenBackgroundShowsBehindTheDailyPageAndTheFontPreview() throws Exception {
        BackgroundImageSettingsActivity images = Robolectric.buildActivity(BackgroundImageSettingsActivity.class).setup().get();
        // Settle lets the settings screen's pending work finish, so the grid is filled before its
        // count is read.
        AppHost.settle();
        RecyclerView grid = images.findViewById(R.id.recyclerView);
        // The grid offers twelve images.
        assertEquals(12, grid.getAdapter().getItemCount());
        // A highlighted item reused for another image loses the highlight.
        BackgroundImageAdapter adapter = (BackgroundImageAdapter) grid.getAdapter();
        // A holder made straight from the adapter is bound to position 0 and then to position 1,
        // as RecyclerView does when it reuses a view; a null layout background afterwards means
        // nothing from the first bind remains.
        BackgroundImageAdapter.ViewHolder item = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(item, 0);
        adapter.onBindViewHolder(item, 1);
        assertNull(item.layout.getBackground());
        // Tapping the fourth image, position 3, both chooses it and finishes the settings screen.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(images.isFinishing());

        AppHost.choose(activity, R.id.nav_main);
        ImageView background = activity.findViewById(R.id.backgroundImage);
        // getCreatedFromResId tells which resource the drawable was loaded from; position 3 must
        // be background_metall_1.
        assertEquals(R.drawable.background_metall_1, shadowOf(background.getDrawable()).getCreatedFromResId());
        // The font screen's preview uses the same chosen image as its backdrop.
        FontSettingsActivity fonts = Robolectric.buildActivity(FontSettingsActivity.class).setup().get();
        ImageView preview = fonts.findViewById(R.id.backgroundImage);
        assertEquals(R.drawable.background_metall_1, shadowOf(preview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theChosenFontSizeAndTypefaceApplyToTheTextCards() throws Exception {
        FontSettingsActivity fonts = Robolectric.buildActivity(FontSettingsActivity.class).setup().get();
        AppHost.settle();
        // Tapping the entry whose text is DejaVuSerif chooses that typeface.
        AppHost.tap(fonts.getWindow().getDecorView(), "DejaVuSerif");
        SeekBar size = fonts.findViewById(R.id.seekBarTextSize);
        // Progress 150 means 150 percent of the base size; onStopTrackingTouch is called by hand
        // because setProgress alone ends no touch, and the test relies on the size being taken
        // there.
        size.setProgress(150);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);

        AppHost.choose(activity, R.id.nav_main);
        Manager manager = Manager.getInstance();
        String watchword = manager.loadCalendarEntryAtAbsoluteIndexPosition(manager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date())).watchword.claim.text;
        TextView claim = AppHost.find(activity.getWindow().getDecorView(), watchword);
        int base = activity.getResources().getDimensionPixelSize(R.dimen.text_size_claim_content);
        // For example, a base of 40 px times 150, divided by 100, gives 60 px, and the card must
        // match it within 0.01.
        assertEquals(base * 150 / 100, claim.getTextSize(), 0.01);
        ShadowLegacyTypeface typeface = Shadow.extract(claim.getTypeface());
        // The typeface must come from customfonts/DejaVuSerif.ttf, the file named after the tapped
        // entry.
        assertEquals("customfonts/DejaVuSerif.ttf", typeface.getFontDescription().getFamilyName());
    }
}
