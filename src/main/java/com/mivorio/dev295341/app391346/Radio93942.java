/*
 * An Android screen that shows one radio playlist as a list, drives playback through a bound
 * AudioService and keeps the list, the play controls and the service in step. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Radio93942_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers three receivers, and
 * onStop undoes both and saves an expandable playlist, so service and broadcast state live only
 * between those two calls. Row context menus lead to a track-info dialog filled by background
 * lookups, to sharing, and to setting a track as ringtone, notification or alarm sound after the
 * needed permissions. The playlist field is shared with the service: when both hold the same list,
 * the activity adopts the service's instance so index and state changes show in both.
 */
package com.mivorio.dev295341.app391346;

import android.Manifest;
import android.app.AlertDialog;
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
 * Serves as click listener for the play, pause and stop buttons, and as the row-tap and row-menu
 * listener that each AudioListAdapter created in refreshAdapter receives.
 */
public class Radio93942 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Menu group id of the track-info entry. Groups 1 to 4 carry ringtone, notification, alarm and
	 * share in onTrackMenu, so this value must stay apart from them and from every case that
	 * onContextItemSelected switches on.
	 */
	private static final int MENU_CONTEXT_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it, and it
	 * must differ from the permission request codes 1 to 3 that requestSetAudioAs passes.
	 */
	private static final int REQUEST_ID_WRITE_SETTINGS = 50;

	/**
	 * Ids given to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each one.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Stored in pendingPermissionType when no ringtone-type request is waiting;
	 * pendingPermissionTrack uses -1 for the same state.
	 */
	private static final int REQUEST_PERMISSION_TYPE_NONE = -1;
	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra with play and start
	 * requests from this screen.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 3;
	/**
	 * Starting value of themeColor and toolbarTint; it stays in place until applyThemeColors finds
	 * a color.
	 */
	private static final int TOOLBAR_COLOR_NOT_SET = 0xdfffffff;

	/**
	 * File name under which the playlist manager loads, expands and saves this screen's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio93942_playlist.json";
	/**
	 * Given as the builder name of each playlist this screen builds.
	 */
	private static final String PLAYLIST_KEY = "Radio93942/radio_playlist_391346_295341_93942";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.action.LOAD";
	/**
	 * Key in the activity's private preferences for the first fully visible row; savePlaybackState
	 * writes it and refreshAdapter scrolls back to it.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";

	private static boolean sharedFlag = true;
	/**
	 * Shared by every instance of this class; used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy. The binder's reference can also
	 * yield null, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When null, the context-menu cache actions send intents to AudioCacheService instead of
	 * calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created in onCreate; the three receivers register with it in onStart and unregister in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text. It is reset to 0 for each new result, taken from the
	 * view on save and reapplied through a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackX fields hold the text that the track-info dialog shows; buildMetadata sets them
	 * and onCreate restores them from the bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being looked up. It is set before the progress dialog is shown and
	 * saved as a parcelable, so a recreated activity starts the lookup again; showTrackInfo and
	 * cancelling clear it.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup; cancelling the progress dialog and onDestroy both cancel it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Holds the last stream URL whose status page was bad. It is written from task
	 * callbacks and read elsewhere, and it is saved across restarts.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service instead of straight from resources; it
	 * decides whether onStop saves the list and whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; it is consumed by the
	 * first check that has both a playlist and a connected service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null before the options menu exists or when the refresh entry was removed; showRefreshAction
	 * then only sets progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner must be shown once the menu is created; it is saved in
	 * the bundle so a recreated activity shows it again.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; without it onCreateOptionsMenu removes the
	 * entry.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is up. It is saved, and it makes onCreate pass a max age of
	 * 0 when reloading the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView and handed to the service; onServiceConnected may replace
	 * it with the service's own instance of the same playlist.
	 */
	private Playlist playlist;
	private CacheCallback pendingDownload;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate replaces it with AppInfo.getDefaultValue, and it feeds
	 * AppInfo.getName in the share fallback text.
	 */
	int accentColor = -1;
	/**
	 * The pending type (1 ringtone, 2 notification, 3 alarm) and track survive the explanation
	 * dialog, the system permission request and the settings screen round trip; every outcome
	 * resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast toast = null;
	private int themeColor = TOOLBAR_COLOR_NOT_SET;
	private int toolbarTint = TOOLBAR_COLOR_NOT_SET;
	/**
	 * serviceBound is true between connect and disconnect or unbind; serviceBinding is true while
	 * a bind request is in flight. onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the context-menu entries and their handlers; of the four, only sharing starts
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the share action stays in the options menu.
	 */
	private boolean shareVisible = true;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that created it; task callbacks
	 * post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 when absent; playback of it happens at most
	 * once, in refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. On connect the activity and the service settle on one
	 * playlist object, then any requested auto-play starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service whose get() may give null, so the
			// following steps check audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first, then the elapsed-time label blinks when the service is
			// paused on this list.
			refreshPlaybackUi();
			if (audioService != null && isPlaybackForThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service list with items is kept. When it is the same playlist, the activity
				// takes the service's instance and points the adapter at it, so index moves the
				// service makes show in the rows.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setResumeEnabled(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					// A service with no list or an empty list receives this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setResumeEnabled(false);
				}
				// An explicit track from the intent wins: it plays, both auto-play markers are
				// cleared, and the return skips the first-track check below.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
					// The first track plays when the service is stopped, or paused on another
					// list; a service that is playing keeps going. Example: paused on a different
					// playlist, so matches is false and track 0 starts.
					if (audioService.isStopped() || audioService.isPaused() && !matches)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService; on connect the cache file is switched before this
	 * screen's cache file is preloaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Radio93942_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A pending download callback belongs to the lost service, so it is dropped along with
			// the binding.
			pendingDownload = null;
		}
	};

	// Toggles the elapsed-time label to make it blink while paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// The label is found elsewhere; before that, ticks do nothing.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipped after each tick, so successive ticks alternately show and hide the
				// label.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop without removing callbacks.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means none; the label then reads "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio93942.this.progressRunnable, 1000L);
					return;
				}
				// Without a seek bar only the time label is updated, and the next tick is posted
				// on that label.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(Radio93942.this.progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Builds the argument for R.string.listening_to. Title "Song" with artist "A" and year "1999"
	 * gives "Song (A, 1999)". Album "B" and year "1999" without an artist give "Song (B, 1999)".
	 * With none of the three, "Song" alone is used. Shareable items get a space and their URL
	 * appended. A null or empty title falls back to the URL alone. A null item, or one with
	 * neither title nor URL, gives an empty text, not put into the string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					// Parts are joined by ", " inside parentheses. Examples: artist "A", album
					// "B", year "1999" gives "Song (A, B, 1999)"; only year "1999" gives "Song
					// (1999)".
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					} else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// Example: a shareable item titled "Song" gives "Song", a space, then the item's
				// uri.
				text = item.isUriShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Records the request, then checks the storage permission. Without it, it either explains
	 * first (on request the system asks with the type as request code) or asks at once; with it,
	 * it dispatches type 1, 2 or 3 to setAudioAs and clears the pending request. Any other type
	 * only clears.
	 */
	private void requestSetAudioAs(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// Any button other than the two handled below drops the pending request.
						default:
							pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
							pendingPermissionTrack = -1;
							return;

						// On BUTTON_POSITIVE the stored type is sent as the
						// request code so onRequestPermissionsResult can route the answer.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio93942.this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionType);
							return;

						// Declining drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
							pendingPermissionTrack = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			// The type doubles as request code, so onRequestPermissionsResult cases 1 to 3 map
			// straight back to ringtone, notification and alarm.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			return;
		}
		switch (type)
		{
		case 1:
			setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		// The request was served directly, so nothing is left pending.
		pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
		pendingPermissionTrack = -1;
	}

	/**
	 * Clears the task and pending item at once, so onSaveInstanceState no longer saves a lookup in
	 * flight. The dialog work is posted to handler and runs on the thread that created the
	 * activity: the progress dialog is removed, the fields are filled, then the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final MediaResult result)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					buildMetadata(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					// The analytics label depends on whether the item's uri differs from
					// lastBadHtml.
					Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's playlist (these can be one
	 * object), stores its name under PLAYLIST_MODE in the app preferences with a synchronous
	 * commit, and shows msg when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = value;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = value;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Like setShuffleMode, but the service takes the mode through setRepeatMode and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Fills the fields that onPrepareDialog shows and onSaveInstanceState saves.
	 * MediaResult.empty() is compared by identity as the marker of a lookup that was skipped or
	 * failed. Only a real result adds the description after a blank line and the listener status
	 * block, e.g. "Title", two separators, then the description. Artist, album and year are always
	 * cleared here, so their sections stay hidden.
	 */
	private void buildMetadata(AudioItem audioItem, MediaResult result)
	{
		String shoutcastText;
		if (result != null && result != MediaResult.empty())
		{
			String separator = System.getProperty("line.separator");
			// A non-empty song title from the result follows the item title after a blank line:
			// "Station", separator, separator, "Current song".
			trackTitle = result.getSongTitle().length() > 0 ? audioItem.title + separator + separator + result.getSongTitle() : audioItem.title;
			// Five lines joined by the separator with none after the last: online or offline
			// (online when status is non-zero), current and unique listeners, peak, maximum,
			// bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
		} else
		{
			trackTitle = audioItem.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument;
	 * cancelListener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * show means playing: the pause button appears and the play button hides. It is forced false
	 * when the service is not on this playlist, so the play button shows. Views are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		show = show && isPlaybackForThisPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String filePath)
	{
		// The path is mapped through the cache service before the file check; no service, or a
		// null or empty path, gives false.
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// True unless the URL is the last one whose status page could not be read
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains the need first; the positive button opens the system write-settings screen for this
	 * package, and onActivityResult later resumes the saved request.
	 */
	private void requestWriteSettingsPermission(int requestId, int trackIndex)
	{
		pendingPermissionType = requestId;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				default:
					pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
					pendingPermissionTrack = -1;
					return;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev295341.app391346"));
					// The result returns to onActivityResult under REQUEST_ID_WRITE_SETTINGS with
					// the pending type and track still stored.
					startActivityForResult(intent, REQUEST_ID_WRITE_SETTINGS);
					return;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
					pendingPermissionTrack = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
				pendingPermissionTrack = -1;
			}
		});
	}

	// Carries the current position over from the service's playlist to a freshly loaded one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareCompare();
				// A service list that matches the current one skips the index transfer and only
				// gets the player state. A different list that is not the same playlist as the new
				// one ends the method, leaving the service untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is used when it still points at the item the service
					// plays. Otherwise the item is found in the new list, first by equality, then
					// by uri. Example: the playing item moved from row 4 to row 2, so indexOf
					// gives 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Past the early return, the service always ends up holding the new list as a playlist
			// player.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Null or empty messages are ignored; the single Toast is created on first use.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 means take the text color of the toolbar theme; if the theme attribute is
	 * missing, themeColor keeps its previous value, at first TOOLBAR_COLOR_NOT_SET. The play,
	 * pause and stop icons and the title and time labels are then tinted with themeColor.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		if (newAccentColor == -1)
		{
			int toolbarStyleRef = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleRef != 0)
			{
				newAccentColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarStyleRef));
				themeColor = newAccentColor;
			}
		} else
		{
			themeColor = newAccentColor;
		}
		toolbarTint = themeColor;
		// toolbarTint starts as themeColor and is replaced by the theme's alternate color for it
		// when the toolbar theme exists.
		int toolbarStyleRef = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleRef != 0)
			toolbarTint = ThemeAttributes.getAltColor(ThemeAttributes.obtainTheme(this, toolbarStyleRef), themeColor);

		ImageView iv = findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);
		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);
		iv = findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in this order: shared storage mounted, playlist present, index valid, item not a
	 * live stream, and a phone radio present for ringtones. Each failure shows a long toast
	 * and returns. Only then does SetRingtoneService receive the item, the
	 * audio folder and the type.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item;
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			else
				item = null;
			if (item != null)
			{
				if (item.source.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * The label is looked up once and cached; a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String label)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(label);
	}

	/**
	 * The index is set on the playlist before the adapter item is read. A missing adapter or item,
	 * or no service, stops here and nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setResumeEnabled(false);
			// The play request goes to the same service class with the TRACK_INDEX extra, after
			// the service has been given this playlist.
			Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", index);
			startService(actionIntent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the service's
			// now-playing text again, since it sets the title only when this view is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// serviceBinding stops onStart from binding a
				// second time while this bind is in flight.
				bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Already bound, so the UI refreshes now; otherwise onServiceConnected refreshes it.
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText outlives the view: it is saved in the bundle and compared with no_track when
		// playback stops.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Gives the label for a RingtoneManager type used in the error toasts; types other than
	 * ringtone, notification and alarm throw IllegalArgumentException.
	 */
	private String getAudioTypeLabel(int ringtoneType)
	{
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		// Gives "radio_event"; toLowerCase follows the default locale.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a fresh, empty playlist with this screen's name, modes and owner class as the
	 * manager's current playlist, then asks the manager to expand from the four resource arrays
	 * and save to PLAYLIST_FILENAME. The spinner shown at the end is hidden when
	 * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding error.
	 */
	private void loadPlaylistFromManager()
	{
		Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93942_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio93942_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93942_track_files);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93942_track_titles);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93942_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93942_track_types);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The adapter is created once; later calls only swap its playlist. The saved first visible row
	 * is restored, then any auto-play still pending runs if the service is connected.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93942));
		} else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() && !matches).
				// Playback starts while the service is stopped, or while it is paused on a
				// different list.
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrack(autoPlayTrack);
				// The explicit track is consumed even when the service state kept it from playing.
				autoPlayTrack = -1;
			} else
			{
				// Nothing pending means autoPlayPending is left as it is.
				if (!autoPlayPending)
					return;
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One preferences file holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev295341.app391346.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode comes from the playlist first, then the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		if (playlist != null)
			return playlist.shuffleMode;
		if (audioService != null)
			return audioService.getShuffleMode();
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0. The player state and current
			// index are written only when a playlist exists, and commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for all playback UI: false until the service is connected and a playlist exists, and
	 * while the service holds another playlist.
	 */
	private boolean isPlaybackForThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// After the blinker stops the label is forced visible, so it is never left hidden in
		// mid-blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23 the app needs an explicit grant to change system settings; earlier releases
	 * always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * True when no TelephonyManager is available or the device reports any phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonGsmPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts the progress action view on the refresh entry; before the menu exists the request is
	 * only remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
			pending = false;
		} else
		{
			pending = true;
		}
		progressPending = pending;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressPending = false;
	}

	/**
	 * Does nothing unless the service is on this playlist. The title is set only when the title
	 * view is not cached, and the one-second progress loop starts while playing.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlaybackForThisPlaylist())
		{
			if (audioService.isPlayerReady())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000L);
			} else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot before the
	 * save request starts.
	 */
	private void savePlaylistToManager()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio93942_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio93942_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indices are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio93942");
	}

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back. The
	 * ringtone entry also requires isNonGsmPhone, and an item that cannot be read gets a generic
	 * header and no info entry.
	 */
	@Override
	public final void onTrackMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNonGsmPhone())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93942_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Back from the write-settings screen: with the right granted and a request pending,
		// requestSetAudioAs runs again and checks storage next; otherwise the request is dropped.
		if (requestCode == REQUEST_ID_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != REQUEST_PERMISSION_TYPE_NONE && pendingPermissionTrack != -1)
					requestSetAudioAs(pendingPermissionType, pendingPermissionTrack);
			} else
			{
				pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int viewId = view.getId();
		// Play hands this playlist to the service and asks it to play the list's current index.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The play request names the list's current index, or 0 without a playlist.
				actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
				startService(actionIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio93942");
			}
		} else if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev)
		{
			// prev and next go through the service when it plays this list; otherwise only the
			// list's own index moves and the rows are redrawn, with no sound.
			if (isPlaybackForThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next)
		{
			if (isPlaybackForThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat)
		{
			// With no playlist the mode counts as OFF, so a press selects ONE_TRACK. Presses cycle
			// OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 belongs to other menus and goes to super.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == MENU_CONTEXT_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioItem.source.isLive();
					// The progress dialog is shown first; onPrepareDialog then starts the lookup
					// for pendingTrack.
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			return true;
		}
		switch (groupId)
		{
		case 1:
			if (ringtoneAllowed)
			{
				// Types 1 to 3 need the write-settings right first; requestSetAudioAs then checks
				// the storage permission.
				if (canWriteSettings())
					requestSetAudioAs(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			return true;

		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestSetAudioAs(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			return true;

		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestSetAudioAs(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			return true;

		case 4:
			if (shareAllowed)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String text = buildNowPlayingText(audioItem);
						// An empty text, from an item with neither title nor uri, is replaced by
						// "listening to" with the app name.
						String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, accentColor)) : text;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			return true;

		// Downloads the item, then has the cache service start playback through a PendingIntent
		// for a play request naming this track, playlist and load request.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
				{
					// Each PendingIntent gets its own id from IdGenerator, so the play and load
					// PendingIntents stay distinct.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent actionIntent = new Intent("com.mivorio.dev295341.app391346.audio.action.PLAY", null, this, AudioService.class);
					actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", trackIndex);
					actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
					if (currentPlaylist != null)
						actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_ID", currentPlaylist.id);
					actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_MANAGER_PREFIX", Radio93942_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.TITLE", title);
					Intent loadIntent = Radio93942_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					actionIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent actionIntentPending = PendingIntent.getService(this, requestCode, actionIntent, 0);
					if (actionIntentPending == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (audioCacheService != null)
					{
						// A connected cache service is called directly; otherwise the same
						// download with autoplay is sent as an intent to AudioCacheService.
						audioCacheService.download(audioItem.uri, false, true, actionIntentPending);
					} else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY_INTENT", actionIntentPending);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio93942");
				}
			}
			return true;

		// Queues a download without autoplay, directly or through an intent.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
				{
					if (audioCacheService != null)
					{
						audioCacheService.enqueueDownload(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

		// Cancels only through a connected cache service.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			return true;

		case 14:
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio93942");
			return true;

		// Pause and stop act only when the chosen row is the current track of the list the service
		// is playing.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
			{
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setResumeEnabled(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
			{
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setResumeEnabled(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		// Restarting the current track resets the service track and its stored progress; any other
		// row has only its stored progress set to 0. The rows are redrawn only when something
		// changed.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setResumeEnabled(false);
					audioService.resetTrack();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
					changed = true;
				} else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		// Deletes the cached file, directly or through an intent to AudioCacheService.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCached(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93942_activity_title);
		// The control bar is inflated before the buttons are looked up, since they live in its
		// layout; a failed inflate hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the inflated view has in its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = AppInfo.getDefaultValue(this);
		boolean gettingTrackInfo;
		// Restores the dialog and refresh state that onSaveInstanceState wrote; a pending lookup
		// item alone is enough to treat track info as being fetched.
		if (bundle != null)
		{
			gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				gettingTrackInfo = true;
			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else
		{
			fromNotification = false;
		}
		// Only a fresh launch that did not come from a notification plays the first track once the
		// service and playlist are ready.
		autoPlayPending = bundle == null && !fromNotification;
		// While the manager is loading, no second load starts. An expandable playlist is requested
		// from the manager; any other is built from the resource arrays at once.
		if (!Radio93942_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93942_track_types, R.array.Radio93942_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// A day. While the track-info dialog is shown or being fetched across a restore, 0 is
				// passed instead.
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio93942_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			} else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio93942_track_files, R.array.Radio93942_track_titles, R.array.Radio93942_track_descriptions, R.array.Radio93942_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else
		{
			// The manager is already busy: on a fresh start the flags are recomputed, and an
			// expansion in progress shows the spinner.
			if (bundle == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93942_track_types, R.array.Radio93942_track_files);
			if (Radio93942_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
		// -1 takes the initial colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO_ID:
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. OK and cancel both clear showingTrackInfo, so a closed dialog
			// is not saved or shown again.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();

		case DIALOG_GETTING_TRACK_INFO_ID:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the lookup and removes the dialog, so the next showDialog
					// creates it again and onPrepareDialog starts a new lookup.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When hidden, the share entry is removed from the menu.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only when refreshNeeded; a spinner requested before the menu
		// existed is applied now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshAction();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The task is cancelled and the service reference dropped, so callbacks arriving later
		// find no lookup and no service.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before the reload, so refreshAdapter can scroll back to
			// it.
			savePlaybackState();
			loadPlaylistFromManager();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio93942");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
		{
			String text = "";
			// With a ready player the text is "listening to" plus the now-playing text, unless
			// that text is no_track, followed by the uri of a shareable current item. Otherwise it
			// comes from the playlist's current item, and with nothing at all the app name is
			// used.
			if (audioService != null && audioService.isPlayerReady())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUriShareable())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, accentColor)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The visible row and play state are saved on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID)
		{
			// Each section is shown only with non-empty text, and heading, divider and text are
			// toggled together.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a post, after the new text is laid out.
						// The scroll is restored only in this branch, where a description exists.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			// Live items use StreamInfoTask, assets use AssetInfoTask, and any other item uses
			// MetaDataTask; each task is stored in trackInfoTask so it can be cancelled.
			final AudioItem item = this.pendingTrack;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// A stream whose status page was bad last time is not fetched again.
					// It goes straight to the dialog with an empty result.
					if (isNewBadHtml(item.uri))
					{
						this.pendingTrack = item;
						// On a bad page (no status page, or an HTTP error) the callback records the URL, so
						// the next request for the same stream skips the network.
						StreamInfoTask htmlTask = new StreamInfoTask(new Radio93942_StreamInfoCallback(this, item));
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] {
							item.uri
						});
						return;
					}
					showTrackInfo(item, MediaResult.empty());
					return;
				}
				this.pendingTrack = item;
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(new Radio93942_MetadataDisplay(this, item));
					trackInfoTask = assetTask;
					try
					{
						String url = item.uri;
						String audioFolder = playlist.audioFolder;
						// Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(assetPath)
						});
						return;
					} catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrack = null;
						// The title and description are shown instead, through a post.
						if (handler != null)
							handler.post(new Radio93942_TrackInfoFallback(this, item));
						return;
					}
				}
				MetaDataTask streamTask = new MetaDataTask(new Radio93942_MetadataDisplay(this, item));
				trackInfoTask = streamTask;
				streamTask.execute(new String[] {
					item.uri
				});
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is
			// removed and a toast tells so.
			if (handler != null)
				handler.post(new Radio93942_TrackInfoError(this));
			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the types that requestSetAudioAs passed; the track comes from
		// pendingPermissionTrack.
		switch (requestCode)
		{
		case 1:
			// grantResults can be empty when the request
			// is interrupted, hence the length check.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// passed to super.
		pendingPermissionType = REQUEST_PERMISSION_TYPE_NONE;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// AdHelper.refresh runs on restart only for an expandable playlist.
		if (playlistExpandable)
			AdHelper.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// These keys mirror the ones onCreate reads. The scroll offset is captured only while the
		// info dialog is shown.
		if (pendingTrack != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The bind is skipped while bound, or while a bind started by playTrack is still in
		// flight. Each receiver registers only when its field is null, and onStop nulls the fields
		// again.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev295341.app391346.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app391346.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app391346.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// A no-op until the service connects; onServiceConnected refreshes again then.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio93942_PlaylistManager.isSaving(this))
			savePlaylistToManager();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are cleared, so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		// Cached views are cleared, so the next refresh looks them up again and resets the title
		// from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accent)
	{
		// A swatch of -1 leaves the control bar background unchanged; an accent of -1 falls back
		// to theme colors.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev295341.app391346.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED adopt the manager's current playlist;
	 * NOT_LOADED falls back to an expansion; errors matter only for hiding the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one; a service with no list also qualifies.
				boolean updateService;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = true;
				else
					updateService = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in place, so shuffle carries over; repeat
				// is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio93942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A freshly loaded list is written back through the manager.
					savePlaylistToManager();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaybackForThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				loadPlaylistFromManager();
			} else if ("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, but without saving; the spinner is hidden whether or not a
				// playlist arrived.
				boolean updateService;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = true;
				else
					updateService = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio93942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
				}
				Radio93942.this.hideRefreshAction();
			} else if ("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// Only an expanding error ends the refresh spinner; loading and saving errors
					// change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						return;

					case ERROR_EXPANDING:
						Radio93942.this.hideRefreshAction();
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service is on another playlist.
			if (!isPlaybackForThisPlaylist())
				return;
			if ("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 0);
				// Playing and Preparing show the pause button and stop the blink; Paused shows
				// play and blinks; Stopped resets the progress and clears the title unless it
				// reads no_track. Each state change redraws the rows.
				switch (AudioService.PlayerState.valueOf(state))
				{
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a new text is replaced by ""
				// unless the current title is already no_track.
				if (statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio93942.this.statusText != null && !Radio93942.this.statusText.equals(getString(R.string.no_track)))
					statusText = "";
				setTrackTitle(statusText);
				return;
			}
			if ("com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.mivorio.dev295341.app391346.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE");
				// A null error message leaves the title unchanged.
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	// Reconciles the cache state of every playlist item with the files on disk and the player state
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list view the task reads.
		 */
		Radio93942 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean itemChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = NetworkState.canCheckCache();
				boolean downloadEnabled = NetworkState.canAutoDownload();
				if (activity.audioService != null)
				{
					// Rows are compared with the service's current item only when it plays this
					// list; otherwise AudioItem.none() is used.
					boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int trackCount = activity.playlist.size();
					itemChanged = false;
					for (int track = 0; track < trackCount && !isCancelled(); track++)
					{
						AudioItem item = activity.playlist.getItem(track);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A row marked cached loses the mark when cache checks are
								// disabled or the file is gone. A DOWNLOADED row is marked cached
								// when its file exists, else reset to NONE.
								if (cacheItem.cached)
								{
									if (!(cacheEnabled && activity.isCachedFileAvailable(uri)))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(uri))
										activity.audioCacheService.setItemSaved(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									itemChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download allowed, queued rows are queued again if
								// downloadable and not live. PLAYING or STREAMING rows that are no
								// longer current become STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
										activity.audioCacheService.enqueueDownload(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}
							if (matchesPlaylist && isCurrent)
							{
								CacheItem.CacheState playState;
								// The current row takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; any other state
								// leaves the row as it is.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								} else
								{
									if (!activity.audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playState);
								itemChanged = true;
							}
						}
					}
				} else
				{
					// Without a player service only the cached marks are reconciled with the files
					// on disk.
					int trackCount = activity.playlist.size();
					itemChanged = false;
					for (int track = 0; track < trackCount && !isCancelled(); track++)
					{
						AudioItem item = activity.playlist.getItem(track);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(uri))
										continue;
									activity.audioCacheService.setItemSaved(uri, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCachedFileAvailable(uri))
										activity.audioCacheService.setItemSaved(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								itemChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return itemChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean itemChanged = (Boolean) result;
			// The rows are redrawn only when some state changed and the task was not cancelled.
			if (!isCancelled() && itemChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
