/*
 * Runs a playlist screen for one bundled set of audio tracks, with play, pause, previous, next,
 * shuffle, repeat and a seek bar. Playback itself is done by a bound AudioService and file caching
 * by a bound AudioCacheService; both are bound in onStart and released in onStop. The playlist is
 * either built at once from resource arrays or, when marked expandable, loaded, expanded and saved
 * by Audio20969_PlaylistManager, whose local broadcasts hand the result back, and the activity and
 * service then share one list when both describe the same one. Player broadcasts drive the seek
 * bar, title, buttons and a blinking time while paused, and shuffle and repeat modes live in
 * shared preferences and are pushed to both playlists. Each row's context menu sets a track as a
 * ringtone, notification or alarm sound through a chain of write-settings and storage permissions
 * ending in SetRingtoneService, shares it, or looks up its tags through a progress dialog that
 * gives way to an info dialog.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity is the listener for its own control buttons and for the adapter's row taps and row
 * context menus, so PlaylistAdapter calls back into onTrackSelected and onCreateTrackContextMenu
 * here.
 */
public class Audio20969 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * True while dialog 2 is meant to be open. The dialog's OK button and its cancel clear it, it is
   * saved across re-creation, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo strings are what dialog 2 shows, one section each. showTrackInfo fills them, and
   * a null or empty string hides its section. All of them are saved in the instance state, so a
   * rotated dialog keeps its text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live view,
   * and it is reapplied after the description is set; each new track resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Root view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
   * onSaveInstanceState; null until the dialog is first created.
   */
  private View trackInfoView;
  /**
   * Track whose info is being looked up, set before showDialog(3); null means no lookup is
   * pending. It is written to the saved state, so after re-creation the preparation of dialog 3
   * starts the lookup again.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task. Cancelling dialog 3 or destroying the screen cancels it, and
   * showTrackInfo clears it so a later cancel finds nothing to stop.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewUrl compares a stream URL with it, and a live stream whose URL equals it is shown with
   * empty metadata instead of being fetched. It is carried in the saved state under its own key;
   * volatile makes each read see the latest write from any thread.
   */
  volatile String lastHtml;
  /**
   * Background pass that reconciles the rows' cache states. It starts when the cache service
   * connects and is cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
   * binds the cache service only while it is false.
   */
  private boolean cacheBound;
  /**
   * Playlist shown in the list. onCreate may build it from resources, the playlist manager's
   * broadcasts replace it with a loaded or expanded one, and onServiceConnected swaps in the
   * service's own object when both describe the same list.
   */
  private Playlist playlist;
  private CacheListener cacheListener;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last text passed to setTrackTitle. It is kept so the title survives re-creation, and so
   * updateSeekBar can tell whether the no_track text is what is showing.
   */
  private String statusText;
  /**
   * True when the resource arrays mark the playlist as expandable. The list then comes from the
   * playlist manager, is refreshed in onRestart and is saved in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set when the refresh animation was asked for before the options menu had a refresh item.
   * onCreateOptionsMenu starts the animation once the item exists, and stopRefreshAnimation clears
   * the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It follows playlistExpandable and is restored
   * from the saved state.
   */
  private boolean needRefreshAction;
  /**
   * When true, track 0 is played once the service and the playlist are both present.
   * onServiceConnected and refreshPlaylistView each clear it after use.
   */
  private boolean playFirstPending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
   * onServiceConnected or refreshPlaylistView first sees both the service and a playlist uses it,
   * then sets it back to -1.
   */
  private int autoPlayTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast kept by showToast; each call sets new text on it and shows it again.
   */
  private Toast toast = null;
  private boolean retainingInstance;
  /**
   * String resource id of the app name, -1 until onCreate looks it up. It feeds the fallback share
   * text.
   */
  int appNameRes = -1;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart binds only while both are false, and onStop unbinds if either is set and then clears
   * both.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Gates for the row context menu entries and the share action. An entry is added in
   * onCreateTrackContextMenu, and acted on in onContextItemSelected, only while its flag is true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Which visibility the next blink tick applies: true shows the current time and false hides it.
   * Each tick flips it.
   */
  private boolean titleBlinkOn = false;

  // Blinks the current time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Ticks that come before the time view has been looked up do nothing, and the phase is not
      // flipped.
      if (Audio20969.this.currentTimeView != null) {
        if (titleBlinkOn)
          Audio20969.this.currentTimeView.setVisibility(View.VISIBLE);
        else {
          Audio20969.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = (!titleBlinkOn);
      }
    }
  });
  /**
   * Handler bound to the thread that creates the activity. showTrackInfo and the lookup failure
   * paths post their dialog changes through it, so they run later as a separate message on that
   * thread.
   */
  private final Handler handler = new Handler();
  /**
   * seekBar, the time views, titleView and the play and pause buttons are looked up lazily and
   * cached. onStop nulls seekBar and titleView so the next use finds them again, and updateSeekBar
   * looks seekBar up on every call.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Display rotation read at creation, -1 until then.
   */
  private int lastRotation = -1;
  private TextView titleView;
  /**
   * Background colour from the toolbar swatch; onToolbarSwatchReady paints the music controls bar
   * with it.
   */
  private int toolbarColor;
  /**
   * accentColor colours the controls and the time and title texts; dimAccentColor colours the
   * inactive shuffle and repeat indicators. applyToolbarColors recomputes both; onCreate calls it
   * with -1 and onToolbarSwatchReady with the swatch's inverse colour.
   */
  private int accentColor = -536870913;
  private int dimAccentColor = -536870913;
  protected RecyclerView recyclerView;
  
  /**
   * Sound request waiting on a permission, both -1 when none. As the callers in
   * onContextItemSelected pass them, pendingSoundPosition holds the kind (1 ringtone, 2
   * notification, 3 alarm) and doubles as the permission request code, while pendingSoundType
   * holds the playlist index.
   */
  private int pendingSoundPosition = -1;
  private int pendingSoundType = -1;
  
  private static boolean logEnabled = true;
  
  /**
   * Shared by all instances; isParentReachable asks it with the string "material".
   */
  private static MivorioActivity.ParentResolver activityHelper = new MivorioActivity.ParentResolver();
  
  /**
   * Gives "audio_event", as "Audio".toLowerCase() is "audio".
   */
  private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }
  
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }
  
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio20969_activity_title); }

  /**
   * Builds the share line for an item. For example, title "Song" with album "A" and artist "B"
   * gives "Song (A, B)", and with only a Shoutcast name "S" it gives "Song (S)". Items with a note
   * to listeners get their URL appended after a space. Without a title the URL alone is used. A
   * null item, or one without title and URL, gives an empty string, so the caller can fall back.
   */
  private String describeTrack(AudioItem item)
  {
    String answer = "";

    if(item != null)
    {
      String title = item.title;

      if((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        // The item's year field supplies the last part inside the parentheses, after album and
        // artist.
        String shoutcast = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

        // Present parts are joined with ", " in album, artist, year order, and empty ones are
        // skipped. For example, title "Song" with no album, artist "B" and year "S" gives "Song
        // (B, S)".
        if ((hasAlbum) || (hasArtist) || (hasShoutcast)) {
          title = title + " (";

          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasShoutcast)
              title = title + ", " + shoutcast;
          }
          else if (hasArtist) {
            title = title + artist;
            if (hasShoutcast) {
              title = title + ", " + shoutcast;
            }
          }
          else
          {
            if (hasShoutcast) {
              title = title + shoutcast;
            }
          }

          title = title + ")";
        }

        // The title is non-empty on this branch, so one space always separates it from the
        // appended URL.
        if (item.shouldShareUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }

        answer = title;
      }
      else
      {
        String url = item.uri;

        if ((url != null) && (url.length() > 0)) {
          answer = item.uri;
        }

      }

    }

    // Non-empty text becomes the one argument of the listening_to format string. Empty text is
    // returned unchanged, so callers can test length() and pick their own fallback.
    return answer.length() > 0 ? getString(R.string.listening_to, new Object[] { answer }) : answer;
  }

  /**
   * Entry point for the ringtone, notification and alarm entries once writing system settings is
   * allowed. The first argument picks the kind (1, 2 or 3) and the second is the playlist index.
   * With storage permission already granted it calls setSound at once; otherwise it asks for the
   * permission and onRequestPermissionsResult finishes the job from the pending fields.
   */
  private void setSoundWithPermission(int position, int soundType)
  {
    // Stored before anything else, so both the rationale dialog and the permission result can
    // reach them.
    this.pendingSoundPosition = position;
    this.pendingSoundType = soundType;

    // Without the grant, storage access must be asked for before the sound can be written.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // The system reports that an explanation is due, so a confirm dialog comes first, and its OK
      // button makes the actual request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(
                getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick( DialogInterface di, int id) { switch (id)
            {
              // Only the positive button keeps the pending values alive for the permission result.
              case DialogInterface.BUTTON_NEGATIVE:
                pendingSoundPosition = -1;
                pendingSoundType = -1;

                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The kind (1, 2 or 3) doubles as the request code, which
                // onRequestPermissionsResult switches on to pick the sound type.
                ActivityCompat.requestPermissions(Audio20969.this, 
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
                  pendingSoundPosition);

                return;
              default:
                pendingSoundPosition = -1;
                pendingSoundType = -1;
            }
          }
        }
                , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            pendingSoundPosition = -1;
            pendingSoundType = -1;
          }
        });
      } else {
        // No explanation is needed, so the request goes out straight away with the kind as request
        // code; the pending fields stay set for the result.
        ActivityCompat.requestPermissions(this, 
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, position);
      }
      return;
    }

    // Kinds map to sound types 1, 2 and 4, the codes setSound and getSoundTypeName accept; kind 3
    // becomes type 4. Any other kind sets nothing.
    switch (position) {
      case 1:
        setSound(soundType, 1);
        break;
      case 2:
        setSound(soundType, 2);

        break;
      case 3:
        setSound(soundType, 4);
    }

    // Cleared whether or not a sound was set, so a later permission or settings result cannot
    // replay this request.
    this.pendingSoundPosition = -1;
    this.pendingSoundType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. Its answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
   * maxAgeMillisecs is passed through unchanged; the callers shown pass one day or 0.
   */
  private void startPlaylistLoad(long maxAgeMillisecs)
  {
    Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.action.LOAD", null, this, Audio20969_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20969_playlist.json");
    intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

    startService(intent);
  }

  /**
   * Fills dialog 2 for a live stream from its stream metadata. The pending task and item are
   * cleared first, so a late cancel of dialog 3 does nothing; the dialog work is then posted to
   * the handler and runs on its thread after the current message.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;

    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not just dismissed, so the next lookup gets a freshly
          // created one.
          Audio20969.this.removeDialog(3);
          String displayText;

          // StreamMetadata.empty() is compared by identity and marks the case with no fetched
          // data, which shows the item's own title and an empty Shoutcast section.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // With a song title, the stream's title and the song are split by a blank line:
            // "Radio", two separators, then "Song".
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
              trackInfoTitle = (item.title + separator + separator + metadata.getSongTitle());
            else {
              trackInfoTitle = item.title;
            }
            // The Shoutcast section lists online status, current and unique listeners, peak,
            // maximum and bitrate, one per line, each formatted from the metadata's field.
            displayText = getString(metadata.status != 0 ? 
              R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
          }
          else
          {
            trackInfoTitle = item.title;
            displayText = "";
          }

          trackInfoShoutcast = displayText;
          // Artist, album and year do not apply to streams, so they are blanked and their sections
          // are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new track opens the dialog at its top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Audio20969.this.isNewUrl(item.uri);
        }
      });
  }

  /**
   * The lookup is over: no task runs and no item waits for its info.
   */
  void clearTrackInfoState()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }

  /**
   * The fields are filled: the dialog shows them from its top.
   */
  void updateTrackInfoDisplay()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * Dialog 2 is built anew on its next show, so nothing of the last track's view stays.
   */
  void resetTrackInfoDialog()
  {
    removeDialog(2);
  }

  /**
   * SEQUENTIAL and any unlisted mode reset the icon and dim it; SHUFFLE keeps the drawable already
   * set and uses the full accent colour.
   */
  private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (indicator != null)
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(this.dimAccentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.dimAccentColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's, updates the indicator,
   * stores the mode under PLAYLIST_MODE and toasts actionText when it is non-empty. The activity
   * list is shuffled first, so the service list can be compared with its new order.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String actionText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service list is shuffled only when its order differs from the activity's, so a list
        // both sides share, or one already in the same order, is not shuffled a second time.
        if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))
        {
          servicePlaylist.shuffle();
        }
      }
    }
    setShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes to disk before returning, and getShuffleMode reads the stored name back.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((actionText != null) && (actionText.length() > 0))
      showToast(actionText);
  }

  /**
   * OFF and any unlisted mode show the plain icon dimmed; ONE_TRACK swaps in the repeat-one icon;
   * ALL_TRACKS shows the plain icon in the accent colour.
   */
  private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (indicator != null)
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(this.dimAccentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.dimAccentColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Pushes the repeat mode to the service and to the activity playlist, refreshes the indicator
   * and stores the mode under REPEAT_MODE, where getRepeatMode reads it back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String actionText)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    setRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((actionText != null) && (actionText.length() > 0))
      showToast(actionText);
  }

  /**
   * Shows an OK and Cancel dialog. One listener gets both buttons and tells them apart by the
   * which value, BUTTON_POSITIVE or BUTTON_NEGATIVE; back or a touch outside goes to
   * cancelListener.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(text).setPositiveButton(R.string.button_ok, buttonListener).setNegativeButton(R.string.button_cancel, buttonListener).setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The pause button shows, and the play button hides, only when the argument is true and the
   * service is playing this activity's playlist. Callers pass the service's isPlaying(), and both
   * buttons are looked up once and then cached.
   */
  private void updatePlayPauseButtons(boolean playerExists)
  {
    boolean showPause = (playerExists) && (isPlayingThisPlaylist());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }

    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (this.pauseButton != null)
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * True for a non-null URL that differs from lastHtml. A null URL gives false, so a live stream
   * without a URL goes straight to the empty-metadata dialog.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastHtml));
  }

  /**
   * Used when the app may not write system settings, which needs a grant from API 23 on. It stores
   * the same pending pair as setSoundWithPermission; OK opens the system's write-settings screen
   * for this package with request code 50, and onActivityResult resumes from there.
   */
  private void requestWriteSettingsPermission(final int soundPosition, final int soundType)
  {
    this.pendingSoundPosition = soundPosition;
    this.pendingSoundType = soundType;

    showConfirmDialog(
            getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) { switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingSoundPosition = -1;
            pendingSoundType = -1;

            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev27966.app215569"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingSoundPosition = -1;
            pendingSoundType = -1;
        }
      }
    }
            , new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingSoundPosition = -1;
        pendingSoundType = -1;
      }
    });
  }

  private void showToast(String text)
  {
    // Null or empty text shows nothing and creates no toast.
    if ((text != null) && (text.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * Derives the accent colours and paints the player controls with them. With -1 the accent is the
   * toolbar theme's primary text colour; if the theme attribute is not set, the previous accent is
   * kept. The dim colour is the theme's secondary text colour derived from the accent, or the
   * accent itself without a toolbar theme. The shuffle and repeat indicators get the dim colour
   * here, and their setters recolour them later by mode.
   */
  private void applyToolbarColors(int swatchColor)
  {
    if (swatchColor == -1) {
      int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        swatchColor = this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
      }
    }
    else {
      this.accentColor = swatchColor;
    }
    this.dimAccentColor = this.accentColor;

    int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      this.dimAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), this.accentColor);
    }

    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    image = (ImageView)findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(this.dimAccentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(this.dimAccentColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.accentColor);
  }

  /**
   * Hands one track to SetRingtoneService. position is the playlist index and typeToSet a sound
   * type (1 ringtone, 2 notification, 4 alarm); every refusal is reported as a long toast, and the
   * service's own results arrive as broadcasts for SetRingtoneReceiver.
   */
  private void setSound(int position, int typeToSet)
  {
    String state = Environment.getExternalStorageState();
    // "mounted" is the MEDIA_MOUNTED state; read-only or absent storage ends in the no-storage
    // toast.
    if ("mounted".equals(state)) {
      if (this.playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      // An index outside the playlist yields null and the could-not-get-item toast rather than an
      // exception.
      AudioItem item = (this.playlist.isValidIndex(position)) ? this.playlist.getItem(position) : null;

      if (item != null) {
        // Live streams have no file that could become a sound.
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(typeToSet) }), Toast.LENGTH_LONG).show();

          return;
        }

        // A device with no phone radio cannot take a ringtone; notification and alarm sounds are
        // still allowed.
        if ((!hasTelephony()) && (typeToSet == 1)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_TYPE", typeToSet);

        startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(typeToSet) }), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Starts playback of one index. The activity playlist's cursor moves first; then the service
   * gets this playlist and a play intent carrying the index, starting at position 0 with
   * auto-resume off. Without a service reference only the cursor moves, and the item is taken from
   * the adapter only to confirm the index yields an item.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item != null)
    {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", index);

        startService(intent);
        // Dropping the cached title view makes the next updateSeekBar rewrite the title from the
        // service's now-playing text.
        this.titleView = null;

        // If the connection is not up yet, the service is bound with the same play intent and
        // onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed now.
        if (!this.serviceBound) {
          this.serviceBinding = true;

          bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }

      }

    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  @Override
  public final void onTrackSelected(int id)
  {
    // Negative ids from the adapter are ignored.
    if (id < 0) {
      return;
    }

    int index = id;
    playTrack(index);

    getEventAction();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu. Each entry's item id is the row position, which
   * onContextItemSelected reads back, and its group id names the action: 6 track info, 1 ringtone,
   * 2 notification, 3 alarm, 4 share. The ringtone entry also needs a phone radio, and an invalid
   * position adds no entries at all.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected void onActivityResult(int request_code, int result_code, Intent data)
  {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
    // result code is not consulted; the permission is checked again, and if granted the pending
    // request continues into the storage step.
    if (request_code == 50)
    {
      if (canWriteSettings()) {
        if ((this.pendingSoundPosition != -1) && (this.pendingSoundType != -1)) {
          setSoundWithPermission(this.pendingSoundPosition, this.pendingSoundType);
        }
      } else {
        this.pendingSoundPosition = -1;
        this.pendingSoundType = -1;
      }
    }
    super.onActivityResult(request_code, result_code, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. prev and next act on the service when it plays this list, and
   * otherwise only move the activity playlist's cursor and redraw the rows. The shuffle button
   * toggles between two modes, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to
   * OFF.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();

      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Plays from the activity playlist's current index, or index 0 when there is no
          // playlist, with player type 0.
          intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);

          startService(intent);

          getEventAction();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // isPlayingThisPlaylist returns true only when audioService is non-null, so it can be
        // dereferenced here.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.previous();

          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode newShuffleMode;
        String toastMessage;
        // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
          toastMessage = getString(R.string.audio_shuffle_is_on);
        } else {
          newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          toastMessage = getString(R.string.audio_shuffle_is_off);
        }

        setShuffleMode(newShuffleMode, toastMessage);
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the playlist position set in onCreateTrackContextMenu; -1 means the item is
    // not a row entry and goes to the superclass. Groups 1 to 3 first make sure system settings
    // may be written and then storage, with the kind and the position travelling as the pending
    // pair.
    int position = menuItem.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      case 1:
        if (this.ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, position);
          }
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (this.notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, position);
          }
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (this.alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, position);
          }
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (this.shareMenuEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
              String shareText = describeTrack(item);

              // describeTrack gives an empty string for an item without title and URL; the app
              // name then fills the listening_to text instead.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameRes) });
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        // Only records the item and shows the progress dialog; the preparation of dialog 3 in
        // onPrepareDialog starts the lookup.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            item.type.isLiveStream();
            this.trackInfoItem = item;

            showDialog(3);
          }
        }
        break;
      default:
        // set when the action should also be reported for analytics
        boolean launched = false;
        // Groups 11 to 19 are handled in this nested switch, still with the position as playlist
        // index; any other group goes to the superclass.
        switch (menuItem.getGroupId()) {
          case 11:
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(position);
              // Only downloadable items that are not live streams are cached.
              if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                // A fresh id serves as the play PendingIntent's request code, so pending intents
                // for different tracks, whose intents differ only in extras, are not merged into
                // one.
                int notificationId = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = item.title;

                // The play intent is handed to the cache service as its autoplay intent. It
                // carries what the service needs to rebuild this playlist itself: the playlist id,
                // the manager's action prefix, an optional title and a PendingIntent that reloads
                // the playlist file.
                Intent intent = new Intent("com.mivorio.dev27966.app215569.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_MANAGER_PREFIX", Audio20969_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  intent.putExtra("com.mivorio.dev27966.app215569.extra.TITLE", title);
                }
                Intent loadIntent = Audio20969_PlaylistManager.createLoadIntent(this, "Audio20969_playlist.json");
                intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playIntent = PendingIntent.getService(this, notificationId, intent, 0);

                if (playIntent != null)
                {
                  // With the cache service bound, the download is queued directly; otherwise a
                  // DOWNLOAD intent with the same autoplay data starts the service.
                  if (this.cacheService != null)
                  {
                    this.cacheService.enqueueDownload(item.uri, false, true, playIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT", playIntent);

                    startService(downloadIntent);
                  }

                  launched = true;
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  // Returns at once, so the reporting step after the switch is skipped.
                  return true;
                }
              }
            }

            break;
          case 12:
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(position);
              if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                // Plain download with no autoplay, directly or through the cache service's
                // DOWNLOAD intent.
                if (this.cacheService != null)
                {
                  this.cacheService.downloadFile(item.uri);
                }
                else {
                  Intent intent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false);

                  startService(intent);
                }
              }
            }

            break;
          case 13:
            // Cancelling needs the bound cache service; without it the entry does nothing.
            if ((this.playlist != null) && (this.cacheService != null)) {
              AudioItem item = this.playlist.getItem(position);
              if (item != null) {
                this.cacheService.cancelDownload(item.uri);
              }
            }
            break;
          case 14:
          // Both groups play the row and count as launched.
          case 15:
            playTrack(position);
            launched = true;
            break;
          case 16:
            // Pause, stop and rewind act on the player only when this list is the service's and
            // the row is its current track.
            if ((this.audioService != null) && (this.playlist != null)) {
              boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
              if ((playingThisList) && (this.playlist.isCurrentIndex(position))) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);

                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                startService(intent);
              }

            }

            break;
          case 17:
            if ((this.audioService != null) && (this.playlist != null)) {
              boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
              if ((playingThisList) && (this.playlist.isCurrentIndex(position))) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);

                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                startService(intent);
              }
            }

            break;
          case 18:
            // Rewind: the current track is sought to 0, and for any row the cache's stored
            // playback position is reset to 0 when the cache service is bound; the rows are
            // redrawn after either change.
            if ((this.audioService != null) && (this.playlist != null)) {
              boolean doRefresh = false;
              boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
              if ((playingThisList) && (this.playlist.isCurrentIndex(position))) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);

                this.audioService.seekTo(0);

                if (this.cacheService != null) {
                  this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                }

                doRefresh = true;
              }
              else if (this.cacheService != null) {
                this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);

                doRefresh = true;
              }

              if (doRefresh) {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(position);
              if (item != null) {
                if (this.cacheService != null)
                {
                  this.cacheService.deleteCachedFile(item.uri);
                }
                else {
                  Intent intent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", item.uri);
                  startService(intent);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }
        if (launched) {
          getEventAction();
          getActivityTitleForAnalytics();
        }
        break;
    }

    return true;
  }

  /**
   * Sets up the screen in order: controls from the stub, button listeners, the list, saved state,
   * the intent's auto-play index, then the playlist source, the volume stream, the ad, the
   * rotation and the colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio20969_activity_title);

    // The stub is swapped for the music_controls layout; if inflation gives no view, the stub is
    // hidden.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated layout's own id in place.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);

    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);

    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(this);
    }
    // R.id.recycler must exist in the layout, as it is used here and in later methods without a
    // null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));

    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);
    this.recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));

    if (this.appNameRes == -1) {
      this.appNameRes = AppInfo.getAppNameResId(this);
    }

    boolean restoreState = false;

    // Restores the track-info dialog state and the title. A saved pending lookup under
    // GettingTrackInfo sets restoreState, which below forces a zero max age on the playlist load.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

      if (this.trackInfoItem != null) {
        restoreState = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent; refreshPlaylistView and onServiceConnected consume it.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.playFirstPending = false;

    // With the manager idle there are two paths: an expandable list is loaded from the saved file,
    // and a NOT_LOADED answer leads to expansion, while a fixed list is built here from the
    // resource arrays and shown at once. While the manager is busy, only the flags are set and its
    // broadcast brings the list later.
    if (!Audio20969_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio20969_track_types, R.array.Audio20969_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // 86,400,000 ms is one day; an open or pending track-info dialog makes it 0.
        long maxAgeMilliSecs = 86400000L;

        if ((this.showingTrackInfo) || (restoreState))
        {
          maxAgeMilliSecs = 0L;
        }

        startPlaylistLoad(maxAgeMilliSecs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio20969/playlist_215569_27966_20969";
        expander = expander.addTracks(this, R.array.Audio20969_track_files, R.array.Audio20969_track_titles, R.array.Audio20969_track_descriptions, R.array.Audio20969_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        this.playlist = expander.build();

        refreshPlaylistView();
      }
    }
    else {
      // Without saved state the flags are derived again from the resource arrays; with it they
      // came from the bundle above.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio20969_track_types, R.array.Audio20969_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Audio20969_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 uses theme colours until the toolbar swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 is the track-info view, inflated from audio_track_info and filled in onPrepareDialog;
   * OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
   * cancel stops a running lookup.
   */
  @Override
  protected Dialog onCreateDialog(int dialogType)
  {
    switch (dialogType) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        });
        return builder.create();
      case 3:
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.getting_track_info));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Only a running task is cancelled and removed; with no task the dialog just closes.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(3);
            }
          }
        });
        return loadingDialog;
    }
    return super.onCreateDialog(dialogType);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The share item is pinned to the action bar when enabled and removed otherwise. The refresh
    // item exists only when needRefreshAction is set; its reference is kept for the refresh
    // animation, which starts now if it was asked for earlier.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);

      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels the lookup with interruption and clears the pending item, so nothing waits on a
    // lookup for this screen; the blinker is stopped before the superclass tears down.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    // a blink started while paused would go on ticking for the gone screen
    this.blinker.stop();

    super.onDestroy();
  }

  /**
   * Handles the options menu. handled stays false for the two shuffle items, and for the repeat
   * items when there is no playlist, so those also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.refresh:
        // The list position is saved before the playlist is expanded again.
        saveListState();
        expandPlaylist();
        getEventAction();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      // The share text prefers the service's now-playing text when its player is prepared,
      // skipping the no_track text and appending the track URI when the item asks for it.
      // Otherwise it describes the activity playlist's current item, and last of all it names the
      // app.
      case R.id.share:
        String shareText = "";

        if ((this.audioService != null) && (this.audioService.isPrepared())) {
          String title = this.audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, new Object[] { title });
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.shouldShareUri())) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          shareText = describeTrack(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameRes) });
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);

        startActivity(intent);

        handled = true;
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }

    return handled;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The scroll position, player state and current index are stored on every pause, so
    // refreshPlaylistView can scroll back.
    saveListState();

    this.retainingInstance = false;
  }

  /**
   * Dialog 2: fills each section and shows or hides it. Dialog 3: starts the track-info lookup for
   * trackInfoItem. Other dialogs only get the superclass's preparation.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == 2)
    {
      // Nothing is filled unless the dialog is meant to be showing and its view has been inflated.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }

      View separatorLine = null;
      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // An empty or null title shows the track_has_no_title text.
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
          textView.setText(this.trackInfoTitle);
        } else {
          textView.setText(getString(R.string.track_has_no_title));
        }
      }
      // Each section has a heading, a separator line and a text view, shown or hidden together
      // according to whether its string is non-empty; the artistHeading variable is reused for
      // every section's heading.
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      separatorLine = this.trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
      separatorLine = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
      separatorLine = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (separatorLine != null)
          separatorLine.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      artistHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      separatorLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (separatorLine != null)
          separatorLine.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      artistHeading = this.trackInfoView.findViewById(R.id.description_heading);
      separatorLine = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // Posted to the scroll view so the saved offset is applied after the new text is laid
          // out.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
          separatorLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      return;
    }
    else if (dialogId != 3)
    {
      return;
    }

    // After re-creation the framework may show this dialog again with no lookup pending. The
    // removal, with a toast that the info could not be got, is posted through the handler so it
    // runs after this prepare call returns.
    final AudioItem trackItem = this.trackInfoItem;
    // No pending item means there is nothing to look up.
    if (trackItem == null) {
      if (this.handler != null) {
        this.handler.post(new Audio20969_TrackInfoFailureRunnable(this));
      }
      return;
    }

    // Live streams fetch stream metadata, but only for a URL other than lastHtml; for the same URL
    // the dialog opens with empty metadata, showing only the title and description.
    if (trackItem.type.isLiveStream()) {
      if (isNewUrl(trackItem.uri)) {
        this.trackInfoItem = trackItem;

        StreamInfoTask streamTask = new StreamInfoTask(new Audio20969_TrackInfoResultListener(this, trackItem));
        this.trackInfoTask = streamTask;
        streamTask.execute(new String[] { trackItem.uri });
        return;
      }
      showTrackInfo(trackItem, StreamMetadata.empty());
      return;
    }
    // Set again here so the item stays the pending one, and is saved as such, until the listener
    // clears it.
    this.trackInfoItem = trackItem;

    // Shared by the asset and remote lookups. The title and description are the playlist's. The
    // progress dialog is removed before dialog 2 is shown. The task fields are cleared so that a
    // later cancel does nothing.
    TrackInfoListener listener = new Audio20969_TrackInfoCallback(this, trackItem);
    // Bundled tracks are opened from assets, under the playlist folder when it is non-empty. For
    // example, folder "a" and uri "b.mp3" give "a/b.mp3". If the file cannot be opened, the lookup
    // is abandoned and dialog 2 shows the item without tags.
    if (trackItem.isAsset()) {
      AssetInfoTask assetTask = new AssetInfoTask(listener);
      this.trackInfoTask = assetTask;

      try
      {
        String fileName = trackItem.uri;
        // none while a restarted screen's list still loads
        String folder = this.playlist != null ? this.playlist.folder : null;

        if ((folder != null) && (!"".equals(folder)))
        {
          fileName = folder + "/" + fileName;
        }

        // openFd throws for a missing file and also for an asset stored compressed, and either
        // case lands in the catch.
        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
      }
      catch (IOException e)
      {
        e.printStackTrace();
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
          this.handler.post(new Audio20969_TrackInfoReadyRunnable(this, trackItem));
      }
    }
    else
    {
      // Every other track is read from its URI by the remote task.
      RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
      this.trackInfoTask = remoteTask;
      remoteTask.execute(new String[] { trackItem.uri });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu items that match the stored shuffle and repeat modes before the menu
    // opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
    MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleSubmenu != null)
    {
      SubMenu shuffleMenu = shuffleSubmenu.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        int modeMenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem modeItem = shuffleMenu.findItem(modeMenuItem);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
    if (repeatSubmenu != null)
    {
      SubMenu repeatMenu = repeatSubmenu.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int modeMenuItem = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            modeMenuItem = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeMenuItem = R.id.repeat_mode_all;
        }

        MenuItem modeItem = repeatMenu.findItem(modeMenuItem);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Expands the refresh item's action view. With no refresh item yet, the request is recorded in
   * startProgressWhenReady so onCreateOptionsMenu starts it later; with one, the flag is cleared.
   */
  private void startRefreshAnimation()
  {
    boolean cantAnimate = true;

    if (this.refreshItem != null) {
      cantAnimate = false;
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }

    this.startProgressWhenReady = cantAnimate;
  }

  /**
   * Collapses the action view, if any, and drops any deferred start.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.startProgressWhenReady = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Result of the storage request from setSoundWithPermission, whose request code is the kind 1,
    // 2 or 3 while the pending index names the track. A grant maps the kind to its sound type,
    // with 3 becoming 4, and sets the sound; a denial or empty result does nothing. Other codes go
    // to the superclass, and the pending pair is cleared in every case.
    switch (requestCode) {
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSound(this.pendingSoundType, 4);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSound(this.pendingSoundType, 2);
        }
        break;
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSound(this.pendingSoundType, 1);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingSoundPosition = -1;
    this.pendingSoundType = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Back from stop, an expandable list is refreshed according to the manager's status: EXPANDED
    // expands again, SAVED reloads with a one-day max age, and any other status does nothing.
    if (this.playlistExpandable) {
      AdManager.reset();

      PlaylistStatus playlistStatus = Audio20969_PlaylistManager.getStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        long maxAgeMilliSecs = 86400000L;
        startPlaylistLoad(maxAgeMilliSecs);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set here and cleared on the next onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saves the track-info and title state that onCreate reads back. The pending item is written
    // only when non-null, and the scroll offset only while the dialog shows, so onCreate's
    // defaults of null and 0 cover the other cases.
    super.onSaveInstanceState(outState);

    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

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

  /**
   * Connects on every start: binds the audio service with a START intent unless a bind is up or
   * pending, binds the cache service, and registers three local receivers, each only if not
   * already registered. onStop undoes all of it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // The player type preference is re-read on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev27966.app215569.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);

      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev27966.app215569.broadcast.TRACK_CHANGED");

      filter.addAction("com.mivorio.dev27966.app215569.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev27966.app215569.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Refreshes the controls from the service reference kept since the last bind;
    // onServiceConnected refreshes them again once the new connection arrives.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Audio20969_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // The bind made in onStart or playTrack is undone, also one that has not connected yet or
    // whose service disconnected.
    if ((this.serviceBound) || (this.serviceBinding)) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    // Receivers are unregistered and nulled, so onStart registers fresh ones.
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are forgotten and the refresh animation is stopped, with any deferred start
    // dropped.
    this.titleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int inverseColor)
  {
    // -1 stands for no colour: the controls bar keeps its background, and applyToolbarColors falls
    // back to theme colours.
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(inverseColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Gives the playlist to the adapter, creating the adapter on first use, then scrolls to the
   * first visible row saved in the activity's own preferences, which are separate from getPrefs.
   * With the service bound, a pending auto-play index, or else a pending play-first request,
   * starts playback when the service is stopped or paused on another list, and the requests are
   * then dropped.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio20969));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }

    }

    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());

        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingThisList)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        // With nothing pending the method returns here.
        if (!this.playFirstPending) {
          return;
        }
        boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());

        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingThisList)))
        {
          playTrack(0);
        }
      }

      this.playFirstPending = false;
    }
  }

  /**
   * Asks the manager to expand the playlist from the resource arrays and save it afterwards. A
   * playlist built with this screen's name, modes and id but no added tracks is first handed to
   * the manager as its loaded playlist. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the
   * refresh animation runs meanwhile.
   */
  private void expandPlaylist()
  {
    Intent expansionIntent = new Intent("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20969_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio20969/playlist_215569_27966_20969";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio20969_PlaylistManager.setLoadedPlaylist(expander.build());
    expansionIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20969_track_files);

    expansionIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20969_track_titles);

    expansionIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20969_track_descriptions);

    expansionIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20969_track_types);

    expansionIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20969_playlist.json");

    expansionIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expansionIntent);
    startRefreshAnimation();
  }

  /**
   * Stores the first fully visible row, the player state and the current index in the activity's
   * own preferences. The layout manager returns -1 when no row is fully visible, which becomes 0;
   * nothing is saved before the layout manager exists.
   */
  private void saveListState()
  {
    int firstTrack = 0;
    if (this.layoutManager != null) {
      firstTrack = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstTrack == -1) {
        firstTrack = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstTrack);

          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Hands the newly loaded playlist to the audio service, keeping its current track
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.checkConsistency();

        // The callers have already made newPlaylist the activity's list. If the service's list is
        // not that very list but is the same list by isSameAs, the new list's cursor is moved to
        // the service's current track; a different list returns here and the service keeps its
        // own.
        if (!servicePlaylist.isIdentical(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int serverIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item is the one actually playing.
          // Otherwise the playing item is searched in the new list, first as an item and then by
          // URI. For example, if the playing track moved from index 2 to 5 in the reloaded list, 5
          // is found and set.
          if ((serverIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(serverIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              serverIndex = newPlaylist.indexOf(currentItem);
              if (serverIndex == -1) {
                serverIndex = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else {
              serverIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(serverIndex)) {
            newPlaylist.setCurrentIndex(serverIndex);
          }
        }
        // The new list takes over the service's player state before it replaces the service's
        // list.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * On connect: keeps the service, refreshes the controls, and resumes the blink if paused on this
   * list. The playlist is then shared: an empty service gets ours, and a service already holding
   * the same list lends its object, so from then on the activity and the service use one Playlist.
   * Finally pending auto-play or play-first requests run and the indicators are set.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Audio20969.this.audioService = ((AudioService)binder.serviceRef.get());

      Audio20969.this.serviceBound = true;

      Audio20969.this.updateSeekBar();

      if ((Audio20969.this.audioService != null) && (Audio20969.this.isPlayingThisPlaylist())) {
        AudioService.PlaybackState state = Audio20969.this.audioService.getState();
        if (state == AudioService.PlaybackState.Paused)
        {
          if (Audio20969.this.blinker != null) {
            Audio20969.this.blinker.start();
          }
        }
      }

      if ((Audio20969.this.playlist != null) && (Audio20969.this.audioService != null))
      {
        Playlist servicePlaylist = Audio20969.this.audioService.getPlaylist();

        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Audio20969.this.audioService.setPlaylist(Audio20969.this.playlist);
          Audio20969.this.audioService.startPosition = 0;
          Audio20969.this.audioService.setAutoResume(false);
        } else if (Audio20969.this.playlist.isSameAs(servicePlaylist))
        {
          Audio20969.this.playlist = servicePlaylist;
          Audio20969.this.audioService.startPosition = 0;
          Audio20969.this.audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)Audio20969.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }

        }

        if (Audio20969.this.autoPlayTrack >= 0) {
          // A track playing or paused on this list is left as it is.
          if ((Audio20969.this.audioService.isStopped()) || ((Audio20969.this.audioService.isPaused()) && (!Audio20969.this.playlist.isSameAs(Audio20969.this.audioService.getPlaylist()))))
          {
            Audio20969.this.playTrack(Audio20969.this.autoPlayTrack);
          }

          Audio20969.this.autoPlayTrack = -1;
          Audio20969.this.playFirstPending = false;
        } else if (Audio20969.this.playFirstPending) {
          Audio20969.this.playTrack(0);
          Audio20969.this.playFirstPending = false;
        }

      }

      Audio20969.this.setShuffleIndicator(Audio20969.this.getShuffleMode());
      Audio20969.this.setRepeatIndicator(Audio20969.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared; audioService keeps the old reference.
      Audio20969.this.serviceBound = false;
    }
  };

  /**
   * Runs every 1000 ms while the service plays: moves the seek bar and the current time text, then
   * reschedules itself on the seek bar. It stops rescheduling when playback is no longer playing,
   * or once onStop has forgotten the seek bar.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio20969.this.audioService == null) || (Audio20969.this.seekBar == null))
      {
        return;
      }

      int currentPos = 0;

      currentPos = Audio20969.this.audioService.getPosition();

      // -1 means the service has no position; the bar is given -1 and the text shows 0:00.
      if (currentPos != -1) {
        Audio20969.this.seekBar.setProgress(currentPos);
        String text = TimeFormatter.format(currentPos);

        Audio20969.this.setCurrentTime(text);
      }
      else {
        Audio20969.this.seekBar.setProgress(currentPos);
        Audio20969.this.setCurrentTime("0:00");
      }

      if (Audio20969.this.audioService.isPlaying())
      {
        Audio20969.this.seekBar.postDelayed(Audio20969.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * On connect the cache service selects the shared cache file and preloads this screen's file;
   * the sync pass then runs in the background.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Audio20969.this.cacheService = ((AudioCacheService)binder.serviceRef.get());
      Audio20969.this.cacheBound = true;

      Audio20969.this.cacheService.selectCache("audio_cache.dat");
      Audio20969.this.cacheService.preloadCache("Audio20969_cache.dat");
      // With the cache at hand, the rows' cache states are brought in line with the files and
      // the player.
      Audio20969.this.cacheSyncTask = new CacheSyncTask();
      Audio20969.this.cacheSyncTask.activity = Audio20969.this;
      Audio20969.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      Audio20969.this.cacheBound = false;
      Audio20969.this.cacheListener = null;
    }
  };

  /**
   * Re-reads the seek bar and brings the controls in line with the service. When this list is
   * playing and prepared, the maximum is the duration, the title is refreshed if none is shown,
   * and the updater is scheduled while playing. When this list is not playing, everything resets
   * to 0:00 and no_track and the rows are redrawn.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));

    if (this.seekBar == null) {
      return;
    }
    if ((this.audioService != null) && (isPlayingThisPlaylist())) {
      this.seekBar.setEnabled(true);

      if (this.audioService.isPrepared()) {
        this.seekBar.setMax(this.audioService.getDuration());

        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
        {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int currentPos = this.audioService.getPosition();
        String text = "0:00";

        if (currentPos != -1) {
          this.seekBar.setProgress(currentPos);
          text = TimeFormatter.format(currentPos);
        }
        else {
          this.seekBar.setProgress(0);
        }

        setCurrentTime(text);

        currentPos = this.audioService.getDuration();
        text = "0:00";

        if (currentPos != -1) {
          text = TimeFormatter.format(currentPos);
        }

        setTotalTime(text);

        if (this.audioService.isPlaying())
        {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.seekBar.setProgress(0);
      }
      // A new listener is set on each call. A user drag seeks the service only while this list
      // plays, and the time text follows the thumb either way.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if ((fromUser) && 
            (Audio20969.this.audioService != null)) {
            if (Audio20969.this.isPlayingThisPlaylist()) {
              Audio20969.this.audioService.seekTo(progress);
            }

            String text = TimeFormatter.format(progress);

            Audio20969.this.setCurrentTime(text);
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });

      updatePlayPauseButtons(this.audioService.isPlaying());
    }
    else {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopTitleBlink();

      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
    if (telephony != null)
    {
      int phoneType = telephony.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Before API 23 there is no separate write-settings grant, so the result is true.
   */
  private boolean canWriteSettings()
  {
    boolean enabled = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      enabled = Settings.System.canWrite(this);
    }

    return enabled;
  }

  /**
   * True when the service's playlist is the same list as ours by Playlist.isSameAs; false when
   * either is missing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isIt = false;

    if ((this.audioService != null) && (this.playlist != null)) {
      isIt = this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    return isIt;
  }

  /**
   * The playlist is handed to the manager through its static slot, then a SAVE for the JSON file
   * is started.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.action.SAVE", null, this, Audio20969_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20969_playlist.json");

    Audio20969_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(saveIntent);
  }

  /**
   * Read from getPrefs under REPEAT_MODE, defaulting to OFF. valueOf throws for a stored name that
   * matches no constant, and the fallbacks below run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultName = Playlist.RepeatMode.OFF.name();
      String name = prefs.getString("REPEAT_MODE", defaultName);

      result = Playlist.RepeatMode.valueOf(name);
    }

    if (result == null) {
      if (this.playlist != null)
        result = this.playlist.repeatMode;
      else if (this.audioService != null)
        result = this.audioService.getRepeatMode();
      else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Same scheme as getRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
      String name = prefs.getString("PLAYLIST_MODE", defaultName);

      result = Playlist.ShuffleMode.valueOf(name);
    }

    if (result == null) {
      if (this.playlist != null)
        result = this.playlist.shuffleMode;
      else if (this.audioService != null)
        result = this.audioService.getShuffleMode();
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * One named file, shared by every context that opens this name, unlike getPreferences, which is
   * per activity.
   */
  private SharedPreferences getPrefs()
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app215569.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names; any other value throws
   * IllegalArgumentException, so callers must pass one of these.
   */
  private String getSoundTypeName(int type) {
    int resId = 0;
    switch (type) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 4:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Leaves the time visible after stopping; before the time view has been looked up, it does
   * nothing.
   */
  private void stopTitleBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null)) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setTrackTitle(String text)
  {
    // Recorded even when the view is missing, so the text is saved and restored.
    this.statusText = text;

    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return Audio20969.activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Handles the player service's broadcasts, all ignored unless the service is playing this
   * screen's list. The STATE extra of STATE_CHANGED must name a PlaybackState constant, as valueOf
   * throws otherwise.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Audio20969.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev27966.app215569.broadcast.ERROR".equals(action)) {
        String extraMessage = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE");

        if (extraMessage != null) {
          Audio20969.this.setTrackTitle(extraMessage);
        }

      }
      else if ("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED".equals(action)) {
        String extraName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.STATE");
        intent.getIntExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraName);
        switch (state) {
          // Playing refreshes the whole seek bar, which also schedules the progress updater.
          case Playing:
            Audio20969.this.updateSeekBar();

            Audio20969.this.updatePlayPauseButtons(true);

            Audio20969.this.stopTitleBlink();

            break;
          // Paused starts the time blink; Playing, Preparing and Stopped stop it.
          case Paused:
            Audio20969.this.updatePlayPauseButtons(false);

            if (Audio20969.this.blinker != null) {
              Audio20969.this.blinker.start();
            }

            break;
          // Preparing shows the new title, shows the pause button already and resets the time to
          // 0:00.
          case Preparing:
            if (Audio20969.this.audioService != null) {
              Audio20969.this.setTrackTitle(Audio20969.this.audioService.getNowPlayingText());
            }

            Audio20969.this.updatePlayPauseButtons(true);

            Audio20969.this.stopTitleBlink();

            if (Audio20969.this.seekBar != null) {
              Audio20969.this.seekBar.setProgress(0);
            }
            Audio20969.this.setCurrentTime("0:00");

            break;
          case Stopped:
            if (Audio20969.this.seekBar == null) {
              Audio20969.this.seekBar = ((SeekBar)Audio20969.this.findViewById(R.id.seekbar));
            }
            if (Audio20969.this.seekBar != null) {
              Audio20969.this.seekBar.setProgress(0);
            }
            Audio20969.this.setCurrentTime("0:00");

            Audio20969.this.updatePlayPauseButtons(false);
            Audio20969.this.stopTitleBlink();

            // A stopped player blanks a real title but keeps the no_track text.
            if ((Audio20969.this.statusText != null) && (!Audio20969.this.statusText.equals(Audio20969.this.getString(R.string.no_track))))
            {
              Audio20969.this.setTrackTitle("");
            }
            break;
        }
        // The rows are redrawn after each state change; the other actions leave them as they are.
        RecyclerView.Adapter adapter = Audio20969.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio20969.this.seekBar != null) {
          int timeMs = intent.getIntExtra("com.mivorio.dev27966.app215569.extra.SEEK_POSITION", 0);
          Audio20969.this.seekBar.setProgress(timeMs);
          Audio20969.this.setCurrentTime(TimeFormatter.format(timeMs));

        }

      }
      else if ("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.NOW_PLAYING_TEXT");

        // Empty text becomes no_track; while the player is stopped, a real title is replaced by
        // blank text instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Audio20969.this.getString(R.string.no_track);
        }
        else if ((Audio20969.this.audioService != null) && (Audio20969.this.audioService.getState() == AudioService.PlaybackState.Stopped))
        {
          if ((Audio20969.this.statusText != null) && (!Audio20969.this.statusText.equals(Audio20969.this.getString(R.string.no_track))))
          {
            nowPlayingText = "";
          }
        }
        Audio20969.this.setTrackTitle(nowPlayingText);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the playlist manager's results. A loaded or expanded list replaces the activity's,
   * takes the stored modes, is merged into the service and shown, and the loaded one is also saved
   * back. NOT_LOADED leads to expansion, and an expansion error is the only error that stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service plays our list is judged against the old list, before it is
        // replaced; a service with no list counts as playing it.
        boolean playingThisList = false;

        if (Audio20969.this.audioService != null) {
          Playlist servicePlaylist = Audio20969.this.audioService.getPlaylist();
          if ((servicePlaylist == null) || (servicePlaylist.isSameAs(Audio20969.this.playlist)))
          {
            playingThisList = true;
          }
        }
        Playlist.RepeatMode repeatMode = Audio20969.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio20969.this.getShuffleMode();

        Playlist loadedPlaylist = Audio20969_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          Audio20969.this.playlist = loadedPlaylist;
          Audio20969.this.playlist.repeatMode = repeatMode;
          Audio20969.this.playlist.shuffleMode = shuffleMode;
          Audio20969.this.updateServicePlaylist(Audio20969.this.playlist);
          Audio20969.this.refreshPlaylistView();
          Audio20969.this.setShuffleIndicator(Audio20969.this.getShuffleMode());
          Audio20969.this.setRepeatIndicator(Audio20969.this.getRepeatMode());

          Audio20969.this.savePlaylist();

          // In that case the service takes the new list directly, even if updateServicePlaylist
          // above has already given it.
          if (playingThisList) {
            Audio20969.this.audioService.setPlaylist(Audio20969.this.playlist);
            Audio20969.this.audioService.startPosition = 0;
          }

          Audio20969.this.updateSeekBar();

          if ((Audio20969.this.audioService != null) && (Audio20969.this.isPlayingThisPlaylist())) {
            AudioService.PlaybackState state = Audio20969.this.audioService.getState();
            if (state == AudioService.PlaybackState.Paused)
            {
              if (Audio20969.this.blinker != null)
                Audio20969.this.blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio20969.this.expandPlaylist();
      }
      else if ("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playingThisList = false;
        if (Audio20969.this.audioService != null) {
          Playlist servicePlaylist = Audio20969.this.audioService.getPlaylist();

          if ((servicePlaylist == null) || (servicePlaylist.isSameAs(Audio20969.this.playlist)))
          {
            playingThisList = true;
          }
        }
        Playlist.RepeatMode repeatMode = Audio20969.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio20969.this.getShuffleMode();
        Playlist loadedPlaylist = Audio20969_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          Audio20969.this.playlist = loadedPlaylist;
          Audio20969.this.playlist.repeatMode = repeatMode;
          Audio20969.this.playlist.shuffleMode = shuffleMode;
          Audio20969.this.updateServicePlaylist(Audio20969.this.playlist);
          Audio20969.this.refreshPlaylistView();
          Audio20969.this.setShuffleIndicator(Audio20969.this.getShuffleMode());
          Audio20969.this.setRepeatIndicator(Audio20969.this.getRepeatMode());

          if (playingThisList) {
            Audio20969.this.audioService.setPlaylist(Audio20969.this.playlist);
            Audio20969.this.audioService.startPosition = 0;
          }
        }
        Audio20969.this.stopRefreshAnimation();
      }
      else if ("com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.broadcast.ERROR".equals(action)) {
        String extraName = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS");

        if (extraName != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extraName);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio20969.this.stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev27966.app215569.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Background pass that reconciles each row's cache record with the files on disk and with the
   * player, then redraws the list if anything changed. It reads the activity's fields from the
   * worker thread through the activity reference set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio20969 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (isCancelled()) {
        return;
      }
      if ((changed) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;

      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        // A record counts as valid only while streaming is allowed and its file exists; when
        // streaming is not allowed, every downloaded record fails the check.
        boolean podcastCacheValid = NetworkUtils.isStreamingAllowed();
        boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          boolean playingThisList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

          // When another list is playing, items are compared with AudioItem.empty() instead of a
          // playing item.
          AudioItem currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          int numItems = this.activity.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;
              boolean isThis = item.isSameAs(currentItem);

              if (this.activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                // Two repairs: a record flagged downloaded whose file fails the check loses the
                // flag, and a record in DOWNLOADED state without the flag gets it if the file
                // passes or is reset to NONE.
                if (cacheItem.downloaded) {
                  boolean isValid = false;

                  if ((podcastCacheValid) && (this.activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                    isValid = new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  }

                  if (!isValid) {
                    this.activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isValid = false;

                  if ((podcastCacheValid) && (this.activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                    isValid = new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  }

                  if (isValid) {
                    this.activity.cacheService.setDownloaded(url, true);
                  }
                  else {
                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // With auto-download on, queued files that can be downloaded are started;
                // otherwise a row left PLAYING or STREAMING that is not the current track becomes
                // STOPPED.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    this.activity.cacheService.downloadFile(item.uri);
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                {
                  if ((!playingThisList) || (!isThis))
                  {
                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                    changed = true;
                  }
                }

              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if ((playingThisList) && (isThis)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming())
                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  else {
                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run, and play states are left untouched.
          int numItems = this.activity.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;

              if (this.activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                if (cacheItem.downloaded) {
                  boolean isValid = false;

                  if ((podcastCacheValid) && (this.activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                    isValid = new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  }

                  if (!isValid) {
                    this.activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isValid = false;

                  if ((podcastCacheValid) && (this.activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                    isValid = new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  }

                  if (isValid) {
                    this.activity.cacheService.setDownloaded(url, true);
                  }
                  else {
                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.cacheService;
      }

      // Boxed for onPostExecute, which unboxes it to decide on the redraw.
      return new Boolean(changed);
    }
  }
}
