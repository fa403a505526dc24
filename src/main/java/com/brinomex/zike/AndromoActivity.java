package com.brinomex.zike;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the audio screens: lays the screen out, titles it and leads Up back to the launcher. */
public abstract class AndromoActivity extends Activity
{
	/** Tells whether a screen's parent (the launcher) can be reached with Up. */
	public static class ActivityChecker
	{
		private Boolean reachable;

		public boolean isReachable(Activity activity, String dashboardType)
		{
			if (reachable == null)	reachable = !"none".equals(dashboardType);
			return reachable;
		}
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected void onToolbarSwatchReady(int toolbarColor, int itemsColor)
	{
	}

	/** Sets the screen's layout; called from onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	public void onDelayedAdLoad()
	{
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this);
		setContentView();

		ActionBar actionBar = getActionBar();
		if ((actionBar != null) && isParentReachable())	actionBar.setDisplayHomeAsUpEnabled(true);
	}

	void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
