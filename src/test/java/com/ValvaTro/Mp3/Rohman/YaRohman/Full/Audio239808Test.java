package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audio239808 as the launcher opens it, bound to a real AudioService. Intents that
 * the screen starts are handed to that service by deliver(), as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio239808Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private AudioService service;
    private ActivityController<Audio239808> screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Asset tracks are told apart by where they start in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));

        ActivityController<Dashboard> launcher = Robolectric.buildActivity(Dashboard.class).setup();
        ListView entries = (ListView) launcher.get().findViewById(R.id.list);
        int entry = 0;
        while (!app.getString(R.string.Audio239808_activity_title).equals(entries.getAdapter().getItem(entry))) {
            entry++;
        }
        shadowOf(entries).performItemClick(entry);
        screen = Robolectric.buildActivity(Audio239808.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        deliver();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                otherServices.add(intent);
            }
            idle();
        }
    }

    private Audio239808 activity() {
        return screen.get();
    }

    private View view(int id) {
        return activity().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    private String rowText(int index, int id) {
        TextView text = (TextView) row(index).findViewById(id);
        return (text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void chooseFromRowMenu(int index, int entry) {
        row(index).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    private void clickMenu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        deliver();
    }

    /** Waits for the track-info task, which runs in the background, and returns dialog 2. */
    private Dialog trackInfoDialog() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return (text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracks() {
        assertEquals("Morning Evening Night", rowText(0, R.id.row_title) + " " + rowText(1, R.id.row_title)
                + " " + rowText(2, R.id.row_title));
        assertEquals("Two falling tones.", rowText(1, R.id.row_description));
    }

    @Test
    public void aTapPlaysThatTrackAndTheControlsAndRowFollowTheService() {
        row(1).performClick();
        deliver();

        assertEquals("Evening", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("", rowText(0, R.id.row_state));
        assertEquals("Playing", rowText(1, R.id.row_state));
    }

    @Test
    public void pauseNextPreviousSeekAndStop() {
        view(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("Paused", rowText(0, R.id.row_state));

        view(R.id.next).performClick();
        deliver();
        assertEquals("Evening", text(R.id.track_title));
        view(R.id.prev).performClick();
        deliver();
        assertEquals("Morning", text(R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("", rowText(0, R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuSetTheModeTheIndicatorAndThePreference() {
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        ImageButton play = (ImageButton) view(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        clickMenu(R.id.shuffle_mode_on);
        clickMenu(R.id.repeat_mode_single);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE ONE_TRACK", app.getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null) + " " + app.getSharedPreferences(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsFollowed() {
        clickMenu(R.id.goto_current_track);

        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingOrTheChosenTrack() {
        clickMenu(R.id.share);
        Intent playing = shadowOf(activity()).getNextStartedActivity();
        chooseFromRowMenu(2, 4);
        Intent chosen = shadowOf(activity()).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, playing.getAction());
        assertEquals("Listening to Morning", playing.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Night", chosen.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chooseFromRowMenu(1, 1);
        deliver();

        Intent intent = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("Audio239808/evening.wav", item.uri);
        assertEquals(1, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheDescription() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio239808/evening.wav");
        long start = asset.getStartOffset();
        asset.close();
        DataSource evening = DataSource.toDataSource("asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        chooseFromRowMenu(1, 0);
        Dialog info = trackInfoDialog();

        assertEquals("Evening", dialogText(info, R.id.title_text));
        assertEquals("The Bells", dialogText(info, R.id.artist_text));
        assertEquals("", dialogText(info, R.id.album_text));
        assertEquals("2024", dialogText(info, R.id.year_text));
        assertEquals("Two falling tones.", dialogText(info, R.id.description_text));
    }

    @Test
    public void aRotationKeepsThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        row(1).performClick();
        deliver();
        chooseFromRowMenu(2, 0);
        trackInfoDialog();

        screen.recreate();
        deliver();

        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertTrue(activity().showingTrackInfo);
        // Robolectric does not bring managed dialogs back on recreate: do the framework's part
        activity().showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(activity(), info.getOwnerActivity());
        assertTrue(info.isShowing());
        assertEquals("Three low tones.", dialogText(info, R.id.description_text));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
