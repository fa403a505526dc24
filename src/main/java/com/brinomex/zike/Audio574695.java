/*
 * Shows one audio playlist as a list with a playback bar, and drives playback by sending intents
 * to a bound AudioService while mirroring its state from local broadcasts. onCreate either builds
 * the playlist directly from resource arrays or asks Audio574695_PlaylistManager to load or expand
 * it in the background; the manager answers through PlaylistManagerReceiver, which swaps in the
 * new Playlist and syncs it into the service. onStart binds the service and registers three
 * receivers, and onStop undoes both and saves an expandable playlist, so these two callbacks must
 * stay paired. Shuffle and repeat modes live in a shared preferences file and are copied onto both
 * the activity's and the service's playlist. Long-pressed rows open a context menu whose group id
 * picks an action: track info, caching, ringtone setting or sharing.
 */
package com.brinomex.zike;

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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives view clicks for the playback bar, and row taps and context-menu creation from
 * TrackListAdapter, which gets this activity as its listener in refreshList.
 */
public class Audio574695 extends AndromoActivity
        implements View.OnClickListener,
                   TrackListAdapter.ItemClickListener,
                   TrackListAdapter.ContextMenuListener
{
    //
    // Public methods
    //

    //
    // Overridden virtuals
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call superclass
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize our activity title
        setToolbarTitle(R.string.Audio574695_activity_title);

        // Inflate and locate the music controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id declared in its own layout rather than
        // taking the stub's inflated id, so later lookups of R.id.music_controls find the inflated
        // LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize all click listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change; the null guards keep a reference that was
        // already looked up.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // Previous, next, shuffle and repeat share one local variable and all route to onClick,
        // which tells them apart by view id; a missing button in the layout is simply skipped.
        ImageButton radioImageButton = (ImageButton) findViewById(R.id.prev);
        if (radioImageButton != null)
            radioImageButton.setOnClickListener(this);
        radioImageButton = (ImageButton) findViewById(R.id.next);
        if (radioImageButton != null)
            radioImageButton.setOnClickListener(this);
        radioImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (radioImageButton != null)
            radioImageButton.setOnClickListener(this);
        radioImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (radioImageButton != null)
            radioImageButton.setOnClickListener(this);

        // Get recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, so RecyclerView can skip a full
        // layout pass when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app accent colour.
        if (accentColor == -1) {
            // -1 marks the accent colour as not yet read; it is later passed to AppInfo.getAppName
            // when building fallback share text.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Init activity variables
        boolean trackInfoPending;
        // Restores the keys written by onSaveInstanceState. trackInfoPending becomes true if the
        // info dialog was showing or a track info fetch was still running, and it later shortens
        // the playlist load age to zero.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrack means a track info fetch was under way when the activity was
            // torn down.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back into the title view so the bar shows the
            // same text it showed before recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check if we were started with an intent that specifies autoplay
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; a value of 0 or more is consumed once by refreshList or
            // onServiceConnected, whichever finds both a playlist and a bound service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Create a playlist and initialize the list view
        pendingRefresh = false;
        // When the playlist manager is idle the playlist is created now; otherwise a load or
        // expansion started earlier is still running and its result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio574695_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists need background work, so they also get the refresh action in
            // the options menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574695_track_types,
                                                       R.array.Audio574695_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; it is passed to the manager as MAX_AGE_MILLISECS. While
                // the info dialog is or was showing, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with shuffle and repeat modes read from preferences, and the list adapter is
                // attached at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same key is set in expandPlaylist, so both ways of building the playlist
                // identify it alike.
                pe.key = "Audio574695/playlist_1014689_794668_574695";
                Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Audio574695_track_files,
                                                                      R.array.Audio574695_track_titles,
                                                                      R.array.Audio574695_track_descriptions,
                                                                      R.array.Audio574695_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist uses.
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a first launch recomputes expandability here; on recreation the flags restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574695_track_types,
                                                           R.array.Audio574695_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet during onCreate, so startRefreshAnimation only
            // sets startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
            if (Audio574695_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make it so hitting the volume keys controls the volume of the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ads in content panel
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads ads into the content panel; onDelayedAdLoad repeats the same call.
        AdManager.load(this, contentAdLayout);

        // Initialize the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay is deprecated on newer API levels, hence the suppression on this
        // local.
        @SuppressWarnings({"deprecation", "RedundantSuppression"})
        Display display = wm.getDefaultDisplay();
        // The rotation is only read when a display object is returned; otherwise displayRotation
        // keeps -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply default colors to toolbar and music controls
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs on first showDialog; their contents are filled or their work
     * started in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
        // reach its child views; both OK and cancel clear showingTrackInfo so a closed dialog is
        // not reported as showing when state is saved.
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(DialogInterface di, int buttonId) {
                                                          showingTrackInfo = false;
                                                      }
                                                  })
                                                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                  {
                                                      @Override
                                                      public void onCancel(DialogInterface di) {
                                                          showingTrackInfo = false;
                                                      }
                                                  })
                                                  .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The indeterminate progress dialog stands in while track info is fetched in the
            // background.
            ProgressDialog getTrackInfoProgressDialog = new ProgressDialog(this);
            getTrackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
            getTrackInfoProgressDialog.setIndeterminate(true);
            getTrackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running fetch and clears the pending item; removeDialog
                    // drops the managed instance so the next showDialog creates a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return getTrackInfoProgressDialog;
        }

        // Any other dialog id is left to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or remove the share action
        if (shareActionEnabled) {
            // The share action is forced onto the toolbar with its own icon when sharing is
            // enabled.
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

        // Show or remove the refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action the field is cleared, so start and stop of the refresh
            // animation only toggle startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass variant receives the inflater and the prepared menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called when ads may load late; reloads the content panel ad the same way onCreate does.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Call upper
        super.onDelayedAdLoad();

        // Init ads in content panel
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentAdLayout);
    }

    /**
     * Fills the managed dialogs before each show. The info dialog copies the trackInfo fields into
     * its views; the progress dialog starts the background fetch that later fills those fields.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Only acts while the info is meant to be showing and the view exists, so a stale
            // prepare after dismissal leaves the views untouched.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the placeholder string instead of a blank line.
                    if ((trackInfoTitle == null) || !(trackInfoTitle.length() > 0)) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream stats, description) has a
                // heading, a divider and a text view; all three are shown when the field has text
                // and hidden with GONE when it is null or empty, so no empty heading remains.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same visibility rule as the artist section, applied to the album.
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same visibility rule, applied to the year.
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream statistics built by showTrackInfo go here; showTrackInfo sets this to an
                // empty string for non-stream info, which hides the section.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the dialog's scroll offset.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        // trackInfoScrollY comes from onSaveInstanceState or is reset to 0 by
                        // showTrackInfo.
                        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The progress dialog's work is chosen by the item kind: live streams, assets, or
            // other URLs.
            final AudioItem item = pendingTrack; // Make this local in case it gets reset on another thread
            if (item != null) {
                // For live streams, stream statistics are fetched from the stream URL unless that
                // URL equals lastBadHtml, in which case the info is shown at once with empty
                // statistics.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrack = item;
                        // Fetch shoutcast info from HTML
                        Audio574695StreamInfoListener listener = new Audio574695StreamInfoListener(this, item);
                        // The Fetcher is stored in pendingTask so cancelling the progress dialog
                        // or destroying the activity can cancel it.
                        Fetcher task = new Fetcher(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Non-live tracks get their tag info from either an asset file descriptor or a URL
                // fetch, both reporting to the same listener.
                pendingTrack = item;
                Audio574695TrackInfoListener waitListener = new Audio574695TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(waitListener);
                    pendingTask = task;
                    try {
                        String fileName = item.url;
                        // Asset path example: folder "music" and url "a.mp3" give "music/a.mp3"; a
                        // null or empty folder gives "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // On failure both pending fields are cleared before the fallback is
                        // posted, so a later cancel of the dialog finds no task to cancel.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // Posting defers the fallback until after onPrepareDialog has returned
                            // and the dialog is shown.
                            handler.post(new Audio574695TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                TrackInfoFetchTask task = new TrackInfoFetchTask(waitListener);
                pendingTask = task;
                task.execute(new String[] { item.url });
                return;
            }
            // With no pending item there is nothing to fetch, so the failure runnable is posted
            // instead.
            if (handler != null) {
                handler.post(new Audio574695TrackInfoFailure(this));
            }
        }
    }

    /**
     * handled stays true unless a case clears it; unhandled items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            // This screen has no current-track navigation, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position first, then starts a full background expansion,
            // which also starts the spinner.
            case R.id.refresh:
                // Save the current playback state
                savePlaybackState();
                // Re-expand the playlist in a background service
                expandPlaylist();
                // Log the event
                getEventType();
                getActivityTitleForAnalytics();
                break;
            // Repeat items only apply when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text is built in order of preference: the service's now-playing text
                // (skipping the no-track placeholder) plus the stream URL for streams, then the
                // current playlist row, and finally the app name.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isStream())) {
                        // The space is added only when a title came first, so a stream without
                        // title yields just its URL.
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track, using the playlist's current index
                    // instead.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                // A plain-text ACTION_SEND lets the system show its share chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // Both shuffle items change the mode, then leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as a service intent with the action name the service itself reports,
            // targeted at its concrete class.
            case R.id.stop:
                // Stop the player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Before each menu display, ticks the shuffle and repeat submenu items that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Any mode other than SEQUENTIAL ticks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem changeShuffleModeMenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    changeShuffleModeMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    changeShuffleModeMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (changeShuffleModeMenuItem != null)
                    changeShuffleModeMenuItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // OFF and any unlisted value both tick the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem changeRepeatModeMenuItem = repeatModeSubMenu.findItem(id);
                if (changeRepeatModeMenuItem != null)
                    changeRepeatModeMenuItem.setChecked(true);
            }
        }

        // Call super class
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // Back handling is the superclass default.
        super.onBackPressed();
    }

    /**
     * Dispatches playback bar clicks by view id; views without a matching id are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the activity's playlist to the service and starts the track at the playlist's
        // current index, or index 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log the event
                getEventType();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause, like stop, only sends an intent when the service is bound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the request goes to the service; otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances itself, or the local cursor advances
            // with a MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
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

    /**
     * The item id carries the row index (onCreateContextMenu adds items with the index as id) and
     * the group id picks the action. Cases that break out of the switch reach the shared tail that
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Group 17 stops playback, but only when this row is the service's current track
                // of this playlist; otherwise the click does nothing.
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Group 16 pauses under the same current-track condition.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Group 18 resets a track's position. For the current track the player seeks to 0
                // and the cached progress is zeroed; for another track only the cached progress is
                // zeroed when the cache service is bound. The list is redrawn only if something
                // changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.urlAt(itemIndex), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.urlAt(itemIndex), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 6 stores the row's item as pendingTrack and shows the progress dialog,
                // whose onPrepareDialog starts the fetch for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row, then fall through to the shared tail.
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it afterwards. A play
                // intent for this row is wrapped in a PendingIntent that the download fires when
                // done.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // intents for different rows are not merged into one by the system.
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.brinomex.zike.audio.action.PLAY", null, this,
                                                       AudioService.class);
                            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                intent.putExtra("com.brinomex.zike.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            intent.putExtra("com.brinomex.zike.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio574695_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.brinomex.zike.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the service load this playlist from its
                            // JSON file before playing.
                            Intent intent2 = Audio574695_PlaylistManager.createLoadIntent(this, "Audio574695_playlist.json");
                            intent.putExtra("com.brinomex.zike.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying
                                // AUTOPLAY true and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brinomex.zike.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                break;
                            }
                            // Reached only when no PendingIntent was returned.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DELETE",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Group 12 queues a download without autoplay; live and non-cacheable items are
                // skipped.
                case 12:
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.brinomex.zike.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brinomex.zike.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.brinomex.zike.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Group 13 cancels a download only through a bound cache service.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound. The
                // group id doubles as the permission request code, which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                case 1:
                case 2:
                case 3:
                    if ((groupId == 1 && ringtoneMenuEnabled) ||
                        (groupId == 2 && notificationMenuEnabled) ||
                        (groupId == 3 && alarmMenuEnabled)) {
                        // Write-settings access is checked first; without it the system settings
                        // screen is opened, and onActivityResult resumes with the storage
                        // permission step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(groupId, itemIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, itemIndex);
                        }
                    }
                    return true;
                case 4:
                    // Group 4 shares the selected row's now-playing text, with toasts when there
                    // is no playlist or no item.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String shareText = getNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                default:
                    // Unknown group ids go to the superclass.
                    return super.onContextItemSelected(item);
            }

            // Log the event
            getEventType();
            getActivityTitleForAnalytics();

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Continue a ringtone request once the write settings permission has been granted
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the context-menu group ids; each maps to its RingtoneManager
        // type. The ringtone is set only if the first result is a grant.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request and track
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds the audio service once, registers the three local receivers, then refreshes the
     * playback bar; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        // Call superclass
        super.onStart();

        // Get the default player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it has not already been bound
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first has not connected yet;
            // playTrackAt also sets it when it binds.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; audioConnection.onServiceConnected
            // finishes the setup.
            Intent intent = new Intent("com.brinomex.zike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register to receive messages from the audio service
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
            // sent in this process. The null checks keep a receiver from being registered twice.
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brinomex.zike.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive messages from the ringtone setter service
        if (ringtoneReceiver == null) {
            // Results from the ringtone setter service.
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brinomex.zike.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive messages from the playlist manager
        if (playlistReceiver == null) {
            // Load, save, expand and error results from the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refresh the display if an audio service connection exists
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist unless the manager is saving or
     * expanding it, cancels the cache task, unbinds, unregisters every receiver and drops cached
     * views.
     */
    @Override
    protected void onStop()
    {
        // Call superclass
        super.onStop();
        // Stopping the blinker avoids toggling a view while the activity is not visible.
        if (blinker != null)
        {
            blinker.stop();
        }

        // Serialize playlist if it is expandable and the playlist manager is not busy with it
        if (playlistExpandable && !Audio574695_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel cache task
        if (cacheTask != null) {
            // Cancelling the task makes its loops stop early and its onPostExecute skip the
            // redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unregister and unbind to the audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            // Each receiver field is cleared after unregistering, which lets onStart register a
            // fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear member variables
        trackTitleView = null;
        // Cached views are dropped and looked up again when next needed.
        seekBar = null;

        // Stop refresh progress spinner
        stopRefreshAnimation();
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        // Call superclass
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        // Flag that we are not being retained
        retained = false;
    }

    @Override
    protected void onResume()
    {
        // Call superclass
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Call superclass
        super.onRestart();

        // Check if the playlist can be expanded
        if (playlistExpandable) {
            // Only expandable playlists are checked again when returning from the background.
            AdManager.reset();
            // Get playlist status and expand if necessary
            PlaylistStatus status = Audio574695_PlaylistManager.readStatus(this);
            // The manager's stored status decides: EXPANDED triggers a fresh expansion, SAVED
            // reloads the file with the 24-hour age limit, any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back; pendingTrack is written only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call superclass
        super.onSaveInstanceState(outState);

        // Save any player states
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate, so this only calls the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that this instance is being kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // We are about to be destroyed, but retained for a new instance
        retained = true;

        // Call superclass
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        // Clear any pending activity and task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Clear the track info display
        pendingTrack = null;

        // Clear the audio player
        audioService = null;

        // Call upper
        super.onDestroy();
    }

    /**
     * -1 means no swatch colour; the music control bar then keeps its background, and
     * applyToolbarColors falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColorMain, int swatchPrimaryColorAlt)
    {
        // Set the color of the music control toolbar
        if (swatchPrimaryColorMain != -1) {
            toolbarColor = swatchPrimaryColorMain;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Set the colors for all viewed controls
        applyToolbarColors(swatchPrimaryColorAlt);
    }

    /**
     * Empty override, so leaving the app via Home does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }


    // Interface methods
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrackAt(index);

        // Log the event
        getEventType();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row context menu. Each item's id is the row index and its group id is the
     * action that onContextItemSelected switches on (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Add "Get Track Info" option
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the generic title is used and no info entry is added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony radio; notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasTelephony()) {
                // Add "Set as Ringtone" option
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                // Add "Set as Notification Sound" option
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                // Add "Set as Alarm Sound" option
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                // Add "Share" option
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Virtual info methods
    @Override
    protected boolean isDetailActivity()
    {
        // This is a list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Properties
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574695_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ActivityChecker whether the parent can be reached, passing "material".
        return activityChecker.isReachable(this, "material");
    }

    //
    // Internal types and constants
    //
    private static boolean loggingEnabled = true;

    // Static members
    private static ActivityChecker activityChecker = new ActivityChecker();

    // Internal types
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors AudioService broadcasts into the playback bar. Every broadcast is ignored unless
         * the service is playing this activity's playlist, so another playlist's playback never
         * changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from audio service if we are not playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Check if this is a message that the audio service player state changed
            if ("com.brinomex.zike.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name.
                String stateString = intent.getStringExtra("com.brinomex.zike.extra.STATE");
                intent.getIntExtra("com.brinomex.zike.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, the pause button and zeroed progress before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and clears the title unless it already shows the
                        // no-track placeholder.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing reloads the whole bar, which also schedules the progress
                        // updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Notify the adapter so that the audio type image is updated
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                // Row images depend on playback state, so the list is redrawn after each state
                // change.
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.brinomex.zike.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates arrive in the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brinomex.zike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brinomex.zike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder. A non-empty text is replaced by
                // an empty string while the service is stopped and the title is not already the
                // placeholder.
                String nowPlayingText = intent.getStringExtra("com.brinomex.zike.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if (!"com.brinomex.zike.broadcast.TRACK_CHANGED".equals(action) &&
                       "com.brinomex.zike.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brinomex.zike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Empty receiver; no cache broadcast is handled here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result of the ringtone setter service is shown to the user
            if (!"com.brinomex.zike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brinomex.zike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's one
     * and is synced into the service, a failed load starts a full expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check if this is a message that the playlist has been loaded
            if ("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the audio service playlist should be replaced
                boolean isPlayingNewPlaylist = true;
                // isPlayingNewPlaylist is false when there is no service, or when the service
                // holds a different playlist; a service with no playlist counts as true.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    isPlayingNewPlaylist = false;
                // Get current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The current modes are read before the swap so the new playlist keeps the user's
                // shuffle and repeat choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the new playlist
                Playlist newPlaylist = Audio574695_PlaylistManager.getLoadedPlaylist();
                // Update the playlist used by the activity
                if (newPlaylist != null) {
                    // Replaces the list's data, then reassigns the service's playlist, then
                    // redraws the list and the mode indicators.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Serialize the playlist to a file.
                    savePlaylist();

                    if (isPlayingNewPlaylist) {
                        // audioService is non-null here because isPlayingNewPlaylist is false
                        // without a service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh UI with the decoded track info
                    refreshPlaybackUi();

                    // If we are paused then blink to let the user know the track info is updated
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // A paused player blinks to show that the track info was refreshed.
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // Check if this is a message that the playlist could not be loaded
            else if ("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Do a full playlist expansion
                expandPlaylist();
            }

            // Check if this is a message that the playlist was expanded
            else if ("com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the audio service playlist should be replaced
                boolean isPlayingNewPlaylist = true;
                // Same swap as for a loaded playlist, but without saving, then the refresh spinner
                // is stopped.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    isPlayingNewPlaylist = false;
                // Get current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the new playlist
                Playlist newPlaylist = Audio574695_PlaylistManager.getLoadedPlaylist();
                // Update the playlist used by the activity
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop refresh progress spinner
                stopRefreshAnimation();
            }

            // Check if this is a message that the playlist manager had an error
            else if (!"com.brinomex.zike.Audio574695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.brinomex.zike.Audio574695.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. The status extra must name a
                // PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.brinomex.zike.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a spinner to stop; load and save errors
                            // change nothing on screen.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * the player's state, off the main thread. doInBackground returns a Boolean saying whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service; the result is then
            // false.
            if ((playlist != null) && (cacheService != null)) {
                // storageAvailable comes from NetworkUtils.isWifi() and gates every file check
                // below; when false, pinned items lose their flag and downloaded items are reset
                // to NONE.
                boolean storageAvailable = NetworkUtils.isWifi();
                boolean networkAvailable = NetworkUtils.isOnline();

                // If the audio player is playing the current playlist then we will use the
                // current track info to update tracks in the playlist
                if (audioService != null) {
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no row counts as the current track.
                    boolean isPlayingNewPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentAudioItem =
                                  isPlayingNewPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through all the audio items in the playlist and update the cache state
                    int n = playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.url;
                            boolean isCurrentTrack = item.matches(currentAudioItem);

                            if (cacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem = cacheService.getItem(mediaUri);
                                // A pinned item whose file is missing is unpinned. A downloaded
                                // item is pinned when its file exists and reset to NONE when it
                                // does not; both outcomes count as a change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.filename);
                                    if (!fileExists) {
                                        cacheService.setFlag(mediaUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.filename);
                                    if (fileExists) {
                                        cacheService.setFlag(mediaUri, true);
                                    } else {
                                        cacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are enqueued again when the network is up, but only
                                // if they are cacheable and not live.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        cacheService.enqueueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!(isPlayingNewPlaylist && isCurrentTrack)) {
                                        cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // was.
                            if (isPlayingNewPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // If the audio player is not available then we will only update the cache state
                // of downloaded items in the playlist
                else {
                    // Loop through all the audio items in the playlist and update the cache state
                    int n = playlist.size();
                    // Without a bound player only the pinned and downloaded checks are run.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.url;

                            if (cacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem = cacheService.getItem(mediaUri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.filename);
                                    if (!fileExists) {
                                        cacheService.setFlag(mediaUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.filename);
                                    if (fileExists) {
                                        cacheService.setFlag(mediaUri, true);
                                    } else {
                                        cacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass it to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Nothing to undo on cancel; the list is just not redrawn.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object param)
        {
            Boolean changed = (Boolean) param;
            // A cancelled task never redraws, even if it changed records before stopping.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Internal methods
    //
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" using only the parts that have text, e.g. title
        // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Streams append
        // their URL after a space; a track without title uses its URL. The result is always
        // wrapped in the listening_to string, even for a null item.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isStream()) {
                    nowPlayingText = ((title.length() > 0) ? title + " " : title) + audioItem.url;
                } else {
                    nowPlayingText = title;
                }
            } else if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                nowPlayingText = audioItem.url;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private String getTypeLabel(int type)
    {
        // Maps RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to a
        // label; any other value throws IllegalArgumentException.
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Saves the request, then makes sure storage write permission is granted. Without it the
     * permission is requested, after a rationale dialog if Android asks for one, and
     * onRequestPermissionsResult continues with requestCode as key. With it the ringtone is set at
     * once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // Save parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request permission to write external storage
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED) {

            // Check if we should show a rationale for requesting this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Confirm user wants to save the file
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog's positive button requests the permission; negative, other
                // buttons and cancel drop the pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The saved pendingRequestCode is used, since the listener runs
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio574695.this,
                                                                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Don't process any request that's waiting permission
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                  requestCode);
            }
        } else {
            // Get ringtone type
            int type;
            // Request codes 1 to 3 match context-menu groups; any other code gives 0 and nothing
            // is set.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    type = 0;
            }

            // If we have a valid ringtone type we can set the ringtone directly
            if (type != 0) {
                setRingtone(trackIndex, type);
            }

            // Clear pending request and track
            pendingRequestCode = -1;
            // The pending request is finished here, so it is cleared.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the request and asks the user to confirm opening the system screen that grants
     * write-settings access; onActivityResult with code 50 resumes the ringtone request if access
     * was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Save parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Confirm user wants to write settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.brinomex.zike"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // Don't process any request that's waiting permission
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean isNewHtml(String mediaUri)
    {
        // True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
        return (mediaUri != null) && !mediaUri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise checks the
        // path the cache service builds for the name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a replacement playlist to the service while keeping its position. If the service's
     * playlist is the old object, only the player state is copied. If it is a different but
     * matching playlist, its current index is reused when it still points at the playing item,
     * otherwise the playing item is searched in the new playlist by object and then by URL. A
     * non-matching service playlist returns without any change.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carry the current track and player state of the audio service over to the new playlist
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 and item 3 is the playing item, so index
                    // 3 is reused; if item 3 differs, the new playlist is searched for the playing
                    // item instead.
                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new one is handed
            // over without index changes.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Plays a row: moves the playlist cursor, reads the item from the adapter, then sends a play
     * intent for that index to the service. Nothing is sent without an adapter item or a bound
     * service.
     */
    private void playTrackAt(int index)
    {
        // Reset the current index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the selected item
        AudioItem locationItem = null;
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        if (trackListAdapter != null) {
            locationItem = trackListAdapter.getItem(index);
        }

        // Play the new location
        if ((locationItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.brinomex.zike.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view forces setTrackTitle to look it up again.
            trackTitleView = null;
            // If the service is not bound the same intent is used to bind; refreshPlaybackUi then
            // runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is bound and its playlist matches the activity's playlist; most
        // playback broadcasts and controls depend on this.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts the manager's LOAD action for the playlist JSON file; the result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Start an intent service to load the playlist in the background
        Intent intent = new Intent("com.brinomex.zike.Audio574695.PlaylistManager.action.LOAD",
                                   null, this, Audio574695_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574695_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Serialize the playlist to a file in a background service
        Intent intent = new Intent("com.brinomex.zike.Audio574695.PlaylistManager.action.SAVE",
                                   null, this, Audio574695_PlaylistManager.class);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574695_playlist.json");
        // The playlist is handed to the manager through a static setter before the service starts,
        // so the SAVE action finds it.
        Audio574695_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its playback state name and
     * current index in the activity's own preferences; refreshList reads "listIndex" back.
     */
    private void savePlaybackState()
    {
        // Do nothing if the layout manager does not exist
        if (layoutManager == null)
            return;

        // Use the first fully displayed item of the list
        int firstVisibleItemPosition;
        // An empty list or one with no fully visible row gives NO_POSITION, which is stored as 0.
        firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            firstVisibleItemPosition = 0;

        // Save the current list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    preferencesEditor.putString("playerState", playlist.playbackState.name());
                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                preferencesEditor.commit();
            }
        }
    }

    private SharedPreferences getPreferences5()
    {
        // A separate preferences file holds the shuffle and repeat modes, written by
        // setPlaylistMode and setRepeatMode.
        return getSharedPreferences("com.brinomex.zike.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * statusText is updated even when no view exists, so onSaveInstanceState and refreshPlaybackUi
     * see the latest title.
     */
    private void setTrackTitle(String text)
    {
        // Cache the track title
        statusText = text;

        // Just exit if we do not have a view to display the track title
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setCurrentTimeText(String text)
    {
        // Just exit if we do not have a view to display the current time
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Just exit if we do not have a view to display the total time
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the current time; the total time is left as it was.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the mode on the playlist from the UI if it exists
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Regenerate shuffle list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on always regenerates the activity's shuffle order.
                playlist.shuffle();
            }
        }

        // Get playlist from audio player if it exists
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Set requested playlist mode
            servicePlaylist.shuffleMode = shuffleMode;

            // Only regenerate the shuffle list if the playlists do not match
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's order is reshuffled only when it differs from the activity's
                // order, so a shared playlist is not shuffled twice.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Show new playlist mode to the user
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode to preferences
        SharedPreferences preferences = getPreferences5();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        // Display a toast about the new state
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Preferences come first, defaulting to SEQUENTIAL when no mode is stored; the playlist,
        // then the service, are consulted only when no preferences object is returned. A stored
        // name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;

        // Refresh playlist mode from saved state
        SharedPreferences preferences = getPreferences5();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                                               preferences.getString("PLAYLIST_MODE",
                                               Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // We are done if we know the new mode
        if (shuffleMode == null) {
            // Get playlist mode from playlist if possible
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // Get playlist mode from service if possible
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // We don't know the mode
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current icon and tints it with activeColor; SEQUENTIAL and anything
        // else reset the icon and use inactiveColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the activity's playlist, updates the indicator,
     * stores it and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Send to audio player if possible
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set playlist mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Show new playlist mode to the user
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to preferences
        SharedPreferences preferences = getPreferences5();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        // Display a toast about the new state
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup order as getShuffleMode, with OFF as default.
        Playlist.RepeatMode repeatMode = null;

        // Refresh playlist mode
        SharedPreferences preferences = getPreferences5();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                                            preferences.getString("REPEAT_MODE",
                                            Playlist.RepeatMode.OFF.name()));
        }

        // We are done if we know the new mode
        if (repeatMode == null) {
            // Get playlist mode from playlist if possible
            if (playlist != null) {
                return playlist.repeatMode;
            }
            // Get playlist mode from service if possible
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            // We don't know the mode
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK gets the single-repeat icon; ONE_TRACK and ALL_TRACKS use activeColor, OFF and
        // anything else use inactiveColor.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the active and inactive tints and applies them to every playback control. Passing -1
     * takes the primary colour of the toolbar theme; if that theme cannot be resolved, activeColor
     * keeps its previous value.
     */
    private void applyToolbarColors(int color)
    {
        // Use the toolbar theme color if no color was given
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's tint colour
        // derived from it when the theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
        }

        // Play, pause, previous, next and both time texts use the active colour; shuffle and
        // repeat start with the inactive one until their indicators are updated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then may start
     * playback. An autoplay index plays when the service is stopped, or paused on another
     * playlist, and is then cleared; without autoplay the first track plays under the same rule
     * only when pendingRefresh is set.
     */
    private void refreshList()
    {
        // Just exit if list view is not created yet
        if (recyclerView == null)
            return;

        // Create list adapter if we need to
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as both click and context-menu listener.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                                                         playlist, R.layout.audio_list_row_audio574695));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list view position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Refresh selection if list has not changed
        if ((playlist != null) && (audioService != null)) {
            // Example: autoPlayTrack 2 with a stopped service plays row 2; with the service
            // playing, nothing starts but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                // Start playing the selected location on the new playlist if the player is active
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayTrack);
                }
                // Reset autoPlayTrack
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to play, and the method returns
                // before clearing the flag.
                if (!pendingRefresh) {
                    return;
                }
                // Start playing the first track on the new playlist if the player is active
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Brings the playback bar in line with the service: seek bar range and position, time texts,
     * title and play/pause buttons. Without a layout seek bar it returns at once.
     */
    private void refreshPlaybackUi()
    {
        // Save reference to seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // With no service, or a service playing another playlist, the bar is reset to an idle,
        // disabled state.
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            // Initialize the UI
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter ra = recyclerView.getAdapter();
            if (ra != null) {
                ra.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title is used only when no title is shown or the placeholder is shown,
            // so a newer broadcast title is not overwritten.
            if ((trackTitleView == null) ||
                (statusText == null) ||
                statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int seekPosition = audioService.getPosition();
            String currentSeekPositionText;
            // A position of -1 shows 0 and "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                currentSeekPositionText = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                currentSeekPositionText = "0:00";
            }
            setCurrentTimeText(currentSeekPositionText);
            int duration = audioService.getDuration();
            String totalTimeText = "0:00";
            // A duration of -1 shows "0:00" as total time.
            if (duration != -1) {
                totalTimeText = TimeFormatter.format(duration);
            }
            setTotalTimeText(totalTimeText);
            if (audioService.isPlaying()) {
                // While playing, progressUpdater runs one second later and keeps rescheduling
                // itself.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Set event handlers for user dragging
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Only user drags seek, and only when the service plays this playlist; the time text
            // follows the drag in either case.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (Audio574695.this.audioService != null)) {
                    if (Audio574695.this.isPlayingCurrentPlaylist())
                        Audio574695.this.audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Update the play button
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when playing this playlist; in every other case play is
        // shown, never both.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        // Show the appropriate play/pause button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopBlinking()
    {
        // Stop blinking if we are blinking
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation()
    {
        // Remember to start the animation once the refresh action exists
        if (refreshMenuItem != null) {
            // The menu item's action view becomes a progress layout; without a menu item the
            // request is stored in startProgressWhenReady for onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clearing the flag also cancels a spinner that was waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Accessor for the track info listeners
    static void showStreamTrackInfo(Audio574695 activity, AudioItem item, ShoutcastInfo info)
    {
        // Static accessors let the track info listener classes reach this activity's private
        // state.
        activity.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio574695 activity)
    {
        // Resets the dialog scroll offset and returns 0.
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio574695 activity)
    {
        // Returns null so callers can assign the result.
        activity.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio574695 activity)
    {
        // Returns null so callers can assign the result.
        activity.pendingTask = null;
        return null;
    }

    /**
     * Clears the pending fetch, then on the handler's thread fills the trackInfo fields from the
     * item and optional stream statistics and shows the info dialog.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Clear the pending track info task
        pendingTask = null;
        pendingTrack = null;

        // Show the track info
        final AudioItem audioItem = item;
        final ShoutcastInfo shoutcastInfo = info;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String descriptionSuffix = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that instance or null
                    // skips the statistics.
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // With a current song title the dialog title becomes the item title, a
                        // blank line, then the song, using the platform line separator.
                        trackInfoTitle =
                             (shoutcastInfo.getSongTitle().length() > 0) ?
                             (audioItem.title + eol + eol + shoutcastInfo.getSongTitle()) :
                             audioItem.title;
                        // The statistics read online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        descriptionSuffix = getString(
                                                         (shoutcastInfo.online != 0) ?
                                                         R.string.metadata_status_online :
                                                         R.string.metadata_status_offline) +
                                            eol +
                                            getString(R.string.metadata_current_listeners,
                                                      shoutcastInfo.currentListeners,
                                                      shoutcastInfo.uniqueListeners) +
                                            eol +
                                            getString(R.string.metadata_peak_listeners,
                                                      shoutcastInfo.peakListeners) +
                                            eol +
                                            getString(R.string.metadata_max_listeners,
                                                      shoutcastInfo.maxListeners) +
                                            eol +
                                            getString(R.string.metadata_bitrate,
                                                      shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = descriptionSuffix;
                    // Artist, album and year are cleared, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Starts a full background expansion: the manager is seeded with an empty playlist carrying
     * the key, modes and id, and receives the four resource array ids and the target file. It
     * saves after expanding and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Start an intent service to expand the playlist in the background
        Intent intent = new Intent("com.brinomex.zike.Audio574695.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio574695_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio574695/playlist_1014689_794668_574695";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        Audio574695_PlaylistManager.setLoadedPlaylist(pe.build());
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574695_track_files);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574695_track_titles);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio574695_track_descriptions);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio574695_track_types);
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.FILENAME", "Audio574695_playlist.json");
        intent.putExtra("com.brinomex.zike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start refresh progress spinner
        startRefreshAnimation();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not live, and a ringtone target has telephony; each failure shows its own
     * toast. Then SetRingtoneService does the work with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Error checking
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected track
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Perform the ringtone set operation in a background service
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is a runtime grant only from API 23; older versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // Without a TelephonyManager the device is treated as having telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private void showToast(String text)
    {
        // One Toast is reused so a new message replaces the shown one.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                                            .setPositiveButton(android.R.string.ok, clickListener)
                                            .setNegativeButton(android.R.string.cancel, clickListener)
                                            .setOnCancelListener(cancelListener)
                                            .create().show();
    }

    private static String getEventType()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids of the two managed dialogs created in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 until onCreate reads the app accent colour.
     */
    int accentColor = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * Replaced in onStart by the stored player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    // UI controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; saved in the instance state.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Starting tints until applyToolbarColors replaces them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // UI views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Data
    private Playlist playlist;
    /**
     * True when the playlist is built by the playlist manager instead of from resources alone.
     */
    private boolean playlistExpandable;

    // Audio object
    private AudioService audioService;
    /**
     * serviceBound is set by the connection; bindRequested covers the gap between bindService and
     * onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only by cacheConnection; every use checks it for null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Ringtone request info
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 means no ringtone request is waiting for a permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Local broadcast support
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blink indicator
    private boolean blinkVisible = false;

    // Handler
    private final Handler handler = new Handler();

    /**
     * Rotation read in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * When set, the first track plays once both playlist and service are ready.
     */
    private boolean pendingRefresh;
    private int autoPlayTrack = -1;

    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Track info dialog
    View trackInfoView;
    /**
     * Contents of the track info dialog; each field is saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Internal flags
    boolean showingTrackInfo;

    // Task and objects for track info fetch
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched; null when no fetch is running.
     */
    AudioItem pendingTrack;
    /**
     * volatile so a value written on another thread is seen by isNewHtml.
     */
    volatile String lastBadHtml;

    // Cache timer task and object
    private PlaylistCacheTask cacheTask;

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, refreshes the bar and blinks if paused. A
        // non-empty, matching service playlist replaces the activity's playlist object, keeping
        // the service's position; an empty or missing one receives the activity's playlist; a
        // non-empty, non-matching one is left alone. Then any pending autoplay or refresh starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the audio service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlaybackUi();

            // Blink if we are paused
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // Check if we should update the player playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If the autoplay flag was set in the intent then start playing the selected location
                if (autoPlayTrack >= 0) {
                    // Autoplay takes priority and also clears pendingRefresh.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // Start playing the first track and reset the flag
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache file and merges this activity's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the cache service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Set cache file names
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio574695_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any waiting cache request is dropped when the service goes away.
            pendingRequest = null;
        }
    };
    private CacheBinding pendingRequest;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick flips the current time view between visible and invisible; with no view the
        // state does not flip.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Delayed runnables
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and time text from the service's position once per call and
        // schedules itself again one second later only while playing, so it stops by itself once
        // playback stops.
        @Override
        public void run() {
            // Exit if the audio service does not exist
            if (audioService == null)
                return;

            // Exit if the seek bar does not exist
            if (seekBar != null) {
                // Get the current seek position
                int seekPosition = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Check again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
