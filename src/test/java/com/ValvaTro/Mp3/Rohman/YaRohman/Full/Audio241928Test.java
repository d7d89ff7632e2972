package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audio241928 as the launcher opens it, bound to a real AudioService, and its
 * track-info helpers Audio241928$17 and $18 as the screen hands them to the track-info tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio241928Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio241928 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Asset tracks are told apart by where they start in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));

        Dashboard launcher = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView entries = (ListView) launcher.findViewById(R.id.list);
        int entry = 0;
        while (!app.getString(R.string.Audio241928_activity_title).equals(entries.getAdapter().getItem(entry))) {
            entry++;
        }
        shadowOf(entries).performItemClick(entry);
        screen = Robolectric.buildActivity(Audio241928.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        deliver();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Hands the intents that the screen starts to the playback service, as the system would. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        TextView text = (TextView) parent.findViewById(id);
        return (text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
    }

    /** Waits for the track-info task, which runs in the background, and returns the view of dialog 2. */
    private static View trackInfoDialog() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndATapPlaysOne() {
        assertEquals("Spring Summer Autumn", text(row(0), R.id.row_title) + " " + text(row(1), R.id.row_title)
                + " " + text(row(2), R.id.row_title));

        row(1).performClick();
        deliver();

        assertEquals("Summer", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Summer", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.row_state));
    }

    @Test
    public void trackInfoShowsTheTagsAndAnAssetThatCannotBeOpenedFallsBackToTitleAndDescription()
            throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio241928/autumn.wav");
        DataSource autumn = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(autumn, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Leaves");
        ShadowMediaMetadataRetriever.addMetadata(autumn, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Seasons");

        row(2).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        View info = trackInfoDialog();

        assertEquals("Autumn", text(info, R.id.title_text));
        assertEquals("The Leaves", text(info, R.id.artist_text));
        assertEquals("Seasons", text(info, R.id.album_text));
        assertEquals("", text(info, R.id.year_text));
        assertEquals("Three short beeps.", text(info, R.id.description_text));

        // An item whose asset is not in the package, as the restored "getting track info" state can hold
        screen.removeDialog(2);
        screen.pendingTrackInfoItem = new AudioItem("Winter", "Not in the package.", "Audio241928/winter.wav",
                AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        info = trackInfoDialog();

        assertEquals("Winter", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
        assertEquals("Not in the package.", text(info, R.id.description_text));
    }
}
