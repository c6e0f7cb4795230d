package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the playlist's asset folder, remote files
 * and streams from their URLs. Started with the play actions and bound by the audio screen, it
 * reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** How often a remote source that fails while playing is opened again before giving up. */
    private static final int MAX_RETRIES = 2;
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist manager's new lists are handed to. */
    private static AudioService running;

    /** Failed attempts at the current source; the audio screen clears it when the user acts. */
    public int retryCount;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /** Set when the list ran out, so that the next PLAY starts again from its first track. */
    private boolean resetIndex;
    /** The id of the list that a PLAY waits for the playlist manager to load, and its track. */
    private String waitingPlaylistId;
    private int waitingIndex;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The latest service wins; handOver delivers only to it.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        stopWaiting();
        // Cleared only by its own instance, so an older service ending late doesn't unset a newer
        // one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra the type stays as it was.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a list other than the held one waits for it; no id, or the same id,
            // plays from the held list.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses, and the player is then non-null; PAUSE in any other
            // state is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV and NEXT start the new track even from Paused or Stopped.
            if ((playlist != null) && playlist.moveToPrevious()) {
                start(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentIndex());
            }
        }
        // The system doesn't restart the service after killing it, so playback isn't resumed then.
        return START_NOT_STICKY;
    }

    /** Hands a list that the playlist manager loaded to the running service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a list that the playlist manager expanded to the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // The manager calls from its worker thread; lists are changed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs: the service may have ended since.
                if ((running != null) && (playlist != null)) {
                    running.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A list with the id that a PLAY waits for is played from the waiting track; a new copy of the
     * list that the service holds replaces it, keeping the current item.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if ((waitingPlaylistId != null) && waitingPlaylistId.equals(newPlaylist.id)) {
            stopWaiting();
            playlist = newPlaylist;
            play(waitingIndex);
        } else if ((playlist != null) && ObjectUtils.equal(playlist.id, newPlaylist.id)) {
            AudioItem item = (currentItem != null) ? currentItem : playlist.getCurrentItem();
            // Found by equals, so the same type, path, title and description, wherever it moved in
            // the new list.
            int index = newPlaylist.items.indexOf(item);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the player's state and the shuffle and repeat modes, which
            // its load didn't carry.
            newPlaylist.playerState = state;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.repeatMode = playlist.repeatMode;
            playlist = newPlaylist;
        }
    }

    /**
     * Asks the playlist manager to load a list that the service doesn't hold; takePlaylist plays
     * the track once it comes, and a load that fails ends the wait with an error.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // Shown at once, while the list loads.
            nowPlayingText = title;
            broadcastNowPlaying();
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // One receiver at a time; a second wait reuses it.
        if ((managerPrefix != null) && (managerReceiver == null)) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (waitingPlaylistId != null) {
                        stopWaiting();
                        fail(getString(R.string.error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            // Listing CATEGORY_DEFAULT lets broadcasts that carry it match; ones without a
            // category match too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            // Without a load intent nothing is asked for, and the wait ends only when a list with
            // the id is handed over.
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        waitingPlaylistId = null;
        if (managerReceiver != null) {
            // Unregistered, so a later PLAYLIST_NOT_LOADED can't fail a playback that no longer
            // waits.
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Resumes the paused track if it is the one asked for, or starts the track at index; without
     * another one than the current, the current track, or the first after the list ran out.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // The flag is used once: no index or the current one starts over through moveToNext from
        // -1, while another valid index plays that track.
        if (resetIndex) {
            resetIndex = false;
            if (!playlist.isValidIndex(index) || playlist.isCurrentIndex(index)) {
                playlist.setCurrentIndex(-1);
                index = -1;
            }
        }
        // An invalid index means the current track or, with none, the one moveToNext gives; when
        // it gives none, nothing plays.
        if (!playlist.isValidIndex(index)) {
            if ((playlist.getCurrentIndex() == -1) && !playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        // The paused player still holds the track, so it resumes where it paused instead of
        // preparing again.
        if ((state == PlayerState.Paused) && AudioItem.same(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            start(index);
        }
    }

    private void start(int index) {
        // Only one MediaPlayer at a time: the old one is released before the new one is made.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String title = currentItem.title;
        // An untitled track shows its path.
        nowPlayingText = ((title != null) && (title.length() > 0)) ? title : currentItem.path;
        // Receivers hear of the new track first, then of Preparing, then of its text.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        broadcastNowPlaying();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String pathName = currentItem.path;
                // Asset paths are relative to the playlist's folder: folder "sounds" and path
                // "a.mp3" open "sounds/a.mp3".
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    pathName = playlist.folder + "/" + pathName;
                }
                // openFd needs the asset stored uncompressed; a compressed one throws IOException
                // and the track fails. The descriptor may close once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(pathName)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.path);
            }
            // Prepares in the background; onPrepared starts playback and onError handles a
            // failure.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(getString(R.string.error_playing, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Preparing ends here; Playing puts the service in the foreground.
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the list goes on, stopping after its end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentIndex());
        } else {
            stop();
            // Set after the stop, so the next PLAY without another track starts over.
            resetIndex = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only remote tracks are retried, each time opening the source from scratch; a bundled
        // track fails at once.
        if ((currentItem != null) && currentItem.isRemote() && (retryCount < MAX_RETRIES)) {
            retryCount++;
            start(playlist.getCurrentIndex());
        } else {
            fail(getString(R.string.error_playing, nowPlayingText));
        }
        // True marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true;
    }

    /** Stops, then reports the error, so that the stop doesn't clear the message on the screen. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // stopSelf ends the started service; while the audio screen is bound, it lives on until
        // unbound.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // A playing service stays in the foreground, with its notification.
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** Shows what plays; a tap opens the playlist's owner activity. */
    private Notification buildNotification() {
        // Channels exist from API 26; creating an existing one again only updates it, so this can
        // run on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // NEW_TASK because the activity is started from a service, not from another activity.
        Intent open = new Intent().setClassName(this, playlist.owner).putExtra("fromNotification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT there is one PendingIntent, whose extras
        // each build replaces.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .build();
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the list leaves the player alone; the current track plays on.
        this.playlist = playlist;
    }

    public void setResetIndex(boolean resetIndex) {
        this.resetIndex = resetIndex;
    }

    /** The position in the track in milliseconds, -1 with nothing loaded. */
    public int getPosition() {
        // The player is asked only once prepared; in any other state these give -1 without
        // touching it.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /** The track plays from its URL, a remote file or a stream. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The broadcast gives the position asked for, sent as soon as the seek is requested.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
