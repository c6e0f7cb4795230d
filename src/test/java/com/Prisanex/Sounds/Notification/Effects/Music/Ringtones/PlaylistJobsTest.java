/*
 * Drives the playlist manager IntentService and AudioService under Robolectric and records every
 * local broadcast they send, then checks Playlist's moving and matching rules directly. setUp
 * registers one receiver for both components' broadcasts and tells the shadow media player how
 * each data source behaves. Tests run manager jobs through runManager, or start the service with
 * startService and then send more commands. They read the broadcasts back through actions(), which
 * also empties the record. The main looper is idled after each job so that queued broadcasts
 * arrive before the assertions. The manager's current list is read and set through static methods,
 * so it carries over from job to job.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlayerState;
import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceReason;
import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs and AudioService, run as Android runs them, and the list rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String PKG = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Prefix of the manager's action and broadcast names; the service's own names sit directly
     * under PKG.
     */
    private static final String MANAGER = PKG + "Audio466170.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, such as FILENAME and STATUS.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "Audio466170_playlist.json";
    /**
     * These URLs are never fetched: they only serve as keys that the media info provider in setUp
     * matches on.
     */
    private static final String BAD_URL = "http://127.0.0.1:9/none";
    private static final String DROPPING_URL = "http://127.0.0.1:9/drops";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were delivered; actions() and assertEndsInError read it and
     * clear it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Set only by startService, so it stays null in tests that never start the service.
     */
    private ServiceController<AudioService> controller;

    @Before
    public void setUp() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // ERROR appears in both lists, but under the two prefixes these are two different action
        // strings.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so broadcasts tagged
        // CATEGORY_DEFAULT match only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every source plays for a second, but for one that can't be opened and one that drops
        MediaInfo dropping = new MediaInfo(1000, 0);
        dropping.scheduleErrorAtOffset(100, 1, 0);
        // Gives asset sources opened by file descriptor a data-source key built from their offset,
        // so the provider below is also asked about them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A null MediaInfo makes the shadow player fail on that source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL)) ? null
            : source.equals(DataSource.toDataSource(DROPPING_URL)) ? dropping : new MediaInfo(1000, 0));
    }

    /** A running service takes the manager's lists, so each test's service ends with it. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The app's list as the activity builds it: chime, bell, beep and the stream. */
    private Playlist appList() {
        // The id and owner must equal those in expandBuildsFromResources..., since matches
        // compares exactly these two fields.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio466170/playlist_0";
        builder.ownerClassName = PKG + "Audio466170";
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio466170_track_files, R.array.Audio466170_track_titles,
            R.array.Audio466170_track_descriptions, R.array.Audio466170_track_types};
        for (int n = 0; n < 4; n++) {
            arrays[n] = app.getResources().getStringArray(ids[n]);
        }
        // The arrays go in files, titles, descriptions, types order, the order setTracks takes
        // them.
        return builder.setTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    /**
     * Addressed explicitly to the manager class; a later putExtra of FILENAME replaces this
     * default, as the SAVE test does with "".
     */
    private Intent managerIntent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio466170_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void runManager(Intent intent) {
        // A fresh manager handles the intent synchronously on the test thread, so the job has
        // finished when this returns.
        Robolectric.buildIntentService(Audio466170_PlaylistManager.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // received until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps the last dot-separated part of the action and appends any STATUS and STATE
            // extras, e.g. a NOT_LOADED broadcast with status STALE gives "PLAYLIST_NOT_LOADED
            // STALE".
            actions.add(action.substring(action.lastIndexOf('.') + 1)
                + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : "")
                + (intent.hasExtra(PKG + "extra.STATE") ? " " + intent.getStringExtra(PKG + "extra.STATE") : ""));
        }
        received.clear();
        return actions;
    }

    private AudioService startService(Playlist playlist, Intent intent) {
        controller = Robolectric.buildService(AudioService.class, intent).create();
        // The list is set before the first start command runs, so that command already finds it;
        // null is passed when the list must come from the manager.
        controller.get().setPlaylist(playlist);
        send(intent);
        return controller.get();
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent play(int index) {
        return new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(PKG + "extra.TRACK_INDEX", index);
    }

    private void playToEnd() {
        // 1100 ms passes the 1000 ms length given in setUp, so the current track completes once;
        // the next track gets only 100 ms and does not end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void loadOfFreshFileGivesTheSavedList() throws Exception {
        Playlist saved = appList();
        // Shuffle, index, properties, flags and album all differ from a fresh build, so the
        // comparison below shows that load restores each of them.
        saved.shuffleMode = ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.properties.put("k", "v");
        saved.flags = 5;
        saved.items.get(0).album = "Album";
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        runManager(managerIntent("LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        Playlist loaded = Audio466170_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(saved.id, saved.owner, "Audio466170", saved.source, ShuffleMode.SHUFFLE,
            saved.properties, 5, saved.version, saved.items, saved.shuffleOrder, 2, "Album"),
            Arrays.asList(loaded.id, loaded.owner, loaded.folder, loaded.source, loaded.shuffleMode,
                loaded.properties, loaded.flags, loaded.version, loaded.items, loaded.shuffleOrder,
                loaded.getCurrentIndex(), loaded.items.get(0).album));
        assertEquals(PlaylistStatus.FRESH, Audio466170_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfStaleOrMissingFileIsNotLoaded() throws Exception {
        // No file has been saved yet, which gives NOT_FOUND.
        runManager(managerIntent("LOAD"));
        new Playlist.PlaylistLoader(appList()).save(app, FILE);
        // The 5 ms wait makes the file older than the 1 ms maximum age below, which gives STALE.
        Thread.sleep(5);
        runManager(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE"), actions());
    }

    @Test
    public void expandBuildsFromResourcesHandsItToThePlayerAndSaves() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio466170/playlist_0";
        builder.ownerClassName = PKG + "Audio466170";
        // Same id and owner as appList() but no tracks, which is the state EXPAND starts from.
        Playlist empty = builder.build();
        Audio466170_PlaylistManager.setCurrentPlaylist(empty);
        AudioService service = startService(empty, new Intent());
        assertTrue(Playlist.isExpandable(app));

        runManager(managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio466170_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio466170_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio466170_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio466170_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist expanded = Audio466170_PlaylistManager.getCurrentPlaylist();
        assertEquals(appList().items, expanded.items);
        // The expanded list still matches the empty one, and track 3 is the stream.
        assertTrue(expanded.matches(empty) && expanded.getItem(3).type.isStream());
        // The empty list keeps its size, so expanding builds a new Playlist; assertSame shows the
        // service then holds that new object.
        assertEquals(0, empty.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio466170_PlaylistManager.getStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(expanded.items, new Playlist(loader, app).items);
    }

    @Test
    public void saveWritesTheCurrentListOrReportsWhyNot() throws Exception {
        Audio466170_PlaylistManager.setCurrentPlaylist(appList());
        runManager(managerIntent("SAVE"));
        // An empty file name makes the second save fail with ERROR_SAVING.
        runManager(managerIntent("SAVE").putExtra(EXTRA + "FILENAME", ""));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING"), actions());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(4, new Playlist(loader, app).size());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        new Playlist.PlaylistLoader(appList()).save(app, FILE);
        // Android hands CANCEL to onStartCommand at once, while the LOAD runs on the worker
        Audio466170_PlaylistManager manager = Robolectric.buildIntentService(Audio466170_PlaylistManager.class,
            managerIntent("LOAD")).create().get();
        // The cancel arrives before the load is handled, so the load ends with CANCELLED_LOADING
        // and PLAYLIST_LOADED is never sent.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.onHandleIntent(managerIntent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), actions());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio466170_PlaylistManager.getStatus(app));
    }

    @Test
    public void playOfBundledTrackReachesPlayingInForeground() {
        Playlist playlist = appList();
        // Track 1 is the bell; "Bell" and the 1000 ms duration below come from its title and from
        // the MediaInfo.
        AudioService service = startService(playlist, play(1).putExtra(PKG + "extra.PLAYER_TYPE", 0));

        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED",
            "STATE_CHANGED Playing"), actions());
        assertEquals(Arrays.asList(PlayerState.Playing, playlist.getItem(1), "Bell", 1000, PlayerState.Playing),
            Arrays.asList(service.getState(), service.getCurrentItem(), service.getNowPlayingText(),
                service.getDuration(), playlist.playerState));
        // The notification's content intent is expected to open the Audio466170 activity with
        // fromNotification set.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio466170", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void trackEndsFollowTheRepeatAndShuffleModes() {
        Playlist playlist = appList();
        // Starting at 1, two track ends reach 3; the third end passes the last track, so the
        // service stops and reports position -1.
        AudioService service = startService(playlist, play(1));
        playToEnd();
        playToEnd();
        assertEquals(3, playlist.getCurrentIndex());
        playToEnd();
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(-1, service.getPosition());

        // After the end of the list, play starts it again from the first track
        send(play(3));
        assertEquals(0, playlist.getCurrentIndex());

        // With ONE_TRACK a completion replays index 0.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        // With ALL_TRACKS the end of track 3 wraps to 0.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        send(play(3));
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // In order [2, 0, 3, 1] the current index 0 is followed by 3, so the next completion plays
        // track 3.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        playToEnd();
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void failingSourcesEndInStoppedWithError() {
        Playlist playlist = appList();
        // Three ways to fail: an asset that can't be opened, a REMOTE URL whose MediaInfo is null,
        // and a STREAM that errors 100 ms in.
        playlist.items.set(0, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        playlist.items.set(1, new AudioItem(BAD_URL, "Bad", "", AudioItem.Type.REMOTE));
        playlist.items.set(2, new AudioItem(DROPPING_URL, "Drops", "", AudioItem.Type.STREAM));
        AudioService service = startService(playlist, play(0));
        assertEndsInError("Unable to play Missing", 1);
        send(play(1));
        assertEndsInError("Unable to play Bad", 1);
        send(play(2));
        // Lets the dropping stream reach its error; three Preparing states are the first attempt
        // plus the two retries counted by retryCount.
        playToEnd();
        assertEndsInError("Unable to play Drops", 3);
        assertEquals(2, service.retryCount);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    /** The last attempts end with Stopped and then the error; a dropping stream is tried again. */
    private void assertEndsInError(String message, int attempts) {
        // Delivers any broadcasts still queued, so the last one in received is the error.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, received.get(received.size() - 1).getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        List<String> actions = actions();
        assertEquals(attempts, actions.stream().filter("STATE_CHANGED Preparing"::equals).count());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR"), actions.subList(actions.size() - 2, actions.size()));
    }

    @Test
    public void playOfAListTheServiceLacksWaitsForTheManagerToLoadIt() throws Exception {
        Playlist saved = appList();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        Intent load = Audio466170_PlaylistManager.createLoadIntent(app, FILE);
        // The service starts with no list and gets only its id, the manager prefix, a title and a
        // pending intent wrapping the manager's load intent.
        AudioService service = startService(null, play(2).putExtra(PKG + "extra.PLAYLIST_ID", saved.id)
            .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio466170_PlaylistManager.getPrefix())
            .putExtra(PKG + "extra.TITLE", "Beep")
            .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // The title from the intent is shown while the service waits, stopped, for the list.
        assertEquals("Beep", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // The service started the load through the pending intent; running that intent here loads
        // the file, after which the service plays index 2 of the loaded list.
        runManager(shadowOf(app).getNextStartedService());

        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(saved.getItem(2), service.getCurrentItem());
        assertTrue(service.getPlaylist().matches(saved));
    }

    @Test
    public void movingFollowsTheModes() {
        Playlist playlist = appList();
        playlist.setCurrentIndex(3);
        // At the last index without repeat, a manual next fails; at index 0, previous fails.
        assertFalse(playlist.moveToNext(AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 0 back to 3, then from 3 on to 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completion stays on 0, but a manual next still moves to 1.
        assertTrue(playlist.moveToNext(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // In order [3, 1, 0, 2] index 1 is followed by 0; two steps back from 0 go to 1 and then
        // to 3.
        playlist.shuffleOrder = Arrays.asList(3, 1, 0, 2);
        playlist.moveToNext(AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        playlist.moveToPrevious();
        assertEquals(3, playlist.getCurrentIndex());
        // With a fifth item the shuffle order is rebuilt on the next move to cover all 5 indexes.
        playlist.items.add(playlist.items.get(0));
        playlist.moveToNext(AdvanceReason.MANUAL);
        assertEquals(5, playlist.shuffleOrder.size());
    }

    @Test
    public void matchesIsTheSameIdAndOwner() {
        Playlist playlist = appList();
        Playlist other = appList();
        // Clearing the items leaves matches true, since it compares only id and owner.
        other.items.clear();
        assertTrue(playlist.matches(other));
        other.owner = PKG + "Other";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
        // An index past the last track gives null rather than throwing.
        assertNull(playlist.getItem(4));
    }
}
