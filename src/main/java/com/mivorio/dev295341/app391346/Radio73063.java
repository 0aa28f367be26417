/*
 * Drives a radio playlist screen: a list of stations with play, pause, stop, previous and next
 * controls, per-track context menus and a track info dialog. It binds to AudioService for playback
 * and keeps the shared `playlist` in step with the service's copy. It listens for local broadcasts
 * from the audio service, the ringtone service and Radio73063_PlaylistManager. The playlist either
 * comes from a manager service, via LOAD or EXPAND and a later broadcast, or is built straight
 * from resource arrays in onCreate. Setting a track as a ringtone, notification or alarm sound
 * passes through write-settings and storage permission steps, with the request held in
 * `pendingType` and `pendingPosition`. onStart binds and registers the receivers, and onStop
 * undoes both and saves state.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-menu listener for AudioListAdapter, so all these callbacks end up in the methods below.
 */
public class Radio73063 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper. It is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds a sound request from the context menu while the write-settings page, the rationale
	 * dialog or the permission prompt is open. The type is 1, 2 or 3 and the position is a
	 * playlist index. -1 means nothing is pending. Every cancel, deny or completion path resets
	 * both fields to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed.
	 * onCreateOptionsMenu then applies the spinner once the refresh item is available. It is saved
	 * across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true only
	 * for an expandable playlist.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheCallback cacheCallback;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton buttonPlay;
	private ImageButton buttonPause;
	private ImageButton buttonStop;
	/**
	 * -1 means not yet chosen. onCreate replaces it with AppInfo's default value, and the share
	 * fallback text passes it to AppInfo.getName.
	 */
	int themeColor = -1;
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int toolbarIconColor = -536870913;
	private int toolbarColor;
	private String statusText;
	/**
	 * `serviceBound` becomes true only in onServiceConnected. `serviceBindRequested` is set before
	 * bindService is called, so onStart does not bind a second time while a bind is still pending.
	 * onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private PlaylistCacheTask playlistCacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is under way while dialog 3 is shown. It is saved in the instance
	 * state, and when it is present on restore onCreate forces a playlist reload.
	 */
	AudioItem gettingTrackItem;
	InfoTask trackInfoTask;
	/**
	 * The URI of the last live stream whose status page failed with code -1 or -3. isNewTrackHtml
	 * compares against it so that page is not requested again. The value is written from the
	 * InfoTask error callback and saved across recreation.
	 */
	volatile String lastBadTrackHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once, by
	 * the service connection or by setupAdapter, whichever finds both a playlist and a service
	 * first.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * When both are set it takes priority over `autoPlayPending`.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. No other code shown
	 * here reads it.
	 */
	private boolean resumedForRetain;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and the code below checks the result
			// for null before using it. `refreshPlaybackUi` runs first so the controls reflect the
			// service's state as soon as it is bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				// There are three cases. If the service holds a non-empty copy of this same
				// playlist, the activity adopts the service's instance so the list shows the
				// service's current index and state. If the service holds nothing, or an empty
				// playlist, it receives ours. If it holds a different non-empty playlist, it is
				// left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumeEnabled(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumeEnabled(false);
				}
				// An explicit track from the intent is played without checking the player state.
				// Both autoplay markers are then cleared and the method returns, so the pending
				// block below does not run as well.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
					// `&&` binds tighter than `||`. Playback restarts from track 0 when the player
					// is stopped, or when it is paused on some other playlist. A paused track of
					// this same playlist is therefore left paused.
					if (audioService.isStopped() || audioService.isPaused() && !matches) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// When the cache service connects, it switches to its shared data file and preloads
			// this activity's own cache file. `cacheCallback` is dropped on disconnect.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Radio73063_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheCallback = null;
		}
	};
	// Makes the elapsed time blink while playback is paused
	private Blinker statusBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				TextView view = timeCurrentView;
				int visibility;
				// Each tick applies the current flag and then flips it. Successive ticks therefore
				// alternate the time view between visible and invisible.
				if (timeVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The runnable re-posts itself every 1000 ms only while the service reports it is
			// playing. Once playback stops, the next tick writes the time one last time and the
			// chain ends. The seek bar is used as the post target when it exists, and the time
			// view otherwise.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has no position yet. The seek bar still
					// receives -1, but the text shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio73063.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio73063.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Remote
	 * items append a space and the URL. An empty title falls back to the URL alone. A non-empty
	 * result is passed through the listening_to string; with neither title nor URL it is empty.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						String withArtist = details + artist;
						details = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A URL is appended only when the item reports a shareable URI. In this branch the
				// title is never empty, so a space always separates the title from the URL.
				text = item.isUriShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Storage permission is checked last, after the write-settings step. When it is missing, the
	 * request code passed to the system is the sound type itself (1, 2 or 3), and the answer
	 * arrives in onRequestPermissionsResult. When the permission is already granted, the sound is
	 * set immediately.
	 */
	private void checkPermissionAndSetSound(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user has denied the permission before, an explanation dialog is shown first.
			// Only its OK button goes on to the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio73063.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							return;
						default:
							pendingType = -1;
							pendingPosition = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Menu type 3 maps to sound type 4, because getSoundTypeName and SetRingtoneService use 4
		// for the alarm. For example, choosing the alarm entry on row 5 calls setAsSound(5, 4).
		switch (type) {
		case 1:
			setAsSound(position, 1);
			break;
		case 2:
			setAsSound(position, 2);
			break;
		case 3:
			setAsSound(position, 4);
			break;
		default:
			break;
		}
		// Reached only on the immediate path. The pending request is finished, so it is cleared
		// here, just as the other paths clear it.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * The lookup references are cleared first, so the progress dialog's cancel listener finds no
	 * task to cancel. The dialog swap is posted to the handler, which was created with the
	 * activity and so runs on its looper. That way the swap happens on the UI thread whichever
	 * thread delivered the result.
	 */
	private void showTrackInfo(final AudioItem item, final MediaResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The cached progress dialog 3 is removed before dialog 2 is shown.
					// onPrepareDialog for dialog 2 reads the fields that fillTrackInfo sets on the
					// next line.
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Radio", "Show Track Info",
							isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, MediaResult result) {
		String shoutcast;
		// The identity check against MediaResult.empty() treats the shared empty result, which is
		// passed when a status page is skipped, the same as null.
		if (result != null && result != MediaResult.empty()) {
			String separator = System.getProperty("line.separator");
			// When the server reports a current song, it is appended two line breaks below the
			// station title. For example, "Station" and "Song" become "Station", a blank line,
			// then "Song". With no song title, only the station title is kept.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle()
					: item.title;
			// Builds five lines: online or offline (status non-zero means online), current and
			// unique listeners, peak listeners, maximum listeners, and bitrate. Each line comes
			// from a formatted string resource.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections of the info dialog. Only the title, `trackInfoShoutcast` and the description
		// can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The mode is written to three places: the activity's playlist, the service's playlist and the
	 * player preferences under PLAYLIST_MODE. A null or empty message shows no toast. This is how
	 * the options menu sets the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// commit() writes synchronously on the calling thread, so the stored value is in place
		// before the toast appears.
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, but the service gets the mode through its own setter rather than
	 * through its playlist. The mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons, and each caller tells them apart by `which`. The
	 * cancel listener covers dismissal by back or an outside tap, where neither button fires.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces the play button only when the player is playing and is on this
		// activity's playlist. Exactly one of the two is visible whenever both views exist.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (buttonPlay == null) {
			buttonPlay = findViewById(R.id.play);
		}
		if (buttonPlay != null) {
			if (showPause) {
				buttonPlay.setVisibility(View.GONE);
			} else {
				buttonPlay.setVisibility(View.VISIBLE);
			}
		}
		if (buttonPause == null) {
			buttonPause = findViewById(R.id.pause);
		}
		if (buttonPause != null) {
			if (showPause) {
				buttonPause.setVisibility(View.VISIBLE);
				return;
			}
			buttonPause.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is not connected or the URI is null or empty. Otherwise
	 * it asks the cache service for the file path and checks that the file exists on disk.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URL counts as not new. Any other URL counts as new unless it equals the last status
	 * page that failed.
	 */
	private boolean isNewTrackHtml(String url) {
		return url != null && !url.equals(lastBadTrackHtml);
	}

	/**
	 * The positive button opens the system page that grants this package permission to change
	 * system settings, using request code 50. onActivityResult then retries with the values kept
	 * in the pending fields.
	 */
	private void showWriteSettingsDialog(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingPosition = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev295341.app391346"));
					startActivityForResult(intent, 50);
					return;
				default:
					pendingType = -1;
					pendingPosition = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	// Brings the service's playlist in line with a newly loaded one and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service holds no playlist,
		// the new one is handed over directly, with no index or state carried across.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				// If the service's playlist already matches the activity's current one, index
				// matching is skipped. Otherwise the service's playlist must be the same logical
				// playlist as the new one, or the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Prefers the service's own index when that row still holds the service's
					// current item. Failing that, it searches the new playlist for the item itself
					// and then for its URI. For example, with a service index of 4 and the playing
					// item at row 2 of the new list, the new playlist's current index becomes 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is still -1, or out of range, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so the list rows show the same playing or paused
				// state as the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A single Toast is kept and only its text changes. Successive messages therefore share one
	 * toast. Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 means no color was given, so the text color is taken from the toolbar_theme
		// attribute. If that attribute is missing, `toolbarTextColor` keeps its previous value.
		if (color == -1) {
			int attrResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				color = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, attrResId));
				this.toolbarTextColor = color;
			}
		} else {
			this.toolbarTextColor = color;
		}
		// The icon color starts as the text color and is replaced by the theme's alternate color
		// when the attribute resolves. The controls below, however, are all tinted with the text
		// color.
		toolbarIconColor = this.toolbarTextColor;
		int attrResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
		if (attrResId != 0) {
			toolbarIconColor = ThemeAttributes.getAltColor(ThemeAttributes.obtainTheme(this, attrResId),
					this.toolbarTextColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.toolbarTextColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.toolbarTextColor);
		}
		ImageView stop = findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid index, a
	 * non-live item, and telephony when the type is ringtone (1). Each failure shows a long toast
	 * and stops. Only when all checks pass is SetRingtoneService started with the item, the
	 * playlist's audio folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// A live stream has no fixed file to save, so the toast names the sound type
					// that could not be set.
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The index is set on the playlist first, so the service receives the playlist with the right
	 * current track. Nothing is sent unless the adapter has an item at that index and the service
	 * is known.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi, which only sets the title
			// when this view is null, load the new now-playing text.
			trackTitleView = null;
			// If the service is not yet bound, the play intent doubles as the bind intent. The UI
			// refresh then happens in onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The text is also kept in `statusText`, which is saved across recreation and compared against
	 * the no_track string when playback stops.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only sound types 1, 2 and 4 are valid, and any other value throws. Callers turn menu type 3
	 * into 4 before reaching here.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event". The lowercase conversion is applied to a fixed literal.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The playlist handed to the manager is built without track resources. The four resource
	 * arrays travel as extras, and the manager expands them, saves the result to the JSON file and
	 * then broadcasts PLAYLIST_EXPANDED. The refresh spinner stays up until that broadcast, or an
	 * expanding error, hides it.
	 */
	private void loadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio73063_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.name = "Radio73063/radio_playlist_391346_295341_73063";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Radio73063_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73063_track_files);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73063_track_titles);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73063_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73063_track_types);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio73063_playlist.json");
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and otherwise only swaps its playlist, so the
	 * RecyclerView keeps its adapter instance. It then scrolls to the row saved by
	 * savePlaylistPosition, defaulting to 0.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73063));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay runs here only when the service is already known. Otherwise onServiceConnected
		// handles it later. Unlike that path, an explicit track from the intent plays here only
		// when the player is stopped, or paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !matches).
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending the method returns early, so `autoPlayPending` is not
				// touched.
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. It is separate from the
	 * activity-private getPreferences file that holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev295341.app391346.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Falls back in order: the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * NO_POSITION means no row is fully visible, for example an empty list, and is stored as 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					// The player state and current track are stored only when a playlist exists.
					// The scroll row is stored either way.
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
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony. Only a phone type of NONE blocks
	 * the ringtone entry and setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the refresh item exists, a progress view replaces it at once. Otherwise the request is
	 * remembered in `progressWhenReady` for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this activity's playlist. The title is read from the
	 * service only when the title view has not been cached yet. playTrack and onStop clear that
	 * cache to force a reload.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// When the player is ready, the time is refreshed and the once-a-second progress
			// updater starts if playback is running. When it is not ready, the time simply shows
			// "0:00".
			if (audioService.isPlayerReady()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.action.SAVE", null, this,
				Radio73063_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio73063_playlist.json");
		Radio73063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio73063");
	}

	@Override
	public final void onTrackMenu(ContextMenu itemMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				itemMenu.setHeaderTitle(item.title);
				itemMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				itemMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				itemMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				itemMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				itemMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				itemMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73063_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					checkPermissionAndSetSound(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio73063");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, the service moves the track. Otherwise only
			// the local playlist's index moves and the list is redrawn, with no playback started.
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
			// playlist the current mode counts as OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 only records the item and shows progress dialog 3. The actual lookup starts in
		// onPrepareDialog for that dialog.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					item.source.isLive();
					gettingTrackItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (ringtoneMenuEnabled) {
				// Writing system settings is checked first. Without that grant, the user is sent
				// to the settings page and the storage check runs afterwards from
				// onActivityResult.
				if (canWriteSettings()) {
					checkPermissionAndSetSound(1, itemId);
					return true;
				}
				showWriteSettingsDialog(1, itemId);
				return true;
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(2, itemId);
					return true;
				}
				showWriteSettingsDialog(2, itemId);
				return true;
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(3, itemId);
					return true;
				}
				showWriteSettingsDialog(3, itemId);
				return true;
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						String text = buildShareText(item);
						if (text.length() == 0) {
							// When the item yields no share text, for example when it has neither
							// title nor URL, a generic message naming the app is shared instead.
							text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.source.isLive()) {
					// Each PendingIntent gets a fresh request code from IdGenerator. Otherwise the
					// system could return an existing PendingIntent that matches, with its old
					// extras.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev295341.app391346.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_MANAGER_PREFIX", Radio73063_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev295341.app391346.extra.TITLE", title);
					}
					// The play intent also carries a PendingIntent that reloads this playlist's
					// JSON file, along with the playlist id and manager prefix, so the service can
					// find the playlist when the download finishes.
					Intent loadIntent = Radio73063_PlaylistManager.createLoadIntent(this, "Radio73063_playlist.json");
					playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With a connected cache service the download is requested directly. Otherwise
					// an equivalent DOWNLOAD intent starts the cache service with the autoplay
					// PendingIntent as an extra.
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, true, autoplayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio73063");
				}
			}
			return true;
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(item.uri);
						return true;
					}
					Intent intent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", item.uri);
					intent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio73063");
			return true;
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing. For any other row they do nothing.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(itemId)) {
				audioService.playerType = 3;
				audioService.setResumeEnabled(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(itemId)) {
				audioService.playerType = 3;
				audioService.setResumeEnabled(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;
		// Resets the stored progress of the row to 0. For the current track of the playing
		// playlist, the service's track is also reset. The list is redrawn only when something
		// changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setResumeEnabled(false);
					audioService.resetTrack();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(item.uri);
						return true;
					}
					Intent intent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", item.uri);
					startService(intent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio73063_activity_title);
		ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout's root already has, instead of
			// overriding it.
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.buttonPlay == null) {
			this.buttonPlay = this.findViewById(R.id.play);
		}
		if (this.buttonPlay != null) {
			this.buttonPlay.setOnClickListener(this);
		}
		if (this.buttonPause == null) {
			this.buttonPause = this.findViewById(R.id.pause);
		}
		if (this.buttonPause != null) {
			this.buttonPause.setOnClickListener(this);
		}
		if (this.buttonStop == null) {
			this.buttonStop = this.findViewById(R.id.stop);
		}
		if (this.buttonStop != null) {
			this.buttonStop.setOnClickListener(this);
		}
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppInfo.getDefaultValue(this);
		}
		// gettingTrackInfo marks a track info lookup that was in flight when the state was saved.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackItem != null) {
				gettingTrackInfo = true;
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
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is armed only on a first launch that did not come from the notification. A
		// recreated activity or a notification tap leaves playback as it is.
		this.autoPlayPending = (savedInstanceState == null && !fromNotification);
		// If the manager is not already loading, an expandable playlist is requested from it, with
		// the result arriving as a broadcast. A plain playlist is built from the resource arrays
		// right here and shown at once.
		if (!Radio73063_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73063_track_types, R.array.Radio73063_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A cached playlist up to a day old is accepted. When track info was
				// on screen or being fetched, maxAge 0 forces a reload.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				Intent pmintent = new Intent("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.action.LOAD", null, this, Radio73063_PlaylistManager.class);
				pmintent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio73063_playlist.json");
				pmintent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(pmintent);
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.name = "Radio73063/radio_playlist_391346_295341_73063";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio73063_track_files, R.array.Radio73063_track_titles, R.array.Radio73063_track_descriptions, R.array.Radio73063_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getPlaylistShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				this.playlist = playlistBuilder.build();
				setupAdapter();
			}
		} else {
			// While the manager is still loading from an earlier instance, no new request is sent.
			// The playlist arrives through the receiver registered in onStart. Expandability is
			// recomputed only on a fresh start, because otherwise the restored values are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73063_track_types, R.array.Radio73063_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio73063_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
		// The display rotation is recorded on each creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the cached
					// dialog, so the next showDialog(3) builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				this.savePlaylistPosition();
				this.loadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio73063");
				Analytics.logEvent("Radio", "Refresh", null);
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// When the player is ready, the share text is built from the service's now-playing
				// text, unless that is the no_track placeholder, followed by a shareable URI.
				// Otherwise it is built from the current playlist item.
				if (this.audioService != null && this.audioService.isPlayerReady()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isUriShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + item.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildShareText(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppInfo.getName(this, this.themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle items change the mode without a toast and are then still passed to
				// the superclass, because `handled` stays false.
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(menuItem) ? true : false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistPosition();
		this.resumedForRetain = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its content.
						// This restores the position saved in onSaveInstanceState.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.gettingTrackItem;
			if (audioItem != null) {
				// For a live stream whose status page has not failed before, StreamInfoTask
				// fetches it. A known-bad page skips the fetch and shows only the title and
				// description.
				if (audioItem.source.isLive()) {
					if (isNewTrackHtml(audioItem.uri)) {
						this.gettingTrackItem = audioItem;
						InfoTask.InfoTaskCallback htmlCallback = new InfoTask.InfoTaskCallback() {
							@Override
							public void onResult(AudioItem item, MediaResult result) {
								showTrackInfo(audioItem, result);
							}

							@Override
							public void onError(String uri, int code) {
								// Codes -1 and -3 mark a bad status page; it is not fetched again.
								if (code == -1 || code == -3) {
									lastBadTrackHtml = uri;
								}
							}
						};
						StreamInfoTask htmlTask = new StreamInfoTask(htmlCallback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, MediaResult.empty());
					return;
				}
				this.gettingTrackItem = audioItem;
				// The metadata callback ignores its argument and passes null. For files, the
				// dialog therefore shows only the item title and description.
				MetadataListener infoCallback = new MetadataListener() {
					@Override
					public void onMetadata(TrackMetadata result) {
						showTrackInfo(audioItem, null);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetInfoTask;
					try {
						String url = audioItem.uri;
						String folder = playlist.audioFolder;
						// An asset path is the playlist's audio folder joined to the item URI with
						// "/", or the bare URI when the folder is null or empty.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				MetaDataTask streamInfoTask = new MetaDataTask(infoCallback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { audioItem.uri });
				return;
			}
			// With no item to look up, the progress dialog is removed and the failure is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad refresh on restart happens only for expandable playlists.
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with the START action keeps the service running while this activity is visible.
		// The flags prevent a second bind before the first one connects.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app391346.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once and cleared to null in onStop, so the null checks make
		// a repeated onStart safe.
		if (this.audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app391346.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev295341.app391346.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio73063_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.playlistCacheTask != null) {
			this.playlistCacheTask.cancel(true);
			this.playlistCacheTask = null;
		}
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The blink is stopped and the time left visible, so a later return does not begin with
		// the time hidden.
		if (this.statusBlinker != null && this.timeCurrentView != null) {
			this.statusBlinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so they are looked up again, and the title is read afresh by
		// refreshPlaybackUi.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev295341.app391346.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Both LOADED and EXPANDED decide before replacing the playlist whether the service holds
	 * nothing or the same playlist. Only in that case does the service get the new instance
	 * afterwards.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matchesCurrent = false;
			if ("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					matchesCurrent = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the playlist is replaced, so the previous
				// playlist's mode carries over. Repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio73063_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					// A loaded playlist is written back at once. An expanded one is not, because
					// the EXPAND request already asked the manager to save after expanding.
					savePlaylist();
					if (matchesCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
				return;
			}
			// When nothing could be loaded, the playlist is expanded from the resource arrays
			// instead.
			if ("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylist();
				return;
			}
			if ("com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					matchesCurrent = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist expandedPlaylist = Radio73063_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (matchesCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only an ERROR broadcast carrying a status reaches the switch. An expanding error
			// hides the refresh spinner, and the other statuses change nothing.
			if (!"com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						return;
					default:
						return;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored, so another screen's playback does
			// not change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant. valueOf throws
				// for null or for an unknown name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (statusBlinker != null && timeCurrentView != null) {
						statusBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (statusBlinker != null && timeCurrentView != null) {
						statusBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// On stop, a real title is cleared, while the no_track placeholder is left as
					// it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (statusBlinker != null && timeCurrentView != null) {
						statusBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Pause shows the play button and starts the blinking time. Preparing, Stopped and
				// Playing stop the blink and make the time visible again.
				case Paused:
					updatePlayPauseButtons(false);
					if (statusBlinker != null) {
						statusBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list, so the row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek bar is updated only if it was looked up earlier, for example by the Stopped
			// case. The time text is updated either way.
			if ("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentText = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.NOW_PLAYING_TEXT");
				if (currentText != null && currentText.length() != 0) {
					// An empty text becomes the no_track string. A non-empty text is blanked while
					// the player is stopped and a real title is showing.
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						currentText = "";
					}
				} else {
					currentText = getString(R.string.no_track);
				}
				setTrackTitle(currentText);
				return;
			}
			// Only ERROR broadcasts change the screen here, showing the message as the title.
			// TRACK_CHANGED leaves it as it is.
			if (!"com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev295341.app391346.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * `radio` is the activity whose playlist, cache service and list this task reads.
	 * onPostExecute redraws the list when doInBackground returns true.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio73063 radio;

		// Reconciles the cache state of every playlist item with the files on disk and the player
		@Override
		protected final Object doInBackground(Object[] params) {
			// Nothing is done without a playlist and a connected cache service. The loop checks
			// isCancelled on each item, so a cancelled task stops early.
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			if (currentPlaylist != null && radio.audioCacheService != null) {
				boolean cachingEnabled = NetworkState.canCheckCache();
				boolean autoDownload = NetworkState.canAutoDownload();
				// With a player, the cache states are reconciled and each item's playing state is
				// also synced. The branch without a player only reconciles saved files with disk.
				if (radio.audioService != null) {
					boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.none();
					int count = radio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only items the cache service tracks are reconciled. An item marked
							// as cached loses that mark when caching is not allowed or its file is
							// gone.
							if (radio.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(cachingEnabled && radio.cacheFileExists(url))) {
										radio.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && radio.cacheFileExists(url)) {
										radio.audioCacheService.setItemSaved(url, true);
									} else {
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A queued item is sent for download only when automatic download
								// is allowed and the item is a downloadable, non-live file. A
								// PLAYING or STREAMING mark on an item the player is not playing
								// becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										radio.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while it plays, and PAUSED while paused. In any other state the item
							// is left as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player there is only disk reconciliation. A cached item whose file
					// is still there is skipped, and only items that are not cached and have state
					// DOWNLOADED are re-marked. Every other case marks the result as changed.
					int count = radio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (radio.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (cachingEnabled && radio.cacheFileExists(url)) {
										continue;
									}
									radio.audioCacheService.setItemSaved(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && radio.cacheFileExists(url)) {
										radio.audioCacheService.setItemSaved(url, true);
									} else {
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. A cancelled task, or one that changed
			// nothing, leaves the list as it is.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
