/*
 * Drives the Audio242046 screen end to end through PlayerScreenHarness, with the screen's intents
 * reaching a live AudioService. The tests cover the list and transport controls, the seek bar, the
 * repeat and shuffle settings written to SharedPreferences, the rows after shuffling, sharing and
 * set-as-ringtone from the options and context menus, and track info that lasts across a recreate.
 * Two local helpers support them. contextMenu picks a long-press entry by its label text.
 * nextStarted drains the started-service queue until it reaches a wanted class.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audio242046 as the launcher opens it, bound to a real AudioService that gets
 * the intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio242046Test extends PlayerScreenHarness<Audio242046> {
    public Audio242046Test() {
        super(Audio242046.class, R.string.Audio242046_activity_title, 90000);
    }

    /** A long press on a row and a pick from its context menu. */
    private void contextMenu(int index, int titleRes) {
        // The long press must be consumed, and each list entry whose label equals the resource
        // string is clicked; deliver() then hands on what the click started.
        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(app.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        deliver();
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent;
        // Intents of other services are taken off the queue and dropped, so a later call cannot
        // see them; null means the queue ran out without a match.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void theListShowsTheTracksAndATapPlaysOneWhileControlsAndRowFollowTheService() {
        // The adapter has to hold all three tracks for the rows used below.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Hours of the Day", screen.getSupportActionBar().getTitle());
        assertEquals("Three rising tones.", text(row(0), R.id.row_description));
        // A fresh start plays the first track
        assertEquals("Dawn", service.getCurrentItem().title);

        row(1).performClick();
        deliver();
        // The URI is checked as well as the title, so the service really switched to the second
        // asset.
        assertEquals("Audio242046/noon.wav", service.getCurrentItem().uri);
        assertEquals("Noon", text(R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.row_state));
        // While playing, the pause control is shown and play is hidden; pausing swaps them.
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // The time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of main-looper time the blink has hidden the current-time view.
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming makes the current time visible again.
        assertTrue(shown(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping clears the title view and brings back the play control.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThePlayback() {
        click(R.id.next);
        assertEquals("Noon", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Dawn", service.getCurrentItem().title);
        // Next and then previous return to the first track.
        assertEquals("1:30", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true stands for a drag to 61000 ms; 61000 ms
        // is 1 minute and 1 second, hence "1:01" below.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTheIndicatorAndTheSharedPreference() {
        // The preferences file is named after AudioActivity rather than this screen; the repeat
        // mode lives under REPEAT_MODE and the shuffle mode under PLAYLIST_MODE, both as enum
        // names.
        SharedPreferences prefs = app.getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", Context.MODE_PRIVATE);

        // From the fresh state, one tap on the repeat indicator gives ONE_TRACK, a toast and the
        // repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The menu can set all-tracks repeat directly, and it is saved like the indicator's
        // choice.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void afterShuffleOnTheRowsShowThePlaylistsOrderAndATappedRowPlaysTheTrackItShows() {
        // Shuffle on until the first place holds another track than Dawn, the row drawn there before
        for (int i = 0; i < 50 && "Dawn".equals(service.getPlaylist().getItem(0).title); i++) {
            menu(R.id.shuffle_mode_on);
        }
        String shown = text(row(0), R.id.row_title);
        // The row at place 0 has to show the playlist's own item 0 after shuffling.
        assertEquals(service.getPlaylist().getItem(0).title, shown);
        row(0).performClick();
        deliver();
        // Tapping a row plays the track it shows, not the one that held that index before the
        // shuffle.
        assertEquals(shown, service.getCurrentItem().title);
    }

    @Test
    public void goToCurrentTrackAndShareTellWhatIsPlaying() {
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        // The share text is "Listening to " plus the title of the current track.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Dawn", share.getStringExtra(Intent.EXTRA_TEXT));

        // Share from a row's context menu uses that row's track, Dusk, not the one playing.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Dusk", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenReachesTheRingtoneService() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused while storage permission is granted and storage is mounted, so
        // only write-settings stands in the way.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextMenu(2, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings request targets this app's own package URI.
        assertEquals("package:com.ValvaTro.Mp3.Rohman.YaRohman.Full", settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once write-settings is allowed, the activity result (code 0, no data) lets the ringtone
        // request go on.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        // Other started services are skipped until the SetRingtoneService intent turns up.
        Intent ringtone = nextStarted(SetRingtoneService.class);
        assertNotNull(ringtone);
        AudioItem item = ringtone.getParcelableExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Audio242046/dusk.wav", item.uri);
        // The ringtone type is checked against a default of 0 so a missing extra fails.
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndDescriptionAndARotationKeepsIt() throws Exception {
        // Every file descriptor is mapped to the single key "asset", so the artist seeded next
        // answers for any asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        // Noon is made the playing track first, so track info for Dusk is not about what plays,
        // and the recreate check below has a known track.
        row(1).performClick();
        deliver();

        contextMenu(2, R.string.audio_context_menu_track_info);
        ((AsyncTask<?, ?, ?>) screen.infoTask).get();
        shadowOf(Looper.getMainLooper()).idle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Dusk", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.artist_text));
        assertEquals("Three short low beeps.", text(info, R.id.description_text));

        controller.recreate();
        // recreate makes a new activity instance, so the field has to point at it before the next
        // calls.
        screen = controller.get();
        deliver();
        // Robolectric does not bring managed dialogs back on recreate: do the framework's part
        screen.showDialog(2);
        // The shown dialog belongs to the new screen instance and still carries the artist found
        // before the recreate.
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bells", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
        // A recreated screen goes on with what plays, and starts nothing by itself
        assertEquals("Noon", service.getCurrentItem().title);
        assertEquals("Noon", text(R.id.track_title));
    }
}
