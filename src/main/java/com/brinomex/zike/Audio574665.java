/*
 * Shows a playlist as a track list with a bar of playback controls, and drives a bound
 * AudioService through start intents while reflecting its state from local broadcasts. The
 * playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded or expanded by the playlist manager service, which answers through
 * PlaylistManagerReceiver. Each loaded or expanded playlist goes through syncServicePlaylist so
 * the service keeps its playing track selected. Shuffle and repeat modes are stored in a named
 * preferences file and pushed to both the local playlist and the service's. onStart binds and
 * registers receivers, and onStop undoes both and saves the playlist.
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

/**
 * The activity is the click listener for every control button and is also passed to
 * TrackListAdapter as its item-click and context-menu listener, so row taps reach onItemClick and
 * long presses reach onCreateContextMenu.
 */
public class Audio574665
		extends AndromoActivity implements
		View.OnClickListener,
		TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener
{
	/**
	 * The adapter is created on first use in refreshPlaylistAdapter and is always a
	 * TrackListAdapter, which playTrack and the service connection cast to.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not set yet; onCreate fills it from AppInfo.getAccentColor, and share text passes
	 * it to AppInfo.getAppName.
	 */
	int appIdentifier = -1;

	/**
	 * Each of these values is used as a context menu group id: onCreateContextMenu puts the action
	 * in the group id and the track index in the item id, and onContextItemSelected splits them
	 * again. The ringtone, notification and alarm values also serve as permission request codes,
	 * so onRequestPermissionsResult can tell which sound type a storage grant was for.
	 */
	private static final int CONTEXT_AUDIO_PLAY_RINGTONE = 1;
	private static final int CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_AUDIO_PLAY_ALARM_SOUND = 3;
	private static final int CONTEXT_AUDIO_SHARE = 4;
	/**
	 * Handled before the switch in onContextItemSelected, because it opens the progress dialog
	 * instead of acting on the track.
	 */
	private static final int CONTEXT_AUDIO_FETCH_TRACK_INFO = 6;
	/**
	 * These groups have cases in onContextItemSelected for downloading, cancelling, playing,
	 * pausing, stopping, keeping and deleting a track.
	 */
	private static final int CONTEXT_AUDIO_DOWNLOAD = 11;
	private static final int CONTEXT_AUDIO_DOWNLOAD_UPDATE = 12;
	private static final int CONTEXT_AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_AUDIO_PLAY = 14;
	private static final int CONTEXT_AUDIO_STREAM = 15;
	private static final int CONTEXT_AUDIO_PAUSE = 16;
	private static final int CONTEXT_AUDIO_STOP = 17;
	private static final int CONTEXT_AUDIO_KEEP = 18;
	private static final int CONTEXT_AUDIO_DELETE = 19;

	/**
	 * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism: one dialog shows
	 * fetched track details, the other is the spinner shown while fetching them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * One day in milliseconds, passed as the maximum age when loading the saved playlist; onCreate
	 * passes 0 instead while a track-info dialog is being restored.
	 */
	private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Name of the shared preferences file that getPreferences3 opens for the shuffle and repeat
	 * modes; list position, playback state and track index go to the activity's own getPreferences
	 * file instead.
	 */
	private static final String PREFS_NAME = "com.brinomex.zike.AudioActivity";
	private final static String PLAYER_STATE_PREF = "playerState";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String PLAYER_LIST_POSITION = "listIndex";
	private static final String PLAYER_TRACK_INDEX = "currentTrack";
	/**
	 * File the playlist manager loads from, saves to and saves into after expanding; the download
	 * path also builds a load intent for it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio574665_playlist.json";
	/**
	 * Prefixed with "Audio574665/" to form the builder key in both onCreate and expandPlaylist, so
	 * both paths build playlists with the same key.
	 */
	private static final String PLAYLIST_ID = "playlist_1014689_794668_574665";

	/**
	 * Text shown in the track-info dialog; showTrackInfo fills these, onPrepareDialog reads them,
	 * and they survive rotation through the instance state bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info is being fetched and the background task doing it; the progress
	 * dialog's cancel and onDestroy cancel the task, and showTrackInfo clears both once a result
	 * arrives.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live item's URL in isNewHtml: a URL equal to this value gets an empty info
	 * result instead of a fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing, so it can be
	 * saved and compared with the no-track string.
	 */
	private String statusText;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private CacheBinding pendingConnection;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver serviceReceiver;
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService audioService;

	/**
	 * Scroll offset of the track-info dialog; captured in onSaveInstanceState and reapplied by a
	 * posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * When true, a service connection or adapter refresh starts track 0 if no explicit auto-play
	 * track is pending.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then shows it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
	 * across rotation.
	 */
	private boolean needRefresh;

	private Playlist playlist;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A sound-setting request waiting on a permission dialog or the system settings screen; -1 in
	 * both means none is pending, and every outcome path sets both back to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private boolean retained;
	/**
	 * Starting tint values, replaced by applyToolbarTheme, which onCreate always calls and
	 * onToolbarSwatchReady calls again when a palette arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	/**
	 * One Toast is reused so that quickly toggling shuffle or repeat replaces the message instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Current phase of the paused-time blink, flipped on each Blinker tick.
	 */
	private boolean progressVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from the info tasks run
	 * where the dialogs can be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second for the playback position while playing and mirrors it on
	 * the seek bar and elapsed-time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The service reference is dropped in onDestroy, and a pending tick can still arrive
			// after that.
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int pos = audioService.getPosition();
				// -1 means the service has no position yet; the label then shows 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				// Rescheduling only while playing ends the loop on pause or stop; updateControls
				// starts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager rather than
	 * built directly; it also decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; whichever of the service
	 * connection or the adapter refresh sees it first with the service present plays it, and then
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * bindRequested stops onStart from calling bindService again before the connection callback
	 * sets serviceBound; onStop clears both after unbinding so the next start binds afresh.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the matching context-menu entries both when the menu is built and again
	 * when an entry is handled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Vibrant palette color from onToolbarSwatchReady, used as the controls bar background.
	 */
	private int toolbarColor;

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

	private static boolean enabled = true;

	private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker, passing this activity and "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio574665_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private static String getAnalyticsEventName()
	{
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label for the toasts; any type other than alarm,
	 * ringtone or notification throws, so callers pass only those three constants.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. When it is missing, the request is
	 * made either after a rationale dialog or directly, with typeId as the request code so
	 * onRequestPermissionsResult can finish it. When it is granted, the sound is set at once and
	 * the pending state cleared.
	 */
	private void setTrackAsSound(int typeId, int index)
	{
		pendingPermissionCode = typeId;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale is needed when the user has denied the permission before; the system
			// request is made only after they confirm.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// showConfirmDialog gives both buttons this listener, so anything
								// other than the positive button drops the pending request.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio574665.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeId);
			}
		}
		else
		{
			// Translates the context-menu group id into the RingtoneManager type; any other id
			// does nothing but still clears the pending state below.
			switch (typeId)
			{
				case CONTEXT_AUDIO_PLAY_RINGTONE:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_AUDIO_PLAY_ALARM_SOUND:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Runs its checks in order: external storage mounted, playlist present, index valid, track not
	 * live, and a cellular radio for ringtones. Each failed check shows a toast and returns. Only
	 * when all pass are the item, the playlist folder and the type handed to SetRingtoneService.
	 * For example, an index past the end gives a null item and the "could not get selected item"
	 * toast.
	 */
	private void startSetRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone radio.
					if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * A missing TelephonyManager counts as having cellular service, so only a device reporting
	 * PHONE_TYPE_NONE is treated as without it.
	 */
	private boolean hasCellularService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge through as
	 * an extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.brinomex.zike.Audio574665.PlaylistManager.action.LOAD",
				null, this, Audio574665_PlaylistManager.class);

		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * On connect, takes the service instance, refreshes the controls, resumes the paused blink,
	 * and reconciles playlists: a non-empty matching service playlist is adopted so both sides
	 * share one object, an empty or missing one is replaced with ours. Any pending auto-play or
	 * refresh track is then started, and the mode indicators are redrawn.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The reference may yield null, which is why each later use checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();

				// A service playlist with zero tracks is treated the same as having none, so ours
				// replaces it.
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					// When the service holds a different, non-matching playlist it is left alone,
					// so whatever it is playing keeps going.
					if (playlist.matches(svcPlaylist))
					{
						// Adopting the service's instance keeps the current index and playback
						// state the service already has.
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play track wins over a pending refresh; both paths clear
				// pendingRefresh so track 0 is not started afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the shared "audio_cache.dat" cache and calls mergeAndDelete with this
	 * screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio574665_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// pendingConnection is cleared together with the bound flag when the cache service
			// goes away.
			cacheBound = false;
			pendingConnection = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action))
			{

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
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a missing saved list starts an expansion, and expansion errors end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it tells whether the service was on
				// the previous list. It is false when there is no service, which also keeps the
				// setPlaylist call below from running on a null service.
				boolean isProgramSource = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					isProgramSource = false;
				}

				// Modes are read from preferences before swapping, so the loaded list takes the
				// user's stored modes, not whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio574665_PlaylistManager.getCurrentPlaylist();

				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load path writes the list back; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();

					// When the service was on the old list it is switched to the new instance and
					// restarted from index 0.
					if (isProgramSource)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isProgramSource = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					isProgramSource = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist plist = Audio574665_PlaylistManager.getCurrentPlaylist();

				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isProgramSource)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager returned no playlist, so the spinner never stays up
				// after an expansion ends.
				hideRefreshProgress();
			}
			else if ("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status must be one of the PlaylistStatus names, because valueOf throws
					// for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only expansion errors end the refresh spinner, since only expansion
						// shows it.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's playing track selected
	private void syncServicePlaylist(Playlist newList)
	{
		// Needs both a service and a new list. With no old service playlist, the new one is
		// installed without touching its index or playback state.
		if (audioService != null && newList != null)
		{
			Playlist oldList = audioService.getPlaylist();

			if (oldList != null)
			{
				Playlist.prepare();

				// The index remap runs only when the service's list differs from the activity's
				// current playlist; if it doesn't match the new list either, the service keeps its
				// own list and nothing is installed.
				if (!oldList.isIdentical(playlist))
				{
					if (!oldList.matches(newList))
					{
						return;
					}

					// The old index is kept when the item there is still the service's current
					// item, which assumes positions carry over. Otherwise the current item is
					// searched in the new list, first as an item and then by URL. For example, a
					// track at index 3 in the old list that now sits at 1 gives index 1.
					int index = oldList.getCurrentIndex();

					if (index == -1
							|| !AudioItem.areSame(oldList.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = newList.indexOf(current);

							if (index == -1)
							{
								index = newList.indexOf(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// If the playing track was not found, the current selection is kept

					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state so the list rows show the
				// same playing or paused state.
				newList.playbackState = audioService.getState();
			}

			// Installed and restarted from index 0 in every case that reaches here, including when
			// no old list existed.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles cache entries of every playlist track with the files on disk
	 * and with the service's state, returning whether anything changed; onPostExecute then
	 * refreshes the list. The activity field must be assigned before execute, since doInBackground
	 * reads it straight away.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio574665 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist plist = activity.playlist;
			boolean changed = false;

			if (plist != null
					&& activity.cacheService != null)
			{
				// Network state is read once per pass, so a change during the loop is seen on the
				// next run.
				boolean wifiOn = NetworkUtils.isWifi();
				boolean isOnline = NetworkUtils.isOnline();

				if (activity.audioService != null)
				{
					// When the service is on a different playlist, AudioItem.empty() stands in for
					// the current item, so no track here is treated as playing.
					boolean isProgramSource = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = isProgramSource
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = activity.playlist.size();

					for (int i = 0; i < size; i += 1)
					{
						// Checked before each track so onStop's cancel ends the loop between
						// items.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;
							boolean isCurrentItem = (item.matches(current));

							if (activity.cacheService.isTracked(url))
							{
								CacheItem result = activity.cacheService.getItem(url);

								// A kept file is looked for only while on Wi-Fi; off Wi-Fi
								// fileFound stays false and the keep flag is cleared.
								if (result.pinned)
								{
									boolean fileFound = false;

									if (wifiOn)
									{
										// The labeled block lets a missing or empty filename skip
										// the disk lookup with a break, leaving fileFound false.
										hasResult: {
											if (activity.cacheService == null ||
													result.filename == null ||
													result.filename.length() == 0)
											{
												break hasResult;
											}

											String resultPath = activity.cacheService.getFilePath(result.filename);
											File file = new File(resultPath);
											if (file.exists())
											{
												fileFound = true;
											}
										}
									}

									if (!fileFound)
									{
										// The kept file is gone, so drop the "keep" flag

										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (result.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileFound = false;

									if (wifiOn)
									{
										hasResult: {
											if (activity.cacheService == null ||
													result.filename == null ||
													result.filename.length() == 0)
											{
												break hasResult;
											}

											String resultPath = activity.cacheService.getFilePath(result.filename);
											File file = new File(resultPath);
											if (file.exists())
											{
												fileFound = true;
											}
										}
									}

									if (fileFound)
									{
										// Restore the "keep" flag

										activity.cacheService.setFlag(url, true);
									}
									else
									{
										// The downloaded file is missing, so reset the state

										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = result.state;

								// Resume queued downloads

								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads resume only when online, and only for
									// cacheable, non-live tracks.
									boolean enqueue = true;

									if (enqueue)
									{
										enqueue = item.isCacheable() && ! item.type.isLive();
									}

									if (enqueue)
									{
										activity.cacheService.enqueueDownload(item.url);
									}
								}

								// Items marked as playing or streaming that the service is not on are stopped

								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A track marked playing or streaming is reset to STOPPED
									// unless the service is on this playlist and this is its
									// current track.
									boolean currentPlaying = isProgramSource && isCurrentItem;

									if (! currentPlaying)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Reflect the service state on the current item

							if (isProgramSource && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();

					for (int i = 0; i < size; i += 1)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;

							if (activity.cacheService.isTracked(url))
							{
								CacheItem result = activity.cacheService.getItem(url);

								if (result.pinned)
								{
									boolean fileFound = false;

									if (wifiOn)
									{
										hasResult: {
											if (activity.cacheService == null ||
													result.filename == null ||
													result.filename.length() == 0)
											{
												break hasResult;
											}

											String resultPath = activity.cacheService.getFilePath(result.filename);
											File file = new File(resultPath);
											if (file.exists())
											{
												fileFound = true;
											}
										}
									}

									if (!fileFound)
									{
										// The kept file is gone, so drop the "keep" flag

										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (result.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileFound = false;

									if (wifiOn)
									{
										hasResult: {
											if (activity.cacheService == null ||
													result.filename == null ||
													result.filename.length() == 0)
											{
												break hasResult;
											}

											String resultPath = activity.cacheService.getFilePath(result.filename);
											File file = new File(resultPath);
											if (file.exists())
											{
												fileFound = true;
											}
										}
									}

									if (fileFound)
									{
										// Restore the "keep" flag

										activity.cacheService.setFlag(url, true);
									}
									else
									{
										// The downloaded file is missing, so reset the state

										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the pass changed something and
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			if (! isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks the view up once and caches it; the text is dropped if the layout lacks the view.
	 */
	private void setCurrentTimeText(String str)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(str);
		}
	}

	private void setTrackTitle(String str)
	{
		// Stored even when the view is missing, so saved state and the no-track comparisons see
		// what was meant to be shown.
		statusText = str;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(str);
		}
	}

	private void setTotalTimeText(String str)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(str);
		}
	}

	/**
	 * Resets the bar and the elapsed label to the start, looking up the bar if onStop dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Builds the controls, restores dialog and menu state, then picks a playlist source: a load
	 * from the manager when the arrays need expanding, a direct build otherwise, or just waiting
	 * when the manager is already busy. It also loads the ad and applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio574665_activity_title);

		// The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
		// from its own layout, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Every control button routes to onClick, which tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIdentifier == -1) appIdentifier = AppInfo.getAccentColor(this);

		boolean showingDetails = false;

		// A saved pendingItem means an info fetch was running when the activity went away, so the
		// playlist load below uses max age 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingDetails = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// progressPending and needRefresh are restored before the options menu is created, so
			// onCreateOptionsMenu can rebuild the refresh item and spinner.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		Intent main = getIntent();
		if (main != null)
		{
			// -1 when the launcher asked for no specific track.
			autoPlayTrack = main.getIntExtra("AutoPlayTrack", -1);
			main.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// While the manager is loading or expanding, no new request is started; its broadcast will
		// deliver the playlist.
		boolean loading = Audio574665_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading)
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio574665_track_types, R.array.Audio574665_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				long maxAgeMillisecs = 0;

				// For example, rotating while the track-info dialog is open gives showingTrackInfo
				// true, so maxAgeMillisecs stays 0 instead of one day.
				if ((! showingTrackInfo)
						&& (! showingDetails))
				{
					maxAgeMillisecs = MAX_PLAYLIST_AGE;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// Non-expandable arrays are built here on the main thread; the service is told
				// about the list when it connects.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.key = "Audio574665/" + PLAYLIST_ID;

				Playlist.PlaylistExpander resources = builder.fromResources(this,
						R.array.Audio574665_track_files,
						R.array.Audio574665_track_titles,
						R.array.Audio574665_track_descriptions,
						R.array.Audio574665_track_types);

				resources.source = Playlist.PlaylistSource.AUTOMATIC;

				// Modes come from preferences, so a rebuilt list keeps the user's shuffle and
				// repeat choices.
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.playlistId = getClass().getName();

				playlist = resources.build();

				refreshPlaylistAdapter();
			}

		}
		else
		{
			// After a rotation the saved flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio574665_track_types, R.array.Audio574665_track_files);
				needRefresh = playlistExpandable;
			}

			// showRefreshProgress sets progressPending when the menu is not built yet, so the
			// spinner appears once it is.
			if (Audio574665_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no palette color yet, so the toolbar theme's primary color is used.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play pushes the local playlist to the service and starts it at the current index (0 without
	 * a playlist). Previous and next go through the service only when it is on this playlist, and
	 * otherwise just move the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					Intent intent;

					// The service is given this playlist even if it was on another one, so play
					// always starts this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
							playlist != null? playlist.getCurrentIndex(): 0);
					intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// The service is on another list, so only the highlighted track moves and the
					// rows are redrawn.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String toast;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toast = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toast = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(shuffleMode, toast);
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String toast;

				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toast = getString(R.string.repeating_current_song);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toast = getString(R.string.repeating_all_songs);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toast = getString(R.string.repeat_is_off);
						break;

					default:
						return;
				}

				setRepeatMode(repeatMode, toast);
			}
		}
	}

	/**
	 * Joins the title with whichever of artist, album and year are present in parentheses, then
	 * adds the URL for streams, and wraps the result in the listening_to string. For example,
	 * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A null or empty
	 * title uses the URL alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			text = item.title;

			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";

					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				if (item.isStream())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.url;
				}
			}
			else
			{
				text = "";

				String url = item.url;

				if (url != null && url.length() > 0)
				{
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Because the stored value defaults to OFF's name, the mode is null only when the preferences
	 * object is null; then the playlist's mode, the service's mode and finally OFF are tried in
	 * turn. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences3();

		if (prefs != null)
		{
			String rep = prefs.getString(REPEAT_MODE_PREF,
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(rep);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				// else get the playlist setting

				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				// else get the service setting

				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences3();

		if (prefs != null)
		{
			String mode = prefs.getString(PLAYLIST_MODE_PREF,
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				// else get the playlist setting

				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// else get the service setting

				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Selects the index on the playlist, but takes the item from the adapter, and plays only when
	 * both that item and the service exist. It starts the service's play action with the index,
	 * and binds with the same intent if not yet bound, or else refreshes the controls at once.
	 */
	private void playTrack(int index)
	{
		AudioItem item = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
			startService(intent);

			// Make sure reference to old display is not used
			trackTitleView = null;

			// bindRequested is set first so onStart does not issue a second bind before the
			// connection arrives.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * True only when the service and playlist both exist and the service's playlist matches this
	 * one; most control and broadcast handling depends on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter the first time and later swaps its playlist, then scrolls to the saved
	 * position. With the service present, it plays the auto-play track or, on a pending refresh,
	 * track 0, but only when the service is stopped or paused on another list, so active playback
	 * is never interrupted.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio574665));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position lives in the activity's own preferences, not in the named file used
		// for the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt(PLAYER_LIST_POSITION, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isProgramSource = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isProgramSource))
				{
					playTrack(autoPlayTrack);
				}

				// The auto-play request is used up even when playback was not started because the
				// service was busy.
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingRefresh)
				{
					// Without auto-play or a pending refresh nothing more is needed, and
					// pendingRefresh stays as it was.
					return;
				}

				boolean isProgramSource = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isProgramSource))
				{
					playTrack(0);
				}
			}

			pendingRefresh = false;
		}
	}

	private SharedPreferences getPreferences3()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE intent is
	 * started, so the service reads this list when it handles the request.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brinomex.zike.Audio574665.PlaylistManager.action.SAVE",
				null, this, Audio574665_PlaylistManager.class);

		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio574665_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) replaced by 0, plus the
	 * playback state and current track. commit writes synchronously, so the values are on disk
	 * before onPause returns.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PLAYER_LIST_POSITION, index);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(PLAYER_TRACK_INDEX, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it with the accent color; any other mode resets
	 * the icon and uses the icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
		{
			return;
		}

		int colorId;

		switch (shuffle)
		{
			case SHUFFLE:
				colorId = accentColor;
				shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				colorId = iconColor;
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;

			default:
				colorId = iconColor;
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the mode on the local list, reshuffling it, and on the service's list. The service's
	 * list is reshuffled only when it isn't already in the same order as the local list, so a
	 * shared list is not shuffled twice. The mode is then persisted and an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;

		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
			{
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffle);

		SharedPreferences prefs = getPreferences3();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, shuffle.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
	 * color; OFF and any other mode show the repeat icon in the icon color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
		{
			return;
		}

		int colorId;

		switch (repeat)
		{
			case ONE_TRACK:
				colorId = accentColor;
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorId = accentColor;
				repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				colorId = iconColor;
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;

			default:
				colorId = iconColor;
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The new mode goes to the service, the local playlist, the indicator and the preferences
	 * file, in that order; a null or empty toast is skipped.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getPreferences3();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeat.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * A null or empty text shows nothing; otherwise the shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startBlink()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * Visibility is restored only when the time view is known, so the elapsed time is not left
	 * hidden after a blink phase.
	 */
	private void stopBlink()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which makes paused
	 * playback blink.
	 */
	private Blinker blinkTask = new Blinker(() -> {
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(progressVisible?
					View.VISIBLE: View.INVISIBLE);

			progressVisible = !progressVisible;
		}
	});

	@Override
	public void onItemClick(int listIndex)
	{
		// Negative indexes are ignored.
		if (listIndex < 0)
		{
			return;
		}

		playTrack(listIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True for a non-null URL different from lastBadHtml; a null URL returns false, which leads to
	 * an empty info result.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Mirrors service broadcasts onto the controls, but ignores every broadcast while the service
	 * is absent or on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.brinomex.zike.extra.STATE");
				intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

				// The state extra must hold a PlaybackState name, since valueOf throws on null or
				// unknown strings.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					// Stopped clears the title unless it already shows the no-track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Preparing shows the pause button and resets progress to 0:00 before the new
					// track's position arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String str = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. A real text that arrives while
				// stopped is blanked, unless the title already reads no-track, matching the
				// Stopped handling above.
				if (str == null || str.length() == 0)
				{
					str = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								str = "";
							}
						}
					}
				}

				setTrackTitle(str);
			}
			else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.brinomex.zike.broadcast.ERROR".equals(action))
			{
				String str = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");

				if (str != null)
				{
					setTrackTitle(str);
				}
			}
		}
	}

	/**
	 * Builds the long-press menu only for a valid index. The action goes in the group id and the
	 * track index in the item id, which onContextItemSelected depends on. The ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_AUDIO_FETCH_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasCellularService())
			{
				menu.add(CONTEXT_AUDIO_PLAY_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(CONTEXT_AUDIO_PLAY_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(CONTEXT_AUDIO_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * From Android M on, changing system sounds needs the write-settings grant; older versions
	 * always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Splits the menu item into a track index (item id) and an action (group id). An item id of -1
	 * belongs to the superclass. Sound options check the write-settings grant before the storage
	 * permission. Every handled group ends by returning true, and only unknown groups reach the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == CONTEXT_AUDIO_FETCH_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem plistItem = playlist.getItem(trackIndex);
				if (plistItem != null)
				{
					plistItem.type.isLive();
					// The fetch itself starts in onPrepareDialog, which reads pendingItem when the
					// progress dialog is shown.
					pendingItem = plistItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case CONTEXT_AUDIO_PLAY_RINGTONE:
				if (showRingtoneOption)
				{
					if (canWriteSettings())
					{
						setTrackAsSound(CONTEXT_AUDIO_PLAY_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_AUDIO_PLAY_RINGTONE, trackIndex);
					}

					return true;
				}
				break;

			case CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND:
				if (showNotificationOption)
				{
					if (canWriteSettings())
					{
						setTrackAsSound(CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND, trackIndex);
					}

					return true;
				}
				break;

			case CONTEXT_AUDIO_PLAY_ALARM_SOUND:
				if (showAlarmOption)
				{
					if (canWriteSettings())
					{
						setTrackAsSound(CONTEXT_AUDIO_PLAY_ALARM_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_AUDIO_PLAY_ALARM_SOUND, trackIndex);
					}

					return true;
				}
				break;

			case CONTEXT_AUDIO_SHARE:
				if (showShareOption)
				{
					Intent share = null;

					if (playlist != null)
					{
						AudioItem plistItem = playlist.getItem(trackIndex);
						if (plistItem != null)
						{
							// The text is built from the selected row, not from what the service
							// is playing.
							String text = buildNowPlayingText(plistItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null)
					{
						startActivity(share);
						return true;
					}
				}
				break;

			case CONTEXT_AUDIO_PLAY:
			case CONTEXT_AUDIO_STREAM:
			{
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_AUDIO_CANCEL_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem plistItem = playlist.getItem(trackIndex);

					if (plistItem != null)
					{
						cacheService.cancelDownload(plistItem.url);
					}
				}
				break;
			}

			case CONTEXT_AUDIO_DELETE:
			{
				if (playlist != null)
				{
					AudioItem plistItem = playlist.getItem(trackIndex);

					if (plistItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(plistItem.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brinomex.zike.extra.FROM_URI", plistItem.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			// Wraps a play intent for the track in a PendingIntent and hands it to the cache
			// service, which can fire it after the download finishes. A second PendingIntent
			// carries a playlist load request.
			case CONTEXT_AUDIO_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem plistItem = playlist.getItem(trackIndex);

					if (plistItem != null && plistItem.isCacheable() && !plistItem.type.isLive())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// intents that differ only in extras would otherwise resolve to the same
						// PendingIntent.
						int downloadId = IdGenerator.next();
						Playlist plist = playlist;
						String title = plistItem.title;
						Intent intent;

						intent = new Intent("com.brinomex.zike.audio.action.PLAY", null,
								this, AudioService.class);

						intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

						if (plist != null)
						{
							intent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", plist.id);
						}

						intent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
								Audio574665_PlaylistManager.getActionPrefix());

						if (title != null && ! title.isEmpty())
						{
							intent.putExtra("com.brinomex.zike.extra.TITLE", title);
						}

						Intent downloadIntent = Audio574665_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

						PendingIntent loadIntent = PendingIntent.getService(
								this, IdGenerator.next(), downloadIntent, 0);

						intent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT", loadIntent);

						PendingIntent autoPlay = PendingIntent.getService(this,
								downloadId, intent, 0);

						if (autoPlay != null)
						{
							// With the cache service bound the call is direct; otherwise the same
							// request is sent as a DOWNLOAD intent that starts the service.
							if (cacheService != null)
							{
								cacheService.download(plistItem.url, false, true, autoPlay);
							}
							else
							{
								downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", plistItem.url);
								downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", autoPlay);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case CONTEXT_AUDIO_DOWNLOAD_UPDATE:
			{
				if (playlist != null)
				{
					AudioItem plistItem = playlist.getItem(trackIndex);

					if (plistItem != null && plistItem.isCacheable() && !plistItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(plistItem.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brinomex.zike.extra.FROM_URI", plistItem.url);
							cacheIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}

				}
				break;
			}

			case CONTEXT_AUDIO_KEEP:
			{
				boolean refreshAdapter = false;

				if (playlist != null && audioService != null)
				{
					// For the track the service is on, playback seeks back to the start as well as
					// resetting the stored progress; for any other track, only the stored progress
					// is reset, and only if the cache service is bound.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							String url = playlist.urlAt(trackIndex);
							cacheService.setProgress2(url, 0);
						}
						refreshAdapter = true;
					}
					else if (cacheService != null)
					{
						String url = playlist.urlAt(trackIndex);
						cacheService.setProgress2(url, 0);
						refreshAdapter = true;
					}

					if (refreshAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case CONTEXT_AUDIO_PAUSE:
			{
				// Pause and stop act only on the service's current track of this playlist; other
				// rows fall through and the item still counts as handled.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			}

			case CONTEXT_AUDIO_STOP:
			{
				if (audioService != null && playlist != null
						&& (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Both buttons share one click listener, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks before sending the user to the system write-settings screen for this package. Request
	 * code 50 brings the result to onActivityResult, which checks again and resumes the stored
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionCode = type;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brinomex.zike"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * -1 means the palette gave no vibrant color, so the bar keeps its background; the dark color
	 * is still passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int vibrantDark)
	{
		if (vibrant != -1)
		{
			toolbarColor = vibrant;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(vibrantDark);
	}

	/**
	 * With -1, the accent is the primary color of the toolbar theme, and if that theme attribute
	 * is missing the previous accent is kept. Otherwise the palette's dark color becomes the
	 * accent. The icon color is the theme's tint for that accent, or equals the accent when the
	 * theme is missing.
	 */
	private void applyToolbarTheme(int vibrantDark)
	{
		if (vibrantDark == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int color = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeId));
				vibrantDark = color;
				accentColor = color;
			}
		}
		else
		{
			accentColor = vibrantDark;
		}

		iconColor = accentColor;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			iconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * The info dialog inflates its view into trackInfoView, where onPrepareDialog fills it, and
	 * both of its exits clear showingTrackInfo. The progress dialog's cancel stops the running
	 * fetch and removes the dialog so it is created fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Nothing is cancelled when no task is running, as after a failed asset
						// open.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		// Each section hides its heading, divider and text together when its value is empty, so no
		// empty headings remain.
		if (dialogId == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				View v;
				TextView tv;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String text = trackTitle;

					if (text == null || text.length() == 0)
					{
						text = getString(R.string.track_has_no_title);
					}

					tv.setText(text);
				}

				v = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null)
					{
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null)
					{
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null)
					{
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null)
					{
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null)
					{
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							// The scroll is posted because the text has not been laid out yet, and
							// scrolling now would be clamped to the old height.
							scroller.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.type.isLive())
				{
					boolean doFetch = isNewHtml(item.url);

					if (doFetch)
					{
						pendingItem = item;

						Audio574665StreamInfoListener listener = new Audio574665StreamInfoListener(this, item);

						Fetcher fetcher = new Fetcher(listener);
						pendingTask = fetcher;
						fetcher.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;

					Audio574665TrackInfoListener listener = new Audio574665TrackInfoListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try
						{
							String assetPath = item.url;
							String folder = playlist != null ? playlist.folder : null;

							// The playlist folder is prepended to the asset path, for example
							// folder "tracks" and URL "a.mp3" give "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder + "/" + assetPath;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio574665TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// No pending item, for example after a cancel, so the failure handler is posted
				// instead.
				if (handler != null)
				{
					handler.post(new Audio574665TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Static entry points used by the info listeners and tasks; each sets the field to its reset
	 * value and returns that value.
	 */
	static void showStreamTrackInfo(Audio574665 audio, AudioItem item, ShoutcastInfo metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	static int resetTrackInfoScroll(Audio574665 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio574665 audio)
	{
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio574665 audio)
	{
		audio.pendingTask = null;
		return null;
	}

	/**
	 * Clears the pending fetch right away, then on the main thread removes the progress dialog,
	 * builds the dialog text and shows the info dialog. Artist, album and year are always empty
	 * here.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					String artist = "";
					String album = "";
					String shoutcast;
					String title;
					String year = "";

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// For stream metadata the song title is added after two line separators, for
					// example "Radio X", blank line, "Song"; the shoutcast section lists status,
					// listeners, peak, maximum and bitrate on separate lines.
					if (metadata != null && metadata != ShoutcastInfo.empty())
					{
						String NEWLINE = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
						{
							title = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						shoutcast = getString(metadata.online != 0 ?
								R.string.metadata_status_online:
								R.string.metadata_status_offline);

						shoutcast += NEWLINE + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);

						shoutcast += NEWLINE + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);

						shoutcast += NEWLINE + getString(R.string.metadata_max_listeners,
								metadata.maxListeners);

						shoutcast += NEWLINE + getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}

					trackTitle = title;
					trackAlbum = album;
					trackArtist = artist;
					trackYear = year;
					trackShoutcast = shoutcast;
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			};

			handler.post(runnable);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Binds the audio service once, registers the three local receivers if missing, and refreshes
	 * the controls. onStop nulls the receivers so they are registered again on the next start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
			filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
			filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
			filter.addAction("com.brinomex.zike.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brinomex.zike.Audio574665.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Shows share as an action, keeps the refresh item only when the playlist can be expanded, and
	 * applies a spinner that was requested before this item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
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
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference, so late progress ticks and
	 * callbacks find it null.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				break;

			// The scroll position is saved first, since the expanded list replaces the adapter's
			// data.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			// Prefers the service's now-playing text, adding the stream URL for streams, then the
			// playlist's current item, and finally falls back to the app name.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& ! title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isStream())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += item2.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			// These set the mode and then leave handled false, so the superclass also receives the
			// item.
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
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem;
		MenuItem subItem;
		SubMenu submenu;

		modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL?
						R.id.shuffle_mode_off: R.id.shuffle_mode_on;

				subItem = submenu.findItem(modeId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				subItem = submenu.findItem(modeId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The dialog scroll offset is written only while the info dialog shows and its scroll view
	 * exists; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Saves the list position and playback state on every pause so the next refresh or start can
	 * scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes are the sound group ids; a grant sets the stored track as that sound type.
	 * Every result, granted or not, clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_AUDIO_PLAY_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_AUDIO_PLAY_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_AUDIO_PLAY_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}


		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the grant now exists the stored
	 * request continues into setTrackAsSound, which may still ask for storage permission;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					{
						setTrackAsSound(pendingPermissionCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * For expandable playlists, restarts the ad state and asks the manager again: an expanded
	 * status triggers a new expansion, and a saved status reloads the file with the one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio574665_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	/**
	 * Stops the blink, saves the playlist unless the manager is busy, cancels the cache pass,
	 * unbinds and clears the bind flags so onStart rebinds, unregisters receivers, drops cached
	 * views and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (blinkTask != null)
		{
			blinkTask.stop();
		}

		if (playlistExpandable && !Audio574665_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. When the service is on
	 * this playlist, the bar is enabled and synced to its position and duration, the progress loop
	 * starts while playing, and a listener forwards user seeks. Otherwise everything resets to
	 * 0:00 and the no-track title.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is set from the service only when none is showing or it reads
					// no-track, so a message such as an error is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					String label;

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						label = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						label = "0:00";
					}

					setCurrentTimeText(label);

					int dur = audioService.getDuration();
					setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// A user drag seeks only while the service is still on this
								// playlist, though the label always follows the drag.
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								String label = TimeFormatter.format(progress);
								setCurrentTimeText(label);
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * true means playing, so pause is shown and play hidden. It is turned to false when the
	 * service isn't on this playlist, so another list's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		if (show)
		{
			show = isPlayingCurrentPlaylist();
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Without the menu item the request is remembered in progressPending, and onCreateOptionsMenu
	 * applies it later.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
		}

		progressPending = (refreshItem == null);
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressPending = false;
	}

	/**
	 * Publishes a bare playlist carrying the key, source, modes and id, then asks the manager to
	 * expand the four track arrays and save the result. The spinner stays up until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brinomex.zike.Audio574665.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio574665_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio574665/" + PLAYLIST_ID;

		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio574665_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574665_track_files);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574665_track_titles);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574665_track_descriptions);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574665_track_types);

		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}
}
