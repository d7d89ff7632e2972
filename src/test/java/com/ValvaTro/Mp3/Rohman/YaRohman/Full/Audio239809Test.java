/*
 * Exercises the Audio239809 player screen under Robolectric through the inherited
 * PlayerScreenHarness helpers (row, deliver, visibleText, trackInfoDialog, screen, service, app).
 * The first test reads the first three row titles, taps the third row, and checks that the
 * service, the screen's title view and that row's state all agree on the track. The second test
 * seeds shadow metadata for one bundled asset and opens track info from a row's long-press list.
 * It then shows the same dialog for an item whose asset path is not packaged, so the dialog is
 * filled from the item's own title and description.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audio239809 as the launcher opens it, bound to a real AudioService, and its
 * track-info helpers as the screen hands them to the track-info tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio239809Test extends PlayerScreenHarness<Audio239809> {
    public Audio239809Test() {
        super(Audio239809.class, R.string.Audio239809_activity_title, 2000);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndATapPlaysOne() {
        // The titles are joined with single spaces so one assert checks both their text and their
        // order in the first three rows.
        assertEquals("Chime Bell Drum", visibleText(row(0), R.id.row_title) + " "
                + visibleText(row(1), R.id.row_title) + " " + visibleText(row(2), R.id.row_title));

        row(2).performClick();
        // The click's effects are handed on by deliver() before any assert reads the service or
        // the views.
        deliver();

        assertEquals("Drum", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Drum", visibleText(screen.getWindow().getDecorView(), R.id.track_title));
        // The row's own state label has to follow the service too, not only the title view at the
        // top of the screen.
        assertEquals("Playing", visibleText(row(2), R.id.row_state));
    }

    @Test
    public void trackInfoShowsTheTagsAndAnAssetThatCannotBeOpenedFallsBackToTitleAndDescription()
            throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio239809/bell.wav");
        // The shadow retriever answers by data source, and for an asset this test builds that key
        // as "asset@" plus the real descriptor's start offset, so the metadata below matches what
        // the screen's retriever asks for.
        DataSource bell = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        // Only album and year are seeded here, so the title and description asserted below cannot
        // come from these tags.
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");

        row(1).performLongClick();
        // The long press opens a list dialog, and its first entry leads to the track-info dialog
        // that trackInfoDialog() reads next.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        View info = trackInfoDialog();

        assertEquals("Bell", visibleText(info, R.id.title_text));
        assertEquals("Evening", visibleText(info, R.id.album_text));
        assertEquals("2025", visibleText(info, R.id.year_text));
        assertEquals("Two rising tones.", visibleText(info, R.id.description_text));

        // An item whose asset is not in the package, as the restored "getting track info" state can hold
        screen.removeDialog(2);
        // Setting the pending item and calling showDialog directly skips the menu, so the dialog
        // is built from this item alone.
        screen.pendingTrackInfoItem = new AudioItem("Lost", "Not in the package.", "Audio239809/lost.wav",
                AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        info = trackInfoDialog();

        assertEquals("Lost", visibleText(info, R.id.title_text));
        // An empty album shows that no tags were read for an asset that could not be opened.
        assertEquals("", visibleText(info, R.id.album_text));
        assertEquals("Not in the package.", visibleText(info, R.id.description_text));
    }
}
