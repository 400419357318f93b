package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The jobs of each audio screen, run as a user runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        Object[][] list = new Object[ScreenHarness.SCREENS.length][];
        for (int i = 0; i < list.length; i++) {
            list[i] = new Object[]{ScreenHarness.SCREENS[i]};
        }
        return Arrays.asList(list);
    }

    private final String screenClassName;
    private ScreenHarness<?> harness;

    public ScreenJobsTest(String screenClassName) {
        this.screenClassName = screenClassName;
    }

    @Before
    public void setUp() throws Exception {
        harness = ScreenHarness.open(screenClassName);
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    private String text(int id) {
        return ((TextView) harness.screen().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysIt() throws Exception {
        RecyclerView list = harness.list();
        assertEquals(5, list.getAdapter().getItemCount());

        harness.click(R.id.play);
        harness.play(2000);
        assertEquals("Bundled Tone", text(R.id.track_title));
        assertEquals(ScreenHarness.DURATION, ((SeekBar) harness.screen().findViewById(R.id.seekbar)).getMax());
        assertTrue(((SeekBar) harness.screen().findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals(TimeFormatter.format(ScreenHarness.DURATION), text(R.id.time_total));
    }
}
