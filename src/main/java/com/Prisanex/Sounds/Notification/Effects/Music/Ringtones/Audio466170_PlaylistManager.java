/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves it back to a file. Each
 * step records a PlaylistStatus in the volatile field and in private SharedPreferences, so the
 * static helpers can query progress from any ContextWrapper without a service instance. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist becomes the static currentPlaylist, which expanding and saving then work on. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the running loader and
 * expander.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander;
import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander.BuilderMode;
import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistLoader.LoaderMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466170_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. It is replaced after a successful load
	 * or expand, and it is the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by load and save and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile. A save replaces whatever loader was held before with one
	 * built from the playlist.
	 */
	private  volatile Playlist.PlaylistLoader loader;
	private  volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared within this instance, so later load and expand
	 * intents handled by the same instance report cancellation; a new instance starts at false.
	 */
	private volatile  boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last status written to preferences. broadcastError and the NOT_LOADED broadcast
	 * send its name, and onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio466170_PlaylistManager() {
		super("Audio466170_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in load, whereas a LOAD intent without this
	 * extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio466170_PlaylistManager.class);
		intent.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(Audio466170_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns the loaded playlist, or null when loading failed, was cancelled or found a file
	 * older than maxAgeMillis. Each failure sets its own status except cancellation, which
	 * onHandleIntent turns into CANCELLED_LOADING. The clock is read before loading, so age is
	 * measured from when loading started.
	 */
	private Playlist load(String filename, long maxAgeMillis){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){

			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (this.loader.isCancelled() || (this.loader.mode == LoaderMode.FAILED)) {
                    if (this.loader.mode == LoaderMode.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

				// Example with a one-day limit of 86,400,000: a timestamp two days old gives
				// 172,800,000, which is over the limit, so the result is STALE and null. A
				// timestamp in the future gives a negative age and is also STALE, and a limit of 0
				// or below skips the check.
				long millisAgo = now - loader.timestamp;
				if(maxAgeMillis > 0 && (millisAgo < 0 || millisAgo > maxAgeMillis)){
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Reads the persisted status, so it works from any component while no service is running; with
	 * no stored value it yields UNKNOWN. Mode 0 is MODE_PRIVATE.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_NAME, 0);
		if(settings!= null){
			if(settings.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)){
				status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Saving needs a non-null playlist and a non-empty filename. Otherwise, as on an IOException,
	 * it ends with ERROR_SAVING and an error broadcast carrying the filename; on success it sets
	 * SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void save(Playlist playlist, String filename){
		boolean error = true;
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader running instead of marking it
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null){
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if(error){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows. Callers must set the status before broadcastError, because that method sends the
	 * field's name.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		putStatus(PLAYLIST_MANAGER_PREFERENCE_STATUS, status);
	}
	
	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
		
	}
	
	private void putStatus(String key, PlaylistStatus value){
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_NAME, 0);
		if(settings!= null){
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null filename or playlist id is left out of the intent, while the status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
		
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * These helpers compare only the persisted status, so a status left in preferences by a
	 * service that stopped mid-work still counts.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, which is set before any intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled unless a save is in progress. The expander
		// is cancelled in the same pending or running states.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.mode == LoaderMode.PENDING || loader.mode == LoaderMode.RUNNING) ){
			loader.mode = LoaderMode.CANCELLED;
		}
		if(expander != null && (expander.mode == BuilderMode.PENDING || expander.mode == BuilderMode.RUNNING)){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = 
						intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {					
					Playlist playlist = load(filename, maxAgeMillis);
					// Cancellation outranks the result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING if the flag, the loader or the expander shows
					// cancellation.
					if(cancelled  || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null){							
							Intent localIntent = null;
							if(playlist != null){
								localIntent = new Intent();
								localIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							} 
						} else {							
							// A null result that was not cancelled is reported as NOT_LOADED with
							// the status load left, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;

				// Expanding needs a current playlist from an earlier load or expand; without one
				// it ends with ERROR_EXPANDING and an error broadcast with no ids.
				if(oldPlaylist != null){
					String playlistId = oldPlaylist.id;
					int filesResId  = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0); 
					int titlesResId  = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0); 
					int descriptionsResId  = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int trackTypesResId  = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A missing filename passes the empty-string check, so with the flag set, save
					// is still called and ends with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null){
						
						Resources resources = getResources();
						if(resources != null){
					
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							
							if(expander != null){
							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								// The expander starts from the old playlist's items, current index,
								// properties and flags, and the resource arrays are appended to them.
								expander.tracks = oldPlaylist.items;
								expander.position = oldPlaylist.getCurrentIndex();
								expander.options = oldPlaylist.properties;
								expander.flags = oldPlaylist.flags;
								playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					
					// A cancel during building is checked before the result, so a built playlist
					// is discarded and the old playlist's id is reported.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, and currentPlaylist is
						// replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);
						Intent localIntent = null;
						if(playlist != null){
							localIntent = new Intent();
							localIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// The save runs only after currentPlaylist is replaced and the EXPANDED
						// broadcast is sent, and it writes the expanded playlist.
						if(saveAfterExpanding){
							save(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last load or expand left in currentPlaylist; a null playlist
				// gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				save(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));        
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still being handled. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it. stopSelf leads to onDestroy, which cancels once more.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(loader != null){
				loader.mode = LoaderMode.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returned by getPrefix for callers outside this class.
	 */
	public static final String PLAYLIST_MANAGER_PREFIX = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_PREFERENCE_NAME = 
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name, in the preference file named above.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS =  "STATUS";

	/**
	 * Read from LOAD, EXPAND and SAVE intents and sent with the LOADED, NOT_LOADED, SAVED and
	 * error broadcasts.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
			
	
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";

	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";

	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
					"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
					"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
	
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.broadcast.PLAYLIST_LOADED";
			
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.broadcast.ERROR";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.broadcast.PLAYLIST_SAVED";
			
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			
	
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The action selects the branch in onHandleIntent. CANCEL is private and takes effect only in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.Audio466170.PlaylistManager.action.CANCEL";

}
