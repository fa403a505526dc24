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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the control bar, and as the row-click and context-menu
 * callback for TrackListAdapter.
 */
public class Audio574677 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.ItemClickListener,
				TrackListAdapter.ContextMenuListener {

	/**
	 * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
	 * showDialog and removeDialog select a dialog by these values.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_INFO_DIALOG_ID = 3;

	/**
	 * Keys inside the preferences file returned by getPrefs(). The stored value is the enum's
	 * name(), so renaming an enum constant or one of these key strings would make previously saved
	 * modes fall back to their defaults.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static boolean ready = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent activity
	 * can be reached.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared in onDestroy. Almost every use first checks it
	 * for null, because binding is asynchronous and the activity runs before it completes.
	 */
	private AudioService service;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Filled by cacheConnection; the cache menu actions and CacheSyncTask fall back to intents or
	 * skip their work while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo* fields hold the text shown in the track info dialog. onSaveInstanceState
	 * saves them and onCreate restores them, so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. onPrepareDialog reads it when the "getting info"
	 * dialog appears, and it is saved under "GettingTrackInfo" so a fetch restarts after
	 * recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL for which stream info is skipped: when a live item's URL equals this value, isNewHtml
	 * fails and an empty info result is shown without fetching. Volatile so a write from any
	 * thread is seen by the main-thread readers.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need the playlist manager to expand them; this controls
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as a playlist and a connected service are both available;
	 * both places that consume it reset it to false so autoplay happens at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should be showing even if the refresh menu item does not
	 * exist yet; onCreateOptionsMenu applies it once the menu is inflated.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; false removes it in onCreateOptionsMenu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. The dialog buttons and cancel listener clear it,
	 * and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate replaces it with the app's accent color.
	 */
	int accentColor = -1;

	/**
	 * A set-as-sound request waiting on a permission dialog or the write-settings screen. The type
	 * is 1 ringtone, 2 notification or 3 alarm, and -1 in both fields means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting tints for enabled and disabled controls, used until applyThemeColors replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is true only between onServiceConnected and the unbind in onStop. bindRequested
	 * blocks a second bindService call while the first connection is still on its way; onStop
	 * resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Visibility applied on the next blink tick; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; background
	 * fetch callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
	 * priority over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects the activity to AudioService. On connect it refreshes the controls, brings the
	 * activity's and the service's playlists into agreement, and then runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder carries a reference to the service; get() can give null, which the checks
			// below allow for.
			service = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updateControls();
			// A playlist that is paused on reconnect starts the time blink right away, because no
			// STATE_CHANGED broadcast will arrive to start it.
			if (service != null && isPlayingPlaylist() &&
					service.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service with no tracks takes this activity's playlist, with autoplay off so
                // nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds an equal playlist, the activity adopts the
                    // service's instance, so index and state changes the service makes are seen
                    // here; the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index wins over autoPlayPending; both are cleared so the
                // autoplay fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the binding gone so onStop does not try to unbind a dead connection.
            serviceBound = false;
        }
	};

	/**
	 * Connects to AudioCacheService. On connect it selects the shared "audio_cache.dat" cache,
	 * then passes this activity's own cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio574677_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Blink tick for a paused track: each run shows or hides the current-time label, so two runs
	 * make one on/off cycle.
	 */
	private Blinker progressTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it is playing and reposts itself; it stops
	 * reposting as soon as isPlaying() is false, and updateControls starts it again. A position of
	 * -1 is passed to the seek bar and shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (service != null) {
				if (seekBar != null) {
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the share text for an item: the title, then the non-empty parts among album, artist
     * and year in brackets, then the URL for streams. For example, title "T" with artist "A", year
     * "Y" and no album gives "T (A, Y)". With no title, only the URL is used. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean useAlbum = false;
                boolean useArtist = false;
                boolean useYear = false;
                if (album != null && album.length() > 0) {
                    useAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    useArtist = true;
                }
                if (year != null && year.length() > 0) {
                    useYear = true;
                }
                // The branches below only ever put ", " between parts that are both present, so no
                // empty parts and no stray commas appear.
                if (useAlbum || useArtist || useYear) {
                    itemTitle = itemTitle + " (";
                    if (useAlbum) {
                        itemTitle = itemTitle + album;
                        if (useArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (useYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (useArtist) {
                        itemTitle = itemTitle + artist;
                        if (useYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (useYear) {
                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }
                // For a stream the URL follows the title after one space, so the shared text
                // includes a link to the stream.
                if (item.isStream()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + item.url;
                }
                title = itemTitle;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

	/**
	 * Sets a track as a system sound once external storage write permission is granted. The
	 * request type doubles as the permission request code, which lets onRequestPermissionsResult
	 * map the grant back to ringtone, notification or alarm. The pending fields keep the request
	 * alive while a dialog is open.
	 */
	private void setAsSound(final int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, a confirm dialog explains the request first.
			// OK starts the real permission request; Cancel or dismissing the dialog drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio574677.this,
										new String[] { permission }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { permission },
						requestType);
			}
		} else {
			// Permission is already held, so the sound is set at once and the pending fields are
			// cleared because no callback will come.
			switch (requestType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.brinomex.zike.Audio574677.PlaylistManager.action.LOAD",
				null, this, Audio574677_PlaylistManager.class);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
				"Audio574677_playlist.json");
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the info dialog fields from an item and its optional Shoutcast status. With status,
	 * the song title goes two line breaks below the item title, and a five-line block gives online
	 * state, listeners, peak, max and bitrate. Artist, album and year are blanked so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastText = getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners,
							info.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners,
							info.maxListeners)
					+ newline + getString(R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a fetch finishes. It clears the task and pending item right away, then on the
	 * main thread replaces the progress dialog with the info dialog, scrolled back to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_INFO_DIALOG_ID);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Static entry points that let the separate listener and fallback classes reach this
	 * activity's private state; each returns the value it stored.
	 */
	static void showStreamTrackInfo(Audio574677 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	static int resetTrackInfoScroll(Audio574677 a) {
		a.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio574677 a) {
		a.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio574677 a) {
		a.trackInfoTask = null;
		return null;
	}

	/**
	 * Shuffle-on keeps the current drawable and only tints it active; any other mode resets the
	 * drawable and tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's, saves it and optionally
	 * shows a toast. The service's list is shuffled only when its order differs from the
	 * activity's list, or when the activity has none. When both fields are the same object, the
	 * first shuffle already leaves the same order, so the list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = service != null
				? service.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null && !servicePlaylist.hasSameOrder(playlist)
							|| playlist == null)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat-one gets its own drawable; repeat-all and off share the plain repeat drawable and
	 * differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service, the playlist and preferences, so the choice survives
	 * restarts and is read back by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    /**
     * OK and Cancel share one click listener, which tells them apart by the "which" argument; back
     * and outside-tap go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * False when the cache service is not connected or the filename is null or empty; otherwise it
	 * checks for the file at the path the cache service gives.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * False for a null URL or for the URL recorded in lastBadHtml, which makes onPrepareDialog
	 * skip the stream fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

    /**
     * Asks the user to grant WRITE_SETTINGS through the system screen for this package. Request
     * code 50 brings control back to onActivityResult, which checks again and resumes setAsSound
     * with the pending fields.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.brinomex.zike"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

	// Hands the freshly loaded playlist to the service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both shown callers assign the playlist field before calling, so playlist and newPlaylist
		// are the same object here. If the service's list is a different one that does not match
		// the new list, the method returns and leaves the service alone.
		if (service != null && newPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the playing track selected: the service's index is used when it still
					// points at the service's current item; otherwise the current item is looked
					// up in the new list, first as an item and then by URL. An index of -1 leaves
					// the selection unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so the list rows show the right
				// playing or paused marker.
				newPlaylist.playbackState = service.getState();
			}
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

    /**
     * Reuses one Toast instance and changes its text, so quick repeated toggles update one
     * message. Null or empty text shows nothing.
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

	/**
	 * A titleColor of -1 means "take the toolbar theme's primary color"; any other value is used
	 * as given. The inactive tint comes from the theme's tint for that color, or equals the active
	 * color when no toolbar theme resolves. The shuffle and repeat icons start inactive here;
	 * updateModeIcons gives the enabled mode its active tint.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor =
						ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, theme));
			}
		} else {
			activeColor = titleColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, theme), activeColor);
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonView = (ImageView)findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}

	}

	/**
	 * Checks each condition in turn and shows a long toast for the first one that fails: external
	 * storage mounted, a playlist, a valid index, not a live stream, and telephony for ringtones.
	 * Only then does it start SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, final int requestType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeLabel(requestType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && requestType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", requestType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(requestType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks the track as current, gives the whole playlist to the service and sends a PLAY intent
	 * with the index. Nothing happens if the adapter has no item at that position or the service
	 * is not connected yet. Clearing trackTitleView makes the next updateControls take the title
	 * from the service again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
						 ? adapter.getItem(trackIndex)
						 : null;
		if (item != null) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.startIndex = 0;
				service.setAutoPlay(false);
				Intent intent = new Intent(service.getPlayAction(), null,
						this, service.getClass());
				intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				// If the binding was lost, it binds again with the same intent and lets
				// onServiceConnected refresh the controls; otherwise it refreshes them now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Maps RingtoneManager types to labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int requestType) {
        String label;
        switch (requestType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestType);
        }
        return label;
    }

	/**
	 * statusText remembers the last title even while the view is missing; it is saved and restored
	 * across recreation and compared against no_track elsewhere.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a starting playlist with the current modes, passes it to the manager through its
	 * static setter, and sends EXPAND with the four resource array IDs. The manager saves the
	 * result and broadcasts PLAYLIST_EXPANDED, and until then the refresh spinner shows.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brinomex.zike.Audio574677.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio574677_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio574677/playlist_1014689_794668_574677";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio574677_PlaylistManager.setPlaylist(newPlaylist);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio574677_track_files);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio574677_track_titles);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio574677_track_descriptions);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio574677_track_types);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
				"Audio574677_playlist.json");
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only points it at the current playlist,
	 * then scrolls back to the "listIndex" that savePlaybackState stored. It runs the pending
	 * autoplay only if the service is stopped, or paused on a different playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio574677));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && service != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.matches(service.getPlaylist());
				// && binds tighter than ||: if the service is paused on this same playlist, the
				// paused track is kept and autoplay is dropped.
				if (service.isStopped() || service.isPaused() && !playingPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingPlaylist = playlist.matches(service.getPlaylist());
				if (service.isStopped() || service.isPaused() && !playingPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A preferences file shared with every activity that uses this name, so shuffle and repeat
	 * choices carry across them. The list scroll position goes in getPreferences instead, which is
	 * private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode, defaulting to OFF. The fallback to the playlist, the service or OFF
	 * runs only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
												Playlist.RepeatMode.OFF.name()))
			: null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (service != null) {
				repeatMode = service.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
									Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (service != null) {
				shuffleMode = service.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's state and current index. It writes only when the layout manager exists.
	 */
	private void savePlaybackState() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Uses matches() and not identity, so a copy of this playlist held by the service still counts
	 * as this activity's playback.
	 */
	private boolean isPlayingPlaylist() {
		return service != null && playlist != null
				&& playlist.matches(service.getPlaylist());
	}

    /**
     * Before Android M, holding the manifest permission is enough, so it always returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a menu item present, the spinner is shown now and nothing is left pending. With no menu
	 * item yet, refreshInProgress stays true so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		boolean retVal = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
			retVal = false;
		}
		refreshInProgress = retVal;
	}

	/**
	 * The seek bar is looked up only if it is not cached yet, since onStop clears the cached
	 * reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar again each time because onStop drops the reference. Controls are live
	 * only while the service plays this activity's playlist; otherwise everything resets to zero
	 * and "no track", and the list is redrawn.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());
					// The title is taken from the service only when the cached view is gone, no
					// title is known, or it shows no_track, so a newer title from a
					// NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(service.getNowPlayingText());
					}
					int position = service.getPosition();
					String currentTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					int duration = service.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);
					if (service.isPlaying()) {
						// Starts the one-second polling; progressRunnable keeps reposting itself
						// for as long as the service is playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; progress set by code arrives with fromUser
						// false and is ignored, so polling does not loop back into seekTo.
						if (fromUser && service != null) {
							if (isPlayingPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
                updatePlayPauseButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist travels to the manager through its static setter, which must run before the
	 * SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brinomex.zike.Audio574677.PlaylistManager.action.SAVE", null,
				this, Audio574677_PlaylistManager.class);
		intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME",
				"Audio574677_playlist.json");
		Audio574677_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * The stop only happens once the label is known, and it leaves the label visible even if the
	 * last tick hid it.
	 */
	private void stopBlink() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Recolors both indicators from the stored modes; applyThemeColors resets them to inactive
	 * first.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String key = getEventKey();
        String label = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574677_activity_title);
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
		// Asks the shared checker whether the "material" parent can be navigated to.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings. With the permission
		// now granted, the stored request resumes; otherwise it is dropped.
		if (requestCode == 50) {
            if (canWriteSettings()) {
                // check for a pending request
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.startIndex = 0;
				Intent intent = new Intent(service.getPlayAction(), null,
						this, service.getClass());
				intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
				startService(intent);
				String key = getEventKey();
				String label = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null,
						this, service.getClass()));
			}
		} else if (id == R.id.stop) {
			if (service != null) {
				startService(new Intent(service.getStopAction(), null,
						this, service.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(service.getPrevAction(), null,
						this, service.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(service.getNextAction(), null,
						this, service.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat indicator
			// cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						selected.type.isLive();
						// Shows the progress dialog only; onPrepareDialog for that dialog starts
						// the actual fetch from pendingItem.
						pendingItem = selected;
						showDialog(GETTING_INFO_DIALOG_ID);
					}
				}
				return true;
			case 1:
				if (showRingtoneMenu) {
					// Groups 1 to 3 use their group number as the request type, so the same value
					// runs through setAsSound, the permission request code and
					// onRequestPermissionsResult.
					if (canWriteSettings()) {
						setAsSound(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				return true;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						setAsSound(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				return true;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						setAsSound(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				return true;
			case 4:
				if (showShareMenu) {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String describedTrack = describeTrack(selected);
							String shareText = describedTrack.length() == 0
									? getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor))
									: describedTrack;
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
							startActivity(intent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
						// A fresh request code for each PendingIntent keeps them separate, since
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.brinomex.zike.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
								Audio574677_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brinomex.zike.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that reloads this playlist
						// from its JSON file, plus the playlist ID and manager prefix, so the
						// service can find the playlist when the download finishes.
						Intent loadIntent = Audio574677_PlaylistManager.createLoadIntent(this,
								"Audio574677_playlist.json");
						playIntent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// With a connected cache service, the download and its play-afterwards
						// intent go to it directly; otherwise an explicit DOWNLOAD intent with
						// AUTOPLAY true carries the same request.
						if (cacheService != null) {
							cacheService.download(selected.url, false, true, pendingPlay);
						} else {
							Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", selected.url);
							downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						String key = getEventKey();
						String label = getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					// Queues a download without playing it; live streams and items that are not
					// cacheable are skipped.
					if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(selected.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.brinomex.zike.extra.FROM_URI", selected.url);
						downloadIntent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.url);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemId);
				String key = getEventKey();
				String label = getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause, stop and reset act on the service only when the chosen row is the current
				// track of the playlist the service is playing.
				if (service != null && playlist != null
						&& playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
				return true;
			case 17:
				if (service != null && playlist != null
						&& playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				return true;
			case 18:
				if (service != null && playlist != null) {
					// Resetting the current track seeks the service to 0 as well as zeroing its
					// cached progress; any other row only has its cached progress zeroed, and only
					// with the cache service connected. The list is redrawn only if something was
					// reset.
					boolean reset = false;
					if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						service.startIndex = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.urlAt(itemId), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.urlAt(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteCache(selected.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.brinomex.zike.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.brinomex.zike.extra.FROM_URI", selected.url);
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio574677_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View contols = musicControls.inflate();
			if (contols == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn;
		btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean recreating = false;
		if (savedInstanceState != null) {
			// A recreated activity that was showing, or still fetching, track info counts as
			// recreating; this forces the playlist load below to pass a max age of 0.
			recreating = showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
										"LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				recreating = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent; the result
		// will still reach the receiver registered in onStart.
		if (!Audio574677_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio574677_track_types,
					R.array.Audio574677_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 when recreating, otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms,
				// one day.
				loadPlaylist(showingTrackInfo || recreating
						? 0
						: (1000L * 60 * 60 * 24));
			} else {
				// A playlist that needs no expansion is built directly from the four resource
				// arrays, with the stored modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio574677/playlist_1014689_794668_574677";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio574677_track_files,
						R.array.Audio574677_track_titles,
						R.array.Audio574677_track_descriptions,
						R.array.Audio574677_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is read from the
			// resources; after recreation the restored value is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio574677_track_types,
						R.array.Audio574677_track_files);
			}
			if (Audio574677_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

		Display dpy = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (dpy != null) {
			rotation = dpy.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady may call it again
		// with a real title color.
		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			case GETTING_INFO_DIALOG_ID:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets the item,
				// so a late result does not open the info dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GETTING_INFO_DIALOG_ID);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action the item is removed and refreshMenuItem is nulled, so
        // showRefreshProgress only records its flag from then on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		service = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean rc = false;
		if (itemId == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshAdapter can return to it
			// when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			String key = getEventKey();
			String label = getActivityTitleForAnalytics();
			rc = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rc = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rc = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
		} else if (itemId == R.id.share) {
			String describedTrack = "";
			// Share text comes from the service's now-playing text when a track is loaded, with
			// the stream URL added for streams. Otherwise it uses the current list item, and if
			// both give nothing it uses the app name.
			if (service != null && service.hasTrack()) {
				String title = service.getNowPlayingText();
				if (title != null && title.length() > 0 &&
				   !title.equals(getString(R.string.no_track))) {
					describedTrack = getString(R.string.listening_to, title);
				}
				AudioItem item2 = service.getCurrentItem();
				if (item2 != null && item2.isStream()) {
					if (describedTrack.length() > 0) {
						describedTrack += " ";
					}
					describedTrack += item2.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				describedTrack = describeTrack(currentItem);
			}
            String shareText = describedTrack.length() != 0
                    ? describedTrack
                    : getString(R.string.listening_to,
                        AppInfo.getAppName(Audio574677.this, accentColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			rc = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			rc = true;
		} else if (itemId == R.id.stop) {
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
			rc = true;
		}
		boolean retVal;
		if (!rc) {
			retVal = super.onOptionsItemSelected(item);
		} else {
			retVal = true;
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playlist state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						title.setText(trackTitle);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View hr = trackInfoView.findViewById(R.id.artist_line);
					TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hr != null) hr.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoArtist);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hr != null) hr.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					hr = trackInfoView.findViewById(R.id.album_line);
					value = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hr != null) hr.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoAlbum);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hr != null) hr.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					hr = trackInfoView.findViewById(R.id.year_line);
					value = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hr != null) hr.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoYear);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hr != null) hr.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					hr = trackInfoView.findViewById(R.id.shoutcast_line);
					value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hr != null) hr.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoShoutcast);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hr != null) hr.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					hr = trackInfoView.findViewById(R.id.description_line);
					value = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hr != null) hr.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoDescription);
							value.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out; scrolling
							// earlier would be clamped to an empty view.
							final ScrollView parentView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (parentView != null) {
								parentView.post(new Runnable() {
									public void run() {
										parentView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hr != null) hr.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
				}
				break;
			case GETTING_INFO_DIALOG_ID:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live items fetch stream status with a Fetcher unless their URL is in
					// lastBadHtml; in that case an empty info result shows the static fields at
					// once.
					if (item.type.isLive()) {
						boolean updateInfo = isNewHtml(item.url);
						if (updateInfo) {
							pendingItem = item;
							Audio574677StreamInfoListener listener = new Audio574677StreamInfoListener(this, item);
							Fetcher fetcher = new Fetcher(listener);
							trackInfoTask = fetcher;
							fetcher.execute(new String[] { item.url });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						Audio574677TrackInfoListener listener = new Audio574677TrackInfoListener(this, item);
						// Bundled assets are opened from the playlist's folder when one is set,
						// for example folder "f" and url "a.mp3" give "f/a.mp3". If opening fails,
						// the task and item are dropped and a fallback runnable is posted.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String path = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio574677TrackInfoFallback(this, item));
								}
							}
						} else {
							TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] { item.url });
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, so the failure runnable is
					// posted.
					if (handler != null) {
						handler.post(new Audio574677TrackInfoFailure(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubmenu != null) {
				MenuItem shuffleModeItem = shuffleModeSubmenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubmenu != null) {
				int menuItemId;
				switch (getRepeatMode()) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
				}
				MenuItem repeatModeItem = repeatModeSubmenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an expanded-but-unsaved result is
		// expanded again, and a saved one is reloaded if no older than a day.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio574677_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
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
		// Records that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		Object rc = super.onRetainCustomNonConfigurationInstance();
		return rc;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View parentView = trackInfoView.findViewById(R.id.scrollview);
			if (parentView != null) {
				trackInfoScrollY = parentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brinomex.zike.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brinomex.zike.broadcast.STATE_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            filter.addAction("com.brinomex.zike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date after the activity was stopped, even before the service
        // connects.
        updateControls();
    }

	@Override
	protected void onStop() {

		super.onStop();
		if (progressTimer != null) {
			progressTimer.stop();
		}
		if (playlistExpandable && !Audio574677_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

		if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
		}

		applyThemeColors(titleColor);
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
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brinomex.zike.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies manager results. A loaded or expanded playlist replaces the activity's list,
		 * keeps the stored modes, and is synced to the service. NOT_LOADED falls back to
		 * expansion. Errors only matter for expansion, where they hide the spinner.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be worked out before the playlist field is replaced: the service counts as
                // playing this list if it has none or matches the old one, and only then does it
                // get the new one.
                boolean playing = service != null && (service.getPlaylist() == null ||
                        service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio574677_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// A freshly loaded list is saved again at once through the manager.
					savePlaylist();
					if (playing) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					updateControls();
					// Paused playback of this list restarts the time blink, since no state
					// broadcast follows the swap.
					if (service != null && isPlayingPlaylist()
							&& service.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = service != null && (service.getPlaylist() == null ||
                        service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio574677_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (playing) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brinomex.zike.Audio574677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                    }
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist.
		 * STATE_CHANGED sets buttons, blinking and progress, then redraws the list; the other
		 * actions update position, title or an error message.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brinomex.zike.extra.STATE");
				intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (service != null) {
							setTrackTitle(service.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// On stop, a real track title is blanked, but a title already showing
						// no_track is left as it is.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
				// Non-empty now-playing text is dropped while the service is stopped and a real
				// title is showing, so a late update does not bring back a finished track's title;
				// empty text shows no_track.
				if (text != null && text.length() != 0) {
					if (service != null && service.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brinomex.zike.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {

		Audio574677 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// foregroundAllowed is the isWifi() result and backgroundAllowed the isOnline()
				// result; downloads are requeued only when online.
				boolean foregroundAllowed = NetworkUtils.isWifi();
				boolean backgroundAllowed = NetworkUtils.isOnline();
				if (activity.service != null) {
					boolean isPlaylist = activity.playlist.matches(activity.service.getPlaylist());
					// When the service plays another playlist, each row is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem playingItem = isPlaylist
							? activity.service.getCurrentItem()
							: AudioItem.empty();
					final int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean sameItem = item.matches(playingItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A flagged entry loses its flag when not on Wi-Fi or when its
								// file is gone. A downloaded unflagged entry gets the flag if both
								// hold, or goes back to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(foregroundAllowed
											&& activity.cachedFileExists(cacheItem.filename))) {
										activity.cacheService.setFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean allowed = foregroundAllowed &&
											activity.cachedFileExists(cacheItem.filename);
									if (allowed) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (backgroundAllowed && state == CacheItem.CacheState.QUEUED) {
									// restart caching
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.enqueueDownload(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING that is no longer
									// the service's current item of this playlist is marked
									// STOPPED.
									if (!sameItem || !isPlaylist) {
										// not the playing item any more
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// from the live service state, whatever its cache entry said before.
							if (sameItem && isPlaylist) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.service.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no service connected, only the file and network checks run; playback
					// states are left as they are.
					final int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!(foregroundAllowed
											&& activity.cachedFileExists(cacheItem.filename))) {
										activity.cacheService.setFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean allowed = foregroundAllowed &&
											activity.cachedFileExists(cacheItem.filename);
									if (allowed) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The list is redrawn only when something changed and the task was not cancelled, such
			// as by onStop.
			boolean updated = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (updated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
