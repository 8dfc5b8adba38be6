/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a status saved in SharedPreferences and as local broadcasts.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist and, on success,
 * replaces the static currentPlaylist; EXPAND rebuilds currentPlaylist with tracks from four
 * string-array resources and may chain into savePlaylist; SAVE writes currentPlaylist to a file.
 * Other components read progress through readStatus and the is* helpers without binding to the
 * service. A CANCEL intent is handled in onStartCommand on the main thread, where it flags
 * cancellation and cancels the live loader or expander while a request may still be running.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20970_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so setStatus must run before them. It is volatile
	 * because onDestroy reads it on the main thread while onHandleIntent writes it on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save; onStartCommand and onDestroy read it from the main thread to
	 * cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	// Playlist last loaded or expanded, shared across service instances
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Every action and broadcast name used below begins with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {return "com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.";}
	
	public Audio20970_PlaylistManager() {
		super("Audio20970_PlaylistManager");
	}
	
	/**
	 * With a max age of zero, loadPlaylist skips the age check; an intent without this extra gets
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.LOAD", null, ctx, Audio20970_PlaylistManager.class);
		i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero accepts the stored copy regardless of its age.
		i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the stored copy
	 * is young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING in place if the loader failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long ifNewerThan) {
		// Stored in the field before load starts so that a CANCEL arriving mid-load can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before load so the time spent loading doesn't count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(Audio20970_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with ifNewerThan of 86400000 and a copy saved two days ago, age is
					// 172800000, so the status becomes STALE and null is returned. A timestamp in
					// the future gives a negative age and is also treated as stale unless
					// ifNewerThan is zero or less.
					long age = now - loader.timestamp;
					if (ifNewerThan <= 0 || (age >= 0 && age <= ifNewerThan)) {
						playlist = loader.getPlaylist(Audio20970_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sets
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * Lets other code supply the playlist that EXPAND and SAVE act on without running a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success the early return skips that error path; an IOException falls through
	 * to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy see the save, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(Audio20970_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that matches no constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when they are
	 * non-null, so receivers must allow either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist (possibly null)
	 */
	static Playlist getCurrentPlaylist() {return Audio20970_PlaylistManager.currentPlaylist;}
	/**
	 * These helpers read the persisted status, not the field, so they work from any context
	 * whether or not the service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is cancelled only when no save is in progress, so a save is not cut short; an
	 * expander is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day in milliseconds.
				long ifNewerThan = intent.getLongExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, ifNewerThan);
					// Cancellation is checked after loadPlaylist returns, so a cancel outranks any
					// playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
					    		final Intent promptIntent = new Intent();
					    		promptIntent.setAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    		promptIntent.addCategory("android.intent.category.DEFAULT");
					    		// currentPlaylist changes only on a successful load; a failed load
					    		// keeps the previous playlist.
					    		currentPlaylist = playlist;
					    		promptIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
					    		promptIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    		broadcastManager.sendBroadcast(promptIntent);
							}
						} else {
				    		final Intent promptIntent = new Intent();
				    		promptIntent.setAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		promptIntent.addCategory("android.intent.category.DEFAULT");
				    		// The status sent here is whatever loadPlaylist left: STALE,
				    		// NOT_FOUND, ERROR_LOADING or still LOADING.
				    		promptIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS", status.name());
				    		promptIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
				    		broadcastManager.sendBroadcast(promptIntent);
						}
					}
				} else {
		    		// Nothing passed for filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it reports ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String pid = playlist.id;
					// Each of these four ids must name a string-array resource, because
					// getStringArray is called on all of them.
					int filesResId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String save = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has already been reported.
					boolean doSave = !"".equals(save) && intent.getBooleanExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Resources resources = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] types = resources.getStringArray(typesResId);
								// Copying the metadata lets the rebuilt playlist keep the original
								// description, artwork, author and category along with its id and
								// name.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								playlist = expander.addTracks(files, titles, descrs, types).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}
					// A cancelled expander wins over any result that build produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
				    		final Intent promptIntent = new Intent();
				    		promptIntent.setAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		promptIntent.addCategory("android.intent.category.DEFAULT");
				    		// Replacing currentPlaylist means a later SAVE writes the expanded
				    		// version.
				    		currentPlaylist = playlist;
				    		promptIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		broadcastManager.sendBroadcast(promptIntent);
						}
						// The save runs only after AudioService and the PLAYLIST_EXPANDED
						// listeners have been told about the new playlist.
						if (doSave) {
							savePlaylist(playlist, save);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, so the status reads
				// SAVING during the write either way.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts at once
	 * even while onHandleIntent is busy with an earlier request. The CANCEL intent is still passed
	 * to super, which queues it for onHandleIntent, where its branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Setting the state directly makes loader.isCancelled true, which the load and
				// cancel checks in onHandleIntent then pick up.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
