/*
 * Runs a track list screen for one audio playlist, which is built straight from resource arrays
 * or, when expandable, loaded and expanded by Audio574705_PlaylistManager. The screen binds to
 * AudioService for playback and mirrors the service's state in the seek bar, time labels, title
 * and play/pause buttons, but only while isCurrentPlaylist finds the service playing this
 * playlist. onStart binds the service and registers receivers for playback, ringtone and playlist
 * manager broadcasts, and onStop undoes all of it. A context menu per track leads to track info
 * dialogs, setting a sound after storage and write-settings permission, sharing, and cache
 * downloads. Shuffle and repeat modes persist in shared preferences and are pushed into both the
 * local and the service playlist.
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

public class Audio574705
    extends
		AndromoActivity
	implements
		View.OnClickListener,
		TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener
{
	/**
	 * Concatenates "Audio_" and "event" and lowercases the result, so every call returns the same
	 * fixed string.
	 */
	private static String getEventName()
	{
		String base = "Audio_", token = "";
		token += base;
		token += "event";
		return token.toLowerCase();
	}

	private static       boolean       flag               = true;

	// Checks whether the parent activity is reachable.
	private static AndromoActivity.ActivityChecker reachabilityChecker = new AndromoActivity.ActivityChecker();

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

			@Override
			protected boolean isToolbarEnabled()
			{
				return true;
			}	// isToolbarEnabled

			@Override
			protected boolean getHandleCustomWindowColor()
			{
				return false;
			}	// getHandleCustomWindowColor

			@Override
			protected void setContentView()
			{
				setContentView(R.layout.audio_main);
			}	// setContentView

			@Override
			protected boolean isDetailActivity()
			{
				return false;
			}	// isDetailActivity

			@Override
			protected boolean isParentReachable()
			{
				return reachabilityChecker.isReachable(this, "material");
			}	// isParentReachable

			@Override
			protected String getActivityTypeForAnalytics()
			{
				return "Audio";
			}	// getActivityTypeForAnalytics

			@Override
			protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio574705_activity_title);
	}	// getActivityTitleForAnalytics

	/**************************************************************************
	 *                                                                        *
	 * State                                                                  *
	 *                                                                        *
	 *************************************************************************/

	int appColor = -1;

	/**
	 * Obtained in onCreate; every receiver below is registered and unregistered through it, so
	 * only broadcasts sent inside this process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * If set, onStop cancels it with interruption and clears the field.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Request code of a sound request waiting on a permission (1 ringtone, 2 notification, 3
	 * alarm), or -1 when nothing is pending.
	 */
	private int pendingResult = -1;
	/**
	 * Track index paired with pendingResult; the two are set together by requestWriteSettings and
	 * requestSaveTrack and reset to -1 together when the request ends or is cancelled.
	 */
	private int pendingType = -1;

	/**
	 * Track whose info is being fetched. It is saved in the instance state, so a recreated
	 * activity knows a fetch was under way, and cleared when the info is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * Inflated content of dialog 2, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the info dialog is up. OK and cancel on that dialog reset it, it is saved across
	 * recreation, and onPrepareDialog fills the fields only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured on save and reapplied after layout; showTrackInfo
	 * resets it to 0 for fresh stream info.
	 */
	int trackInfoScrollY;
	/**
	 * Stream URL compared by isNewHtml: a live item whose URL equals it skips the fetch and shows
	 * empty stream info. Volatile, so a write from another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo strings are the text of dialog 2. A null or empty value hides the matching
	 * heading, rule and text view, and all six are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then starts the spinner and beginRefresh clears the flag.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. Only an expandable playlist sets it, and
	 * its value survives recreation.
	 */
	private boolean needRefresh;

	/**
	 * The activity's playlist. It can be replaced by the service's matching copy on connect, or by
	 * the manager's playlist when a load or expansion finishes.
	 */
	private Playlist       playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is in flight.
	 * onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound     = false;
	private boolean serviceBinding   = false;
	private boolean cacheBound;
	/**
	 * Feature switches that decide which context and options menu entries appear. All start
	 * enabled, and no code in this class changes them.
	 */
	private boolean ringtoneEnabled  = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled     = true;
	private boolean shareEnabled     = true;
	private boolean shareMenuEnabled = true;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * Both colors are overwritten by applyColors, which onCreate calls at its end and
	 * onToolbarSwatchReady calls again when the swatch arrives.
	 */
	private int highlightColor       = -536870913;
	private int dimColor             = -536870913;
	/**
	 * Flipped by each blink tick; when true on a tick, the current time is made visible before the
	 * flag is inverted.
	 */
	private boolean blinkVisible     = false;
	/**
	 * Created while the activity is constructed and bound to that thread's looper; dialog swaps
	 * from fetch results are posted through it.
	 */
	private final Handler uiHandler = new Handler();
	private AudioCacheService cacheService;
	private CacheBinding cacheListener;
	/**
	 * Asks for playback from track 0 once both playlist and service exist. onCreate resets it to
	 * false, and the code that consumes it clears it after use.
	 */
	private boolean pendingAutoPlay;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
	 * of onServiceConnected or refreshList first sees both a playlist and a service consumes it.
	 */
	private int autoPlayTrack        = -1;
	private int rotation             = -1;

	private SeekBar         seekBar;
	private TextView        currentTimeView;
	private TextView        totalTimeView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only when the refresh action is kept in the menu; beginRefresh and endRefresh swap its
	 * action view to and from a progress layout.
	 */
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One toast is reused by showToast, so a new mode message replaces the text of the shown toast
	 * instead of creating another.
	 */
	private Toast toast = null;

	/**
	 * Last title passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and updateControls compares it with the no-track string.
	 */
	private String statusText;

	// Connection to the audio playback service.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Unwraps the service from the reference held by the binder; the code below still
			// null-checks audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first, now that the service state can be read.
			updateControls();

			// Resume blinking if the player is paused on our playlist.
			if ((audioService != null) && (isCurrentPlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}	// paused

			// Reconciles the two playlists. If the service holds a non-empty playlist matching
			// ours, the service's object replaces ours and the adapter switches to it. A null or
			// empty service playlist is replaced by ours, and a non-matching non-empty one is left
			// alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist))
					{
						// Adopt the service's copy of the playlist.
						playlist = servicePlaylist;
						// As on every hand-over in this class, startIndex is reset to 0 and
						// auto-play is turned off.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}	// matches
				}	// servicePlaylist
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}	// else

				// A track requested by the launching intent takes priority over a plain auto-play
				// request. For autoPlayTrack 3, track 3 starts and both flags are cleared, so it
				// plays only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}	// autoPlayTrack
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}	// pendingAutoPlay
			}	// playlist

			// Icons follow the saved modes, not the playlist fields.
			updateModeIcons();
		}	// onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only marks the connection as lost; audioService keeps its reference until onDestroy
			// clears it.
			serviceBound = false;
		}	// onServiceDisconnected
	};	// playerConnection

	// Connection to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// selectCache runs before mergeAndDelete is given this screen's own cache file name.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio574705_cache.dat");
		}	// onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Losing the cache service also drops the cache binding.
			cacheListener = null;
		}	// onServiceDisconnected
	};	// cacheConnection

	// Toggles the visibility of the current time while paused.
	private Blinker blinker = new Blinker(
			new Runnable()
			{
				@Override
				public final void run()
				{
					// Each tick toggles visibility of the current time label. The Blinker object
					// decides when ticks happen, and startBlink and stopBlink control it.
					if (currentTimeView != null)
					{
						if (blinkVisible)	currentTimeView.setVisibility(View.VISIBLE);
						else				currentTimeView.setVisibility(View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}	// currentTimeView
				}	// run
			}	// Runnable
	);

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends after a pause or stop. It also ends once onStop nulls seekBar. A position of -1
			// shows "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}	// position
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}	// else

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}	// playing
				}	// seekBar
			}	// audioService
		}	// run
	};	// progressUpdater

	/**************************************************************************
	 *                                                                        *
	 * Accessors                                                              *
	 *                                                                        *
	 *************************************************************************/

	static int clearAutoPlayTrack(Audio574705 audio)
	{
		// These package-level helpers let the listener and runnable classes reach private state or
		// methods; each clearing helper returns the value it just stored.
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearPendingAutoPlay(Audio574705 audio)
	{
		audio.pendingAutoPlay = false;
		return false;
	}

	static CacheBinding clearCacheBinding(Audio574705 audio)
	{
		audio.cacheListener = null;
		return null;
	}

	static void fillStreamTrackInfo(Audio574705 audio, AudioItem item, ShoutcastInfo info)
	{
		audio.setShoutcastTrackInfo(item, info);
	}

	static boolean alwaysTrue()
	{
		return true;
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise true only if the file
	 * at the cache service's path for that name exists on disk.
	 */
	static boolean isFileCached(Audio574705 audio, String filename)
	{
		return (audio.cacheService != null) &&
				(filename != null) &&
				(filename.length() > 0) &&
				(new File(audio.cacheService.getFilePath(filename)).exists());
	}

	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Delegates to showTrackInfo, which clears the fetch state at once and posts the dialog swap
	 * to uiHandler.
	 */
	static void showStreamTrackInfo(Audio574705 audio, AudioItem item, ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	static void handPlaylistToService(Audio574705 audio, Playlist newPlaylist)
	{
		audio.syncServicePlaylist(newPlaylist);
	}

	static boolean alwaysFalse()
	{
		return false;
	}

	static boolean alsoAlwaysTrue()
	{
		return true;
	}

	static boolean alsoAlwaysFalse()
	{
		return false;
	}

	static int clearPendingRequestCode(Audio574705 audio)
	{
		audio.pendingResult = -1;
		return -1;
	}

	static int clearPendingRequestTrack(Audio574705 audio)
	{
		audio.pendingType = -1;
		return -1;
	}

	static int resetTrackInfoScroll(Audio574705 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio574705 audio)
	{
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio574705 audio)
	{
		audio.infoTask = null;
		return null;
	}

	static void resetPlaybackProgress(Audio574705 audio)
	{
		audio.resetSeekBar();
	}

	static void startStatusBlinker(Audio574705 audio)
	{
		audio.startBlink();
	}

	static void refreshModeIcons(Audio574705 audio)
	{
		audio.updateModeIcons();
	}

	/**************************************************************************
	 *                                                                        *
	 * Life Cycle Events                                                      *
	 *                                                                        *
	 *************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// The title uses the same string resource that getActivityTitleForAnalytics returns.
		setToolbarTitle(R.string.Audio574705_activity_title);

		// The music controls come from a ViewStub. Setting the inflated id to NO_ID keeps the id
		// declared in the inflated layout, and if inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);

			stub.setInflatedId(View.NO_ID);

			// Inflate the layout.
			View musicControlsView = stub.inflate();

			if (musicControlsView == null)
			{
				// Hide layout.
				stub.setVisibility(View.GONE);
			}	// musicControlsView
		}	// stub

		// Play and pause are looked up once and cached in fields; updatePlayButtons reuses the
		// same fields when it toggles them.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}	// if
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}	// playButton

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}	// if
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}	// pauseButton

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}	// prevButton
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}	// nextButton

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}	// shuffleButton
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}	// repeatButton

		// Set up the list.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip a full relayout on each change.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appColor as unset, so the accent color is fetched only when no value exists
		// yet.
		if (appColor == -1)	appColor = AppInfo.getAccentColor(this);

		// Check for saved UI state.
		boolean restoreTrackInfo = false;
		// Restores what onSaveInstanceState wrote, under the same keys. A non-null pending item
		// means a fetch was in progress, which changes the playlist load age below, and a restored
		// status text is put back on the title.
		if (savedInstanceState != null)
		{
			// Restore track info.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)	restoreTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)	setTrackTitle(statusText);

			// Restore pending progress action and its need for a refresh button.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}	// savedInstanceState

		Intent callingIntent = getIntent();
		if (callingIntent != null)
		{
			// Check for a track selection from another activity.
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);

			callingIntent.getBooleanExtra("fromNotification", false);
		}	// callingIntent

		pendingAutoPlay = false;

		// When the manager is not already loading, an expandable playlist is loaded through the
		// manager in the background, and any other playlist is built from resource arrays right
		// away.
		if (!Audio574705_PlaylistManager.isBusyLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio574705_track_types, R.array.Audio574705_track_files);
			if (playlistExpandable)
			{
				// The refresh action is kept. The maximum age passed to loadPlaylist is
				// 1000*60*60*24 = 86,400,000 ms, or 0 when the info dialog is showing or a fetch
				// was pending.
				needRefresh = true;

				// Load the playlist in the background. Saved info up to 24 hours old is accepted.
				loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			}
			else
			{
				// Load the playlist synchronously.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Synchronous path: the expander reads four parallel resource arrays (files,
				// titles, descriptions, types), takes the saved shuffle and repeat modes, and uses
				// the class name as playlist id before build produces the playlist that
				// refreshList shows.
				builder.key = "Audio574705/playlist_1014689_794668_574705";
				Playlist.PlaylistExpander expander = builder.fromResources(
						this,
						R.array.Audio574705_track_files,
						R.array.Audio574705_track_titles,
						R.array.Audio574705_track_descriptions,
						R.array.Audio574705_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}	// else
		}
		else  // We are loading already.
		{
			// Only check for stored tracks if we don't have a saved instance.
			if (savedInstanceState == null)
			{
				// While the manager is already loading, the flags are recomputed only on a fresh
				// start; after recreation the restored values stand.
				needRefresh = playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio574705_track_types,
						R.array.Audio574705_track_files
					);
			}	// savedInstanceState

			// Show progress indicator.
			if (Audio574705_PlaylistManager.isExpanding(this))
			{
				// Before the options menu exists, beginRefresh only sets progressWhenReady, and
				// onCreateOptionsMenu starts the spinner later.
				beginRefresh();
			}	// expanding
		}	// loading already

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the current rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is recorded once per creation.
		if (display != null)	rotation = display.getRotation();

		// Initialize colors with the theme defaults.
		applyColors(-1);
	}	// onCreate

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		// -1 means no color was supplied. In that case the controls keep their background, and
		// applyColors, still called, falls back to the toolbar theme's primary color.
		if (toolbarColor != -1)	this.toolbarColor = toolbarColor;

		// Update music controls.
		if (toolbarColor != -1)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}	// toolbarColor

		applyColors(primaryColor);
	}   // onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint()
	{
		// Disabled.
	}	// onUserLeaveHint

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}	// onRestoreInstanceState

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change retain; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	// onRetainCustomNonConfigurationInstance

	@Override
	protected void onResume()
	{
		super.onResume();
	}	// onResume

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Save state for track info.
		if (pendingItem != null)	bundle.putParcelable("GettingTrackInfo", pendingItem);
		// The key "LastBad7Html" has to match the one read in onCreate, otherwise the last bad
		// stream URL is lost on recreation.
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Persist user scrolling.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			// The scroll offset is saved only while the info dialog shows with a scroll view.
			// Otherwise the key is absent and onCreate restores 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}	// scrollView
		}	// showingTrackInfo

		// Text
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// Save pending progress action.
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// And music player status.
		bundle.putString("StatusText", statusText);
	}	// (Activity) onSaveInstanceState

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are saved on every pause, so refreshList can scroll
		// back next time.
		savePosition();

		retaining = false;
	}	// onPause

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists check the manager. EXPANDED starts another expand request and
		// returns, SAVED reloads with the same 24-hour limit onCreate uses, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();

			// The manager might have done work while the receiver was unregistered.
			PlaylistStatus status = Audio574705_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}	// EXPANDED
			if (status == PlaylistStatus.SAVED)
			{
				final long cacheExpiry = 1000 * 60 * 60 * 24;
				loadPlaylist(cacheExpiry);
			}	// SAVED
		}	// playlistExpandable
	}	// onRestart

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get player type setting.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding. BIND_AUTO_CREATE creates the service if
		// needed, and the connection callback sets serviceBound and picks up the playlist.
		if ((!serviceBound) && (!serviceBinding))
		{
			// Bind to the service.
			serviceBinding = true;

			Intent startIntent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}	// service not bound

		// Register a broadcast receiver for audio service events.
		if (audioReceiver == null)
		{
			// Each receiver is created only when its field is null, and onStop unregisters it and
			// nulls the field, so each start/stop pair registers it exactly once.
			IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brinomex.zike.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}   // audioReceiver

		// Register a broadcast receiver for ringtone results.
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}   // setRingtoneReceiver

		// Register a broadcast receiver so we will be notified of playlist changes.
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}   // playlistReceiver

		// Controls are refreshed with whatever service state is already known; onServiceConnected
		// refreshes them again after binding.
		updateControls();
	}	// onStart

	private void savePosition()
	{
		// Without a layout manager nothing is saved.
		if (layoutManager == null)	return;

		int itemIndex = 0;
		// Uses the first fully visible row; NO_POSITION, as with an empty list or no fully visible
		// row, saves 0.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position != RecyclerView.NO_POSITION)	itemIndex = position;

		// Record the current list position so we can start there next time the list is used.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", itemIndex);

				// Record the current player state and track.
				if (playlist != null)
				{
					// The playlist's playback state name and current index are saved with the list
					// index. commit writes synchronously, and this runs on every pause.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}	// playlist

				editor.commit();
			}	// editor
		}	// prefs
	}	// savePosition

	@Override
	protected void onStop()
	{
		super.onStop();
		if (blinker != null)
		{
			blinker.stop();
		}

		// Save the playlist unless the playlist manager is already saving it.
		if (playlistExpandable && (!Audio574705_PlaylistManager.isBusySaving(this)))
		{
			savePlaylist();
		}	// playlistExpandable

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}	// cacheTask

		// Disconnect from the service.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}	// serviceBound

		// Unregister the BroadcastReceivers.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}   // audioReceiver

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}   // setRingtoneReceiver

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}   // playlistReceiver

		// Dropping the cached title view and seek bar forces fresh lookups on the next start;
		// progressUpdater stops reposting while seekBar is null.
		titleView = null;
		seekBar = null;

		// Clears the spinner and any waiting progress request, since the playlist receiver is gone
		// and would not report the end.
		endRefresh();
	}	// onStop

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Dialog 2 shows the track info and dialog 3 is a cancelable indeterminate progress
		// dialog. Managed dialogs are created once per id until removeDialog discards them, so
		// content that changes per track is set in onPrepareDialog.
		switch (id)
		{
			case 2:	// track info
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView);
				// OK and cancel both clear showingTrackInfo, which onSaveInstanceState persists
				// and onPrepareDialog checks before filling fields.
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}	// onClick
						}	// OnClickListener
				);
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}	// onCancel
						}	// OnCancelListener
				);
				dialog = builder.create();
			}   // 2
			break;

			case 3:	// getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch with interruption and drops the pending item.
				// removeDialog(3) discards the instance so a later showDialog(3) builds it anew.
				// Nothing happens if no task is running.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancel the task.
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;

									removeDialog(3);
								}	// infoTask
							}	// onCancel
						}	// OnCancelListener
				);
				dialog = progressDialog;
			}   // 3
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}	// switch id
		return dialog;
	}	// onCreateDialog

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:	// track info
			{
				// Fields are filled only while showingTrackInfo is set and the view exists. Every
				// section follows one rule: a non-empty value shows heading, rule and text,
				// otherwise all three are set to GONE.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						// A null or empty title falls back to the no-title string instead of
						// hiding the row.
						title.setText(
								((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
										trackInfoTitle :
										getString(R.string.track_has_no_title)
						);
					}	// title

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)	artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)	artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}	// artist
					}	// trackInfoArtist
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}	// else

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)	albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)	albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}	// album
					}	// trackInfoAlbum
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}	// else

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)	yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)	yearLine.setVisibility(View.VISIBLE);
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}	// year
					}	// trackInfoYear
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}	// else

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)	shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)	shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}	// shoutcast
					}	// trackInfoShoutcast
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}	// else

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// Restore user scrolling.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted to the scroll view so it runs after the
								// pending layout. The saved offset is restored only when a
								// description is present.
								scrollView.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}	// run
										}	// Runnable
								);
							}	// scrollView
						}	// description
					}	// trackInfoDescription
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}	// else
				}	// showingTrackInfo
			}   // 2 case
			break;

			case 3:	// getting track info
			{
				// Each preparation of dialog 3 starts a fetch for pendingItem. Live items use
				// Fetcher, assets use AssetInfoTask and all other items use TrackInfoFetchTask,
				// and each task gets a listener holding this activity and the item.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live item's stream info is fetched unless its URL equals lastBadHtml. In
					// that case the info dialog is shown at once with empty stream info.
					if (item.type.isLive())
					{
						// Get stream info unless this url already failed.
						if (isNewHtml(item.url))
						{
							pendingItem = item;
							Audio574705StreamInfoListener listener = new Audio574705StreamInfoListener(this, item);
							Fetcher task = new Fetcher(listener);
							infoTask = task;
							task.execute(new String[]{item.url});
							return;
						}   // isNewHtml

						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}   // live

					pendingItem = item;
					Audio574705TrackInfoListener listener = new Audio574705TrackInfoListener(this, item);

					// Assets are opened through the asset manager, prefixed with the playlist
					// folder when one is set. Folder "music" and url "a.mp3" open "music/a.mp3",
					// and a null or empty folder uses the url as is.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try
						{
							String path = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + path : path;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}	// try
						catch (IOException e)
						{
							// If the asset can't be opened, the fetch state is cleared and a
							// fallback runnable carrying the item is posted to uiHandler instead
							// of running inline.
							e.printStackTrace();

							// Clean up inaccessible state.
							infoTask = null;
							pendingItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Audio574705TrackInfoFallback(this, item));
							}	// uiHandler
							return;
						}	// catch IOException
					}   // isAsset

					// Any other item has its info fetched by URL.
					TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
					infoTask = task;
					task.execute(new String[]{item.url});
					return;
				}   // item

				// Without a pending item no fetch starts, and the failure runnable is posted
				// instead.
				if (uiHandler != null)
				{
					uiHandler.post(new Audio574705TrackInfoFailure(this));
				}	// uiHandler
			}   // 3
			break;

			default:
				break;
		}	// switch id
	}	// onPrepareDialog

	@Override
	public void onDelayedAdLoad()
	{
		// Update ad views.
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}	// onDelayedAdLoad

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the pending item and the service reference
		// before the base teardown.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}	// infoTask
		pendingItem = null;

		// Release reference.
		audioService = null;

		super.onDestroy();
	}	// onDestroy

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	// onBackPressed

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	)
	{
		// Request codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm. On a
		// grant, the track index held in pendingType goes to setAsRingtone with the matching
		// RingtoneManager type. An empty result array counts as a denial.
		switch (requestCode)
		{
			case 1:	// ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				}	// permission granted
				break;
			}   // ringtone

			case 2:	// notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}	// permission granted
				break;
			}   // notification sound

			case 3:	// alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				}	// permission granted
				break;
			}   // alarm sound

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}   // switch requestCode

		// Clear pending requests.
		pendingResult = -1;
		// The pair is cleared for every request code, granted or not, including codes passed to
		// the base class.
		pendingType = -1;
	}   // onRequestPermissionsResult

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Check for the WRITE_SETTINGS permission.
		if (requestCode == 50)
		{
			// 50 is the code used when opening the write-settings screen. The result code is
			// ignored and canWriteSettings is checked again. When writing is allowed, the pending
			// request resumes through requestSaveTrack; otherwise it is dropped.
			if (canWriteSettings())
			{
				if ((pendingResult != -1) && (pendingType != -1))
				{
					requestSaveTrack(pendingResult, pendingType);
				}	// pending request
			}	// canWriteSettings
			else
			{
				// Clear pending requests.
				pendingResult = -1;
				pendingType = -1;
			}	// can't write settings
		}   // write settings request

		super.onActivityResult(requestCode, resultCode, intent);
	}	// onActivityResult

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands our playlist to the service and sends the play action with the
				// playlist's current index, or 0 without a playlist, through startService.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", startTrack);
				intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}	// audioService
		}   // play
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}	// audioService
		}   // pause
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}	// audioService
		}   // stop
		else if (id == R.id.prev)
		{
			// While the service plays our playlist, prev and next are sent to the service.
			// Otherwise only the local playlist's current position moves and the list redraws,
			// without starting playback.
			if (isCurrentPlaylist())
			{
				// Delegate prev to the service.
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}	// isCurrentPlaylist
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}	// playlist
				else
				{
					Toast
							.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}	// playlist
			}	// not current playlist
		}   // prev
		else if (id == R.id.next)
		{
			if (isCurrentPlaylist())
			{
				// Delegate next to the service.
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}	// isCurrentPlaylist
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}	// playlist
				else
				{
					Toast
							.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}	// playlist
			}	// not current playlist
		}   // next
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode nextMode;

			// The toggle starts from the saved mode, not the playlist field: SEQUENTIAL turns
			// shuffle on and any other value turns it off.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				nextMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(nextMode, getString(R.string.audio_shuffle_is_on));
			}   // SEQUENTIAL
			else
			{
				nextMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(nextMode, getString(R.string.audio_shuffle_is_off));
			}   // else
		}   // indicator_shuffle
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode nextMode;
			Playlist.RepeatMode current = getSavedRepeatMode();

			// Repeat cycles from the saved mode: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// and ALL_TRACKS back to OFF, each with its own toast.
			switch (current)
			{
				case OFF:
					nextMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(nextMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					nextMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					nextMode = Playlist.RepeatMode.OFF;
					setRepeatMode(nextMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}   // switch current repeat mode
		}   // indicator_repeat
	}	// onClick

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indices are ignored.
		if (trackIndex < 0) return;

		// Start playing the selected track.
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}	// onTrackRowClicked

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index, which onContextItemSelected reads back. Invalid
		// indices get no menu entries.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}	// item
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}	// item

			// Provide options for device features that are allowed.
			if ((ringtoneEnabled) && (isNotCellular()))
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}	// ringtoneEnabled

			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}	// notificationEnabled

			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}	// alarmEnabled

			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}	// shareEnabled
		}	// isValidIndex
	}	// onCreateTrackContextMenu

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An item id of -1 carries no track index, so it goes to the base class.
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}	// id

		// From here on, the group id selects the action and the item id is the track index.
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:	// ringtone
			{
				// Each of the three sound groups goes straight to requestSaveTrack when settings
				// can be written, and otherwise asks for write-settings first. The group number
				// doubles as the request code.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSaveTrack(1, id);
					}	// canWriteSettings
					else
					{
						requestWriteSettings(1, id);
					}	// else
				}	// ringtone
			}	// 1
			break;

			case 2:	// notification
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSaveTrack(2, id);
					}	// canWriteSettings
					else
					{
						requestWriteSettings(2, id);
					}	// else
				}	// notification
			}	// 2
			break;

			case 3:	// alarm
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSaveTrack(3, id);
					}	// canWriteSettings
					else
					{
						requestWriteSettings(3, id);
					}	// else
				}	// alarm
			}	// 3
			break;

			case 4:	// share
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							// Build text.
							String nowPlaying = buildNowPlaying(item1);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
							}	// fallback

							// Write share action.
							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							// The track's formatted description is shared as plain text through
							// ACTION_SEND, falling back to the app name when the text is empty.
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							startActivity(sharingIntent);
						}	// item
						else
						{
							Toast
									.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}	// item
					}	// playlist
					else
					{
						Toast
								.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}	// playlist
				}	// shareEnabled
			}	// 4
			break;

			case 6:	// track info
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						item1.type.isLive();
						// Setting pendingItem before showing dialog 3 is what makes
						// onPrepareDialog start the fetch.
						pendingItem = item1;
						showDialog(3);
					}	// item
				}	// playlist
			}	// 6
			break;

			case 11:	// download and play
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if ((item1 != null) &&
							(item1.isCacheable()) &&
							(!item1.type.isLive()))
					{
						// Download-then-play runs only for cacheable, non-live items. A
						// PendingIntent to AudioService's PLAY action carries the track index,
						// playlist id, manager prefix, optional title and a second PendingIntent
						// that loads the playlist file. Each PendingIntent gets its own
						// IdGenerator request code, so they stay distinct.
						int reqId = IdGenerator.next();
						Playlist playlistInfo = playlist;
						String title = item1.title;

						// Intent that starts playback after the download.
						Intent intent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", id);
						intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

						if (playlistInfo != null)
							intent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", playlistInfo.id);

						intent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX", Audio574705_PlaylistManager.getPrefix());

						if ((title != null) && (!title.isEmpty()))
						{
							intent.putExtra("com.brinomex.zike.extra.TITLE", title);
						}	// title

						Intent playlistIntent = Audio574705_PlaylistManager.createLoadIntent(this, "Audio574705_playlist.json");
						intent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(
								this, reqId, intent, 0
						);
						if (playIntent != null)
						{
							// With a cache service available, the download is requested directly;
							// otherwise the DOWNLOAD action goes to AudioCacheService with the
							// same URL and play intent.
							if (cacheService != null)
							{
								cacheService.download(
										item1.url,
										false,	// notify
										true,	// playAfter
										playIntent
								);
							}	// cacheService
							else
							{
								Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", item1.url);
								downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}	// else

							getEventName();
							getActivityTitleForAnalytics();
						}	// playIntent
						else
						{
							Toast
									.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}	// playIntent
					}   // should download
				}	// playlist
			}   // 11
			break;

			case 12:	// download without playback
			{
				if (playlist != null)
				{
					final AudioItem item1 = playlist.getItem(id);
					if ((item1 != null) &&
							(item1.isCacheable()) &&
							(!item1.type.isLive()))
					{
						// Plain download follows the same rules as group 11 but with auto-play off
						// and no play intent.
						if (cacheService != null)
						{
							cacheService.enqueueDownload(item1.url);
						}   // cacheService
						else
						{
							// Start the service for the download.
							Intent downloadIntent =
									new Intent(
											"com.brinomex.zike.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
							downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", item1.url);
							downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}   // else
					}   // should download
				}	// playlist
			}   // 12
			break;

			case 13:	// cancel download
			{
				// Cancelling needs both a playlist and a bound cache service; otherwise nothing
				// happens.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						cacheService.cancelDownload(item1.url);
					}	// item
				}	// cacheService
			}	// 13
			break;

			// Groups 14 and 15 both play the chosen track.
			case 14:	// play
			case 15:	// play alternate id
			{
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
			}	// 14,15
			break;

			case 16:	// pause
			{
				// Pause and stop act only when the service holds our playlist and the chosen row
				// is its current track; on any other row they do nothing.
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(id)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}	// audioService
			}	// 16
			break;

			case 17:	// stop
			{
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(id)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}	// audioService
			}	// 17
			break;

			case 18:	// restart
			{
				if (audioService != null && playlist != null)
				{
					// For the service's current track, restart seeks to 0 and, with a cache
					// service, resets the stored progress for that URL. For any other row only the
					// cache progress is reset, and only with a cache service. The list redraws
					// when either happened.
					boolean refresh = false;
					if ((playlist.matches(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(id)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.urlAt(id), 0);
						}	// cacheService
						refresh = true;
					}	// current track
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.urlAt(id), 0);
						refresh = true;
					}	// cacheService

					// Refresh UI.
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}	// adapter
					}	// refresh
				}	// playlist
			}	// 18
			break;

			case 19:	// delete
			{
				if (playlist != null)
				{
					final AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						// Deletes the cached copy directly when the cache service is available,
						// otherwise through a DELETE intent to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.deleteCache(item1.url);
						}   // cacheService
						else
						{
							Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", item1.url);
							startService(deleteIntent);
						}	// else
					}	// item
				}	// playlist
			}	// 19
			break;

			default:
				return super.onContextItemSelected(item);
		}	// switch groupId

		// Every handled group reports the selection as consumed.
		return true;
	}	// onContextItemSelected

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set share button.
		if (shareMenuEnabled)
		{
			// With sharing on, the share action is forced into the toolbar with its icon;
			// otherwise the item is removed from the menu.
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null)
			{
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButton != null)
				{
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}	// shareButton
			}   // shareButton
		}	// shareMenuEnabled
		else
		{
			menu.removeItem(R.id.share);
		}	// shareMenuEnabled

		// Set whether to show a refresh action.
		if (needRefresh)
		{
			// refreshMenuItem is kept only when the refresh action is shown, and a spinner
			// requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) beginRefresh();
		}   // needRefresh
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}	// needRefresh

		return super.onCreateOptionsMenu(inflater, menu, false);
	}	// onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}	// R.id.goto_current_track
			break;

			case R.id.refresh:
			{
				// The list position is saved first so refreshList can scroll back once the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}	// R.id.refresh
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}	// audioService
				handled = true;
			}	// R.id.stop
			break;

			case R.id.share:
			{
				// Create share intent.
				String message = "";
				// Share text comes from the service when it has a track: the now-playing text
				// unless it is empty or equals the no-track string, plus the URL for streams.
				// Without a service track, the playlist's current item is described. If everything
				// yields an empty message, the app name fills the listening_to format.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) &&
							(title.length() > 0) &&
							(!title.equals(getString(R.string.no_track))))
					{
						message = getString(R.string.listening_to, title);
					}	// title

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isStream()))
					{
						if (message.length() > 0) message += " ";
						message += currentItem.url;
					}	// isStream
				}	// audioService
				else if (playlist != null)
				{
					// Nothing is playing. Use the playlist's current track.
					if (playlist.getCurrentIndex() != -1)	message = buildNowPlaying(playlist.getCurrentItem());
				}	// playlist

				// Check for availability of a message.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
				}	// fallback

				// Write share action.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sharingIntent);

				handled = true;
			}	// R.id.share
			break;

			case R.id.shuffle_mode_on:
			{
				// handled stays false for both shuffle entries, so the base class also receives
				// these selections.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}	// R.id.shuffle_mode_on
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}	// R.id.shuffle_mode_off
			break;

			case R.id.repeat_mode_all:
			{
				// Repeat entries need a playlist; without one the selection falls through to the
				// base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}	// playlist
			}	// R.id.repeat_mode_all
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}	// playlist
			}	// R.id.repeat_mode_single
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}	// playlist
			}	// R.id.repeat_mode_off
			break;

			default:
				break;
		}	// switch (item.getItemId())

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		} // !handled

		return handled;
	}	// onOptionsItemSelected

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode.
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null)
		{
			SubMenu menu2 = subItem.getSubMenu();
			if (menu2 != null)
			{
				// Anything other than SEQUENTIAL checks the shuffle-on entry.
				int id = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?	R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem2 = menu2.findItem(id);
				if (subItem2 != null) subItem2.setChecked(true);
			}   // menu2
		}	// subItem

		// Check the current repeat mode.
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null)
		{
			SubMenu menu2 = subItem.getSubMenu();
			if (menu2 != null)
			{
				int id;
				// Any saved repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
				switch (getSavedRepeatMode())
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}	// switch RepeatMode

				MenuItem subItem2 = menu2.findItem(id);
				if (subItem2 != null) subItem2.setChecked(true);
			}	// menu2
		}	// subItem

		return super.onPrepareOptionsMenu(menu);
	}	// onPrepareOptionsMenu

	/**************************************************************************
	 *                                                                        *
	 * AsyncTasks                                                             *
	 *                                                                        *
	 *************************************************************************/

	final class CacheSyncTask
		extends
		AsyncTask
	{
		/**
		 * Activity whose playlist, cache service, audio service and list the task reads.
		 */
		Audio574705 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Records whether any cache state changed, so onPostExecute redraws the list only
			// then.
			boolean invalidate = false;

			// Compare rows of the playlist with the cache metadata and update the cache state.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Network state is sampled once per run and applied to every row.
				boolean onWifi = NetworkUtils.isWifi();
				boolean onNetwork = NetworkUtils.isOnline();

				if (activity.audioService != null)
				{
					// isMyQueue tells whether the service plays our playlist. When it doesn't, an
					// empty item is compared, so no row counts as playing.
					boolean isMyQueue = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem sourceItem = isMyQueue ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks cancellation before each row and stops early.
					for (int trackIndex = 0;
							trackIndex < trackCount && (!isCancelled());
							trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String url = item.url;

							// Check whether this is the current track.
							boolean playingThisTrack = item.matches(sourceItem);

							if (activity.cacheService.isTracked(url))
							{
								CacheItem entry = activity.cacheService.getItem(url);
								// A pinned entry is checked: unless on Wi-Fi with a non-empty
								// filename whose file exists, setFlag(url, false) is called and a
								// redraw is requested.
								if (entry.pinned)
								{
									// Unpin if the cached file is no longer available.
									boolean safe = onWifi &&
											(activity.cacheService != null) &&
											(entry.filename != null) &&
											(entry.filename.length() > 0) &&
											(new File(activity.cacheService.getFilePath(entry.filename)).exists());
									if (!safe)
									{
										activity.cacheService.setFlag(url, false);
										invalidate = true;
									}	// unpinned
								}	// pinned
								else if (entry.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned DOWNLOADED entry gets setFlag(url, true) when on
									// Wi-Fi and its file exists, and otherwise drops to NONE.
									// Either way a redraw follows.
									boolean available = onWifi &&
											(activity.cacheService != null) &&
											(entry.filename != null) &&
											(entry.filename.length() > 0) &&
											(new File(activity.cacheService.getFilePath(entry.filename)).exists());
									if (available)
									{
										activity.cacheService.setFlag(url, true);
									}	// available
									else
									{
										// Reset the state.
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.NONE
										);
									}	// unavailable
									invalidate = true;
								}	// not pinned

								// A QUEUED entry is enqueued again when online and the item is
								// cacheable and not live. A PLAYING or STREAMING entry that is not
								// the service's current track of our playlist becomes STOPPED.
								CacheItem.CacheState currentState = entry.state;
								if ((onNetwork) && (currentState == CacheItem.CacheState.QUEUED))
								{
									boolean safe =
											(item.isCacheable()) &&
													(!item.type.isLive());
									if (safe)
									{
										// Enqueue a download.
										activity.cacheService.enqueueDownload(item.url);
									}	// safe
								}	// queued
								else if (((currentState == CacheItem.CacheState.PLAYING) ||
										(currentState == CacheItem.CacheState.STREAMING)) &&
										((!isMyQueue) || (!playingThisTrack)))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									invalidate = true;
								}	// playing, streaming
							}	// tracked

							// The service's current track of our playlist then gets STREAMING or
							// PLAYING while playing, or PAUSED while paused; a stopped track keeps
							// its state.
							if ((isMyQueue) && (playingThisTrack))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.STREAMING
										);
									}	// streaming
									else
									{
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.PLAYING
										);
									}	// else
									invalidate = true;
								}	// playing
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(
											url,
											CacheItem.CacheState.PAUSED
									);
									invalidate = true;
								}   // paused
							}	// playingThisTrack
						}	// item
					}	// rows
				}   // audioService
				else
				{
					// Without an audio service only the pinned and downloaded checks run, so
					// queued and playing states are left alone.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0;
							trackIndex < trackCount && (!isCancelled());
							trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String url = item.url;

							if (activity.cacheService.isTracked(url))
							{
								CacheItem entry = activity.cacheService.getItem(url);
								if (entry.pinned)
								{
									boolean safe = onWifi &&
											(activity.cacheService != null) &&
											(entry.filename != null) &&
											(entry.filename.length() > 0) &&
											(new File(activity.cacheService.getFilePath(entry.filename)).exists());
									if (!safe)
									{
										activity.cacheService.setFlag(url, false);
										invalidate = true;
									}	// unpinned
								}	// pinned
								else if (entry.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean available = onWifi &&
											(activity.cacheService != null) &&
											(entry.filename != null) &&
											(entry.filename.length() > 0) &&
											(new File(activity.cacheService.getFilePath(entry.filename)).exists());
									if (available)
									{
										activity.cacheService.setFlag(url, true);
									}	// available
									else
									{
										// Reset the state.
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.NONE
										);
									}	// unavailable
									invalidate = true;
								}	// not pinned
							}	// tracked
						}	// item
					}	// rows
				}   // !audioService
			}	// playlist
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}   // !cacheService

			return new Boolean(invalidate);
		}	// doInBackground

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when the task was not cancelled, something changed and the list still
			// exists.
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}   // adapter
			}	// changed
		}	// onPostExecute
	}   // CacheSyncTask

	/**************************************************************************
	 *                                                                        *
	 * Application Helper Methods                                             *
	 *                                                                        *
	 *************************************************************************/

	private String buildNowPlaying(AudioItem item)
	{
		// The result is always passed through the listening_to format. The text is the title, with
		// any album, artist and year in parentheses, the URL appended for streams, or the URL
		// alone when the title is empty. A null item gives empty text.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Append the available details in parentheses.
				if (hasAlbum || hasArtist || hasYear)
				{
					// The details are joined with commas. Album "A", artist "B" and year "1999"
					// give "Song (A, B, 1999)". Artist only gives "Song (B)", and year only gives
					// "Song (1999)".
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)	details += ", " + artist;
						if (hasYear)	details += ", " + year;
					}	// hasAlbum
					else if (!hasArtist)
					{
						if (hasYear)	details += year;
					}	// year only
					else
					{
						details += artist;
						if (hasYear)	details += ", " + year;
					}	// hasArtist
					title = details + ")";
				}	// details

				// The title is non-empty at this point, so a stream reads as the title, a space,
				// then its URL.
				text = item.isStream() ? ((title.length() > 0) ? title + " " : title) + item.url : title;
			}	// title
			else
			{
				String url = item.url;
				// With no title and no URL the text stays empty, and the format gets an empty
				// argument.
				if ((url != null) && (url.length() > 0))	text = item.url;
			}	// url
		}	// item
		return getString(R.string.listening_to, text);
	}	// buildNowPlaying

	private void applyColors(int primaryColor)
	{
		// -1 means no primary color was supplied. The toolbar theme's primary color is used when
		// the theme resolves; otherwise highlightColor keeps its previous value.
		if (primaryColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeId));
				highlightColor = primaryColor;
			}	// themeId
		}   // primaryColor not available
		else
		{
			highlightColor = primaryColor;
		}	// primaryColor

		// dimColor starts equal to highlightColor and becomes the theme's tint of it when the
		// toolbar theme resolves.
		dimColor = highlightColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// Blend the highlight color with the toolbar theme for a dimmed version.
			dimColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), highlightColor);
		}	// themeId

		// Transport buttons and the title and time texts use the highlight color. Shuffle and
		// repeat start dimmed, and updateShuffleIcon and updateRepeatIcon recolor them by mode.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}	// play

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}	// pause

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(highlightColor);
		}	// titleText

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(highlightColor);
		}	// timeText

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}	// prev

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}	// next

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}	// shuffle

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}	// repeat

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(highlightColor);
		}	// totalTimeText
	}	// applyColors

	private void loadPlaylist(long cacheExpireMillisecs)
	{
		// Start loading the playlist.
		Intent intent = new Intent(
				"com.brinomex.zike.Audio574705.PlaylistManager.action.LOAD",
				null,
				this,
				Audio574705_PlaylistManager.class
		);
		// The manager is given the playlist file name and the maximum age in milliseconds of saved
		// data it may accept; callers pass 86,400,000 (24 hours) or 0.
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574705_playlist.json");
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpireMillisecs);
		startService(intent);
	}	// loadPlaylist

	// Fills the track info fields from stream metadata.
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// The identity comparison treats only the exact instance returned by ShoutcastInfo.empty()
		// as no info.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, two line separators,
			// then the song title; an empty song title leaves just the item title.
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + lineSeparator + lineSeparator + info.getSongTitle() :
					item.title;
			// The stream section lists online or offline, current and unique listeners, peak, max
			// and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString((info.online != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}	// info
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}	// no info

		trackInfoShoutcast = shoutcastText;
		// Stream info never has artist, album or year, so those sections are hidden; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}	// setShoutcastTrackInfo

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Fetch state is cleared at once, while the dialog swap is posted to uiHandler so
		// removeDialog and showDialog run on the handler's thread.
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							setShoutcastTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.url);
						}	// run
					}	// Runnable
			);
		}	// uiHandler
	}	// showTrackInfo

	// Positions a newly loaded playlist where the service's playlist is and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Needs both a service and a new playlist; otherwise nothing is handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				// When isIdentical is false for the service's playlist against ours, positioning
				// goes on only if the service playlist matches the new one. A mismatch returns
				// without handing anything over.
				if (!oldPlaylist.isIdentical((Object)playlist))
				{
					if (!oldPlaylist.matches(newPlaylist))	return;

					// The service's index is kept unless it is -1 or its item differs from what
					// the player is on. In that case the player's item is looked up in the new
					// playlist, first as an item and then by URL, giving -1 if absent. If the
					// player's item sits at index 2 of the new list, 2 is used.
					int servicePosition = oldPlaylist.getCurrentIndex();
					if ((servicePosition == -1) ||
							(!AudioItem.areSame(oldPlaylist.getItem(servicePosition), audioService.getCurrentItem())))
					{
						// Use the item the player is on.
						AudioItem audioStart = audioService.getCurrentItem();
						if (audioStart != null)
						{
							servicePosition = newPlaylist.indexOf(audioStart);
							if (servicePosition == -1)	servicePosition = newPlaylist.indexOf(audioStart.url);
						}	// audioStart
						else
						{
							servicePosition = -1;
						}	// else
					}	// use player item

					// An invalid index, such as -1, leaves the new playlist's position unchanged.
					if (newPlaylist.isValidIndex(servicePosition))
					{
						newPlaylist.setCurrentIndex(servicePosition);
					}	// servicePosition
				}	// not the same playlist

				// Copy the player's playback state.
				newPlaylist.playbackState = audioService.getState();
			}	// oldPlaylist

			// The new playlist replaces the service's in every case that reaches here, including
			// when the service had none, and then gets no playback state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}	// audioService
	}	// syncServicePlaylist

	private void playTrack(int id)
	{
		// The current index is set first so the adapter highlight and the service both see the
		// chosen track.
		if (playlist != null)	playlist.setCurrentIndex(id);

		// Get the track.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// The item is read from the adapter. Without an adapter, an item or a service, nothing
		// plays.
		AudioItem item = (adapter == null) ? null : adapter.getItem(id);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", id);

			startService(intent);

			// Clearing the cached title view makes updateControls replace the title with the new
			// track's text.
			titleView = null;

			// Bind the service if needed.
			if (!serviceBound)
			{
				// When not yet bound, the same play intent is used to bind; the connection
				// callback then refreshes the controls instead of this method.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}   // !serviceBound

			updateControls();
		}	// item
	}	// playTrack

	private void expandPlaylist()
	{
		// Start background expansion of the playlist.
		Intent intent = new Intent(
				"com.brinomex.zike.Audio574705.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio574705_PlaylistManager.class
		);

		// The expander carries the playlist key, the saved modes and the class-name id, and its
		// built playlist is handed to the manager before the request is sent.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio574705/playlist_1014689_794668_574705";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.playlistId = getClass().getName();

		// The manager reads the modes from the current playlist.
		Audio574705_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		// The request names the same four resource arrays and playlist file that the synchronous
		// path and savePlaylist use.
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio574705_track_files
		);
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio574705_track_titles
		);
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio574705_track_descriptions
		);
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio574705_track_types
		);
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.FILENAME",
				"Audio574705_playlist.json"
		);
		intent.putExtra(
				"com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		// A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast to PlaylistManagerReceiver ends the
		// spinner started below.
		startService(intent);

		// Show a progress indicator while the manager works.
		beginRefresh();
	}	// expandPlaylist

	private void refreshList()
	{
		// Without a list view there is nothing to refresh, and pending auto-play is left for
		// later.
		if (recyclerView == null) return;

		// The adapter is created once, with this activity as context, click listener and context
		// menu listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new TrackListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio574705)
			);

		} // adapter not initialized
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}	// adapter

		// Scroll to the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the row savePosition stored, or 0 if none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}	// layoutManager
		}	// prefs

		// Handle a pending auto play request.
		if ((playlist != null) && (audioService != null))
		{
			// Intent auto-play starts only when the service is stopped, or paused on a different
			// playlist; the request is consumed either way. If the service is paused on our
			// playlist, nothing restarts and autoPlayTrack still becomes -1.
			if (autoPlayTrack >= 0)
			{
				boolean sameQueue = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!sameQueue)))
				{
					playTrack(autoPlayTrack);
				}	// autoplay

				autoPlayTrack = -1;
			}	// autoPlayTrack
			else
			{
				// With no pending auto-play request there is nothing more to do.
				if (!pendingAutoPlay)	return;

				boolean sameQueue = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!sameQueue)))
				{
					playTrack(0);
				}	// autoplay
			}	// pendingAutoPlay
			pendingAutoPlay = false;
		}	// playlist
	}	// refreshList

	private void updateControls()
	{
		// Set up the seekbar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls are live only while the service holds our playlist; otherwise everything
			// resets to zero times and the no-track title.
			if ((audioService != null) && (isCurrentPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text is used when no title view is cached, no
					// status text exists, or the status text is the no-track string; otherwise the
					// restored title stands.
					if ((titleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track))))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}   // title not restored

					int seekPosition = audioService.getPosition();
					String timeString;
					// A position of -1 means none is known, and the bar and label reset to 0 and
					// "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format(seekPosition);
					}	// seekPosition
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}	// seekPosition

					setCurrentTime(timeString);

					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Check back in 1 second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}	// playing
				}   // hasTrack
				else
				{
					seekBar.setProgress(0);
				}	// !hasTrack

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
							{
								// Only user drags seek, and only while our playlist is current;
								// the time label follows the thumb either way.
								if ((fromUser) && (audioService != null))
								{
									if (isCurrentPlaylist())	audioService.seekTo(progress);

									setCurrentTime(TimeFormatter.format(progress));
								}	// fromUser
							}	// onProgressChanged

							@Override
							public final void onStartTrackingTouch(SeekBar bar) {}

							@Override
							public final void onStopTrackingTouch(SeekBar bar) {}
						}	// SeekBar.OnSeekBarChangeListener
				);

				// Make sure the buttons are in the right state.
				updatePlayButtons(audioService.isPlaying());
				return;
			}   // audioService

			// Disable the seekbar and buttons.
			seekBar.setEnabled(false);
			// Disabled controls show the play button, because updatePlayButtons(false) hides
			// pause.
			seekBar.setProgress(0);
			updatePlayButtons(false);

			// Reset the times.
			String zeroString = "0:00";
			setCurrentTime(zeroString);
			setTotalTime(zeroString);

			// Set title.
			String title = getString(R.string.no_track);
			setTrackTitle(title);

			// Clear item highlighting.
			stopBlink();
			// Redrawing the list clears any playing-row highlight.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}	// seekBar
	}	// updateControls

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Our playlist gets the new mode and is reshuffled when switching to SHUFFLE; switching
		// off does not restore the original order here.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}	// shuffle
		}	// playlist

		// The mode is also written into the service's playlist, whether or not it is ours.
		Playlist seekInfo = audioService != null ? audioService.getPlaylist() : null;

		if (seekInfo != null)
		{
			// Bring the shuffle mode into the service's playlist.
			seekInfo.shuffleMode = mode;

			// Don't reshuffle if it holds the same tracks as ours.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || (!seekInfo.hasSameOrder(playlist))))
			{
				seekInfo.shuffle();
			}	// shuffle
		}	// seekInfo

		updateShuffleIcon(mode);

		// Update the shared setting.
		SharedPreferences shared = getPrefs();
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null)
			{
				// Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads, so later toggles
				// start from this value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}	// editor
		}	// shared

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}	// message
	}   // setShuffleMode

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter, and our playlist gets it directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}	// audioService

		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences shared = getPrefs();
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null)
			{
				// Saved under REPEAT_MODE, the key getSavedRepeatMode reads.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}   // editor
		}   // shared

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}	// message
	}   // setRepeatMode

	private void setAsRingtone(int id, int type)
	{
		// Check if external storage is available.
		String extDir = Environment.getExternalStorageState();
		// Stops with a toast unless external storage is mounted. The type label makes the message
		// name ringtone, notification sound or alarm sound, and an unknown type throws from
		// getTypeLabel.
		if (!(extDir.contentEquals(Environment.MEDIA_MOUNTED)))
		{
			String message =
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)
					);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}   // external storage

		if (playlist != null)
		{
			// An invalid index leads to the could-not-get-item toast below.
			AudioItem item = playlist.isValidIndex(id) ?
					playlist.getItem(id) :
					null;
			if (item != null)
			{
				// Live streams can't be used as sounds.
				if (item.type.isLive())
				{
					String warning =
							getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
					return;
				}	// live stream

				// Ringtones need a phone.
				if ((!isNotCellular()) &&
						(type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}	// no telephony

				// SetRingtoneService receives the item, the playlist folder and the sound type as
				// extras.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}   // item
			else
			{
				Toast
						.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}	// item
		}	// playlist
		else
		{
			Toast
					.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}	// playlist
	}	// setAsRingtone

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.brinomex.zike.Audio574705.PlaylistManager.action.SAVE",
				null,
				this,
				Audio574705_PlaylistManager.class
		);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574705_playlist.json");
		// The playlist is handed to the manager through the static setter before the SAVE intent
		// is sent.
		Audio574705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}	// savePlaylist

	private void beginRefresh()
	{
		// Without the refresh menu item the spinner can't be shown yet, so progressWhenReady stays
		// true and onCreateOptionsMenu starts it later.
		boolean wait = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
			wait = false;
		}   // refreshMenuItem

		progressWhenReady = wait;
	}	// beginRefresh

	private void endRefresh()
	{
		// Also clears progressWhenReady, so a menu built later shows no spinner.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}   // refreshMenuItem

		progressWhenReady = false;
	}	// endRefresh

	private boolean isCurrentPlaylist()
	{
		// True only when both exist and the service's playlist matches ours. It gates the receiver
		// handling, the seek bar, the pause button and prev/next routing.
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}	// isCurrentPlaylist

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Create the toast if necessary.
			if (toast == null)
			{
				// The toast is created once with empty text and then reused.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}	// toast

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}	// toast
		}	// message
	}	// showToast

	private void setTrackTitle(String title)
	{
		// statusText is stored even when no title view exists yet, so it is saved and compared
		// later.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}	// titleView
		if (titleView != null)
		{
			titleView.setText(title);
		}	// titleView
	}	// setTrackTitle

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}	// blinker
	}	// startBlink

	private void stopBlink()
	{
		// Acts only with a known time label, and leaves the label visible because the blink may
		// have hidden it.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}	// blinker
	}	// stopBlink

	private void resetSeekBar()
	{
		// The seek bar may have been dropped in onStop, so it is looked up again before resetting.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}   // seekBar
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}	// resetSeekBar

	private void updateModeIcons()
	{
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}	// updateModeIcons

	private void setCurrentTime(String timeString)
	{
		// The label is looked up once and cached; a missing view leaves the text unset.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}	// currentTimeView
		if (currentTimeView != null)	currentTimeView.setText(timeString);
	}	// setCurrentTime

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}	// totalTimeView
		if (totalTimeView != null)	totalTimeView.setText(timeString);
	}	// setTotalTime

	private String getTypeLabel(int type)
	{
		int labelResId;
		// Any type other than the three RingtoneManager types throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}	// switch type
		return getString(labelResId);
	}	// getTypeLabel

	private void requestWriteSettings(int requestId, int value)
	{
		// The request is remembered so onActivityResult (code 50) can resume it after the settings
		// screen.
		pendingResult = requestId;
		pendingType = value;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int buttonId)
					{
						switch (buttonId)
						{
							case DialogInterface.BUTTON_POSITIVE:	// Ask Permission
							{
								// Opens the system write-settings screen for this package; its
								// result comes back to onActivityResult with code 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brinomex.zike"));
								startActivityForResult(intent, 50);
							}   // BUTTON_POSITIVE
							break;

							// The negative button and any other button clear the pending request.
							case DialogInterface.BUTTON_NEGATIVE:	// Cancel
							default:	// Stop asking
							{
								// Clear pending requests.
								pendingResult = -1;
								pendingType = -1;
							}    // BUTTON_NEGATIVE, default
							break;
						}   // switch buttonId
					}   // onClick
				},  // DialogInterface.OnClickListener()
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingResult = -1;
						pendingType = -1;
					}   // onCancel
				}   // DialogInterface.OnCancelListener()
		);  // showPermissionDialog
	}   // requestWriteSettings

	private boolean canWriteSettings()
	{
		boolean answer = true;
		// Before API 23 there is no runtime write-settings grant, so the answer stays true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			answer = Settings.System.canWrite(this);
		}   // API >= 23
		return answer;
	}   // canWriteSettings

	private boolean isNotCellular()
	{
		// True when there is no telephony service or the device reports a phone type other than
		// PHONE_TYPE_NONE.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}	// isNotCellular

	private void requestSaveTrack(int requestId, int id)
	{
		// The pair is stored before any prompt, so the permission callbacks know which track and
		// sound type to apply.
		pendingResult = requestId;
		pendingType = id;

		// Without WRITE_EXTERNAL_STORAGE, the method either shows an explanation first or requests
		// the permission directly. The request code is the action number, so
		// onRequestPermissionsResult can map it back.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int buttonId)
							{
								switch (buttonId)
								{
									case DialogInterface.BUTTON_POSITIVE:	// Ask Permission
									{
										// pendingResult holds the same action number that
										// requestId carried when the dialog opened.
										ActivityCompat.requestPermissions(Audio574705.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingResult);

										// The result is handled in onRequestPermissionsResult.
									}   // BUTTON_POSITIVE
									break;

									case DialogInterface.BUTTON_NEGATIVE:	// Cancel
									default:	// Stop asking
									{
										// Clear pending requests.
										pendingResult = -1;
										pendingType = -1;
									}    // BUTTON_NEGATIVE, default
									break;
								}   // switch buttonId
							}   // onClick
						},  // DialogInterface.OnClickListener()
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingResult = -1;
								pendingType = -1;
							}   // onCancel
						}   // DialogInterface.OnCancelListener()
				);  // showPermissionDialog
			}	// shouldShowRequestPermissionRationale
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}	// else
		}  // WRITE_EXTERNAL_STORAGE
		else
		{
			// We already have permission.
			switch (requestId)
			{
				// With permission already held, the sound is applied at once and the pending pair
				// is cleared.
				case 1:
					setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}   // switch requestId

			// Clear pending requests.
			pendingResult = -1;
			pendingType = -1;
		}   // else has permission
	}   // requestSaveTrack

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener answerListener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by button id; cancelling the
		// dialog goes to the separate cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, answerListener);
		builder.setNegativeButton(android.R.string.cancel, answerListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}	// showPermissionDialog

	public class SetRingtoneReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.brinomex.zike.SetRingtoneService.ERROR".equals(intentAction);
			}   // action
		}	// onReceive
	}	// SetRingtoneReceiver

	public class PlaylistManagerReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			// PLAYLIST_LOADED replaces our playlist with the manager's, keeping the saved modes,
			// then syncs it to the service, shows it and saves it. sameQueue is computed against
			// the old playlist before the replacement and is also true when the service has no
			// playlist.
			if ("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Whether the service plays our current playlist (or none).
				boolean sameQueue = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().matches(playlist))));

				// Keep the saved shuffle and repeat modes.
				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio574705_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();

					// When the service was on our old playlist or had none, it is handed the new
					// one.
					if (sameQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}	// same queue

					updateControls();

					// Resume blinking if the player is paused.
					if ((audioService != null) && (isCurrentPlaylist()) &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}	// Paused
				}	// newPlaylist
			}	// action LOADED
			else if ("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// When no saved playlist could be loaded, a full expansion is requested instead.
				expandPlaylist();
			}   // action NOT_LOADED
			else if ("com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				// PLAYLIST_EXPANDED handles the new playlist like a load but skips the save and
				// the blink check, then hides the spinner in every case.
				boolean sameQueue = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().matches(playlist))));

				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio574705_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (sameQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}	// same queue
				}	// newPlaylist

				// Hide progress indicator.
				endRefresh();
			}   // action EXPANDED
			else if (!"com.brinomex.zike.Audio574705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction) &&
					"com.brinomex.zike.Audio574705.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// ERROR carries a PlaylistStatus name; valueOf throws on an unknown name, and only
				// ERROR_EXPANDING ends the spinner.
				String intentString = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
				if (intentString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(intentString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Hide progress indicator.
							endRefresh();
						}   // PlaylistStatus.ERROR_EXPANDING
						break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}   // switch status
				}   // status
			}   // action ERROR
		}	// onReceive
	}   // PlaylistManagerReceiver

	public class AudioCacheServiceReceiver
			extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}	// onReceive
	}	// AudioCacheServiceReceiver

	public class AudioServiceReceiver extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// Broadcasts are ignored unless the service plays our playlist.
			if (!isCurrentPlaylist())	return;

			if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String playStateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
				intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(playStateName))
				{
					// Preparing shows the new track's title, switches to the pause button and
					// rewinds the progress display.
					case Preparing:
					{
						// Show the track title for the new track.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}   // audioService

						updatePlayButtons(true);

						stopBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
					}   // Preparing
					break;

					// Stopped rewinds the progress display, shows play and blanks the title unless
					// it already shows the no-track string.
					case Stopped:
					{
						resetSeekBar();

						updatePlayButtons(false);

						stopBlink();

						// Clear the title unless it shows no track.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}   // statusText
					}   // Stopped
					break;

					case Playing:
					{
						updateControls();

						updatePlayButtons(true);

						stopBlink();
					}   // Playing
					break;

					// Paused shows play and starts blinking the current time.
					case Paused:
					{
						updatePlayButtons(false);

						startBlink();
					}   // Paused
					break;

					default:
						break;
				}	// playstate switch

				// Update the highlight in the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}	// action STATE_CHANGED
			else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null)
				{
					// A missing position extra defaults to 0.
					int seekPosition = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTime(timeString);
				}   // seekBar
			}	// action POSITION_CHANGED
			else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				// Update the title text.
				String title = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no-track string. A non-empty one is
				// blanked if the service has stopped while a real title is showing.
				if ((title != null) && (title.length() != 0))
				{
					// Hide the text after playback has stopped.
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
					{
						title = "";
					}   // stopped
				}	// title
				else
				{
					title = getString(R.string.no_track);
				}	// no title
				setTrackTitle(title);
			}	// action NOW_PLAYING_TEXT_CHANGED
			else if (!"com.brinomex.zike.broadcast.TRACK_CHANGED".equals(intentAction) &&
					"com.brinomex.zike.broadcast.ERROR".equals(intentAction))
			{
				// The error text replaces the title; a missing message leaves the title unchanged.
				String error = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Show the error in the title text.
					setTrackTitle(error);
				}	// error
			}	// action ERROR
		}	// onReceive
	}	// AudioServiceReceiver

	private void updatePlayButtons(boolean isPlaying)
	{
		// Pause shows only when playing and our playlist is current, and play shows in every other
		// case.
		boolean showPause = isPlaying && isCurrentPlaylist();

		if (playButton == null)	playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)	playButton.setVisibility(View.GONE);
			else            playButton.setVisibility(View.VISIBLE);
		}	// playButton

		if (pauseButton == null)	pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)  pauseButton.setVisibility(View.VISIBLE);
			else            pauseButton.setVisibility(View.GONE);
		}	// pauseButton
	}	// updatePlayButtons

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SHUFFLE keeps the current drawable and only applies the highlight; every other mode
			// resets the shuffle drawable and dims it.
			switch (mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}   // switch mode
		}   // imageButton
	}   // updateShuffleIcon

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			// ONE_TRACK uses the repeat-one icon. OFF is dimmed, while ONE_TRACK and ALL_TRACKS
			// end up highlighted.
			switch (mode)
			{
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}   // switch mode
		}   // imageButton
	}   // updateRepeatIcon

	private boolean isNewHtml(String html)
	{
		// False for null or for the URL recorded as lastBadHtml.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}	// isNewHtml

	private SharedPreferences getPrefs()
	{
		// A named preferences file holds the shuffle and repeat settings, while savePosition uses
		// the activity's own getPreferences.
		SharedPreferences prefs = getSharedPreferences("com.brinomex.zike.AudioActivity", MODE_PRIVATE);
		return prefs;
	}	// getPrefs

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences shared = getPrefs();
		if (shared != null)
		{
			// Defaults to OFF when unset, and valueOf throws on an unrecognized stored name. The
			// fallback below only applies when no preferences object is returned.
			String stringValue = shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stringValue);
		}   // shared
		if (mode == null)
		{
			if (playlist != null)	mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}	// mode
		return mode;
	}   // getSavedRepeatMode

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences shared = getPrefs();
		if (shared != null)
		{
			// Defaults to SEQUENTIAL when unset, with the same valueOf and fallback rules as the
			// repeat mode.
			String stringValue = shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(stringValue);
		}   // shared
		if (mode == null)
		{
			if (playlist != null)	mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}	// mode
		return mode;
	}   // getSavedShuffleMode
}
