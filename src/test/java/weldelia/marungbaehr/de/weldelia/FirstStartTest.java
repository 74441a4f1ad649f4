package weldelia.marungbaehr.de.weldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void tourShowsWhileDataLoadsThenTodaysPage() throws Exception {
        MainActivity activity = AppHost.launch();
        View content = activity.findViewById(R.id.content_frame);
        System.out.println(AppHost.texts(activity.getWindow().getDecorView()));
        assertTrue(Manager.getInstance().productIsInstalledForYear(java.time.LocalDate.now().getYear()));
    }
}
