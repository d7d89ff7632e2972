package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the player-screen tests share: the screen opened from the launcher by its title, bound to a
 * real AudioService that deliver() hands the intents the screen starts, as the system would.
 */
public abstract class PlayerScreenHarness<T extends Activity> {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The started services that are not the playback service, in order. */
    protected final List<Intent> otherServices = new ArrayList<Intent>();
    protected AudioService service;
    protected ActivityController<T> controller;
    protected T screen;
    private final Class<T> type;
    private final int title;
    private final int duration;

    protected PlayerScreenHarness(Class<T> type, int title, int duration) {
        this.type = type;
        this.title = title;
        this.duration = duration;
    }

    @Before
    public void openFromLauncher() {
        // Every media source reports the screen's track length and no preparation delay, so a
        // tapped track can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Asset tracks are told apart by where they start in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Created but never started: deliver() hands it each start intent itself.
        service = Robolectric.buildService(AudioService.class).create().get();
        // A bind from the screen gets this instance's binder, so the screen and the test drive the
        // same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        openScreen();
    }

    /** Opens the screen from its launcher entry and hands the service what the screen starts. */
    protected void openScreen() {
        ListView entries = (ListView) Robolectric.setupActivity(Dashboard.class).findViewById(R.id.list);
        int entry = 0;
        // The title must be listed; nothing else ends this search.
        while (!app.getString(title).equals(entries.getItemAtPosition(entry))) {
            entry++;
        }
        shadowOf(entries).performItemClick(entry);
        // Built from the intent the launcher tap started, so the screen gets the same extras as a
        // real open.
        controller = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
    }

    @Test
    public void aFreshOpenLeavesThePlayingTrackAlone() {
        row(1).performClick();
        deliver();
        String playing = service.getCurrentItem().uri;
        // Torn down fully, so the reopen builds a new screen instead of resuming this one.
        controller.pause().stop().destroy();
        openScreen();

        assertEquals(playing, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aStateBroadcastWithNoStateIsIgnored() {
        row(1).performClick();
        deliver();
        // The broadcast carries no state extra; the pause button must stay shown.
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED));
        idle();

        assertTrue(shown(R.id.pause));
    }

    @After
    public void resetDataSources() {
        // The transform set in openFromLauncher is static and would otherwise reach later tests.
        DataSource.reset();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the playback service the intents the screen started, and lets broadcasts arrive. */
    protected void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                otherServices.add(intent);
            }
            // Lets the service's broadcasts reach the screen, which may start more intents, before
            // the next one is taken.
            idle();
        }
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    protected void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    protected boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The list row at that adapter position, laid out with the list's current data. */
    protected View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no view holders until measured and laid out; a position outside the
        // 480 by 800 area gets no holder and fails below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks an entry of its context menu by its place. */
    protected void chooseFromRowMenu(int index, int entry) {
        row(index).performLongClick();
        // The latest dialog must be an AlertDialog listing items; entry is the place in that list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The view's text while it shows, else "". */
    protected static String visibleText(View parent, int id) {
        TextView text = (TextView) parent.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Waits for the track-info task, which runs in the background, and returns dialog 2's views. */
    protected static View trackInfoDialog() throws InterruptedException {
        // At most 500 waits of 10 ms, about 5 s, idling each time so the task's result reaches the
        // dialog; a dialog must already be showing, and the views come back even if the title
        // never appears.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
