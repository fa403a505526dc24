/*
 * Runs each job a screen offers once for every class named in activity_000_classes, each time
 * opening that screen from the launcher as a user would. Before each test a real AudioService is
 * created and its binder is registered, so the screen's bindService connects to that instance; the
 * launcher row for the screen is clicked and the activity it starts is built and resumed.
 * Robolectric only records startService calls, so run() hands each recorded intent to its service:
 * AudioService intents to onStartCommand with rising start ids, SetRingtoneService intents to a
 * new instance, and *_PlaylistManager intents through reflection. Tests call run() after each UI
 * action so that service work and broadcasts are done before they read state.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The screens' jobs, each screen opened from the launcher: one run per class of R.array.activity_000_classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
	/** The classes of R.array.activity_000_classes (read from res/values: parameters are made before Android starts). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception
	{
		List<Object[]> screens = new ArrayList<>();
		// Relative to the working directory; string arrays named activity_000_classes in any
		// values file all contribute their trimmed items.
		for (File file : new File("res/values").listFiles())
		{
			NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string-array");
			for (int i = 0; i < arrays.getLength(); i++)
				if ("activity_000_classes".equals(((Element) arrays.item(i)).getAttribute("name")))
				{
					NodeList items = ((Element) arrays.item(i)).getElementsByTagName("item");
					for (int j = 0; j < items.getLength(); j++)
						screens.add(new Object[] {items.item(j).getTextContent().trim()});
				}
		}
		return screens;
	}

	private final String screen;
	private Application app;
	/**
	 * Shared by setup, the tests, run() and close(), so every test talks to the same service
	 * instance.
	 */
	private ServiceController<AudioService> audio;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Rises once per intent run() forwards to AudioService, so each start gets a new id.
	 */
	private int startId;

	public ScreenJobsTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void openFromLauncher() throws Exception
	{
		// The host's part: tracks play under Robolectric, the bound AudioService is a real one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate; the service is never started until run() forwards an
		// intent.
		audio = Robolectric.buildService(AudioService.class).create();
		Intent bind = new Intent("com.brinomex.zike.audio.action.START", null, app, AudioService.class);
		// Every bind to AudioService now returns this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));

		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = launcher.findViewById(android.R.id.list);
		// The row position is the screen's index in the same array the launcher lists.
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The started activity's class is known only from the intent; setup() takes it through
		// create, start and resume.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		run();
		// The title must be the string resource named after the screen with "_activity_title".
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
	}

	@After
	public void close()
	{
		controller.pause().stop().destroy();
		audio.destroy();
		// Drains any service starts made while the activity shuts down.
		run();
	}

	@Test
	public void playsTrackFromItsRow()
	{
		row(0).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		assertEquals("First track", text(R.id.track_title));
		// The 5000 ms track from the media info is shown as "0:05".
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void seeksPausesResumesAndStops()
	{
		row(0).performClick();
		run();
		SeekBar seekbar = activity.findViewById(R.id.seekbar);
		// Calling the listener directly stands in for a drag to 2000 ms, which should reach the
		// service and the "0:02" label.
		shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 2000, true);	// dragged by the user
		run();
		assertEquals(2000, audio.get().getPosition());
		assertEquals("0:02", text(R.id.time_current));
		activity.findViewById(R.id.pause).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());
		activity.findViewById(R.id.play).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		assertNull(activity.findViewById(R.id.stop));	// the control bar has no stop button: the menu stops
		// Clicks the options-menu item, which exists though the view does not.
		shadowOf(activity).clickMenuItem(R.id.stop);
		run();
		assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
	}

	@Test
	public void nextAndPrevious()
	{
		row(0).performClick();
		run();
		activity.findViewById(R.id.next).performClick();
		run();
		assertEquals("Second track", text(R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		run();
		assertEquals("First track", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
	}

	@Test
	public void showsTrackInfo() throws Exception
	{
		contextMenu(1, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Polls up to 500 times at 10 ms, about five seconds at most; the latest dialog is fetched
		// each round because the info dialog replaces the context menu once the task is done.
		for (int i = 0; i < 500 && dialog.findViewById(R.id.title_text) == null; i++, dialog = ShadowDialog.getLatestDialog())
		{
			Thread.sleep(10);	// the info task reads the asset in the background
			run();
		}
		assertTrue(dialog.isShowing());
		assertEquals("Second track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The second track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void reopensWhileGettingTrackInfoAndThePlaylistIsBusy()
	{
		ShadowPausedAsyncTask.overrideExecutor(task -> { });	// the info task still runs when the screen goes
		contextMenu(1, R.string.audio_context_menu_track_info);
		// Marks the screen's playlist manager as loading while the screen is rebuilt.
		app.getSharedPreferences("com.brinomex.zike." + screen + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Bundle dialogs = new Bundle();	// what Activity keeps of its showDialog() dialogs, which Robolectric's shadow holds apart
		// The id listed in savedDialogIds must match the suffix of the "android:dialog_" key, or
		// Activity will not restore that dialog.
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// Same class and intent, restored from the state built above; the info dialog must be
		// showing again.
		controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
		activity = controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setsNotificationSoundAfterAskingForWriteSettings()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Write settings are refused at first, so choosing the notification sound must ask for
		// them.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button of the dialog that follows sends the user to the system's
		// write-settings screen, started for a result.
		run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);	// granted on the settings screen
		// Returning RESULT_OK lets the screen go on; run() then hands the ringtone intent to
		// SetRingtoneService, which sets the notification sound.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesPlayingAndChosenTrack()
	{
		row(0).performClick();
		run();
		shadowOf(activity).clickMenuItem(R.id.share);
		// The options menu shares the playing track.
		assertEquals("Listening to First track", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The context menu shares the chosen row, here the second track, though the first one is
		// playing.
		assertEquals("Listening to Second track", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void keepsShuffleAndRepeatModesInPreferences()
	{
		row(0).performClick();
		run();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		run();
		SharedPreferences prefs = app.getSharedPreferences("com.brinomex.zike.AudioActivity", Context.MODE_PRIVATE);
		// The modes are kept in the AudioActivity preferences under PLAYLIST_MODE and REPEAT_MODE,
		// and the repeat mode also reaches the service.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
	}

	@Test
	public void refreshExpandsAndSavesThePlaylist() throws Exception
	{
		shadowOf(activity).clickMenuItem(R.id.refresh);
		run();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Refresh must have expanded the playlist and saved it as screen + "_playlist.json".
		loader.load(app, screen + "_playlist.json");
		Playlist saved = loader.getPlaylist(app);
		// substring(5) drops the first five characters of the screen name, e.g. "Audio574678"
		// gives "574678".
		assertEquals(screen + "/playlist_1014689_794668_" + screen.substring(5), saved.id);
		assertEquals("Second track", saved.getItem(1).title);
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.recycler)).getChildCount());
	}

	private void writeSettings(int mode)
	{
		// Sets the write-settings app op for this app's uid and package, as the system's settings
		// screen would.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private View row(int position)
	{
		// Position is the child index among the rows the recycler has laid out.
		return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context-menu entry titled titleRes. */
	private void contextMenu(int position, int titleRes)
	{
		// The long press must be handled, and the dialog it shows is the context menu.
		assertTrue(row(position).performLongClick());
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		String title = activity.getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString()))
			{
				// Entries are matched by their text, so the menu's order does not matter.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				run();
				return;
			}
		throw new AssertionError("no context-menu entry " + title);
	}

	/** Runs the main looper and hands the services the activity started to them (Robolectric only records them). */
	private void run()
	{
		// The first idle lets pending UI work start its services; the idle after each intent lets
		// services started by that handler be picked up too, until none is left.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
		{
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				audio.get().onStartCommand(intent, 0, ++startId);
			else if (name.equals(SetRingtoneService.class.getName()))
				Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			else if (name.endsWith("_PlaylistManager"))
				handle(name, intent);
		}
	}

	/**
	 * onHandleIntent is protected and the manager class is known only by name, so it is looked up
	 * and made accessible by reflection, then run on a newly created instance.
	 */
	private static void handle(String name, Intent intent)
	{
		try
		{
			Class<? extends IntentService> manager = Class.forName(name).asSubclass(IntentService.class);
			Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(Robolectric.buildIntentService(manager, intent).create().get(), intent);
		}
		catch (ReflectiveOperationException e)
		{
			// Errors thrown inside the manager arrive wrapped in InvocationTargetException, a
			// ReflectiveOperationException, so they too fail the test here.
			throw new AssertionError(e);
		}
	}
}
