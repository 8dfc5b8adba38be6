/*
 * Activity that lists a playlist with player controls and drives three services: a shared playback
 * service, a cache service and a playlist manager. It talks to them through bound connections,
 * intents and local broadcasts. onCreate builds the list or asks the manager for it, onStart binds
 * both services and registers the two receivers, and onStop undoes all of that. The service,
 * receiver and cached-view fields are therefore only reliable between those calls. Playback
 * changes return as broadcasts that update the seek bar, title and buttons, while a background
 * task reconciles each row's cache state. Each row's context menu leads to the track-info dialogs
 * (progress dialog 3, then info dialog 2), ringtone setting behind permission requests, sharing
 * and cache actions.
 */
package com.mivorio.dev27966.app215569;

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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter's click and context-menu interfaces are implemented here, so rows call back into
 * onTrackSelected and onCreateTrackContextMenu, and the control buttons call back into onClick.
 */
public class Audio20970 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so all instances share one resolver. isParentReachable asks it about the "material"
	 * key.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing,
	 * compared with the no_track string to decide whether a new title may overwrite it, and saved
	 * under StatusText.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection's onServiceConnected until it disconnects or onStop unbinds.
	 * onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created on every cache connection, and onStop cancels it. The field is null
	 * when no sync has been started since the last stop.
	 */
	private Audio20970.CacheSyncTask cacheTask;
	/**
	 * The content view of dialog 2, replaced each time onCreateDialog builds that dialog.
	 * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description inside dialog 2. It is captured from the live view on
	 * save and reapplied by onPrepareDialog. It is set back to 0 whenever new info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are what dialog 2 displays. The listeners and fillTrackInfo write
	 * them before showDialog(2), and they survive a restart through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog to start the fetch. It is cleared when the fetch ends or is cancelled. If it
	 * is non-null at save time, the fetch is resumed after a restart.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetch currently running, if any. Cancelling the progress dialog and onDestroy both
	 * cancel it with interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so that a write from whatever thread the stream listener runs on is seen by the
	 * isNewHtml check on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources describe a list that the playlist manager must expand. In that
	 * case the list is saved in onStop and reloaded or expanded again in onRestart.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh request made before the menu existed. onCreateOptionsMenu replays it, and
	 * it is saved so a restart replays it too.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be on screen. onPrepareDialog fills the dialog only when this is
	 * set, and it is saved so the dialog reopens after a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the adapter shows. It is null until loading finishes for an expandable list. It may
	 * be replaced by the service's own instance when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * These view references are looked up lazily by the setters when null. onStop drops the title
	 * and seek bar references, so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app-name resource is not resolved yet. onCreate resolves it once, and the share
	 * fallbacks use it.
	 */
	int appIconRes = -1;
	/**
	 * -1 means no storage or write-settings request is pending; pendingRequestTarget holds the
	 * track index of that request.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTarget = -1;
	/**
	 * Created on first use by showToast and reused afterwards.
	 */
	private Toast toast = null;
	/**
	 * Starts at a fixed default until applyToolbarColors sets it from the theme or a swatch. Play,
	 * pause, previous, next and the time and title labels use it, and so do the active indicators.
	 */
	private int primaryColor = -536870913;
	/**
	 * The tint for the shuffle and repeat indicators when they are off. applyToolbarColors derives
	 * it from primaryColor and the toolbar theme.
	 */
	private int tintColor = -536870913;
	/**
	 * Set only when the player service connects. It is cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These four flags gate the matching context-menu entries and their actions. They keep their
	 * initial values, since nothing in this class assigns them again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, share is shown as an always-visible action with its own icon. Otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareOnActionBar = true;
	/**
	 * The blink phase. Each tick shows the label when this is true, then inverts it.
	 */
	private boolean titleVisible = false;
	/**
	 * Created during construction, so it posts to the thread that built the activity. The
	 * track-info paths use it to reach removeDialog and showDialog from there.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means no track was asked for at launch.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, it adopts the service's list when the two describe the same playlist, or hands
	 * this list over when the service has none. It then performs the one-time autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The code that follows checks audioService for null before every use, so a binder
			// whose reference yields null only skips the UI work.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service found paused on this list starts the blinking time label right away, as a
			// Paused broadcast would have done.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Only a missing or empty service playlist is replaced. A different non-empty list
				// belongs to playback started elsewhere and is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Switching to the service's own instance means the list shows the index
						// and state that the service advances.
						playlist = servicePlaylist;
						// startPosition is zeroed and auto-resume turned off, as on every path in
						// this class that hands a list to the service or takes one from it.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had no list or an empty one, so it receives this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// The track asked for at launch is played once, so a later reconnect does not
				// restart playback.
				if (autoPlayTrack >= 0) {
					// As in refreshPlaylistView, a track playing or paused on this list is left as it is.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
			}

			// The indicators follow the stored preferences, so they are redrawn after the list may
			// have been swapped.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference, and
			// serviceBindRequested stays set, so onStop still unbinds and onStart does not bind a
			// second time before that.
			serviceBound = false;
		}
	};

	/**
	 * The cache connection. Once the cache service is reachable, each connect starts a fresh
	 * CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Both cache files are set up before the sync task starts, since the task reads and
			// writes cache items through this service.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Audio20970_cache.dat");
			// With the cache at hand, the rows' cache states are brought in line with the files
			// and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared, so onStart binds again on its next run.
			cacheBound = false;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Until setCurrentTime has looked up the time view, ticks do nothing and the phase
			// does not change.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// titleVisible flips on each tick, so the time label alternates between shown and
				// hidden.
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * This reschedules itself every second only while the service is playing. After a pause or
	 * stop the chain ends, and updatePlayerUi starts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Without a service or a seek bar, the run ends without posting another, and the chain
			// stops.
			if (audioService != null) {
				if (seekBar != null) {
					// -1 is the service's no-position value. Any other value moves the bar and is
					// formatted for the label. For -1 the label reads 0:00.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Each run posts at most one successor, one second later, so the label
						// advances about once a second while playback lasts.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Registered with the local broadcast manager from onStart to onStop, so it handles the
	 * service's broadcasts only while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service is shared by every audio screen. Broadcasts are ignored unless it is
			// playing this screen's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			// A state change resets or restarts the controls according to the new state, then
			// redraws the list.
			if ("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.STATE");
				// Enum.valueOf throws on a null or unknown name, so the STATE extra must always
				// carry the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting. The title comes from the service, the pause button
					// is shown, the blink stops, and the position is zeroed before the first
					// POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					// Stopped also resets the seek bar and the time label through resetSeekBar.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// On stop the title is blanked, unless it already shows the "no track"
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlayerUi reads the duration and position again and starts the
					// one-second progress chain.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					// The blink starts here and lasts until resetTitleBlink runs on a later state
					// change.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// The rows are redrawn after every state change, so they reflect the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra counts as position 0.
					int time = intent.getIntExtra("com.mivorio.dev27966.app215569.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
				return;
			}

			if ("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// Text that arrives after the service stopped is blanked. An empty or missing
					// text becomes the "no track" placeholder instead.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
				return;
			}

			// An error message replaces the title only when one is present. The buttons and the
			// seek bar are left as they are.
			if ("com.mivorio.dev27966.app215569.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's load, expand and error results for this screen's list, from
	 * onStart to onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceWasPlayingCurrent = true;
			// serviceWasPlayingCurrent is worked out before the playlist field is replaced,
			// because afterwards the comparison would be made against the new list. It is false
			// whenever audioService is null. That keeps the audioService calls in the block below
			// from running without a bound service.
			if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceWasPlayingCurrent = false;
				}

				// Repeat and shuffle modes are read from preferences and overwrite the ones stored
				// in the loaded file, so the user's latest toggles win over whatever was saved
				// with the list.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				// The manager hands the list back through a static rather than through the intent.
				// A null leaves the screen unchanged.
				Playlist loaded = Audio20970_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first, so the index and player state carried over
					// from the service are already on the list when the view redraws and the list
					// is saved.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Only the loaded path saves again. The expand request already asks the
					// manager to save after expanding, so the expanded path does not.
					savePlaylist();
					if (serviceWasPlayingCurrent) {
						// When the service had no list, or played one matching the old list, it is
						// pointed at the new instance here as well.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			// No saved list could be loaded, so the list is rebuilt from resources by expansion.
			// The result comes back as PLAYLIST_EXPANDED.
			if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceWasPlayingCurrent = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist expanded = Audio20970_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (serviceWasPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
				return;
			}

			// Only an expand error stops the refresh spinner; save and load errors leave it
			// running.
			if ("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.ERROR".equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS"))) {
				stopRefreshAnimation();
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemChanged = false;
			// Nothing is reconciled until both the list and the cache service exist. The result is
			// then false and no redraw follows.
			if (playlist != null && audioCacheService != null) {
				// Both network flags are read once per run, so a setting changed during the loop
				// takes effect on the next run.
				boolean allowStreaming = NetworkUtils.isStreamingAllowed();
				boolean allowDownloads = NetworkUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, playingCurrent is false, so the
					// current-item branches below do not run however isSameAs treats
					// AudioItem.empty().
					AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Cancellation is checked before each item, so cancel(true) in onStop ends the
					// loop at the next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.isTracked(key)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(key);
								// A downloaded entry stays downloaded only while streaming is
								// allowed and its file still exists. For example, a deleted file
								// with streaming allowed, or streaming turned off, gives
								// setDownloaded(key, false).
								if (cacheItem.downloaded) {
									if (!(allowStreaming && hasLocalFile(cacheItem.fileName))) {
										audioCacheService.setDownloaded(key, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowStreaming && hasLocalFile(cacheItem.fileName)) {
										audioCacheService.setDownloaded(key, true);
									} else {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									itemChanged = true;
								}

								// This state is the one fetched for this item before the
								// setDownloaded and setItemStatus calls above.
								CacheItem.CacheState state = cacheItem.state;
								if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
									// Queued items are downloaded only while downloads are
									// allowed, and never for live streams or items that are not
									// downloadable.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent)) {
									audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// The current item's state is applied last, so it overrides the
							// STOPPED set above for the same key.
							if (playingCurrent && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}

									itemChanged = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service only availability is reconciled; playback states
					// are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (audioCacheService.isTracked(key)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									if (allowStreaming && hasLocalFile(cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setDownloaded(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowStreaming && hasLocalFile(cacheItem.fileName)) {
										audioCacheService.setDownloaded(key, true);
									} else {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}

								itemChanged = true;
							}
						}
					}
				}
			}

			// The boxed flag travels to onPostExecute as the task's Object result.
			return Boolean.valueOf(itemChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A task cancelled in onStop never touches the views, and the adapter is refreshed
			// only when some entry actually changed.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio20970_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent classes come from a string-array resource that is read on every
		// call.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while that info is fetched. The
	 * content of both is filled in onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The view is inflated anew each time the dialog is created, and onPrepareDialog
				// looks its fields up in this view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The dialog wraps the freshly inflated view, so when removeDialog(2) forces a
				// rebuild, nothing set on an older view carries over.
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The button and cancel paths both clear showingTrackInfo. This flag is
						// saved in onSaveInstanceState to reopen the dialog after a restart.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				// An indeterminate spinner, since the fetch reports no progress. Cancelling it
				// stops the running task.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// A cancel that arrives after the task has finished finds it null and does
						// nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog makes the next showDialog(3) build a new dialog rather
							// than reuse this cancelled one.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless dialog 2 is meant to be showing and its view exists.
			// Otherwise the dialog keeps its earlier content.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows track_has_no_title instead, so unlike the five
					// sections below, the title line is never hidden.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// The five optional sections share one pattern. A non-empty value shows its
				// heading, divider and text. A null or empty value hides all three with GONE, so
				// they take no space.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				// Only this section restores the saved scroll, because the scroll view is looked
				// up only when a description is present.
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout. ScrollView clamps
							// scrollTo to the content height, so scrolling before the text is
							// measured would stay at 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio20970.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Opening dialog 3 starts the fetch. Live streams query stream info, assets are read
			// locally, and anything else is fetched from its uri.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream uri equal to lastBadHtml is not queried again. It shows empty
					// stream info at once.
					if (this.isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						// The listener holds the item itself, so the result is shown for this item
						// even if trackInfoItem changes before it arrives.
						StreamInfoTask streamTask = new StreamInfoTask(new Audio20970_TrackInfoResultListener(this, item));
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					// showTrackInfo posts the dialog change to the handler. The empty instance
					// makes fillTrackInfo use the item's own title without stream details.
					this.showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				this.trackInfoItem = item;
				// One listener serves both the asset task and the remote task below, so both kinds
				// of result fill the dialog the same way.
				TrackInfoListener metadataListener = new Audio20970_TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// The playlist folder prefixes the asset path when it is set. For example,
						// folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder (or no list
						// yet, while a restarted screen's list loads), "a.mp3" is opened as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws an IOException when the asset cannot be opened, which
						// leads to the fallback below.
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						// The fallback is posted rather than run inline, so removeDialog and
						// showDialog are not called from inside this onPrepareDialog.
						if (this.handler != null) {
							this.handler.post(new Audio20970_TrackInfoReadyRunnable(this, item));
						}
						return;
					}
				}

				// Anything that is neither a live stream nor an asset is read from its uri by
				// RemoteInfoTask, which reports to the same listener.
				RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// With no item to fetch, for example after a restart that lost it, the progress dialog
			// is dismissed with a toast that the info could not be got.
			if (this.handler != null) {
				this.handler.post(new Audio20970_TrackInfoFailureRunnable(this));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both receivers are registered with this manager in onStart, so it must exist before
		// then.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio20970_activity_title);
		// The stub is replaced by the controls layout. If inflation yields nothing, the stub is
		// hidden.
		ViewStub controlsStub = this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout rather
			// than one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already cached. Each control sends its clicks to
		// onClick, which tells them apart by view id.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) this.findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is used without a null check, so the layout must contain R.id.recycler.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip measuring itself again when only the item
		// content changes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		this.recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));
		if (this.appIconRes == -1) {
			this.appIconRes = AppInfo.getAppNameResId(this);
		}

		boolean gotoCurrent;
		// gotoCurrent becomes true when the track-info dialog was showing or being fetched. A
		// cached playlist is then loaded with a maximum age of 0.
		if (savedInstanceState != null) {
			// The saved instance state holds the dialog, fetch, title and refresh flags under the
			// keys written in onSaveInstanceState.
			gotoCurrent = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gotoCurrent;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gotoCurrent = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is put back on the title, so an error or status message
			// survives rotation.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// Restoring these flags means the refresh item and spinner reappear even while the
			// manager is still busy and nothing below recomputes them.
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gotoCurrent = false;
		}

		Intent launchIntent = this.getIntent();
		if (launchIntent != null) {
			// A missing extra gives -1, the no-autoplay value. The playerConnection and
			// refreshPlaylistView use it once and then reset it.
			this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
		}

		// A missing playlist is handled two ways. An expandable one is loaded by the playlist
		// manager service, and the result arrives later as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast. A fixed one is built here from the parallel resource
		// arrays, indexed by track.
		if (!Audio20970_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is judged from the track type and file arrays, the same ones passed to
			// the manager on expansion.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio20970_track_types, R.array.Audio20970_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a cached playlist is accepted for one day unless track info is being restored
				this.loadPlaylist(!this.showingTrackInfo && !gotoCurrent ? 86400000L : 0L);
			} else {
				// A fixed list is built in place from the four parallel arrays, with the modes
				// taken from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio20970/playlist_215569_27966_20970";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio20970_track_files,
						R.array.Audio20970_track_titles, R.array.Audio20970_track_descriptions,
						R.array.Audio20970_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = this.loadPlaylistMode();
				withTracks.repeatMode = this.loadRepeatMode();
				// The id is the activity's class name, as in expandPlaylist, so a built list and
				// an expanded one share one identity.
				withTracks.id = this.getClass().getName();
				playlist = withTracks.build();
				this.refreshPlaylistView();
			}
		} else {
			// On a fresh start, expandability is recomputed; after a restart, the flag restored
			// above is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio20970_track_types, R.array.Audio20970_track_files);
			}

			// The manager is already busy. A running expansion shows the spinner now, and its
			// broadcast later updates the list.
			if (Audio20970_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// onDelayedAdLoad makes the same call again.
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// -1 asks for the color to be derived from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * For a stream with info, the title becomes the item title, two line breaks, then the song.
	 * For example, "Radio" and "Tune" give "Radio\n\nTune". A nonzero status reads as
	 * online. Only the shared empty-info instance counts as "no info"; it is compared by identity.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcast;
		if (info != null && info != StreamMetadata.empty()) {
			// Android's line separator is used both between title and song and between the
			// stream-status lines.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Five lines in this order: status, current and unique listeners, peak, maximum, and
			// bitrate. They are joined by the separator, with none after the last line.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blank on this path. Stream info fills only the title
		// and the shoutcast text.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The UI work is posted to handler, which is bound to the thread that built the activity, so
	 * the dialog calls run there whichever thread invokes the listener.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		// The fetch state is cleared at once on the calling thread, so a save made before the
		// posted work runs does not restore the fetch.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					// A new dialog starts scrolled to the top rather than at the last track's
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. null is never new.
	 */
	private boolean isNewHtml(String newHtml) {
		boolean result;
		if (newHtml != null && !newHtml.equals(this.lastBadHtml)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * The fetch is over: no task runs and no item waits for its info.
	 */
	void clearTrackInfoState() {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
	}

	/**
	 * The fields are filled: the dialog shows them from its top.
	 */
	void updateTrackInfoDisplay() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 is built anew on its next show, so nothing of the last track's view, such as its
	 * scroll, stays.
	 */
	void resetTrackInfoDialog() {
		this.removeDialog(2);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps whatever icon is currently set and only tints it with primaryColor.
		// SEQUENTIAL and unknown modes set the shuffle icon with tintColor.
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int tint;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = this.tintColor;
					break;
				case SHUFFLE:
					tint = this.primaryColor;
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tint;
			// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain
			// icon and differ only in tint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = this.tintColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = this.primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = this.primaryColor;
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both indicators are read from preferences, not from the list or the service.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadPlaylistMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * The service's list is shuffled only when it does not already share its order with this
	 * playlist, so a shared order is not shuffled twice. The mode is saved to preferences, which
	 * loadPlaylistMode reads back for the indicators and the menu.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The local list is shuffled again every time SHUFFLE is chosen, even if it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist trackList = null;
		if (audioService != null) {
			trackList = audioService.getPlaylist();
		}

		if (trackList != null) {
			trackList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !trackList.hasSameOrder(playlist))) {
				trackList.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, and loadPlaylistMode reads this key back for the
				// indicators, the menu and the next toggle.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Unlike shuffle, repeat goes to the service through setRepeatMode rather than being set
		// on the service's list.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Both callers assign the playlist field before calling, so the field here is the
				// same object as newPlaylist. An identical instance needs no index carried over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is kept when the item at that index is still the
					// item being played. Otherwise the current item is looked up in the new list,
					// first as an item and then by uri.
					int position = servicePlaylist.getCurrentIndex();
					// Example: if index 2 still holds the item being played, 2 is kept. If index 2
					// now holds another item, the playing item's index in the new list is used,
					// say 5. If it is not found as an item, its uri is looked up instead.
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}

					// A -1 or out-of-range position leaves the new list's index unchanged instead
					// of pointing it past the end.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The playback state is copied, so savePlaybackState stores what the service is
				// actually doing.
				newPlaylist.playerState = audioService.getState();
			}

			// This is reached when the service had no list or shares this one. A different list
			// returns early above and is left alone.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		// For an invalid index or a missing list, no header or items are added.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// The group id selects the action: 6 is info, 1 ringtone, 2 notification, 3 alarm,
				// 4 share. The item id carries the track index, which onContextItemSelected reads
				// back.
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneEnabled && hasCellularPhone()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write-settings screen. The permission is checked
		// again directly, so the result code is not needed. A refusal drops the pending request.
		if (requestCode == 50) {
			// pendingRequestCode and pendingRequestTarget survive the trip to the settings screen,
			// so the ringtone action resumes for the same track. If either has been cleared in the
			// meantime, nothing happens.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTarget != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRequestTarget);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestTarget = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play always hands this list to the service, replacing whatever it was playing,
			// before sending the play action.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 without a playlist.
					startIntent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
					this.startService(startIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service is not playing this list, previous and next only move the
				// list's index and redraw, without starting playback.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					// previous and advance only move the list's index. The adapter redraw then
					// shows the new current row.
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The current mode is read from preferences, so the button and the menu toggle the
				// same stored value.
				if (this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = this.loadRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * When the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the animation once the menu is built.
	 */
	private void startRefreshAnimation() {
		boolean start = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			start = false;
		}

		this.startProgressWhenReady = start;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either promoted to an always-visible action with its own icon or
		// removed entirely.
		if (this.shareOnActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is kept only for expandable playlists; otherwise the item is removed
		// and its reference dropped.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// An unfinished fetch is cancelled so that its listener does not post to the destroyed
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		// a blink started while paused would go on ticking for the gone screen
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				// Each time the menu opens, the checked entry follows the stored mode, so a toggle
				// made with the indicator buttons appears here too.
				MenuItem item = subMenu.findItem(this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This screen has no current-track jump. The item only answers with a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position and state are saved before the list is replaced by the
				// expansion.
				this.savePlaybackState();
				this.expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat entries need a list. Without one they fall through to the superclass
				// as unhandled.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String linkText = "";
				// Share text prefers the service's now-playing text plus the item uri when the
				// item allows it. Without a prepared service it uses the playlist's current item.
				// When both are empty it falls back to the app name.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						linkText = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (linkText.length() > 0) {
							linkText = linkText + " ";
						}

						linkText = linkText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					linkText = this.buildListeningText(this.playlist.getCurrentItem());
				}

				// When neither source gives text, the message becomes listening_to filled with the
				// app name resolved from appIconRes.
				String message = linkText.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconRes)) : linkText;
				Intent i = new Intent("android.intent.action.SEND");
				i.setType("text/plain");
				i.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(i);
				handled = true;
				break;
			}
			// handled stays false, so the item also reaches the superclass after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// Unhandled items, including both shuffle entries, go to the superclass, and its answer is
		// returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the adapter item is looked up. Nothing is sent to the
			// service unless the adapter exists and returns an item.
			playlist.setCurrentIndex(trackIndex);
		}

		// The recycler must exist, because getAdapter is called on it without a check. A missing
		// adapter or item means nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// The play intent names the track by index within the list just handed over.
			Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached view makes setTrackTitle look it up again.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind. serviceBindRequested stops
			// onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				// bindService uses the play intent itself. The connection then runs the same setup
				// as the bind from onStart.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so a later check against
		// no_track still sees the latest text.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * The maximum age is passed to the manager. A cached list older than this counts as stale.
	 */
	private void loadPlaylist(long loadItemsMaxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.LOAD", (Uri) null, this, Audio20970_PlaylistManager.class);
		// The same file name is used for load, save, expand and the load intent in
		// onContextItemSelected. All four must agree.
		loadIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20970_playlist.json");
		loadIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", loadItemsMaxAgeMilliseconds);
		this.startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.SAVE", (Uri) null, this, Audio20970_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20970_playlist.json");
		// The playlist is handed to the manager through a static before the intent is sent,
		// because the intent carries only the file name.
		Audio20970_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * The manager fills this empty playlist from the resource arrays. SAVE_AFTER_EXPANDING makes
	 * it write the result to the same file.
	 */
	private void expandPlaylist() {
		// The application context is used here, not the activity, for the component of the expand
		// intent.
		Intent expandIntent = new Intent("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio20970_PlaylistManager.class);
		// A fresh empty list carries the name, id and modes. The manager adds the tracks from the
		// four resource arrays named in the extras.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Audio20970/playlist_215569_27966_20970";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = this.loadPlaylistMode();
		pe.repeatMode = this.loadRepeatMode();
		pe.id = this.getClass().getName();
		Audio20970_PlaylistManager.setCurrentPlaylist(pe.build());
		expandIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20970_track_files);
		expandIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20970_track_titles);
		expandIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20970_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20970_track_types);
		expandIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20970_playlist.json");
		expandIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
		this.startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			// The first call creates the adapter, with this activity as its first three arguments,
			// the list and the row layout. Later calls only swap the list in.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio20970));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from "listIndex", which savePlaybackState writes.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the list scrolls to row 0.
			int listIndexPref = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndexPref);
			}
		}

		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				// This reads as "stopped, or paused on a different list". Playback already running
				// or paused on this list is never restarted by autoplay.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
		}
	}

	/**
	 * This preference file holds the repeat and shuffle modes. It is separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev27966.app215569.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf throws for an unknown stored name instead of returning null, so the fallback
	 * below applies only when prefs is null. The same holds in loadPlaylistMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// A key that was never saved reads as OFF.
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			ret = Playlist.RepeatMode.valueOf(mode);
		}

		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			} else if (audioService != null) {
				ret = audioService.getRepeatMode();
			} else {
				ret = Playlist.RepeatMode.OFF;
			}
		}

		return ret;
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			ret = Playlist.ShuffleMode.valueOf(mode);
		}

		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item whose info is still being fetched is saved so the fetch can resume after a
		// restart. The keys here must match those read in onCreate, including "LastBad7Html".
		if (this.trackInfoItem != null) {
			// Nothing is written when no fetch is running, so onCreate then reads null.
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog view so it can be reapplied when
				// the dialog is prepared again.
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// The six strings are saved even when dialog 2 is closed, so the last values come back
		// after a restart.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// serviceBindRequested covers the gap between bindService and onServiceConnected, so a
		// second onStart in between does not bind twice.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			// The bind uses the service's start action with player type 0, the same extra that
			// onClick's play intent carries.
			Intent audioServiceIntent = new Intent("com.mivorio.dev27966.app215569.audio.action.START", (Uri) null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
			this.bindService(audioServiceIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			// The cache service is bound separately from the player service, with its own flag.
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Each receiver is registered once and set to null in onStop after unregistering, which
		// lets the next onStart register it again.
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app215569.broadcast.ERROR");
			// Adding DEFAULT lets broadcasts that carry that category match too. Broadcasts with
			// no category match either way.
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app215569.Audio20970.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Until the connection arrives, a null audioService leaves the controls in the no-track
		// state.
		this.updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are reloaded on restart. A fixed list built in onCreate stays as
		// it is.
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio20970_PlaylistManager.readStatus(this);
			// A list left EXPANDED is expanded again, and a SAVED one is reloaded if it is no
			// older than one day.
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position, player state and current track are written on every pause, so they
		// survive the screen going away.
		this.savePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is not saved again while the manager is still saving it.
		if (this.playlistExpandable && !Audio20970_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			// cancel(true) also stops onPostExecute from touching the views.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Both bind flags are reset so the next onStart binds again. A bind that has not connected
		// yet, or whose service disconnected, is undone too.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up afresh after the activity restarts.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// The first row that is fully visible is stored as listIndex, and refreshPlaylistView
			// scrolls back to it.
			int sel = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; it is stored as 0.
			if (sel == -1) {
				sel = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", sel);
					if (this.playlist != null) {
						// The player state name and current index are written next to the row
						// position, in the same preference file.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only with a bound service and a list here that isSameAs judges equal to the
		// service's list.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 changing system sounds needs the special WRITE_SETTINGS grant; below that it
		// is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean hasLocalFile(String localName) {
		// An empty or null name, or a missing cache service, counts as no file. The path comes
		// from the cache service.
		return audioCacheService != null && localName != null && localName.length() > 0
				&& new File(audioCacheService.getFilePath(localName)).exists();
	}

	/**
	 * The request and track are stored first, so onRequestPermissionsResult and the dialog
	 * callbacks can act on them. Request codes 1, 2 and 3 map to the RingtoneManager ringtone,
	 * notification and alarm types.
	 */
	private void ensureStoragePermission(int requestCode, int item) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestTarget = item;
		// When the permission is already granted the action runs at once. Otherwise it waits for
		// onRequestPermissionsResult under the same request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Any path other than positive drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestTarget = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused as the permission request
								// code, so onRequestPermissionsResult can tell ringtone,
								// notification and alarm apart.
								ActivityCompat.requestPermissions(Audio20970.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRequestTarget = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTarget = -1;
					}
				});
				return;
			}

			// Without a rationale to show, the system prompt is raised directly.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode) {
			case 1:
				this.setRingtone(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtone(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// The pending request is cleared only after it has been carried out here.
		this.pendingRequestCode = -1;
		this.pendingRequestTarget = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int item) {
		// The request is stored before the dialog opens, so onActivityResult can continue it after
		// the settings screen returns.
		this.pendingRequestCode = requestCode;
		this.pendingRequestTarget = item;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestTarget = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// The settings screen is opened for this package. Its result comes back to
						// onActivityResult as request code 50.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri opens the settings page of this app.
						intent.setData(Uri.parse("package:com.mivorio.dev27966.app215569"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingRequestTarget = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestTarget = -1;
			}
		});
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which value.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.button_ok, clickListener).setNegativeButton(R.string.button_cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid toggles replace the text instead of queueing messages.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in a fixed order: external storage is mounted, there is a playlist, the item
		// exists, the item is not a live stream, and, for a ringtone only, the device has a phone.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the list's folder and the type go to SetRingtoneService, which
					// performs the change.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Without mounted external storage, the message names the sound type, via
		// getRingtoneTypeName.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void applyToolbarColors(int color) {
		// -1 takes the foreground color of the toolbar theme. Without that theme, primaryColor
		// keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		// The tint defaults to the primary color and is replaced by the theme's tint when the
		// theme is present.
		tintColor = primaryColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.primaryColor);
		}

		// Play, pause, previous, next, the title and both time labels take primaryColor.
		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Only the shuffle and repeat indicators take tintColor, which the indicator updaters
			// also use for their off state.
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		// Only the ringtone, notification and alarm types are accepted; any other value throws
		// IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					stringId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					stringId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			stringId = R.string.alarm_sound;
		}

		return this.getString(stringId);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int tintColor) {
		// A background of -1 leaves the controls' background as it is; the tint is applied either
		// way.
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(tintColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// grantResults is empty when the request was interrupted, so length is checked
				// before index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingRequestTarget still holds the track stored before the request. It is
					// cleared only after this switch.
					this.setRingtone(this.pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingRequestTarget, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whether the permission was granted or not.
		this.pendingRequestCode = -1;
		this.pendingRequestTarget = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so it goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// The group tells the action and the item id gives the track index, as set by
		// onCreateTrackContextMenu.
		int group = item.getGroupId();
		// For group 6 the item id is the track index. The progress dialog then starts the fetch
		// for that item.
		if (group == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.trackInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		Intent service = null;
		AudioItem audioItem;
		switch (group) {
			// Without write-settings access the user is first sent to the system screen, and
			// onActivityResult then continues with the storage check.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(1, itemId);
						return true;
					}
					this.requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(2, itemId);
						return true;
					}
					this.requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(3, itemId);
						return true;
					}
					this.requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			// Share builds the text from the chosen row's item, falling back to the app name when
			// the item gives no text.
			case 4:
				if (this.shareEnabled) {
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String linkText = this.buildListeningText(audioItem);
							String message = linkText.length() == 0
									? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconRes)) : linkText;
							service = new Intent("android.intent.action.SEND");
							service.setType("text/plain");
							service.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (service != null) {
						this.startActivity(service);
						return true;
					}
				}
				break;
			// Group 11 downloads the track and asks for playback once the download is done.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code, because Android matches
						// PendingIntents without comparing extras. With a shared code, the play
						// and load intents could replace one another.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						// The play intent carries the track index, the list id, the manager prefix
						// and, when present, the title.
						Intent audioServiceIntent = new Intent("com.mivorio.dev27966.app215569.audio.action.PLAY", (Uri) null, this, AudioService.class);
						audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", itemId);
						audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_ID", playlist.id);
						}

						audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_MANAGER_PREFIX", Audio20970_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.TITLE", title);
						}

						// The load intent for this screen's saved list travels inside the play
						// intent as a PendingIntent with its own request code.
						Intent playlistManagerIntent = Audio20970_PlaylistManager.createLoadIntent(this, "Audio20970_playlist.json");
						audioServiceIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
						// A null PendingIntent is reported and ends the action, so no download is
						// started without a play intent.
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Without a bound cache service the download is requested by intent,
						// carrying the same autoplay PendingIntent.
						if (this.audioCacheService != null) {
							this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
						} else {
							service = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", true);
							service.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT", pendingPlay);
							this.startService(service);
						}

					}
				}
				break;
			// Group 12 downloads only, with no autoplay. A bound cache service is called directly,
			// and otherwise the service is started by intent.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(audioItem.uri);
							return true;
						}

						service = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", audioItem.uri);
						service.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false);
						this.startService(service);
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service. Without it the case falls through and
			// still returns true.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Both groups play the chosen track through playTrack.
			case 14:
			case 15:
				this.playTrack(itemId);
				break;
			case 16:
				// Pause and stop act only on the current track of the list the service is playing.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
					return true;
				}
				break;
			// Group 18 resets the playback position to 0.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the playing track, the service seeks to 0 and the cached position is also
					// reset. For any other track, only the cached position is reset, which needs
					// the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", audioItem.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every group that breaks out of the switch counts as handled even when nothing was done,
		// such as group 1 with ringtoneEnabled false.
		return true;
	}

	/**
	 * Example: title "Song", album "A", year "Y" give "Song (A, Y)", followed by the uri
	 * when the item allows sharing it. Without a title only the uri is used. The result is wrapped
	 * in the listening_to string, or is "" without a title and uri, so the caller can fall back.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String linkText = audioItem.title;
			if (linkText != null && linkText.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The order is album, artist, year. For example, "Song" with only artist "B" and
				// year "Y" gives "Song (B, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					linkText = linkText + " (";
					if (hasAlbum) {
						linkText = linkText + album;
						if (hasArtist) {
							linkText = linkText + ", " + artist;
						}

						if (hasYear) {
							linkText = linkText + ", " + year;
						}
					} else if (hasArtist) {
						linkText = linkText + artist;
						if (hasYear) {
							linkText = linkText + ", " + year;
						}
					} else if (hasYear) {
						linkText = linkText + year;
					}

					linkText = linkText + ")";
				}

				if (audioItem.shouldShareUri()) {
					if (linkText.length() > 0) {
						linkText = linkText + " ";
					}

					linkText = linkText + audioItem.uri;
				}

				text = linkText;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
	}

	/**
	 * The pause button is shown only while playing and the service is playing this list; otherwise
	 * the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlay = true;
		if (isPlaying) {
			showPlay = !this.isPlayingPlaylist();
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPlay) {
				this.playButton.setVisibility(View.VISIBLE);
			} else {
				this.playButton.setVisibility(View.GONE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPlay) {
				this.pauseButton.setVisibility(View.GONE);
			} else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this list, with its maximum set to the
	 * duration. In every other case the controls are reset to zero and "no track".
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up again on every call, which restores the reference that onStop
		// cleared.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					// The bar's maximum is the duration, so progress values are in the service's
					// position units.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when it is unset or still shows the "no track"
					// placeholder, so an error or status message stays visible.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String time;
					if (position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}

					this.setCurrentTime(time);
					int duration = this.audioService.getDuration();
					// A duration of -1 shows 0:00, as the position does.
					this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						// This starts the one-second progress chain, which ends once playback is
						// no longer playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on each call. User drags seek only while this list is
				// playing, but the time label always follows the thumb.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// The buttons follow isPlaying, so a paused service shows the play button.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			// Not playing this list: the controls are reset and disabled, and the rows are
			// redrawn.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.resetTitleBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void startTitleBlink() {
		// The blinker is a final-free field set at construction, so this starts the same timer
		// that onDestroy stops.
		if (this.titleBlinker != null) {
			this.titleBlinker.start();
		}
	}

	/**
	 * Stops the blinking and leaves the time label visible.
	 */
	private void resetTitleBlink() {
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
