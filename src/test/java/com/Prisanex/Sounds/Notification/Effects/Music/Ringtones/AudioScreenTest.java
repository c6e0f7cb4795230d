/*
 * Drives the Audio466170 screen through Robolectric with an AppHost that delivers started-service
 * intents after each action: click, menu, rowMenu, or a plain pump. A local HTTP server answers
 * "/7.html" with a one-line HTML status page and any other path with 2000 zero bytes as audio/wav.
 * Tests check the visible rows, the controls' play or pause state and track title, and
 * AudioService's state. They also check saved preferences, MediaStore rows written into
 * AppHost.Media, toasts and started activities. The h640dp qualifier fixes the screen height,
 * which decides how many rows are laid out.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlayerState;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The audio screen's jobs, run from the screen as the app joins it, in AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class AudioScreenTest {
    /**
     * The playlist file the screen writes into the app's files directory and reads back on a later
     * open.
     */
    private static final String FILE = "Audio466170_playlist.json";
    /**
     * The four bundled rows in order; the last is a live stream.
     */
    private static final List<String> TITLES = Arrays.asList("Chime", "Bell", "Beep", "Live radio");
    private AppHost host;
    private ActivityController<Audio466170> controller;
    private Audio466170 screen;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            // For the stream, the info dialog expected below shows 5 listeners, 7 unique, a peak
            // of 10, a maximum of 100, 128 kbps and the song "Song".
            byte[] body = status ? "<html><body>5,1,10,100,7,128,Song</body></html>".getBytes() : new byte[2000];
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Stream items saved with this base reach the local server instead of the network.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
    }

    private void open() throws Exception {
        open(new Intent(host.app, Audio466170.class));
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio466170.class, intent).setup();
        host.pump();
        screen = controller.get();
    }

    /** Saves the app's list with its last item replaced, as the manager saves it. */
    private void saveList(AudioItem last) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio466170/playlist_0";
        builder.ownerClassName = Audio466170.class.getName();
        Resources res = host.app.getResources();
        Playlist list = builder.setTracks(res.getStringArray(R.array.Audio466170_track_files),
            res.getStringArray(R.array.Audio466170_track_titles), res.getStringArray(R.array.Audio466170_track_descriptions),
            res.getStringArray(R.array.Audio466170_track_types)).build();
        // Index 3 is the fourth and last row, so only the stream row changes.
        list.items.set(3, last);
        new Playlist.PlaylistLoader(list).save(host.app, FILE);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // on-screen rows can be used here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        for (int n = 0; n < recycler.getChildCount(); n++) {
            titles.add(((TextView) recycler.getChildAt(n).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What the controls show: the play or pause button, and the track title. */
    private String controls() {
        // The pause button shows while the player plays, so "pause Chime" means Chime is playing.
        return (screen.findViewById(R.id.pause).isShown() ? "pause " : "play ") + text(R.id.track_title);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    /**
     * Picks the item of the group in the row's context menu, as Android hands it to the screen. The
     * row menu doesn't show groups 11 to 19, which onContextItemSelected handles: they are added.
     */
    private void rowMenu(int row, int group) throws Exception {
        pick(row, group);
        host.pump();
    }

    private void pick(int row, int group) {
        // Builds the context menu from the row view itself, the way Android would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        // For a group above 10, an item with that group and the row position as its id is added.
        // For example, pick(3, 12) adds group 12 with id 3. A real menu item of the same group
        // replaces it in the loop, and the last match wins.
        MenuItem item = (group > 10) ? menu.add(group, row, 0, "") : null;
        for (int n = 0; n < menu.size(); n++) {
            item = (menu.getItem(n).getGroupId() == group) ? menu.getItem(n) : item;
        }
        // FEATURE_CONTEXT_MENU routes the item to onContextItemSelected. For a group of 10 or less
        // that the menu lacks, item is still null here.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    private AudioService player() {
        return host.audio.get();
    }

    @Test
    public void opensWithTheRowsBuiltOnAFirstRunAndLoadedFromTheFileOnTheNext() throws Exception {
        open();
        assertEquals("Ringtones", screen.getTitle());
        assertEquals(TITLES, rows());
        assertEquals("pause Chime", controls());
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        // Ends this activity fully, so the next open builds a new one against the same host and
        // saved file.
        controller.pause().stop().destroy();
        host.pump();
        saveList(new AudioItem(base + "/stream", "Saved radio", "", AudioItem.Type.STREAM));
        open();
        assertEquals(Arrays.asList("Chime", "Bell", "Beep", "Saved radio"), rows());

        menu(R.id.refresh);
        // Refresh replaces the saved row with the bundled list again and plays from the first
        // track.
        assertEquals(TITLES, rows());
        assertEquals("pause Chime", controls());
    }

    @Test
    public void aLaunchFromTheNotificationStartsNoTrackOneWithATrackStartsThatOneAndAPlainOneKeepsItPlaying()
        throws Exception {
        // A launch flagged as coming from the notification fills the rows but leaves the player
        // stopped. AutoPlayTrack 2 then starts the third row, Beep.
        open(new Intent(host.app, Audio466170.class).putExtra("fromNotification", true));
        assertEquals(TITLES, rows());
        assertEquals(PlayerState.Stopped, player().getState());
        controller.pause().stop().destroy();
        open(new Intent(host.app, Audio466170.class).putExtra("AutoPlayTrack", 2));
        assertEquals("pause Beep", controls());
        controller.pause().stop().destroy();
        // The bind completes after the list came from the file, as it may on a device
        shadowOf(host.app).declareActionUnbindable(AppHost.P + "audio.action.START");
        open();
        ((ServiceConnection) ReflectionHelpers.getField(screen, "audioConnection")).onServiceConnected(null,
            player().onBind(new Intent()));
        host.pump();
        assertEquals("pause Beep", controls());
    }

    @Test
    public void comingBackToTheScreenLoadsTheSavedList() throws Exception {
        open();
        // Stop and restart keep the same activity instance. The saved list must still be read
        // again when the screen comes back.
        controller.pause().stop();
        host.pump();
        saveList(new AudioItem(base + "/stream", "Saved radio", "", AudioItem.Type.STREAM));
        controller.restart().resume();
        host.pump();
        assertEquals("Saved radio", rows().get(3));
        assertEquals("pause Chime", controls());
    }

    @Test
    public void tappingARowPlaysItAndAFailingStreamShowsItsError() throws Exception {
        open();
        row(2).performClick();
        host.pump();
        assertEquals("pause Beep", controls());
        assertEquals(TITLES.get(2), player().getCurrentItem().title);

        // The stream's URL is not among the sources the host made playable, so the player fails
        // and the title line shows the error.
        row(3).performClick();
        host.pump();
        assertEquals("play Unable to play Live radio", controls());
    }

    @Test
    public void pauseResumeStopPreviousAndNext() throws Exception {
        open();
        List<String> seen = new ArrayList<>();
        // Expected trace: pause gives Paused, play gives Playing, two nexts reach Bell and then
        // Beep, and prev returns to Bell. The stop menu then clears the title and leaves Stopped.
        for (int id : new int[] {R.id.pause, R.id.play, R.id.next, R.id.next, R.id.prev}) {
            click(id);
            seen.add(controls() + " " + player().getState());
        }
        menu(R.id.stop);
        seen.add(controls() + " " + player().getState());
        assertEquals(Arrays.asList("play Chime Paused", "pause Chime Playing", "pause Bell Playing",
            "pause Beep Playing", "pause Bell Playing", "play  Stopped"), seen);
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack() throws Exception {
        open();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // 1000 matches the one-second length AppHost gives each bundled track.
        assertEquals(1000, seekBar.getMax());
        // A user change to 700 must seek the player to 700 ms and leave the bar there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        AppHost.idle();
        assertEquals(700, player().getPosition());
        assertEquals(700, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAndPlayed() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Both modes are stored as their names in the screen's preferences.
        assertEquals("SHUFFLE ONE_TRACK", prefs());
        // Advances the main-looper clock 1100 ms, past the 1000 ms track. With ONE_TRACK repeat,
        // Chime starts again.
        playToEnd();
        assertEquals("pause Chime", controls());

        menu(R.id.repeat_mode_all);
        Playlist list = player().getPlaylist();
        // Fixing the shuffle order makes the next track known. Chime, index 0, sits at position 1
        // of 3, 0, 2, 1, so repeat-all moves on to index 2, Beep.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 2, 1));
        playToEnd();
        assertEquals("pause Beep", controls());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL OFF", prefs());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    private String prefs() {
        android.content.SharedPreferences prefs = host.app.getSharedPreferences(AppHost.P + "AudioActivity", 0);
        return prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null);
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void setsABundledSoundFromTheRowMenuAndRefusesTheStream() throws Exception {
        // Registers the in-memory table under MediaStore's authority, so the screen's inserts and
        // defaultRow's query both reach it.
        Robolectric.setupContentProvider(AppHost.Media.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // While external storage is unmounted, group 2 is refused with a toast.
        rowMenu(1, 2);
        assertEquals("Storage is not available to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {"100", "010", "001"};
        for (int n = 0; n < 3; n++) {
            // Groups 1 to 3 make Bell the default ringtone, notification and alarm in turn. Each
            // expected row names the copy in the matching public directory, the title and the one
            // flag set.
            rowMenu(1, n + 1);
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[n]), "bell.wav");
            assertEquals(file + " Bell " + flags[n], AppHost.defaultRow(host.app, types[n]));
        }
        // Group 1 on the stream row is refused with a toast and starts no service.
        rowMenu(3, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void asksForTheSettingsAndStoragePermissionsThenSetsTheSound() throws Exception {
        Robolectric.setupContentProvider(AppHost.Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // While the WRITE_SETTINGS op is denied, picking group 3 shows a dialog whose positive
        // button opens the system's write-settings page for a result.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        rowMenu(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Allowing the op and returning RESULT_OK leads the screen to ask for storage permission
        // with request code 3. Granting it sets Chime as the alarm.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime.wav");
        assertEquals(file + " Chime 001", AppHost.defaultRow(host.app, TYPE_ALARM));
    }

    @Test
    public void sharesFromTheRowMenuAndTheOptionsMenu() throws Exception {
        open();
        // Group 4 shares the row's track, while the options menu shares the playing one, Chime.
        rowMenu(1, 4);
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTrackAndAStreamsStatus() throws Exception {
        // The stream row points at the local server, so the info task can read its status there.
        saveList(new AudioItem(base + "/stream", "Live radio", "A live stream", AudioItem.Type.STREAM));
        open();
        // Group 6 opens the info dialog. For a bundled track the status text stays hidden, which
        // info() reports as empty.
        rowMenu(0, 6);
        assertEquals("Chime|A low chime|", info());

        rowMenu(3, 6);
        assertEquals("Live radio\n\nSong|A live stream|Stream is online\nListeners: 5 (7 unique)\nPeak listeners: 10\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps", info());
    }

    /** The info dialog's title, description and stream status, once it shows. */
    private String info() {
        AppHost.idle();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String[] texts = new String[3];
        int[] ids = {R.id.title_text, R.id.description_text, R.id.shoutcast_text};
        for (int n = 0; n < 3; n++) {
            TextView view = dialog.findViewById(ids[n]);
            texts[n] = view.isShown() ? view.getText().toString() : "";
        }
        // Android prepares a dialog each time it shows; Robolectric's showDialog only a new one
        screen.removeDialog(2);
        return String.join("|", texts);
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void goesToTheCurrentTrackOffTheScreen() throws Exception {
        open();
        // At h470dp only three rows fit, so Live radio starts off screen. Three nexts make it the
        // current track, and the menu item must bring it into view without a toast.
        assertEquals(TITLES.subList(0, 3), rows());
        for (int n = 0; n < 3; n++) {
            click(R.id.next);
        }
        menu(R.id.goto_current_track);
        assertTrue(rows().contains("Live radio"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsPlaysAndDeletesARemoteItem() throws Exception {
        String url = base + "/tone.wav";
        // Makes the URL playable for 1000 ms, since only bundled tracks are registered by the
        // host.
        host.media(url, 1000);
        saveList(new AudioItem(url, "Tone", "", AudioItem.Type.REMOTE));
        open();
        AudioCacheService cache = host.cache.get();
        List<String> seen = new ArrayList<>();
        for (int group : new int[] {11, 16, 15, 18, 17, 19, 12}) {
            // Lets 400 ms of playback pass before group 18, so its expected position of 0 shows
            // playback back at the start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(group == 18 ? 400 : 0));
            rowMenu(3, group);
            seen.add(group + " " + player().getState() + " " + (group == 18 ? player().getPosition() + " " : "")
                + cache.getCacheItem(url).state + " " + new File(cache.getItemPath(url)).exists());
        }
        // After deleting the file, groups 12 and 13 are picked with no pump in between. The cancel
        // is in before the download service runs, which leaves CANCELLED and no file.
        rowMenu(3, 19);
        pick(3, 12);
        pick(3, 13);
        host.pump();
        seen.add("13 " + cache.getCacheItem(url).state + " " + new File(cache.getItemPath(url)).exists());
        assertEquals(Arrays.asList("11 Playing DOWNLOADED true", "16 Paused DOWNLOADED true", "15 Playing DOWNLOADED true",
            "18 Playing 0 DOWNLOADED true", "17 Stopped DOWNLOADED true", "19 Stopped READY false",
            "12 Stopped DOWNLOADED true", "13 CANCELLED false"), seen);
        assertEquals("Tone", player().getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheTrackAndItsState() throws Exception {
        open();
        row(1).performClick();
        click(R.id.pause);
        // recreate destroys and rebuilds the activity. The new instance has to show Bell paused,
        // matching the service's state.
        controller.recreate();
        host.pump();
        screen = controller.get();
        assertEquals("play Bell", controls());
        assertEquals(PlayerState.Paused, player().getState());
        assertEquals(TITLES, rows());
    }
}
