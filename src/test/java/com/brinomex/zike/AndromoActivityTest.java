/*
 * Robolectric test that drives AndromoActivity through a small subclass built like the audio
 * screens. The static dashboardType decides, through ActivityChecker, whether the parent is
 * reachable. The test expects the up arrow and a finishing home click for "material", and no up
 * arrow for "none".
 */
package com.brinomex.zike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
	/** A screen as the audio screens are: its layout, its title, a parent reached per dashboard type. */
	public static class Screen extends AndromoActivity
	{
		/**
		 * Static because Robolectric creates the activity itself, so the value must be set before
		 * each setupActivity call.
		 */
		static String dashboardType;
		private final ActivityChecker checker = new ActivityChecker();
		Object recycler;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio574678_activity_title);
			// Kept so the test can check that setContentView() inflated audio_main.
			recycler = findViewById(R.id.recycler);
		}

		@Override
		protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean isParentReachable()
		{
			return checker.isReachable(this, dashboardType);
		}

		@Override
		public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
			return null;
		}

		@Override
		protected String getActivityTypeForAnalytics()
		{
			return null;
		}

		@Override
		protected boolean isDetailActivity()
		{
			return false;
		}

		@Override
		protected boolean isToolbarEnabled()
		{
			return true;
		}
	}

	/**
	 * True when the action bar shows the home-as-up option.
	 */
	private static boolean homeAsUp(Screen screen)
	{
		return (screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void reachableParentGetsUpWhichFinishesTheScreen()
	{
		Screen.dashboardType = "material";
		Screen screen = Robolectric.setupActivity(Screen.class);

		assertNotNull(screen.recycler);
		assertEquals("Audio 574678", screen.getTitle().toString());
		assertTrue(homeAsUp(screen));
		// clickMenuItem returns true when the home item is handled, and that handling must finish
		// the screen.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());

		Screen.dashboardType = "none";
		assertFalse(homeAsUp(Robolectric.setupActivity(Screen.class)));
	}
}
