package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** The 1159 screen's own track info: its pieces show an asset's tags (the shared jobs run in the Screen*Test classes). */
@RunWith(RobolectricTestRunner.class)
public class Screen1159Test {
    /**
     * Harness with the media server on localhost:8090; stopped after every test.
     */
    private ScreenHarness<Audioplayer_1582461159_bb323215d1> harness;
    private Audioplayer_1582461159_bb323215d1 screen;

    @Before
    public void openScreen() throws Exception {
        harness = new ScreenHarness<>(Audioplayer_1582461159_bb323215d1.class);
        screen = harness.screen();
    }

    @After
    public void closeScreen() throws Exception {
        harness.stop();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks "track info" in a row's menu and waits for the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        // The item id is the row index; group 6 is the entry the screen treats as track info.
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        InfoTask task = screen.trackInfoTask;
        // Waits up to 10 s for the background part of the info task.
        task.get(10, TimeUnit.SECONDS);
        // Lets the main thread finish the task and show the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void assetInfoShowsTheTonesTags() throws Exception {
        // The retriever is a shadow here: it gives the tone's Vorbis tags for the asset's
        // descriptor as Android reports them (its DATE tag under KEY_DATE).
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.ogg");
        ShadowMediaMetadataRetriever.addMetadata("tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata("tone.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata("tone.ogg", MediaMetadataRetriever.METADATA_KEY_DATE, "2020");

        Dialog dialog = trackInfo(0);

        View view = dialog.findViewById(R.id.scrollview);
        // No title tag is added above, so this text does not come from the retriever.
        assertEquals("Bundled Tone", text(view, R.id.title_text));
        assertEquals("Tone Generator", text(view, R.id.artist_text));
        assertEquals("Test Tones", text(view, R.id.album_text));
        assertEquals("2020", text(view, R.id.year_text));
    }
}
