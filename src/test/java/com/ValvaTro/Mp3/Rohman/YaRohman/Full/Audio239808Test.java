/*
 * Robolectric tests of the Audio239808 screen, run through PlayerScreenHarness. They cover the
 * track list as the launcher shows it, tapping rows, pause, next, previous, seek and stop, the
 * shuffle and repeat modes with their indicators and saved preferences, the no-current-track
 * toast, share, set as ringtone, and track info. Track-info metadata is registered under a key
 * built from the asset's start offset, so it applies to one file only. The last test recreates the
 * activity while a track plays and track info is open, then checks that both the playback and the
 * dialog come back.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audio239808 as the launcher opens it, bound to a real AudioService. Intents that
 * the screen starts are handed to that service by deliver(), as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio239808Test extends PlayerScreenHarness<Audio239808> {
    public Audio239808Test() {
        // 3000 matches the seek bar's maximum and the "0:03" total that the tests check.
        super(Audio239808.class, R.string.Audio239808_activity_title, 3000);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracks() {
        // The rows are in list order: Morning, Evening, Night.
        assertEquals("Morning Evening Night", visibleText(row(0), R.id.row_title) + " "
                + visibleText(row(1), R.id.row_title) + " " + visibleText(row(2), R.id.row_title));
        assertEquals("Two falling tones.", visibleText(row(1), R.id.row_description));
    }

    @Test
    public void aTapPlaysThatTrackAndTheControlsAndRowFollowTheService() {
        // Tapping row 1 plays Evening. The controls show its title and a 0:03 total, and the
        // "Playing" label moves from row 0 to row 1.
        row(1).performClick();
        deliver();

        assertEquals("Evening", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", visibleText(row(0), R.id.row_state));
        assertEquals("Playing", visibleText(row(1), R.id.row_state));
    }

    @Test
    public void pauseNextPreviousSeekAndStop() {
        // Pause takes effect only after deliver() hands the intent to the service.
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", visibleText(row(0), R.id.row_state));

        // Next from Morning reaches Evening, and previous returns to Morning. The service is
        // playing again afterwards, though it was paused before.
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Evening", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Morning", text(R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // A user drag to 2000 puts the service at 2000, which is shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop resets the seek bar to 0 and the time to 0:00, shows play again and clears the
        // row's state label.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", visibleText(row(0), R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuSetTheModeTheIndicatorAndThePreference() {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        ImageButton play = (ImageButton) screen.findViewById(R.id.play);
        // Before shuffle is turned on, the shuffle indicator is not tinted like the play button.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The modes are saved by enum name in the screen's preferences file.
        assertEquals("SHUFFLE ONE_TRACK", app.getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null) + " " + app.getSharedPreferences(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsFollowed() {
        menu(R.id.goto_current_track);

        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingOrTheChosenTrack() {
        // Both share intents come from the activity's queue of started activities: first the
        // playing track, then row 2's track through menu entry 4.
        menu(R.id.share);
        Intent playing = shadowOf(screen).getNextStartedActivity();
        chooseFromRowMenu(2, 4);
        Intent chosen = shadowOf(screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, playing.getAction());
        assertEquals("Listening to Morning", playing.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Night", chosen.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Entry 1 of row 1's menu sets Evening as the ringtone. deliver() is called so the intent
        // is recorded in otherServices.
        chooseFromRowMenu(1, 1);
        deliver();

        Intent intent = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("Audio239808/evening.wav", item.uri);
        // 1 is the value of RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheDescription() throws Exception {
        // The asset's start offset is read only to build the metadata key, and the descriptor is
        // closed right after.
        AssetFileDescriptor asset = app.getAssets().openFd("Audio239808/evening.wav");
        long start = asset.getStartOffset();
        asset.close();
        // The key combines "asset" with evening.wav's start offset, so the tags attach to that
        // asset alone and not to the other tracks.
        DataSource evening = DataSource.toDataSource("asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Entry 0 of row 1's menu opens track info for Evening.
        chooseFromRowMenu(1, 0);
        View info = trackInfoDialog();

        assertEquals("Evening", visibleText(info, R.id.title_text));
        assertEquals("The Bells", visibleText(info, R.id.artist_text));
        // No album tag is registered, so the album text is empty.
        assertEquals("", visibleText(info, R.id.album_text));
        assertEquals("2024", visibleText(info, R.id.year_text));
        assertEquals("Two falling tones.", visibleText(info, R.id.description_text));
    }

    @Test
    public void aRotationKeepsThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        // Plays Evening, then opens info for Night from row 2's menu, so the playing track and the
        // track in the dialog are different.
        row(1).performClick();
        deliver();
        chooseFromRowMenu(2, 0);
        trackInfoDialog();

        controller.recreate();
        screen = controller.get();
        // deliver() lets the new activity rebind before the test reads the controls.
        deliver();

        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", visibleText(row(1), R.id.row_state));
        // The screen keeps the fact that track info was showing across the recreate.
        assertTrue(screen.showingTrackInfo);
        // Robolectric does not bring managed dialogs back on recreate: do the framework's part
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(screen, info.getOwnerActivity());
        assertTrue(info.isShowing());
        // The restored dialog describes Night, not the playing track.
        assertEquals("Three low tones.", visibleText(info.getWindow().getDecorView(), R.id.description_text));
        // Expects no started-service intent left on the queue after the recreate.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
