/*
 * Shows one playlist as a scrollable track list with a music control bar, and routes each user
 * action on it to a bound AudioService or to an AudioCacheService. The playlist is either built at
 * once from resource arrays or obtained through the Audio574702_PlaylistManager service, which
 * loads, expands and saves it and answers with local broadcasts that PlaylistManagerReceiver turns
 * into list, mode and service updates. onStart binds the audio service and registers the
 * receivers; onStop saves an expandable playlist, unbinds and unregisters, so every
 * service-dependent path must cope with a null audioService. Shuffle and repeat modes live in
 * shared preferences and are mirrored onto the local and service playlists. Ringtone requests
 * carry their track index in fields across the permission dialogs and the system settings screen.
 */
package com.brinomex.zike;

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
 * One instance is the click listener for the control-bar buttons and also the item-click and
 * context-menu listener of the TrackListAdapter, so all input for the screen arrives in its own
 * methods.
 */
public class Audio574702 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	private CacheBinding cacheBinding;

	private static boolean flagEnabled = true;

	/**
	 * Lower-cases the type label and appends a suffix, giving "audio_event" for analytics.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handle a click on a list item
	 */
	@Override
	public void onItemClick(final int index) {
		// A negative index names no track, so the click is dropped before playTrack can move the
		// playlist's current index.
		if (index < 0) {
			return;
		}

		// playTrack moves the playlist's current index even when the audio service is not yet
		// connected, but asks the service to play only once it is.
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Context menu
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int index) {
		// A missing playlist or an out-of-range index returns before any entry is added, so the
		// menu for that row stays empty.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Every entry uses the row index as its item id and a GROUP_* constant as its group
			// id; onContextItemSelected switches on the group and reads the track back from the
			// id, so the group values must stay distinct.
			menu.add(GROUP_INFO, index, ORDER_DEFAULT, R.string.audio_context_menu_track_info);
		} else {
			// Reached when the index is valid but the playlist returns no item, so only the
			// generic header is set and the track-info entry is left out.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// hasPhone is also true when no TelephonyManager is available, so only a device reporting
		// PHONE_TYPE_NONE loses the ringtone entry; the notification and alarm entries need no
		// phone.
		if (showRingtoneMenu && hasPhone()) {
			menu.add(GROUP_RINGTONE, index, ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(GROUP_NOTIFICATION, index, ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(GROUP_ALARM, index, ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(GROUP_SHARE, index, ORDER_DEFAULT, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Shared by every instance; isParentReachable asks it, with the "material" argument, whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	/**
	 * Builds the share text for one track. With title "Song", album "Best Of", no artist and year
	 * "1999" the description is "Song (Best Of, 1999)"; a stream then gets a space and its URL
	 * appended. An item without a title falls back to its URL alone, and a null item or one with
	 * neither leaves the description empty; the result always goes through the listening_to format
	 * string.
	 */
	private String describe(AudioItem item) {
		String description = "";
		if (item != null
				&& item.title != null && item.title.length() > 0) {
			// track title
			description = item.title;

			// album, artist, year
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The parenthesised part appears only if at least one of album, artist or year is
			// non-empty, and commas go only between fields that are present: artist and year alone
			// give "(Artist, 1999)".
			if (hasAlbum || hasArtist || hasYear) {
				description += " (";
				if (hasAlbum) {
					description += album;
					if (hasArtist) {
						description += ", " + artist;
					}
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasArtist) {
					description += artist;
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasYear) {
					description += year;
				}
				description += ")";
			}

			// link to the track
			if (item.isStream()) {
				// Reached only for stream items, which get their URL appended after a space so a
				// recipient can open the stream; file tracks are described by their tags alone.
				if (description.length() > 0) {
					description += " ";
				}
				description += item.url;
			}
		} else if (item != null
				&& item.url != null && item.url.length() > 0) {
			// No title: the URL is the whole description, with no tag part even when album or
			// artist are set.
			description = item.url;
		}
		return getString(R.string.listening_to, description);
	}

	// Context menu groups

	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;

	// Optional menu items

	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Groups handled by onContextItemSelected for cache and playback actions; they sit above the
	 * context-menu groups so no two actions share a group id in that switch.
	 */
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_IN_PLACE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Request type (one of PERMISSION_REQUEST_*) and track index of a ringtone request still
	 * waiting on a dialog, the settings screen or a runtime permission result; -1 in both means
	 * nothing is pending. Every path that finishes, declines or cancels a request resets both.
	 */
	private int permissionRequest = -1;
	private int permissionIndex = -1;

	/**
	 * Asks the user to allow WRITE_SETTINGS. OK opens the system screen for this package with
	 * request code 50, and onActivityResult rechecks the permission and, if granted, continues
	 * with requestPermissionFor using the stored type and index. Cancel, back or any other button
	 * drops the request.
	 */
	private void requestWriteSettings(int requestType, int position) {
		permissionRequest = requestType;
		permissionIndex = position;
		// Show an explanation to the user *asynchronously*
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsPermissionIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the system settings screen show the toggle for
						// this application only.
						writeSettingsPermissionIntent.setData(
								Uri.parse("package:com.brinomex.zike"));
						startActivityForResult(writeSettingsPermissionIntent,
								WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					// The dialog sets only OK and Cancel buttons, so any other value is treated
					// like a refusal.
					default:
						permissionRequest = -1;
						permissionIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequest = -1;
					permissionIndex = -1;
				}
			}
		);
	}

	/**
	 * Starts at -1 and is filled once in onCreate from AppInfo.getAccentColor; share text later
	 * passes it to AppInfo.getAppName when building the fallback description.
	 */
	private int appId = -1;

	/**
	 * Lets onActivityResult tell a return from the write-settings screen apart from other results.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private Playlist playlist;

	/**
	 * These values double as the request codes given to ActivityCompat.requestPermissions and as
	 * the literal cases 1, 2 and 3 in requestPermissionFor, so they must keep these numbers.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Color used as background of the control bar.
	 */
	private int controlsBackgroundColor;

	//> SAVE THE POSITION AT ONPAUSE

	private void savePosition() {
		// Stores the first fully visible row, the playlist's playback state name and its current
		// index in this activity's own preferences; refreshList reads "listIndex" back to restore
		// the scroll. Nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
			// list, so the saved scroll falls back to the top.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// save PlayerState
						editor.putString("playerState", playlist.playbackState.name());
						// save Current track index
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	//> REQUEST STORAGE PERMISSION FOR API 23

	private void requestPermissionFor(int requestType, int position) {
		// Three outcomes: with storage permission the ringtone is set at once and the pending
		// state cleared; without it, either an explanation dialog comes first or the system prompt
		// is shown directly. In both prompting paths the answer arrives in
		// onRequestPermissionsResult, which reads the track from permissionIndex.
		permissionRequest = requestType;
		permissionIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// True when the user has denied the permission before without asking never to be
			// prompted again, which is when an explanation is expected first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously*
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The callback runs later, so it reads the request code from the
								// field set above rather than from the method parameter.
								ActivityCompat.requestPermissions(Audio574702.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest);
									break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequest = -1;
								permissionIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequest = -1;
							permissionIndex = -1;
						}
					}
				);

			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}

		} else {
			// Permission was previously granted
			switch (requestType) {
				// Literal cases matching PERMISSION_REQUEST_RINGTONE, _NOTIFICATION and _ALARM;
				// any other request type sets nothing but still clears the pending state.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequest = -1;
			permissionIndex = -1;
		}
	}

	//> PLAYLIST MANAGER SECTION

	/**
	 * Launch the playlist manager service
	 */
	private void loadPlaylist(long maxSavedAgeInMillisecs) {
		// Load the desired playlist
		Intent intent = new Intent("com.brinomex.zike.Audio574702.PlaylistManager.action.LOAD",
		null, this, Audio574702_PlaylistManager.class);
		// Sends a LOAD request for the saved playlist file to the playlist manager service; the
		// outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
		// passes 0 while restoring a track-info dialog and MAX_SAVED_AGE_MILLISECS (86,400,000 ms)
		// otherwise, and onRestart passes the latter.
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
				"Audio574702_playlist.json");
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxSavedAgeInMillisecs);
		startService(intent);
	}

	//> DISPLAY INFO ABOUT CURRENTLY PLAYING TRACK

	String trackInfoTitle;
	/**
	 * The trackInfo strings are the texts shown by the DIALOG_TRACK_INFO dialog in
	 * onPrepareDialog; they are written to and read from the saved instance state so the dialog
	 * can be rebuilt after the activity is recreated.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while the track-info dialog is open; cleared by its OK button or by cancelling, and
	 * saved so that a restored open dialog makes onCreate pass 0 as the playlist's maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
	 * by a post in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// Shoutcast details are used only when the info is not null and is not the very object
		// returned by ShoutcastInfo.empty(), compared by reference; item must be non-null in
		// either branch.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			// A non-empty song title is placed below the item title after a blank line: "Radio
			// One" and "Some Song" give "Radio One", two line separators, then "Some Song".
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + shoutcastInfo.getSongTitle()
					: item.title;
			// Five lines joined with the platform line separator: online or offline (any non-zero
			// online value counts as online), current and unique listeners, peak, maximum and
			// bitrate.
			trackInfoShoutcast =
					getString(shoutcastInfo.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline)
					+ lineSep
					+ getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep
					+ getString(R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners) + lineSep
					+ getString(R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners) + lineSep
					+ getString(R.string.metadata_bitrate,
							shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections for any info set through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * URL compared by differsFromLastBad; a live item whose URL equals it is shown with empty
	 * Shoutcast info instead of being fetched. volatile makes a write from any thread visible to
	 * the next read, and the value survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose info the progress dialog is fetching; non-null means DIALOG_TRACK_INFO_GETTING
	 * has work to do, and it is saved as a Parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; cancelling the progress dialog or destroying the activity cancels it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing the task before the post means a cancel of the progress dialog in the meantime
		// finds no task and leaves the result to be shown.
		trackInfoTask = null;
		pendingItem = null;
		// Posting to the main-thread handler lets callers on any thread deliver a result; the
		// dialog calls and field writes then run on the UI thread in order: dismiss progress, fill
		// texts, reset scroll, show.
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_GETTING);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * Static helpers take the activity explicitly so listener and fallback classes built with it
	 * can reach its package-level state; each returns the value it stores (0 or null).
	 */
	static void showStreamTrackInfo(Audio574702 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	static int resetTrackInfoScroll(Audio574702 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio574702 activity) {
		activity.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio574702 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	private boolean differsFromLastBad(String url) {
		// A null URL never differs, so an item without a URL is never fetched as a live stream.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop, so it reacts
	 * only while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service's playlist is replaced with the new one only when the service has
				// none or holds a list matching the current one; otherwise playback of another
				// list is left alone.
				boolean replaced = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Save current settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the swap because getRepeatMode and getShuffleMode can
				// fall back to the current playlist; the loaded playlist then takes these modes
				// instead of its own.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get loaded playlist
				Playlist loadedPlaylist =
						Audio574702_PlaylistManager.getCurrentPlaylist();

				// Make sure that it's not null
				if (loadedPlaylist != null) {
					// Store loaded playlist
					playlist = loadedPlaylist;
					// Restore settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: syncPlaylist copies the service's current index and playback
					// state onto the new list before refreshList shows it, then the icons are
					// redrawn and the list is saved back through the manager.
					syncPlaylist(playlist);
					refreshList();
					refreshModes();
					savePlaylist();
					// replaced was computed against the previous playlist field, before it was
					// overwritten above.
					if (replaced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					// Continue blinking if paused
					if (audioService != null && isServicePlaylistCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the list is expanded from its sources
				// instead; the outcome arrives here as another broadcast.
				expandPlaylist();

			} else if ("com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean replaced = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Save current settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get loaded playlist
				Playlist loadedPlaylist =
						Audio574702_PlaylistManager.getCurrentPlaylist();

				// Make sure that it's not null
				if (loadedPlaylist != null) {
					// Store loaded playlist
					playlist = loadedPlaylist;
					// Restore settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();
					refreshModes();
					if (replaced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no playlist was produced, so the refresh spinner started by
				// expandPlaylist stops either way.
				stopRefreshing();

			} else if (!"com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brinomex.zike.Audio574702.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get playlist status message
				String status = intent.getStringExtra(
						"com.brinomex.zike.PlaylistManager.extra.STATUS");
				// valueOf requires the extra to name a PlaylistStatus constant exactly. Only
				// ERROR_EXPANDING changes the screen, by stopping the spinner; loading and saving
				// errors are not shown to the user.
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;

					case ERROR_LOADING:
						// This can happen normally if it timed out, so
						// don't show a message to the user
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/* *******************
	 * AUDIO CACHE SERVICE
	 * ******************* */

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/* ******************
	 * SET RINGTONE TASKS
	 * ****************** */

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//> DOES THE DEVICE HAVE A PHONE?
	private boolean hasPhone() {
		// Returns true when no TelephonyManager is available, so only a device that reports
		// PHONE_TYPE_NONE counts as having no phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onDelayedAdLoad() {
		// After the base class handles the delayed load, ads are loaded into the content ad
		// container of this layout.
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A single Toast reused by showToast, so quick successive mode changes replace the visible
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private void showToast(String msg) {
		// Null or empty messages are ignored, which lets callers pass null to change a mode
		// silently.
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Whether the options menu keeps its refresh item; true when the playlist is expandable, and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set current time in control bar
	 * 
	 * @param time
	 *            Time in h:mm:ss format
	 */
	private void setCurrentTime(String time) {
		// Looked up lazily and cached; onStop does not clear this view, unlike titleView and
		// seekBar.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	// >> Refresh animation section

	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before the options menu exists; onCreateOptionsMenu starts
	 * the spinner once it has the refresh item.
	 */
	private boolean progressRequested;

	private void startRefreshing() {
		// Replaces the refresh item's icon with the indeterminate progress layout.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);	// show indeterminate progress in action items
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	/**
	 * Return a label for the ringtone type.
	 * 
	 * @param type
	 *            One of the following:
	 *            <ul>
	 *            <li>RingtoneManager.TYPE_RINGTONE
	 *            <li>RingtoneManager.TYPE_NOTIFICATION
	 *            <li>RingtoneManager.TYPE_ALARM
	 *            </ul>
	 */
	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types are accepted and any other value throws;
		// setRingtone only reaches here with one of those three.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void stopRefreshing() {
		// Restores the refresh icon; the pending request is cleared even when the menu has not
		// been created, so a later menu does not start an old spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);	// return to default item
		}
		progressRequested = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// The permission result carries no track, so the index saved in permissionIndex picks the
		// item. An empty grantResults means the prompt was dismissed and nothing is set.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// Runs for every request code, including ones passed to the base class, so pending
		// ringtone state never outlives one result.
		permissionRequest = -1;
		permissionIndex = -1;
	}

	/**
	 * Background pass that reconciles cache records with the playlist and the player: pins or
	 * unpins downloaded files by Wi-Fi and file presence, retries queued downloads when online,
	 * stops leftover playing states and records the current item's state. owner must be assigned
	 * before execute, and the list is redrawn afterwards only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio574702 owner;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updateDisplay = false;
			if (this.owner.playlist != null && this.owner.audioCacheService != null) {
				// Wi-Fi decides pinning; any connection is enough to retry queued downloads.
				boolean wifiConnected = NetworkUtils.isWifi();
				boolean connected = NetworkUtils.isOnline();

				// AudioService may not have initialized yet
				if (this.owner.audioService != null) {
					// When the service plays another list, AudioItem.empty() is used as the
					// current item so that no row here matches it.
					boolean cacheIsForCurrent =
							this.owner.playlist.matches(this.owner.audioService.getPlaylist());

					AudioItem currentItem = cacheIsForCurrent
							? this.owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = this.owner.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						// The track URL is the cache key throughout.
						String key = item.url;
						boolean isCurrentItem = item.matches(currentItem);
						if (this.owner.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = this.owner.audioCacheService.getItem(key);

							// Synchronize flag and status
							if (cacheItem.pinned) {
								// A pinned record is unpinned when off Wi-Fi or when its file no
								// longer exists. A downloaded but unpinned record is pinned on
								// Wi-Fi with its file present, else reset to NONE; a DOWNLOADED
								// track whose file was deleted becomes NONE and the list is
								// redrawn.
								if (!wifiConnected || !this.owner.isFileCached(cacheItem.filename)) {
									this.owner.audioCacheService.setFlag(key, false);
									updateDisplay = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiConnected && this.owner.isFileCached(cacheItem.filename)) {
									this.owner.audioCacheService.setFlag(key, true);
								} else {
									this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								updateDisplay = true;
							}

							// Can we download any queued items?
							CacheItem.CacheState itemStatus = cacheItem.state;
							// Queued records are handed back to the download queue whenever any
							// connection exists, but only for cacheable, non-live items; this
							// alone causes no redraw.
							if (connected && itemStatus == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									this.owner.audioCacheService.enqueueDownload(
											item.url);
								}
							}

							// Are there any playing items to stop?
							else if (itemStatus == CacheItem.CacheState.PLAYING
									|| itemStatus == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING record that is not the service's current
								// item of this list is left over from earlier playback and is
								// marked STOPPED.
								if (!cacheIsForCurrent || !isCurrentItem) {
									this.owner.audioCacheService.setStatus(key,
											CacheItem.CacheState.STOPPED);
									updateDisplay = true;
								}
							}
						}
						// The current item's record follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (cacheIsForCurrent && isCurrentItem) {
							// Update progress on the current item
							CacheItem.CacheState state;
							if (this.owner.audioService.isPlaying()) {
								if (this.owner.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (this.owner.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								// Neither playing nor paused: the record is left as it is and the
								// loop moves to the next item.
								continue;
							}
							this.owner.audioCacheService.setStatus(key, state);
							updateDisplay = true;
						}
					}
				} else {
					// Aren't any current/playing items
					int count = this.owner.playlist.size();
					// Without a connected service nothing can be current or playing, so only the
					// pin and download-status sync runs.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.url;
						if (this.owner.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = this.owner.audioCacheService.getItem(key);
							if (cacheItem.pinned) {
								if (!wifiConnected || !this.owner.isFileCached(cacheItem.filename)) {
									this.owner.audioCacheService.setFlag(key, false);
									updateDisplay = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiConnected && this.owner.isFileCached(cacheItem.filename)) {
									this.owner.audioCacheService.setFlag(key, true);
								} else {
									this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								updateDisplay = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(updateDisplay);
		}

		@Override
		protected void onPostExecute(Boolean updateDisplay) {
			// A cancelled task never redraws; otherwise notifyDataSetChanged rebinds every row so
			// the new cache states show.
			if (!isCancelled() && updateDisplay && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter =
						this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private boolean isFileCached(String fileName) {
		// True only for a bound cache service, a non-empty name and an existing file at the path
		// the service resolves.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// >> Save & Restore Settings section

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog; TRACK_INFO shows the result, TRACK_INFO_GETTING is the progress
	 * dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO_GETTING = 3;

	/**
	 * Overwritten in onStart from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView totalTimeView;

	/**
	 * Switches for the optional context-menu and action-bar entries; all start enabled.
	 */
	private boolean showAlarmMenu = true;

	private boolean showNotificationMenu = true;

	private boolean showRingtoneMenu = true;

	private boolean showShareMenu = true;

	private boolean showShareItem = true;

	private SharedPreferences getSettings() {
		// Named preference file shared by every instance of this screen, unlike getPreferences,
		// which savePosition and refreshList use.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Enum.valueOf never returns null, so with preferences available the saved name or OFF is
		// returned and the fallback chain below runs only when getSharedPreferences returns null.
		// A stored string that is not a RepeatMode name makes valueOf throw.
		SharedPreferences preferences = getSettings();
		// First look for a saved preference
		Playlist.RepeatMode repeatMode = preferences != null
			? Playlist.RepeatMode.valueOf(preferences.getString(
					PLAYLIST_MODE_REPEAT,
					Playlist.RepeatMode.OFF.name()))
			: null;
		if (repeatMode == null) {
			// If no saved preference, try to use playlist settings,
			// and if these are null then use the value in the service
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
	 * Return the list's current shuffle mode, as saved in the settings;
	 * otherwise as determined from the current playlist or the service;
	 * otherwise, shuffle off.
	 * 
	 * @return
	 *         The track list's current shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same rules as getRepeatMode, with SEQUENTIAL as the default name.
		SharedPreferences preferences = getSettings();
		// First look for a saved preference
		Playlist.ShuffleMode shuffleMode = preferences != null
			? Playlist.ShuffleMode.valueOf(preferences.getString(
					PLAYLIST_MODE_SHUFFLE,
					Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
		if (shuffleMode == null) {
			// If no saved preference, try to use playlist settings,
			// and if these are null then use the value in the service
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
	 * The shuffle mode used for the play list.
	 */
	private static final String PLAYLIST_MODE_SHUFFLE =
			"PLAYLIST_MODE";
	/**
	 * The repeat mode used for the play list.
	 */
	private static final String PLAYLIST_MODE_REPEAT =
			"REPEAT_MODE";

	/**
	 * File name used by getSettings; the two mode keys above are stored in it.
	 */
	private static final String PREFS_NAME = "com.brinomex.zike.AudioActivity";

	/**
	 * Updates the local playlist, then the service's, then the icon, preferences and toast. A
	 * local switch to SHUFFLE reshuffles at once; the service list is reshuffled only when there
	 * is no local list or its order now differs, so when both fields hold the same object it is
	 * shuffled only once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Update playlist's settings
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Re-shuffle
				playlist.shuffle();
			}
		}

		// Update service's playlist
		Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist()
			: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null && !servicePlaylist.hasSameOrder(playlist))
						|| playlist == null) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update corresponding button
		applyShuffleIcon(mode);

		// Save the settings
		SharedPreferences preferences = getSettings();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_SHUFFLE, mode.name());
				editor.commit();
			}
		}

		// Show message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// >> Manage audio service section

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every service broadcast while the service plays a playlist other than this one,
		 * so another screen's playback does not drive this control bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
				// Update control bar
				String state = intent.getStringExtra(
						"com.brinomex.zike.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on anything else,
				// including null.
				switch (AudioService.PlaybackState.valueOf(state)) {

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing shows the pause button and zeroes the seek bar and time before the
					// new track's duration is known.
					updateControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updateControls(false);
					stopBlinking();
					// The title is blanked on stop unless it already reads the "no track" text,
					// which then stays.
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshControls();
					updateControls(true);
					stopBlinking();
					break;

				// A pause shows the play button and blinks the elapsed time until playback resumes
				// or stops.
				case Paused:
					updateControls(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws all rows so the now-playing marker and cache states
				// follow the player; recyclerView is set in onCreate, before the receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra, defaulting to 0, drives both the bar and the formatted time.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.brinomex.zike.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.brinomex.zike.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track"; while stopped with some other title showing, the
				// new text is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& (statusText != null && !statusText.equals(
								getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brinomex.zike.broadcast.ERROR".equals(action)) {
				// Error broadcasts show their message in the title line; TRACK_CHANGED needs no
				// handling here.
				String errorMessage = intent.getStringExtra(
						"com.brinomex.zike.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Color to use for active controls.
	 */
	private int activeColor = 0xdfffffff;

	/**
	 * Color to use for inactive controls.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Set when the binder connects and cleared in onDestroy; every use is null-checked because
	 * actions may arrive before the connection.
	 */
	private AudioService audioService;

	/**
	 * serviceBinding marks a bindService call in flight so onStart does not bind twice; both flags
	 * are reset in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * While binding or bound to a service, this object represents the service.
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection() {
		// The binder must be a ServiceBinder holding a reference to the service, which the
		// activity then calls directly. Sequence: refresh controls, resume blinking if paused on
		// this list, share one Playlist object with the service, run any pending autoplay, then
		// redraw the mode icons.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshControls();
			// Continue blinking if paused
			if (audioService != null && isServicePlaylistCurrent()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// A non-empty service list that matches the local one is adopted so both sides
				// share it; a non-empty list that does not match keeps playing, and this screen
				// then shows itself as not current.
				if (serviceList != null && serviceList.size() != 0) {
					/*
					 * If the service's list matches the local list,
					 * use the service's list.
					 */
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						// Auto play is turned off so handing over or adopting a list never starts
						// playback by itself; only the explicit autoplay below does.
						audioService.setAutoPlay(false);
						// Update the adapter to synchronize Now Playing with service
						TrackListAdapter adapter = (TrackListAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no list; give it the local list
					audioService.setPlaylist(playlist);
					// With no list in the service, the local one is given to it, again without
					// starting playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Play a new song if we want to
				if (autoPlayTrack >= 0) {
					// autoPlayTrack comes from the launching intent and is consumed once; it takes
					// priority over autoPlayFirst, which is cleared either way.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Runs after any playlist swap so the icons reflect the modes now in use.
			refreshModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection to the service is lost; serviceBound is cleared so onStop
			// does not unbind.
			serviceBound = false;
		}
	};

	//Caching
	private AudioCacheService audioCacheService;

	/**
	 * True between connection and disconnection of the cache service.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder serviceBinder) {
				ServiceBinder binder = (ServiceBinder) serviceBinder;
				audioCacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				// selectCache runs first, so mergeAndDelete acts with the shared cache file
				// already selected.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio574702_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// The cache binding reference is dropped together with the connection.
				cacheBinding = null;
			}
		};

	/**
	 * Track title view.
	 */
	private TextView titleView;

	/**
	 * Status text.
	 */
	private String statusText;

	/**
	 * Apply colors to the controls.
	 * 
	 * @param color
	 *            Color for active controls, or -1 to take it from the toolbar theme
	 */
	private void applyTheme(int color) {
		// -1 asks for the primary color of the toolbar theme; when that attribute is missing the
		// previous activeColor stays.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.primaryColor(
						ThemeUtils.obtainTheme(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		// Inactive defaults to active and becomes the theme's tint of it when a toolbar theme
		// exists; shuffle and repeat start in the inactive color and their icon methods adjust it
		// per mode.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getTintColor(
					ThemeUtils.obtainTheme(this, themeResId), activeColor);
		}

		// Play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		// Current time
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Previous button
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Next button
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView!= null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle button
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Repeat button
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Total time
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Play this track if it is part of the current playlist.
	 * 
	 * @param index
	 *            Index of track in current playlist.
	 */
	private void playTrack(int index) {
		// Sets the local current index first so the row highlight moves even without a service.
		// The item comes from the adapter, which holds the same list, and a missing item (bad
		// index or no adapter) stops here.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)
				recyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(index)
				: null;
		if (item != null) {
			// Without a connected service nothing plays; onServiceConnected later plays only
			// autoPlayTrack or the first track, not this index.
			if (audioService != null) {
				// Make sure the service has the current list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				audioService.setAutoPlay(false);

				// startService keeps playback alive after unbinding; the intent carries the track
				// index and the play action the service reports.
				Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				/*
				 * Start (and create if necessary) the audioService.
				 * 
				 * Using startService, rather than binding directly
				 * to the audioService (and then calling methods in it),
				 * ensures that playback continues even when the user
				 * leaves all activities and unbinds from the audioService.
				 */
				startService(intent);
				// Cleared so the next setTrackTitle looks the view up again.
				titleView = null;
				// If not bound yet, the same play intent is used to bind and onServiceConnected
				// refreshes the controls; otherwise they are refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update the UI
					refreshControls();
				}
			}
		}
	}

	// >> CONTROLLER SECTION

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the position while a service is connected and the seek bar exists, and reposts
			// itself only while playing, so pausing or stopping ends the chain on its next run.
			if (audioService != null) {
				if (seekBar != null) {
					int progressTime = audioService.getPosition();
					// -1 means no position; the bar is given -1 and the time shows 0:00.
					if (progressTime != -1) {
						seekBar.setProgress(progressTime);
						setCurrentTime(TimeFormatter.format(progressTime));
					} else {
						seekBar.setProgress(progressTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Check for progress every second
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * The runnable given to the Blinker flips the elapsed-time view between visible and invisible;
	 * blinkVisible holds the visibility to apply next.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops blinking the current time and makes it visible.
	 */
	private void stopBlinking() {
		// Stops ticking and forces the time visible so a stop never leaves it hidden mid-blink;
		// with no time view yet nothing happens.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshModes() {
		// Redraws both mode icons from the preferences-first lookup rather than straight from the
		// playlist.
		applyShuffleIcon(getShuffleMode());
		applyRepeatIcon(getRepeatMode());
	}

	private void updateControls(boolean playing) {
		// The pause button shows only when playing and the service's playlist is this one; after
		// each call exactly one of play or pause is visible, when both views exist.
		boolean actuallyPlaying = playing && isServicePlaylistCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
				actuallyPlaying
			? View.GONE
			: View.VISIBLE
			);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
				actuallyPlaying
			? View.VISIBLE
			: View.GONE
			);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Apply the requested icon to shuffle indicator.
	 * 
	 * @param mode
	 *            The shuffle mode.
	 */
	private void applyShuffleIcon(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and unknown modes draw the plain shuffle icon in the inactive color; SHUFFLE
		// keeps the current drawable and turns it active.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

				case SHUFFLE:
				color = activeColor;
				break;

				default:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Apply the requested icon to repeat indicator.
	 * 
	 * @param mode
	 *            The repeat mode.
	 */
	private void applyRepeatIcon(Playlist.RepeatMode mode) {
		// OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in the active color.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

				case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

				case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

				default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode and update the display.
	 * 
	 * @param mode
	 *            The repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Update service's repeat mode
		if (audioService != null) {
			// The service takes the mode through its setter while the local playlist field is set
			// directly; the choice is then drawn, saved and announced like the shuffle mode.
			audioService.setRepeatMode(mode);
		}

		// Update playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update corresponding button
		applyRepeatIcon(mode);

		// Save the settings
		SharedPreferences preferences = getSettings();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_REPEAT, mode.name());
				editor.commit();
			}
		}

		// Show message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reset the seek bar and the current time.
	 */
	private void resetProgress() {
		// Looks the seek bar up lazily because onStop clears the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Show the total time in the control bar.
	 *  
	 * @param time
	 *            Time in h:mm:ss format
	 */
	private void setTotalTime(String time) {
		// Looked up lazily and cached in the field.
		if (totalTimeView == null) {
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// >> WORK WITH PLAYLIST

	@Override
	public void onClick(View view) {
		// Control-bar clicks. Play, pause and stop need a connected service; previous and next use
		// the service only while it plays this list, and otherwise just move the local current
		// index and redraw.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Make sure the service has the current list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
					// Plays the list's current index, or track 0 if there is no playlist.
					int trackIndex = playlist != null
						? playlist.getCurrentIndex()
						: 0;
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					/*
					 * Start (and create if necessary) the AudioService.
					 * 
					 * Using startService, rather than binding directly
					 * to the AudioService (and then calling methods in it),
					 * ensures that playback continues even when the user
					 * leaves all activities and unbinds from the AudioService.
					 */
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlaylistCurrent()) {
					startService(new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Without the service on this list, previous and next only change which row is
					// current; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlaylistCurrent()) {
					startService(new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, saving and announcing each
				// step.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indices set in onCreateContextMenu; -1 is never a track, so it goes
		// to the base class.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// Known groups return true even when a guard inside skips the action, so the menu event is
		// consumed.
		int groupId = item.getGroupId();
		switch (groupId) {
		// Info is fetched asynchronously: the item is parked in pendingItem, and showing the
		// progress dialog makes onPrepareDialog start the matching task.
		case GROUP_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_GETTING);
				}
			}
			break;

		case GROUP_RINGTONE:
			if (showRingtoneMenu) {
				// Two gates in order: the system write-settings permission, then the storage
				// permission checked by requestPermissionFor. Without the first,
				// requestWriteSettings parks the request until onActivityResult.
				if (canWriteSettings()) {
					requestPermissionFor(PERMISSION_REQUEST_RINGTONE, itemId);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
				}
			}
			break;

		case GROUP_NOTIFICATION:
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					requestPermissionFor(PERMISSION_REQUEST_NOTIFICATION, itemId);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
				}
			}
			break;

		case GROUP_ALARM:
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					requestPermissionFor(PERMISSION_REQUEST_ALARM, itemId);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
				}
			}
			break;

		case GROUP_SHARE:
			if (showShareMenu) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = describe(audioItem);
						// Falls back to naming the app when the description text is empty.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appId));
						}
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(sendIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Separate IdGenerator request codes keep the PendingIntents distinct, since
					// PendingIntents whose intents differ only in extras would otherwise resolve
					// to the same one.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// Intent that plays the track once it is downloaded
					Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
							Audio574702_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
					}
					// A PendingIntent for loading this playlist's saved file travels inside the
					// play intent.
					Intent loadIntent = Audio574702_PlaylistManager.createLoadIntent(this,
							"Audio574702_playlist.json");
					playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// With the cache service bound, the download is requested directly;
						// otherwise an explicit DOWNLOAD intent carries the URL, autoplay flag and
						// play intent to the same service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// Reached only when no PendingIntent could be created.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.url);
					} else {
						Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		case GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service; unlike download and delete, there is no
			// intent path here.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		case GROUP_PLAY:
		case GROUP_PLAY_IN_PLACE:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case GROUP_PAUSE:
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case GROUP_RESET_POSITION:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track the player seeks to 0 and the stored progress is reset;
				// for any other row only the stored progress is reset, which needs the cache
				// service. The list redraws when either happened.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.url);
					} else {
						Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			// Unknown groups go to the base class, which decides whether the event is consumed.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio574702_activity_title);

		// Show the control bar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the control bar into its stub; if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous button
		ImageButton imageButton =
				(ImageButton) findViewById(R.id.prev);
		if (imageButton!= null) {
			imageButton.setOnClickListener(this);
		}
		// Next button
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Shuffle button
		imageButton = (ImageButton) findViewById(
										R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Repeat button
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Fixed size tells RecyclerView that content changes do not alter its own size, so it can
		// skip a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appId == -1) {
			// Filled only once per instance.
			this.appId = AppInfo.getAccentColor(this);
		}
		boolean needWait = false;
		// Restores dialog and title state from a previous instance; a restored open info dialog or
		// pending fetch sets needWait.
		if (savedInstanceState != null) {
			this.showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			needWait = this.showingTrackInfo;
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
			this.lastBadHtml =
					savedInstanceState
							.getString("LastBad7Html");
			this.pendingItem =
					savedInstanceState
							.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				needWait = true;
			}
			this.trackInfoTitle =
					savedInstanceState
							.getString("TrackInfoTitle");
			this.trackInfoAlbum =
					savedInstanceState
							.getString("TrackInfoAlbum");
			this.trackInfoArtist =
					savedInstanceState
							.getString("TrackInfoArtist");
			this.trackInfoYear =
					savedInstanceState
							.getString("TrackInfoYear");
			this.trackInfoShoutcast =
					savedInstanceState.getString
					("TrackInfoShoutcast");
			this.trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = 
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText =
				savedInstanceState.
					getString("StatusText");
			// Restored before any service state is known; refreshControls may overwrite it on
			// start.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get autoplay info from the intent
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay; onServiceConnected or refreshList plays the track later.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayFirst = false;

		// If the manager is already loading or expanding, no new request is sent and the result
		// arrives by broadcast; otherwise the resource arrays decide whether the list is
		// expandable.
		if (!Audio574702_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio574702_track_types,
					R.array.Audio574702_track_files);
			if (this.playlistExpandable) {
				// Load the saved playlist asynchronously using the PlaylistManager service.
				this.needRefreshAction = true;
				// A restored dialog or fetch passes 0 as the maximum age instead of the 24-hour
				// limit.
				loadPlaylist(showingTrackInfo || needWait
						? 0
						: MAX_SAVED_AGE_MILLISECS);
			} else {
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key is given to the expander in expandPlaylist, so both paths identify
				// the playlist alike.
				expander.key = "Audio574702/playlist_1014689_794668_574702";
				Playlist.PlaylistExpander builder = expander.fromResources(this,
					R.array.Audio574702_track_files,
					R.array.Audio574702_track_titles,
					R.array.Audio574702_track_descriptions,
					R.array.Audio574702_track_types);
				// The synchronous build takes its modes from preferences and uses the class name
				// as playlist id.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();

				// Populate the track list
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy the flags are computed here; after
			// recreation they were already restored above.
			if (savedInstanceState == null) {
				this.playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio574702_track_types,
						R.array.Audio574702_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Restores the spinner for an expansion still running.
			if (Audio574702_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Set volume for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Volume keys adjust the music stream while this screen is in front.
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current display rotation
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is read once here.
			rotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
		// color.
		applyTheme(-1);
	}

	private int rotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574702_activity_title);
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
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// The permission is read from Settings.System.canWrite rather than from the result code; a
		// grant continues the parked ringtone request, anything else drops it. The base class sees
		// every result.
		switch(requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			if (canWriteSettings()) {
				if (permissionRequest != -1
						&& permissionIndex != -1) {
					requestPermissionFor(permissionRequest,
							permissionIndex);
				}
			} else {
				permissionRequest = -1;
				permissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean autoPlayFirst;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Built once per dialog id; the inflated view is kept so onPrepareDialog can fill it
			// on every showing.
			trackInfoView =
					LayoutInflater
							.from(this)
							.inflate(
									R.layout.audio_track_info,
									null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Both OK and cancel clear showingTrackInfo, so the dialog is not restored
					// after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
		break;

		case DIALOG_TRACK_INFO_GETTING:
			ProgressDialog progressDialog =
					new ProgressDialog(this);
		progressDialog.setMessage(
				getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog interrupts the fetch and forgets the
						// item, but only when a task exists; removeDialog discards the dialog so
						// the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_GETTING);
						}
					}
				});
		dialog = progressDialog;
		break;

		default:
		dialog = super.onCreateDialog(id);
		break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the standard options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its own icon, or removed entirely.
		if (showShareItem) {
			// Add share menu item to the action bar
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is captured so startRefreshing and stopRefreshing can swap its view; a
		// spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base-class overload that takes the inflater and returns its answer.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Stops the fetch and drops references; unbinding and receivers were already handled in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Saves the scroll position, then re-expands the playlist through the manager.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			String text = "";
			// Prefers the service's now-playing text, skipping the "no track" text, and appends
			// the URL of a current stream. Without a track in the service, the current row of the
			// local list is described instead.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = describe(audioItem);
			}
			// Empty text falls back to naming the app.
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
								AppInfo.getAppName(this, appId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
				null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			// Shuffle entries leave handled false, so after the mode changes the base class is
			// also asked and its answer returned.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		default:
			break;
		}
		// Items not handled above go to the base class.
		if (!handled) {
			return super.onOptionsItemSelected(item)
			? true
			: false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remember our position
		savePosition();
		// Cleared on every pause; set again only in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called before each showing of a managed dialog; the info dialog is filled from the saved
		// texts and the progress dialog starts the fetch.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section below (artist, album, year, Shoutcast, description) shows heading,
			// divider and text only when its text is non-empty; otherwise all three are GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView =
						(TextView) trackInfoView
								.findViewById(R.id.title_text);
				if (textView != null) {
					textView
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeadingView =
						trackInfoView.findViewById(
								R.id.artist_heading);
				View artistLineView =
						trackInfoView.findViewById(
								R.id.artist_line);
				TextView artistTextView =
						(TextView) trackInfoView
								.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView =
						trackInfoView.findViewById(
								R.id.album_heading);
				View albumLineView =
						trackInfoView.findViewById(
								R.id.album_line);
				TextView albumTextView =
						(TextView) trackInfoView
								.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView =
						trackInfoView.findViewById(
								R.id.year_heading);
				View yearLineView =
						trackInfoView.findViewById(
								R.id.year_line);
				TextView yearTextView =
						(TextView) trackInfoView
								.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView =
						trackInfoView.findViewById(
								R.id.shoutcast_heading);
				View shoutcastLineView =
						trackInfoView.findViewById(
								R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) trackInfoView.findViewById(
								R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(
								View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(
								View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(
								trackInfoShoutcast);
						shoutcastTextView.setVisibility(
								View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(
								View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(
								View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(
								View.GONE);
					}
				}

				View descriptionHeadingView =
						trackInfoView.findViewById(
								R.id.description_heading);
				View descriptionLineView =
						trackInfoView.findViewById(
								R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(
								R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(
								View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(
								View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(
								trackInfoDescription);
						descriptionTextView.setVisibility(
								View.VISIBLE);

						final ScrollView scroll =
								(ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so it runs after the new text has been laid out and the saved
							// offset can be reached.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(
								View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(
								View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(
								View.GONE);
					}
				}
			}
			break;

		case DIALOG_TRACK_INFO_GETTING:
			// Chooses one of three fetches for pendingItem: a live stream reads server metadata
			// unless its URL equals lastBadHtml, an asset reads its file descriptor, and anything
			// else is fetched by URL. Each task reports through a listener built with this
			// activity.
			final AudioItem getting = pendingItem;
			if (getting != null) {
				if (getting.type.isLive()) {
					if (differsFromLastBad(getting.url)) {
						// Read the metadata from the stream's server
						pendingItem = getting;
						Audio574702StreamInfoListener listener = new Audio574702StreamInfoListener(this, getting);
						Fetcher task = new Fetcher(listener);
						trackInfoTask = task;
						task.execute(getting.url);
					} else {
						// A URL equal to lastBadHtml is shown straight away with empty Shoutcast
						// info.
						showTrackInfo(getting, ShoutcastInfo.empty());
					}
					break;
				}
				pendingItem = getting;
				Audio574702TrackInfoListener listener = new Audio574702TrackInfoListener(this, getting);
				if (getting.isAsset()) {
					AssetInfoTask task =
							new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String filename = getting.url;
						String subdir = playlist != null ? playlist.folder : null;
						if (subdir != null
								&& !"".equals(subdir)) {
							// The playlist's folder prefixes the asset name: folder "tracks" and
							// URL "a.mp3" open "tracks/a.mp3".
							filename = subdir + "/" + filename;
						}
						task.execute(getAssets().openFd(filename));
					} catch (IOException e) {
						e.printStackTrace();
						// If the asset cannot be opened, the fetch state is cleared and the
						// fallback runnable is posted.
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio574702TrackInfoFallback(this, getting));
						}
					}
					break;
				}
				TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
				trackInfoTask = task;
				// Remote files and other non-asset, non-live items are fetched by URL; with no
				// pendingItem at all, a failure runnable is posted to dismiss the dialog.
				task.execute(getting.url);
			} else if (this.handler != null) {
				// Nothing to get; dismiss the dialog
				this.handler.post(new Audio574702TrackInfoFailure(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items that match the saved modes each time the menu is shown.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem radioOn = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (radioOn != null) {
					radioOn.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF is the checked radio for any mode other than ONE_TRACK and ALL_TRACKS.
				int radioId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: radioId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS: radioId = R.id.repeat_mode_all;
					break;
					default:
					break;
				}
				MenuItem radioOn = subMenu.findItem(radioId);
				if (radioOn != null) {
					radioOn.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds to the audio service and registers the receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every start so a change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and lets the connection callback complete the setup; the
		// flags prevent a second bind while one is pending or active.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.brinomex.zike.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and removed in onStop; the null checks stop
		// double registration.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brinomex.zike.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.brinomex.zike.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.brinomex.zike.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.brinomex.zike.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// >> SET RINGTONE SECTION
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.brinomex.zike.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(
					this.ringtoneReceiver, filter);
			}
		}

		// >> PLAYLIST MANAGER SECTION
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.brinomex.zike.Audio574702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brinomex.zike.Audio574702.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Draws the controls from the current service state; before the bind completes this shows
		// the idle state.
		refreshControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an expanded status triggers another
		// expansion, a saved one a load limited to 24 hours, and other statuses leave the list
		// alone.
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status =
					Audio574702_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the list asynchronously using the PlaylistManager service.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// If we saved a playlist before, attempt to load it asynchronously.
				loadPlaylist(MAX_SAVED_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.brinomex.zike.Audio574702.PlaylistManager.action.SAVE",
			null, this, Audio574702_PlaylistManager.class);
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.FILENAME",
				"Audio574702_playlist.json");
		// The playlist object is handed to the manager in memory before the SAVE intent, which
		// carries only the file name.
		Audio574702_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only when present; onCreate treats a restored item as a fetch to
		// resume.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Local broadcasts are delivered only within this application's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Saves the playlist if needed, cancels the cache task,
	 * unbinds from the audio service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The blinker is stopped first so it does not keep toggling a view no longer on screen.
		if (blinker != null) {
			blinker.stop();
		}
		// Saves only when the manager is not already saving or expanding.
		if (this.playlistExpandable
				&& !Audio574702_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancels a running cache sync; its onPostExecute then skips the redraw.
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// Unbinds only when bound; the started service keeps playing.
		if (this.serviceBound) {
			// Disconnect the audioService from this activity
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Views cached from this layout are dropped and looked up again on next use.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshing();
	}

	private CacheSyncTask syncTask;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch gave no background color, so only the foreground is applied.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 *> WRITE SETTINGS PERMISSION CHECK
	 */
	private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install time, so this returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * This method presumes that the list has already been
	 * assigned.
	 * 
	 * Sets the adapter, scrolls to the saved "listIndex" position
	 * and starts auto play if requested.
	 */
	private void refreshList() {
		// Set our ListAdapter
		if (this.recyclerView == null) {
			// Called after the playlist field is set; without a RecyclerView there is nothing to
			// show.
			return;
		}
		// The adapter is created once with this activity as all three listeners and afterwards
		// only receives new playlists.
		if (this.recyclerView.getAdapter() == null) {
			// No adapter yet
			this.recyclerView.setAdapter(
				new TrackListAdapter(this, this, this,
						this.playlist,
						R.layout.audio_list_row_audio574702));
		} else {
			// Already have adapter - update its data
			TrackListAdapter adapter = (TrackListAdapter)
					this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Restore position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Restores the scroll saved by savePosition, or the top of the list if none was saved.
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		// Play a new song if we want to
		if (this.playlist != null && this.audioService != null) {
			// Autoplay happens only when the service is stopped, or paused on a different list, so
			// a list it is already paused on is not restarted.
			if (autoPlayTrack >= 0) {
				boolean replaced = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !replaced)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean replaced = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !replaced)) {
					playTrack(0);
				}
			} else {
				// Returning early keeps autoPlayFirst as it is when no autoplay was requested.
				return;	// don't change the autoPlayFirst setting
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	final private static long MAX_SAVED_AGE_MILLISECS =
			24L * 60 * 60 * 1000;

	/**
	 * Launch the playlist manager service
	 */
	private void expandPlaylist() {
		// Start playlist expanding
		Intent intent = new Intent(
		"com.brinomex.zike.Audio574702.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio574702_PlaylistManager.class);
		// The expander builds the initial playlist that the manager works on; it is set as the
		// manager's current playlist before the intent starts the service.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.key = "Audio574702/playlist_1014689_794668_574702";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio574702_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio574702_track_files);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio574702_track_titles);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio574702_track_descriptions);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio574702_track_types);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
						"Audio574702_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED receiver branch does
		// not save.
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshing();
	}

	// CHECK IF THE PLAYLIST CAN BE LOADED FROM THE SERVER
	private boolean playlistExpandable;

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener callback,
		DialogInterface.OnCancelListener onCancel) {
		// The same callback receives both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	private void setTrackTitle(String title) {
		// statusText is kept so the title survives recreation and so comparisons with the "no
		// track" text need not read the view.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Return true if this.audioService is non-null
	 * and the local playlist matches the audioService's playlist.
	 * 
	 * @return see above.
	 */
	private boolean isServicePlaylistCurrent() {
		// matches is called on the local list with the service's list, which may be null.
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.matches(audioService.getPlaylist());
	}

	private void syncPlaylist(Playlist playlist) {
		// Gives the new playlist to the service and, when the service already has a matching list,
		// first copies its current track and playback state onto it. A service list that neither
		// is identical nor matches leaves the service untouched.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() runs before any of the comparisons below.
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service list's index is kept unless it is -1 or no longer points at the
					// item the service is playing; then that item is searched in the new list,
					// first as an item, then by URL. For example, index 3 pointing at a different
					// track than the playing one, found at position 5, gives 5.
					int index = servicePlaylist.getCurrentIndex();
					boolean currentTrackDiffers =
						index == -1
						|| !AudioItem.areSame(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem());
					if (currentTrackDiffers) {
						AudioItem currentItem =
						this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(
								currentItem);
							if (index == -1) {
								index = playlist.indexOf(
									currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid in the new list, including -1, leaves the new list's own
					// current index.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copied even when the lists are identical.
				playlist.playbackState = this.audioService.getState();
			}
			// Don't save playlist here - just give it to the service
			this.audioService.setPlaylist(playlist);
			// startIndex is reset to 0 each time the service gets a list, as at every other
			// setPlaylist call here.
			this.audioService.startIndex = 0;
		}
	}

	// >> HANDLE INTENTS TO PLAY SONGS

	private int autoPlayTrack = -1;

	/**
	 * Update the seek bar, times, title and buttons
	 * from the state of the audioService.
	 */
	private void refreshControls() {
		// Re-finds the seek bar each time because onStop clears it. With a service on this list,
		// duration, position, times and title are read from it, updates are scheduled while
		// playing and a seek listener is attached; otherwise everything is reset to the idle
		// state.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isServicePlaylistCurrent()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet or it shows nothing or
					// "no track", so error messages set by the receiver stay visible.
					if (this.titleView == null
							|| this.statusText == null
							|| this.statusText.equals(
									getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTime(duration != -1
							? TimeFormatter.format(duration)
							: "0:00");

					if (audioService.isPlaying()) {
						// Update the progress every second
						this.seekBar.postDelayed(progressRunnable, 1000L);
					}

				} else {
					this.seekBar.setProgress(0);
				}
				// Set a listener for the seek bar
				this.seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
							// If the user is changing the slider, seek
							// and update the text field.
							if (fromUser && audioService != null) {
								// A drag seeks only when the service still plays this list, but
								// the time text follows the thumb either way.
								if (isServicePlaylistCurrent()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) { }

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) { }
					}
				);
				this.updateControls(this.audioService.isPlaying());
			} else {
				// Idle state: disabled bar, play button, zero times, "no track", no blinking, and
				// a redraw of the rows.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Set a track as ringtone, notification sound or alarm
	 * 
	 * @param listIndex
	 *            List index of the file
	 * @param type
	 *            One of RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION or
	 *            RingtoneManager.TYPE_ALARM
	 */
	private void setRingtone(int listIndex, int type) {
		// Checks in order: external storage mounted, playlist present, valid item, not a live
		// stream, and a phone for the ringtone type. Each failure shows its own toast; only a
		// track passing all checks is sent to SetRingtoneService with its folder and type.
		if (Environment.MEDIA_MOUNTED.equals(
						Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(listIndex)
						? playlist.getItem(listIndex)
						: null;
				if (item != null) {
					if (item.type.isLive()) {
						// Can't get a local copy - can't set ringtone.
						int message = R.string.unable_to_set_live_stream;
						Toast.makeText(this,
							getString(message, getTypeLabel(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Notification and alarm sounds need no phone, so only the ringtone type is
					// refused here.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						// Can't set ringtone on a device with no phone
						int message = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {

						// Start ringtone service
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					// Shouldn't happen
					int message = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				// Shouldn't happen
				int message = R.string.error_no_playlist;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage
			int message = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this,
				getString(message, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Constants
	 */

	//> EXTRAS constants
	private static final String EXTRA_AUTO_PLAY_TRACK =
			"AutoPlayTrack";
	/**
	 * Public so code outside the class can name it in intents.
	 */
	public static final String EXTRA_FROM_NOTIFICATION =
			"fromNotification";

	/**
	 * Carried by every play intent sent to the audio service from this screen.
	 */
	private static final String EXTRA_TRACK_INDEX =
			"com.brinomex.zike.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE =
			"com.brinomex.zike.extra.PLAYER_TYPE";

	/**
	 * All menu entries share order 0, so they appear in the order they were added.
	 */
	private static final int ORDER_DEFAULT = 0;

}
