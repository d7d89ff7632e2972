/*
 * Exercises the Audio241928 player screen through the same PlayerScreenHarness helpers as the
 * other player-screen tests. One test checks the order of the first three row titles and that
 * tapping the second row makes it the service's playing item, shown both in the title view and in
 * the row's state. The other test seeds artist and album tags for the autumn asset and opens track
 * info through the long-press list. It checks every text field, including an empty year. It then
 * forces the dialog for an unpackaged asset and expects only the item's own fields.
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
 * The player screen Audio241928 as the launcher opens it, bound to a real AudioService, and its
 * track-info helpers Audio241928MetadataCallback and Audio241928FallbackRunnable as the screen hands
 * them to the track-info tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio241928Test extends PlayerScreenHarness<Audio241928> {
    public Audio241928Test() {
        super(Audio241928.class, R.string.Audio241928_activity_title, 1500);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndATapPlaysOne() {
        // One joined string checks the titles and their order across the first three rows at once.
        assertEquals("Spring Summer Autumn", visibleText(row(0), R.id.row_title) + " "
                + visibleText(row(1), R.id.row_title) + " " + visibleText(row(2), R.id.row_title));

        row(1).performClick();
        // deliver() passes the tap on before the service state and the views are read.
        deliver();

        assertEquals("Summer", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Summer", visibleText(screen.getWindow().getDecorView(), R.id.track_title));
        // The row shows the playing state as well, so the list and the controls both follow the
        // service.
        assertEquals("Playing", visibleText(row(1), R.id.row_state));
    }

    @Test
    public void trackInfoShowsTheTagsAndAnAssetThatCannotBeOpenedFallsBackToTitleAndDescription()
            throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio241928/autumn.wav");
        // The key pairs "asset@" with the descriptor's start offset, matching the data source that
        // the retriever sees when the screen opens this asset.
        DataSource autumn = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        // Artist and album are seeded, but no year, which is why the year field below is expected
        // to be empty.
        ShadowMediaMetadataRetriever.addMetadata(autumn, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Leaves");
        ShadowMediaMetadataRetriever.addMetadata(autumn, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Seasons");

        row(2).performLongClick();
        // Item 0 of the long-press list is the entry that opens track info.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        View info = trackInfoDialog();

        assertEquals("Autumn", visibleText(info, R.id.title_text));
        assertEquals("The Leaves", visibleText(info, R.id.artist_text));
        assertEquals("Seasons", visibleText(info, R.id.album_text));
        // An untagged field is shown as an empty string rather than as a placeholder.
        assertEquals("", visibleText(info, R.id.year_text));
        assertEquals("Three short beeps.", visibleText(info, R.id.description_text));

        // An item whose asset is not in the package, as the restored "getting track info" state can hold
        screen.removeDialog(2);
        // The pending item is set by hand, so showDialog builds the info dialog from this item
        // without going through the menu.
        screen.pendingTrackInfoItem = new AudioItem("Winter", "Not in the package.", "Audio241928/winter.wav",
                AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        info = trackInfoDialog();

        assertEquals("Winter", visibleText(info, R.id.title_text));
        // No artist appears because no descriptor could be opened for this path; title and
        // description come from the AudioItem.
        assertEquals("", visibleText(info, R.id.artist_text));
        assertEquals("Not in the package.", visibleText(info, R.id.description_text));
    }
}
