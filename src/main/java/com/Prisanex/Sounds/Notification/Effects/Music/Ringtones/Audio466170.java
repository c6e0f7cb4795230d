/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls. From the list the user can set a track as ringtone, notification or alarm sound, share
 * it, or manage its download. Playback runs in AudioService, which is bound in onStart and unbound
 * in onStop; audioConnection reconciles the service's playlist with this one, and
 * AudioServiceReceiver turns the service's local broadcasts into seek bar, time and title updates.
 * The track list is built from resource arrays in onCreate, or comes from the playlist manager
 * service, whose load, expand and save results return through PlaylistManagerReceiver. A bound
 * cache service and CacheSyncTask keep each item's download state in step with the files on disk,
 * while fields hold pending permission requests, auto-start flags and track info text across
 * asynchronous callbacks and configuration changes.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio466170 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstLaunch = true;
    /**
     * One checker shared by all instances of this activity; it is only used by isParentReachable
     * to test whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate by
     * comparing full class names. It stays -1 when the class is not listed, and it is passed to
     * ActivityTitles.getTitle to build the fallback share text.
     */
    int activityIndex = -1;

    private int themeColor; // Color of main container

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so almost every method checks this for null before using it.
     */
    private AudioService audioService;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The player views below are looked up lazily by their setters and then cached; onStop drops
     * titleView and seekBar, and playTrackAt drops titleView, so they are found again against the
     * current layout.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's own track list. It may be swapped for the service's instance when the two
     * match, or for a playlist the playlist manager loads or expands.
     */
    private Playlist playlist;

    private int pendingRequestCode = -1; // Used to keep track of permission requests
    /**
     * Item index waiting on the permission recorded in pendingRequestCode. Both fields go back to
     * -1 whenever a request finishes, is refused or is cancelled, so a late result cannot act on
     * an old item.
     */
    private int pendingItemIndex = -1;

    /**
     * Tint for the play, pause, previous and next buttons and for the title and time text. The
     * starting value is replaced by applyThemeColors, which onCreate calls.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913; // Used for shuffle/repeat

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Switches for the context menu entries. onCreateItemContextMenu uses them to decide which
     * entries to add, and onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;

    /**
     * When true the share action is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareIcon = true;

    /**
     * Visibility the next blinker run gives the current time view; it flips after each run, so
     * successive runs alternate visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity; track info work from task callbacks is
     * posted to it so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed by whichever of audioConnection or refreshPlaylistView first has both a playlist
     * and a service, and is cleared whether or not the track started.
     */
    private int autoPlayTrack = -1;

    private String statusText; // Stored so it can be retained across configuration changes
    /**
     * True only for a fresh launch that did not come from a notification. It asks for track 0 to
     * be played once both the playlist and the service are ready, and is cleared as soon as that
     * check has run.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist is built by the playlist manager rather than directly from the resource
     * arrays. It is kept across configuration changes and decides whether onRestart reloads and
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action, or null while the options menu is not built or has no refresh action.
     * The spinner is shown by expanding this item's action view.
     */
    private MenuItem refreshMenuItem;
    private CacheApi retainedTask;

    // For handling track description and Shoutcast metadata
    boolean showingTrackInfo; // True if showDialog(2) has been called
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingInfoItem; // Null if not getting info
    LoadTask infoTask; // To be used when canceling load in progress
    /**
     * Scroll offset of the track info dialog's description. onSaveInstanceState stores it and
     * onPrepareDialog scrolls back to it after layout, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Compared against a stream path by isHtmlChanged; it is carried through the saved instance
     * state under LastBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled with the trackInfo fields in
     * onPrepareDialog.
     */
    private View trackInfoView;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound marks a live connection and bindRequested a bind call that may not have
     * connected yet. Together they keep onStart from binding twice and let onStop unbind in either
     * case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistExpandable and is kept
     * across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * Records a spin asked for before the refresh item existed; onCreateOptionsMenu starts the
     * spin once the item is found, and stopRefreshSpin clears it.
     */
    private boolean refreshSpinning;

    /**
     * One toast reused by showToast, so a new message changes the text of the existing toast
     * instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. When the menu is not
     * built yet, only refreshSpinning is set, and onCreateOptionsMenu starts the spin once the
     * item exists.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true; // Menu item not ready yet, start when it is
        }
    }

    /**
     * Runs when the audio service binds. It takes the service from the binder, refreshes the
     * controls, reconciles the two playlists, then handles any pending auto start and repaints the
     * shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks that follow allow for this reference coming back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track from this playlist is signalled by blinking the current time, just as
            // a Paused broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist is given this activity's playlist. A
                // service that already has items only has its copy adopted when it matches this
                // one, so a different playlist loaded in the service is left in place.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's version of the playlist
                        playlist = servicePlaylist;

                        // The retry count and the reset index flag on the service are cleared
                        // before it carries on with the adopted playlist.
                        audioService.retryCount = 0;
                        audioService.setResetIndex(false);

                        // The adapter may still hold the activity's old instance, so it is pointed
                        // at the service's copy to show the service's current index and states.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResetIndex(false);
                }

                // An explicit track from the launching intent wins over a plain auto start, and
                // both flags are cleared so the track is not started a second time by
                // refreshPlaylistView. As there, a track is only started when the player is
                // stopped, or paused on a different playlist.
                boolean playerFree = audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingThisPlaylist());
                // Example: with AutoPlayTrack 4 and the player stopped, track 4 plays and both
                // flags are cleared; with the player playing anything, or paused on this playlist,
                // nothing plays but the flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (playerFree) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (playerFree) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }

            // The indicators are repainted even when no playlist exists yet, using the saved modes
            // or the defaults from getShuffleMode and getRepeatMode.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it moves the service to the shared cache file, merges
     * this activity's own cache file into it when needed, and starts a CacheSyncTask over the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheServiceBound lets onStart skip binding again and onStop unbind only when a
            // connection exists.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache service to the shared cache file
            String cacheFilename = "audio_cache.dat";
            // Three cases follow. If the service has a cache under another name, that cache is
            // saved and closed before switching with false; if it has a cache with no name, it
            // switches passing true; if it has no cache at all, it switches passing false. A
            // service already on the shared file is left alone.
            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null)
                            || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.setCurrentCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.setCurrentCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentCache(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio466170_cache.dat";
            // The merge runs only when the service has not recorded this activity's file as not
            // found and is not already using it; AudioCacheLoader is then started with the file
            // name and the merge-and-delete extra.
            if ((activityCacheFilename.length() > 0)
                && !AudioCacheService.wasNotFound(cacheService, activityCacheFilename)
                && !activityCacheFilename.equals(cacheService.currentFilename)) {
                Intent batchDownload = new Intent(cacheService, AudioCacheLoader.class);
                batchDownload.putExtra(
                    "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                    activityCacheFilename);
                batchDownload.putExtra(
                    "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);

                cacheService.startService(batchDownload);
            }

            // Each connection starts a fresh CacheSyncTask over this activity's playlist; onStop
            // cancels it so it does not run against a stopped activity.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio466170.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // retainedTask is dropped along with the connection.
            retainedTask = null;
        }
    };

    /**
     * Drives the blink of the paused time; each run of its task flips the current time view
     * between visible and invisible, and does nothing until that view has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position and mirrors it into the seek bar and current time. It reposts
     * itself after 1000 ms only while the service is playing, so the loop ends once playback
     * stops, the service reference is gone, or onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means the player has none; the time then reads 0:00 instead
                    // of a formatted value.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "Listening to" text for an audio item.
     * @param currentItem The audio item.
     * @return The item, formatted as needed for display.
     */
    private String buildTrackLabel(AudioItem currentItem) {
        // An item with neither title nor path, or a null item, yields the listening_to text built
        // around an empty label.
        String trackLabel = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = currentItem.album;
                String year = currentItem.year;
                String artist = currentItem.artist;

                boolean albumFound = (album != null) && (album.length() > 0);
                boolean yearFound = (year != null) && (year.length() > 0);
                boolean artistFound = (artist != null) && (artist.length() > 0);

                // Create extra info: title (album, year, artist)
                if (albumFound || yearFound || artistFound) {
                    // Example: title Song, album Album, no year, artist Band gives Song (Album,
                    // Band); title Song with only a year Y gives Song (Y); title Song with none of
                    // the three stays Song with no brackets.
                    title += " (";

                    if (albumFound) {
                        title += album;
                        if (yearFound) {
                            title += ", " + year;
                        }
                        if (artistFound) {
                            title += ", " + artist;
                        }
                    } else if (yearFound) {
                        title += year;
                        if (artistFound) {
                            title += ", " + artist;
                        }
                    } else if (artistFound) {
                        title += artist;
                    }

                    title += ")";
                }

                // Web items also carry their path after a space, so a shared label includes the
                // address that plays; local items show the title part alone.
                if (currentItem.isWeb()) {
                    trackLabel = ((title.length() > 0) ? title + " " : title) + currentItem.path;
                } else {
                    trackLabel = title;
                }
            } else {
                // Without a title the path is used on its own, without album, year or artist.
                String filepath = currentItem.path;
                if ((filepath != null) && (filepath.length() > 0)) {
                    trackLabel = currentItem.path;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Requests storage permission only as needed, then sets the item as ringtone or sound.
     */
    private void requestStoragePermissionAndSet(final int requestCode, int itemIndex) {
        // The request code and item index are kept in fields because the permission answer arrives
        // later in onRequestPermissionsResult, which reads them back, and because the rationale
        // dialog's OK button needs the code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first; only OK goes on
            // to request the permission, while Cancel, any other button or dismissing the dialog
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio466170.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                // No rationale needed: the permission is requested straight away with the same
                // code, and the answer is handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // We already have permission, so handle as normal
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; they must agree
            // with the context menu group ids and the cases in onRequestPermissionsResult.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Clearing here keeps any later permission result from acting on a request that has
            // already run.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio466170_playlist.json, passing the oldest age
     * of saved copy that will be accepted. The answer arrives later as a loaded or not loaded
     * broadcast handled by PlaylistManagerReceiver, where not loaded starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent(Audio466170_PlaylistManager.ACTION_LOAD,
            null, this, Audio466170_PlaylistManager.class);
        loadIntent.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
            "Audio466170_playlist.json");
        loadIntent.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
            maxAge);

        startService(loadIntent);
    }

    /**
     * Shows dialog 2 with the metadata that came back for an item. The dialog work is posted to
     * handler so it runs on the activity's thread whichever thread the metadata callback came
     * from.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The lookup is over, so the task and pending item are cleared at once; this also keeps
        // onSaveInstanceState from saving a finished request for restart.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed, not just dismissed, so the next showDialog(3)
                    // builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(3);

                    String shoutcast;
                    // The empty marker is compared by identity. Metadata with a title puts that
                    // title two line breaks below the item's own title, for example Station, a
                    // blank line, then Current Song.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Status 0 is shown as offline and any other status as online; current and
                        // unique listeners, peak, maximum and bitrate follow, one per line,
                        // separated by the platform line separator.
                        shoutcast = getString((metadata.status == 0)
                            ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows; only
                    // the title, listener statistics and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // only fills the view when it is set and onSaveInstanceState relies on it to
                    // keep the dialog state.
                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(audioItem.path);
                }
            });
        }
    }

    /**
     * Sequential gets the plain shuffle icon in the secondary color and shuffle gets the accent
     * color; any other mode resets to the plain icon in the secondary color and returns early.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleModeColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeColor = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    shuffleModeColor = accentColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(shuffleModeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, stores its name under
     * PLAYLIST_MODE so getShuffleMode returns it later, repaints the indicator, and toasts only
     * when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null)
            ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order if it fits the service's playlist
                boolean shuffled = false;
                // The service's playlist copies this activity's shuffle order when the service has
                // no items or both lists have the same size, so the screen and the service follow
                // the same order; any size mismatch makes the service shuffle on its own.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                    && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                    || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }

                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns and
                // before the next menu preparation reads it.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * This updates the repeat button icon and color based on the selected repeat mode.
     * @param repeatMode The repeat mode currently selected.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
        // the accent color and ALL_TRACKS the plain icon in the accent color; any other mode
        // resets to the plain icon in the secondary color.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int repeatModeColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatModeColor = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatModeColor = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));

                    repeatModeColor = accentColor;
                    break;
                }

                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(repeatModeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and this playlist, repaints the indicator, stores the name
     * under REPEAT_MODE for getRepeatMode, and toasts only when text is given; null text is used
     * from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // The same listener handles both buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
           DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to confirmListener, which tells them apart by the button id it receives;
        // a cancel, such as pressing back, goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /* Updates the play and pause button views to make sure they display correctly. */
    private void updatePlayPauseButtons(boolean isPlayerActive) {
        // A player that is playing another playlist still shows the play button here, since the
        // controls describe this playlist only.
        isPlayerActive = isPlayerActive && isPlayingThisPlaylist();
        // The buttons are looked up again when missing, so this also works if it runs before
        // onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayerActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the file exists at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null value is never reported as
     * changed.
     */
    private boolean isHtmlChanged(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Used when system settings cannot be written. OK opens the system write settings screen for
     * this package with request code 50, and onActivityResult continues with the storage step if
     * the permission is then held; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Only the system settings screen can grant this permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Prisanex.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the currently playing item
     * selected if it is part of the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a playlist from the playlist manager to the service. When the service is playing
        // something else, it tries to keep the service's current track selected in the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                boolean samePlaylist = true;
                // The two count as the same when they are one instance, or when every compared
                // field is equal; with no local playlist they count as different.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(servicePlaylist.source, playlist.source)
                            || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                            || !ObjectUtils.equal(servicePlaylist.owner, playlist.owner)
                            || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.properties, playlist.properties)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.version, playlist.version)
                            || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // For a different playlist, nothing is handed over unless the service's playlist
                // matches the new one, which leaves an unrelated playlist in the service
                // untouched.
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it points at the item really
                    // playing; otherwise the new list is searched, first for an equal item and
                    // then for a path equal ignoring case, so a reloaded copy with new objects
                    // still finds the track.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                        || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look for the same item first, then for the same path
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            // Example: the service plays an item at path Music/A.mp3 and the
                            // reloaded list holds music/a.mp3 at index 5 but no equal item; the
                            // path search matches case-insensitively and index becomes 5.
                            if (index == -1) {
                                String path = currentItem.path;
                                if ((newPlaylist.items != null) && (path != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (path.equalsIgnoreCase(newPlaylist.items.get(n).path)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied across whether or not the playlists were judged the
                // same.
                newPlaylist.playerState = audioService.getState();
            }

            // When the service has no playlist, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing. The toast is made once with empty text, then only its text
     * is changed before each show.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the audio track at the given index as a ringtone, notification sound, or alarm sound
     * by passing it to SetRingtoneService.
     *
     * @param itemIndex
     *            the index number of the audio item to be set.
     * @param type
     *            Must be either RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2),
     *            or TYPE_ALARM (4)
     */
    private void setAsRingtoneOrSound(int itemIndex, int type) {
        // Checks run in order: storage mounted, playlist present, item at a valid index, not a
        // live stream, and telephony for ringtones; each failure shows a long toast and stops.
        // Otherwise SetRingtoneService is started with the item, the playlist folder and the type,
        // and SetRingtoneReceiver listens for its result actions.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot be set
                    if (item.type.isStream()) {
                        // getRingtoneTypeName throws IllegalArgumentException for any type other
                        // than ringtone, notification or alarm, so type must be one of those
                        // three.
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony may still set notification and alarm sounds; only
                    // the ringtone is refused.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
                    startService(intent);
                    return;
                }

                // Reached when the index is out of range or the playlist returns no item for it.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String typeName = getRingtoneTypeName(type);
        String message = getString(R.string.unable_to_set_no_external_storage, typeName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A baseColor of -1 takes the accent from the toolbar theme's primary color, leaving the
     * previous accent when the toolbar theme attribute is unset; any other value becomes the
     * accent directly.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            // Use toolbar theme color
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            accentColor = baseColor;
        }

        // The secondary color starts equal to the accent and is replaced by the toolbar theme's
        // secondary color, derived from the accent, when that theme exists.
        secondaryColor = accentColor;

        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), accentColor);
        }

        ImageView imageView;
        TextView textView;

        // The accent goes on the transport buttons and on the title and time text; the secondary
        // color goes on the shuffle and repeat indicators, which updateShuffleButton and
        // updateRepeatButton retint by mode later.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /* Sets text of the view displaying the total playback time of the audio item. */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /* Starts playback of the audio track at index itemIndex. */
    private void playTrackAt(int itemIndex) {
        // The playlist's current index is set before the service is told to play, so the list
        // highlights the right row even before the service reports back.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // playlistView must already exist. The item is read through the adapter, and a missing
        // adapter or a null item from it means nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem currentItem = (adapter != null) ? adapter.getItem(itemIndex) : null;

        if (currentItem != null) {
            if (audioService != null) {
                // The service receives this activity's playlist, replacing whatever it held, with
                // retries and index reset cleared before the play intent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResetIndex(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX,
                    itemIndex);

                startService(playIntent);

                titleView = null; // Make sure current title gets loaded
                // Without a live connection a bind is requested with the same intent;
                // audioConnection then refreshes the controls once it connects.
                if (serviceBound) {
                    refreshPlayerUi();
                } else {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /* Sets text of the view displaying the current playback time of the audio item. */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * @return Analytics event name.
     */
    private static String getEventName() {
        return "audio_event";
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts; unknown types throw rather
        // than return a name.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /* Sets text of the view displaying the title of the audio item, also saving it to statusText */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle; // Store string for instance state

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // afterwards. The result comes back as an expanded or error broadcast, either of which
        // stops the spinner started at the end.
        Intent expandPlaylist = new Intent(Audio466170_PlaylistManager.ACTION_EXPAND,
            null, this.getApplicationContext(), Audio466170_PlaylistManager.class);

        // A blank playlist with this activity's id, source, current modes and owner class is
        // registered with the manager before the intent is sent, so the expansion starts from it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio466170/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio466170_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource IDs the playlist manager uses to expand the playlist
        expandPlaylist.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
            R.array.Audio466170_track_files);
        expandPlaylist.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
            R.array.Audio466170_track_titles);
        expandPlaylist.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
            R.array.Audio466170_track_descriptions);
        expandPlaylist.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
            R.array.Audio466170_track_types);
        expandPlaylist.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
            "Audio466170_playlist.json");
        expandPlaylist.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandPlaylist);

        startRefreshSpin();
    }

    /**
     * Gives the current playlist to the list, restores the saved scroll position, then runs any
     * pending auto start once a service is available.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Use existing adapter if possible
        if (playlistView.getAdapter() == null) {
            // The adapter receives this activity as context, click listener and context menu
            // listener.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Handle any pending auto start
        if ((playlist != null) && (audioService != null)) {
            boolean playingThisPlaylist;
            // An explicit AutoPlayTrack index is tried first and cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Playback only starts when the service is stopped, or paused on another playlist,
                // so a track that is playing, or one this playlist has paused, is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending auto start there is nothing more to do; with one, track 0 is
                // tried under the same rule and the flag is cleared.
                if (!autoStartPending) {
                    return;
                }

                playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            }

            autoStartPending = false;
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity's own
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved repeat mode, or else the playlist's or audio player's repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks are only reached if the preferences object is null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saved shuffle mode, or else the playlist's or audio player's shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, getSavedShuffleMode gives SEQUENTIAL when nothing is stored, so the
        // fallbacks below apply only without preferences.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Previously saved repeat mode, if we have one.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return (prefs == null) ? null : Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Previously saved shuffle mode, if we have one.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        return (prefs == null) ? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Restores the saved scroll position of the playlist.
     */
    private void restoreScrollPosition() {
        // Reads the listIndex written by saveScrollState, defaulting to the top of the list when
        // none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the index of the first completely visible item in playlistView, along with the
     * player state and current track.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no item is completely visible, is stored as 0 so the list
            // restores to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, this activity has a playlist, and that playlist
        // matches the one the service holds.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // With Android API 23 and higher, we must have a special permission to update
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only a phone type of NONE
        // counts as none.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * @return true if external storage is mounted for read/write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void stopRefreshSpin() {
        // refreshSpinning is cleared even when the item is missing, so a later menu creation does
        // not restart the spin.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Sets up the player controls to match the state of the audio service.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again each time, because onStop clears it; without a seek bar
        // nothing else here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or one playing another playlist, the controls go to an idle state:
            // disabled bar at 0, play shown, 0:00 times, the no track title, no blink, and a
            // redrawn list.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Before the player is prepared the bar is enabled but left at 0 with its maximum
                // unchanged.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it reads
                    // no track, so text set earlier by a broadcast is kept.
                    if ((titleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekProgress = audioService.getPosition();
                    String currentSeekTime;
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        currentSeekTime = TimeFormatter.format(seekProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentSeekTime = "0:00";
                    }

                    setCurrentTime(currentSeekTime);

                    int durationMillisecs = audioService.getDuration();
                    String durationSeekTime = "0:00";
                    // A duration of -1 leaves the total at 0:00.
                    if (durationMillisecs != -1) {
                        durationSeekTime = TimeFormatter.format(durationMillisecs);
                    }

                    setTotalTime(durationSeekTime);

                    // Starts the once-a-second progressUpdater loop only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: the service seeks only while it plays this playlist, but
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylistToFile() {
        // Registers the current playlist with the manager and asks it to write
        // Audio466170_playlist.json, the same file loadPlaylistWithMaxAge reads and expandPlaylist
        // saves to.
        Intent saveIntent = new Intent(Audio466170_PlaylistManager.ACTION_SAVE,
            null, this, Audio466170_PlaylistManager.class);
        saveIntent.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
            "Audio466170_playlist.json");

        Audio466170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /* Stops the blinking of the current time view and leaves it visible. */
    private void stopTimeBlink() {
        // Called whenever playback is not paused.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Starts blinking the current time view, unless it is already blinking. */
    private void startTimeBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                // The blinker's task is posted directly on its handler after its interval, and the
                // running flag keeps a second call from posting it again.
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * This method is called each time an item in the playlist is clicked.
     */
    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative indices are ignored; any other index is passed to playTrackAt.
        if (itemIndex < 0) {
            return;
        }

        this.playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /* Creates the context menu for a playlist item. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses its group id as the action and the item index as its item id, which
        // onContextItemSelected reads back; groups 1 to 3 also become the permission request
        // codes.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem currentItem = playlist.getItem(itemIndex);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices without telephony, matching the refusal in
            // setAsRingtoneOrSound.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            // Request code 50 is the write settings screen opened by requestWriteSettingsAndSet.
            // If the permission is now held and a request is pending, it continues with the
            // storage check; if not, the request is dropped.
            case 50: { // Returned from the write settings screen
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this activity's playlist and plays its current index, or
            // index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX,
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist, previous and next only move this
                // playlist's current index and redraw the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles: sequential becomes shuffle and any other mode
                // becomes sequential, each with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleText = "";
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, shuffleText);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The item id carries the playlist index and the group id the action; an id of -1 is left
        // to the base class.
        if (itemId != -1) {
            int itemGroupId = menuItem.getGroupId();

            // Group 6 is "Track Info"
            if (itemGroupId != 6) {
                switch (itemGroupId) {
                    case 1: {
                        if (canSetRingtone) {
                            // Setting a sound needs the write settings permission first and
                            // storage second; without the first, the user is sent to the system
                            // screen and the flow resumes in onActivityResult.
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, itemId);
                            } else {
                                requestWriteSettingsAndSet(1, itemId);
                            }
                        }

                        break;
                    }

                    case 2: {
                        if (canSetNotificationSound) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, itemId);
                            } else {
                                requestWriteSettingsAndSet(2, itemId);
                            }
                        }

                        break;
                    }

                    case 3: {
                        if (canSetAlarmSound) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, itemId);
                            } else {
                                requestWriteSettingsAndSet(3, itemId);
                            }
                        }
                        break;
                    }

                    case 4: {
                        if (canShare) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    // The share text comes from buildTrackLabel for the chosen
                                    // item, falling back to the activity title when it is empty.
                                    String shareMessage = buildTrackLabel(selectedItem);
                                    if (shareMessage.length() == 0) {
                                        String data = ActivityTitles.getTitle(this, activityIndex);
                                        shareMessage = this.getString(R.string.listening_to, data);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }

                        break;
                    }

                    // Download and play applies only to remote items that are not streams. The
                    // play request, with a second PendingIntent that reloads the playlist, is
                    // wrapped in a PendingIntent and given to the download as its autoplay intent.
                    case 11: { // Download and play
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next, so
                                // the play and load PendingIntents are kept apart.
                                int requestCode = RequestCodes.next();
                                String title = selectedItem.title;
                                Intent playbackIntent = new Intent(AudioService.ACTION_PLAY,
                                    null, this, AudioService.class);
                                playbackIntent.putExtra(AudioService.EXTRA_TRACK_INDEX,
                                    itemId);
                                playbackIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE,
                                    0);
                                playbackIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                                playbackIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio466170_PlaylistManager.getPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playbackIntent.putExtra(AudioService.EXTRA_TITLE,
                                        title);
                                }
                                Intent loadIntent = Audio466170_PlaylistManager.createLoadIntent(this,
                                    "Audio466170_playlist.json");
                                playbackIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playbackIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes as a DOWNLOAD intent to AudioCacheService with
                                    // the autoplay flag and intent.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.path, false, true, autoplayIntent);
                                    } else {
                                        Intent batchDownload = new Intent("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);

                                        batchDownload.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selectedItem.path);
                                        batchDownload.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                        batchDownload.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

                                        this.startService(batchDownload);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    case 12: { // Download
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isStream()) {
                                // Download without play: a DOWNLOAD intent with autoplay false
                                // when the cache service is not bound, a direct call when it is.
                                if (cacheService == null) {
                                    Intent batchDownload = new Intent("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                    batchDownload.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selectedItem.path);
                                    batchDownload.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

                                    this.startService(batchDownload);
                                } else {
                                    cacheService.downloadItem(selectedItem.path);
                                }
                            }
                        }

                        break;
                    }

                    case 13: { // Cancel download
                        // Cancelling needs a bound cache service and is sent only for items that
                        // are queued or downloading; FileDownloader gets the path, the current
                        // time and the cache file name.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String path = selectedItem.path;
                                if ((cacheService.cache != null) && (path != null) && (path.length() > 0)) {
                                    CacheItem.CacheState state = cacheService.cache.getState(path);
                                    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                        Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL,
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            path);
                                        cancelIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                        cancelIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }

                        break;
                    }

                    // Groups 14 and 15 both play the chosen item.
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);

                        getEventName();
                        getActivityTitleForAnalytics();

                        break;
                    }

                    case 16: { // Pause
                        // Pause and stop act only when this playlist is the one playing and the
                        // chosen item is its current one.
                        if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setResetIndex(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }

                        break;
                    }

                    case 17: { // Stop
                        if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setResetIndex(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }

                        break;
                    }

                    case 18: { // Rewind to start
                        // Rewind seeks the service to 0 only for the current item of the playing
                        // playlist, also resetting its saved progress; any other item only has its
                        // saved progress reset. The list is redrawn when either happened.
                        if ((audioService != null) && (playlist != null)) {
                            boolean seeked = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setResetIndex(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                                }
                                seeked = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                                seeked = true;
                            }

                            if (seeked) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    case 19: { // Delete downloaded file
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // Deleting goes straight to the cache service when bound,
                                // otherwise as a DELETE intent to AudioCacheService.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                    deleteIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selectedItem.path);

                                    this.startService(deleteIntent);
                                } else {
                                    cacheService.deleteItem(selectedItem.path);
                                }
                            }
                        }

                        break;
                    }

                    // Groups not handled here fall through to the base class.
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            } else {
                // Display the track info dialog
                if (playlist != null) {
                    // Track info records the item and opens loading dialog 3; onPrepareDialog
                    // starts the lookup, and showTrackInfo swaps in dialog 2 when metadata
                    // returns.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services are received through this manager; onStart registers
        // and onStop unregisters the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466170_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
        // from the layout instead of replacing it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is used without a null check, so the layout must contain the recycler view.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Determine our index in the activity class list
        if (activityIndex == -1) {
            // Example: for class Audio466170 in package p, the entry Audio466170 in the array
            // matches p.Audio466170 and gives its position; no match leaves the index at -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (className.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean restartListening = false;
        // Restores dialog text, title, and refresh flags from the bundle; a saved pending info
        // item marks the lookup as interrupted by the recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restartListening = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Example: an intent with AutoPlayTrack 2 will try to play track 2 once ready;
            // fromNotification true suppresses the plain auto start of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto start only on a fresh launch that did not come from a notification
        autoStartPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is saving or expanding, no new load is started; the spinner is shown
        // if it is expanding, and the manager's broadcast delivers the playlist later.
        if (!Audio466170_PlaylistManager.isSavingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A track info dialog or a pending info request means this is a recreation after a
                // configuration change, so a max age of zero asks for the saved playlist whatever
                // its age; otherwise one day is the oldest
                // saved copy that will be accepted.
                boolean configChanged = (showingTrackInfo || restartListening);
                long maxAge = configChanged ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that is not expandable is built right away from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio466170/playlist_0";
                builder.mode = Playlist.PlaylistBuilder.BuilderMode.DEFAULT;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio466170_track_files);
                String[] titles = res.getStringArray(R.array.Audio466170_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio466170_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio466170_track_types);

                builder.setTracks(files, titles, descriptions, types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // The service may not be bound yet; audioConnection then handles any auto start
                // when it connects.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start sets these flags here; after recreation the saved values from
                // the bundle stand.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio466170_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Let the volume keys control music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The WindowManager is fetched from the system service, so its display rotation is known
        // from the start.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady passes a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info; OK or cancel clear showingTrackInfo so the saved state no
            // longer says it is open.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }

            case 3: { // Create the loading dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling while a lookup runs cancels the task and discards the request;
                // removeDialog drops the dialog so the next showDialog(3) builds and prepares it
                // again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareIcon the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only while needRefreshAction is true; a spin requested before
        // the item existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and its references dropped before the activity is
        // destroyed, together with the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track when the index is valid, otherwise toasts that
                // there is none.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Refresh saves the scroll position first, so refreshPlaylistView can return to it
            // when the expanded playlist arrives.
            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.share: {
                String shareText = "";

                // Prefer the now playing text, otherwise use the playlist's current item
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                        && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWeb()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.path;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = this.buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String data = ActivityTitles.getTitle(this, activityIndex);
                    shareText = this.getString(R.string.listening_to, data);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the base class also receives these items.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items are passed to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the scroll position for restoreScrollPosition on the next list
        // refresh.
        saveScrollState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info row, for artist, album, year, listener statistics and description, shows its
        // heading, divider and text only when its text is non-empty; otherwise all three views are
        // hidden.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the no-title string.
                    titleTextView.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View lineLayout;
                TextView infoTextView;
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                lineLayout = trackInfoView.findViewById(R.id.artist_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineLayout = trackInfoView.findViewById(R.id.album_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineLayout = trackInfoView.findViewById(R.id.year_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineLayout = trackInfoView.findViewById(R.id.description_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.VISIBLE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineLayout != null) {
                        lineLayout.setVisibility(View.GONE);
                    }

                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3, the loading dialog, starts the metadata lookup for
            // pendingInfoItem.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // For stream items, a path isHtmlChanged reports as changed is fetched by
                // RemoteInfoTask; otherwise empty metadata is shown straight away.
                if (item.type.isStream()) {
                    // Streams: read the Shoutcast metadata
                    if (isHtmlChanged(item.path)) {
                        pendingInfoItem = item;

                        MetadataCallback metadataCallback = new MetadataCallback() {
                            @Override
                            public final void metadataReturned(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
                        infoTask = task;

                        task.execute(item.path);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;

                    MetadataCallback metadataCallback = new MetadataCallback() {
                        @Override
                        public final void metadataReturned(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Asset items are opened from the app's assets and read by AssetInfoTask;
                    // other files go to ShoutcastInfoTask with their path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataCallback);
                        infoTask = task;

                        try {
                            String pathName = item.path;

                            // Example: folder sounds and path a.mp3 open sounds/a.mp3; a null or
                            // empty folder opens a.mp3.
                            String rootDir = playlist.folder;
                            if ((rootDir != null) && !"".equals(rootDir)) {
                                pathName = rootDir + "/" + pathName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(pathName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(metadataCallback);
                        infoTask = task;

                        task.execute(item.path);
                    }
                }
            } else {
                // With no pending item the loading dialog is removed and the lookup state cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            pendingInfoItem = null;
                            infoTask = null;
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this activity's storage requests; a denial does nothing, and other
        // codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's status decides the action; statuses other than EXPANDED and SAVED
            // leave the playlist as it is.
            PlaylistStatus status = Audio466170_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Only a saved playlist is reloaded on restart, and only if it is at most one day
                // old; an expanded one is expanded again instead.
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup still running is saved so onCreate can tell that the recreation interrupted it.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBadHtml", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure audio service is running and bind to it
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so another onStart before the connection
            // arrives does not bind again.
            bindRequested = true;

            Intent createIntent = new Intent("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                null, this, AudioService.class);
            createIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(createIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when missing and removed in onStop, so a start never
        // registers one twice.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_ERROR);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
            iFilter.addAction(SetRingtoneService.ACTION_ERROR);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            iFilter.addAction(Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            iFilter.addAction(Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            iFilter.addAction(Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            iFilter.addAction(Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Refreshes the controls with what is known now; audioConnection refreshes again once the
        // service is bound.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is still loading or expanding it.
        if (playlistExpandable && !Audio466170_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancel existing task, if any
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so onStart binds again next time; a bind still pending is
        // unbound too.
        if (serviceBound || bindRequested) {
            // Unbinding covers a bind still pending as well as a live one, and clears both flags
            // so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next refresh finds them again.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     * @param swatch The swatch color, or -1 if none.
     * @param secondary The color to base the control colors on.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int secondary) {
        // A swatch of -1 leaves the controls' background as it was; the secondary color is passed
        // on to applyThemeColors, where -1 means the toolbar theme's color.
        if (swatch != -1) {
            themeColor = swatch;

            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(themeColor);
            }
        }

        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A SetRingtoneService broadcast receiver instance.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SetRingtoneService.ACTION_RINGTONE_SET.equals(action)) {
            } else if (SetRingtoneService.ACTION_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this one with the
     * current modes, not loaded starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED
                .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided against the playlist held before the loaded one is
                // adopted, and requires a service whose playlist is missing or matches it.
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Modes are read before playlist is replaced, so the saved or previous modes carry
                // over to the loaded copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio466170_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist is written back to the file at once.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
                return;
            }

            if (Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED
                .equals(action)) {
                // When no saved playlist could be loaded, it is built by expansion instead.
                expandPlaylist();
                return;
            }

            if (Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED
                .equals(action)) {
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio466170_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpin();
                return;
            }

            // Only error broadcasts reach the status check; saved broadcasts need no action here.
            if (!Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED
                .equals(action)
                && Audio466170_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR
                .equals(action)) {
                String statusName = intent.getStringExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS);
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* Updates the player controls when the audio service broadcasts a change. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so the controls
            // describe this playlist only.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                String playerStateName = intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    // Preparing shows the pause button, the new title and a zeroed position, and
                    // stops any blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped zeroes the position, shows play, and blanks the title unless it
                    // already reads no track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlayerUi also restarts the once-a-second progress loop.
                    case Playing: {
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The list is redrawn after each state change so row states follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position broadcasts move the bar and time; a missing extra reads as 0.
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int currentMsec = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(currentMsec);

                    setCurrentTime(TimeFormatter.format(currentMsec));
                }
                return;
            }

            if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Empty text means no track; non-empty text while stopped is blanked if a title
                // other than no track is shown.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Track changed broadcasts need no action here; an error replaces the title with its
            // message when one is given.
            if (!AudioService.BROADCAST_TRACK_CHANGED.equals(action)
                && AudioService.BROADCAST_ERROR.equals(action)) {
                String errorText = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on disk and the
     * state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services from its background thread.
         */
        Audio466170 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // Without a playlist or a bound cache service nothing is synced and the result is
            // false.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only mounts count as available, as well as read-write ones.
                boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean canDownload = ConnectionUtils.canDownload();

                // With the audio service, each item's cached flag and state are checked against
                // the disk and the playing item; without it only the disk check below is done.
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist plays, the current item is AudioItem.empty() and
                    // isPlayingList is false, so the playing-state step further down is skipped.
                    if (isPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    modified = false;
                    for (int listIndex = 0; (listIndex < itemCount) && !this.isCancelled(); listIndex++) {
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item != null) {
                            String sourceName = item.path;

                            boolean itemsMatch;
                            // Paths are normalized and compared ignoring case; a null path on
                            // either side is no match.
                            if ((currentItem != null) && (item.path != null) && (currentItem.path != null)) {
                                itemsMatch = AudioItem.normalizeUri(item.path)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.path));
                            } else {
                                itemsMatch = false;
                            }

                            if (activity.cacheService.containsItem(sourceName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceName);
                                // Example: an item flagged cached whose file is gone, or whose
                                // media is unmounted, loses the flag; one in DOWNLOADED state
                                // whose file exists gains it, otherwise it returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(mediaAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(sourceName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(sourceName, true);
                                    } else {
                                        activity.cacheService.setItemState(sourceName, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote items that are not streams start downloading when
                                // downloading is allowed; items still marked playing or streaming
                                // that are not the current item of the playing list become
                                // STOPPED.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isStream()) {
                                        activity.cacheService.downloadItem(item.path);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isPlayingList || !itemsMatch)) {
                                    activity.cacheService.setItemState(sourceName, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The matching item gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it as it is.
                            if (isPlayingList && itemsMatch) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(sourceName, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    modified = false;
                    // Without the audio service, only the disk checks run for each item.
                    for (int listIndex = 0; (listIndex < itemCount) && !this.isCancelled(); listIndex++) {
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item != null) {
                            String sourceName = item.path;
                            if (activity.cacheService.containsItem(sourceName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceName);
                                if (cacheItem.cached) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(sourceName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(sourceName, true);
                                    } else {
                                        activity.cacheService.setItemState(sourceName, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }

            // modified tells onPostExecute whether the list must be redrawn.
            return modified;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean modified = (Boolean) result;
            // Redraws only when something changed, the task was not cancelled and the list view
            // exists.
            if (!isCancelled() && modified && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
