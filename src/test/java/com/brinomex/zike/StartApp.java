/*
 * Prints what each screen shows instead of asserting anything, walking the decor view of each
 * activity. With no screen property set it stops after printing the launcher; otherwise it clicks
 * the launcher row whose class name equals the property and builds the activity that click starts.
 */
package com.brinomex.zike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric (the host's part): the launcher is created, then the screen named by the
 * property "screen" (e.g. -Dscreen=Audio574678) is opened from it, and the texts on screen are printed.
 * The host's part: MediaPlayer gets a media-info provider, and binding to AudioService reaches a real one.
 * Run: mvn -B test -Dtest=StartApp -Dscreen=Audio574678
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Application app = RuntimeEnvironment.getApplication();
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService from any screen reaches this created instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent("com.brinomex.zike.audio.action.START", null, app, AudioService.class)));
		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		print(activity);
		String screen = System.getProperty("screen");
		// With no screen, only the launcher's texts are printed.
		if (screen == null || screen.isEmpty())
			return;
		ListView list = activity.findViewById(android.R.id.list);
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		// The launcher row's position is the name's index in the same array the launcher lists.
		int position = java.util.Arrays.asList(classes).indexOf(screen);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity opened = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		// Runs the work the new screen posted, such as its service connection, before its texts
		// are printed.
		shadowOf(Looper.getMainLooper()).idle();
		print(opened);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent)
	{
		try
		{
			// The cast is not checked here; a class that is not an Activity fails only when it is
			// built.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity activity)
	{
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view)
	{
		// Only TextViews that are shown and have text are printed.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		// Depth-first in child order, so texts print in view-tree order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
