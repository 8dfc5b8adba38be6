/*
 * Runs playlist work on a background worker: loading a saved playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. Each request
 * arrives as an intent with an ACTION_ value and its results go out as local broadcasts. Progress
 * is tracked in a PlaylistStatus that is both kept in a field and written to private shared
 * preferences, so other components can query it through the static helpers. The loaded or expanded
 * playlist is held in a static field that callers read and write through getCurrentPlaylist and
 * setCurrentPlaylist.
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

/**
 * Loads, expands and saves the playlist.
 */
public class Audio20967_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread, and all three read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static final String ACTION_LOAD = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFS_NAME = "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	public Audio20967_PlaylistManager() 
	{
		super("Audio20967_PlaylistManager");
	}
	
	/**
	 * Helper method to create an intent to load the current playlist.
	 * @param context The context the intent is created for.
	 * @param filename The filename of the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// create the intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio20967_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a playlist file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * lack the "Audio20967." part.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored string is always written by setStatus from status.name(), so valueOf maps it
		// back to the same constant; with no stored value the result stays UNKNOWN.
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// An expansion counts as loading, and isSaving below also counts it as saving, since an
		// expand request may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// cancel a load / expand operation that is still in progress
		if ( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) )
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	
		if ( playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()) )
			playlistBuilder.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// check for the cancel action
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if ( playlistFile != null ) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if ( playlistBuilder != null ) playlistBuilder.cancel();
			stopSelf();
		}
		
		// The cancel intent still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if ( intent == null ) return;
		
		// check which action we were asked to perform
		String action = intent.getAction();	
		if ( ACTION_LOAD.equals(action) )
		{
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no max-age extra, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ( fileName == null || "".equals(fileName) )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// Checked after loading so that a cancel arriving mid-load reports CANCELLED_LOADING
			// instead of a result.
			if ( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if ( playlist != null ) 
			{
				// broadcast that the playlist was loaded
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers calling getCurrentPlaylist already see the
				// new playlist.
				currentPlaylist = playlist;
				doneIntent.putExtra(EXTRA_FILENAME, fileName);
				doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(doneIntent);
			}
			else
			{
				// failed to load
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure without
				// throwing.
				doneIntent.putExtra(EXTRA_STATUS, status.name());
				doneIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(doneIntent);
			}
		}
		else if ( ACTION_EXPAND.equals(action) )
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Copied into a local so a setCurrentPlaylist call from another thread cannot swap the
			// playlist partway through expansion.
			Playlist currentPlaylist = Audio20967_PlaylistManager.currentPlaylist;
			if ( currentPlaylist != null ) 
			{
				String playlistId = currentPlaylist.id;
				Playlist playlist = null;
				// Missing resource ids default to 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still honours the extra, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if ( currentPlaylist != null )
				{
					Resources res = getResources();
					if ( res != null )
					{
						// create the playlist expander for the current playlist
						playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if ( playlistBuilder != null )
						{
							// use the same details as the current playlist
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							playlistBuilder.description = currentPlaylist.description;
							playlistBuilder.artwork = currentPlaylist.artwork;
							playlistBuilder.author = currentPlaylist.author;
							playlistBuilder.category = currentPlaylist.category;
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			
				// did the user cancel?
				if ( playlistBuilder != null && playlistBuilder.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if ( playlist != null )
				{
					// notify the audio service
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					// broadcast that the playlist groups were expanded and added to the playlist
					if ( playlist != null ) 
					{
						Intent builtIntent = new Intent();
						builtIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						builtIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one as the shared current
						// playlist.
						Audio20967_PlaylistManager.currentPlaylist = playlist;
						builtIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(builtIntent);
					}
					
					// save the expanded playlist if requested
					if ( save )
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ( ACTION_SAVE.equals(action) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist or no usable filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(Audio20967_PlaylistManager.currentPlaylist, filename);
		}
		else if ( ACTION_CANCEL.equals(action) )
		{
			// do nothing for cancel
		}
	}

	/**
	 * Loads the playlist from the specified filename
	 * @param fileName The filename of the playlist.
	 * @param maxAge The maximum age in milliseconds; 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;

		// create the playlist loader and load the playlist
		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null )
		{
			try 
			{
				// The time is taken before loading so the age is measured from when the request
				// started. For example, with maxAge 86,400,000 and a file timestamp 90,000,000 ms
				// before now, age exceeds maxAge and the result is STALE.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// Returning here leaves the status as LOADING; the caller checks for cancellation
				// itself.
				if ( playlistFile.isCancelled() || playlistFile.hasFailed() ) return null;
				
				// check the age of the playlist
				long age = now - playlistFile.timestamp;
				// A negative age means a timestamp later than now; it is also treated as stale
				// when an age limit is set.
				if ( maxAge > 0 && (age < 0 || age > maxAge) )
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistFile.getPlaylist(this);
				// FRESH is stored before the audio service is notified.
				setStatus(PlaylistStatus.FRESH);
				
				// notify the audio service
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch(FileNotFoundException e)
			{
				// Caught before IOException, which FileNotFoundException extends, so a missing
				// file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// return the playlist
		return playlist;
	}
	
	/**
	 * Saves the playlist to a file with the specified name
	 * @param fileName The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the error report at the end.
		if ( playlist != null && fileName != null && !"".equals(fileName) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reassigning playlistFile is what lets onDestroy tell a running save apart from a
			// load by checking the SAVING status.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile != null )
			{
				try 
				{
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast that the playlist file was saved
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saveIntent);
					// Returning here is the only way to avoid the error report below, so an
					// IOException also ends in ERROR_SAVING.
					return;
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		// something went wrong saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is what broadcastError and the not-loaded broadcast report, so status must be
		// set before either is sent.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after, from any
				// thread in the app, sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast the error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, for example CANCELLED_EXPANDING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must allow for either
		// extra being absent.
		if ( filename != null ) intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null ) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
