// Stand-in for the support library's MenuItemCompat (obfuscated member names kept): b shows an
// indeterminate progress bar (the app's layout menu_progress) as the item's action view, a restores the item.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
	public static void a(MenuItem item)
	{
		item.setActionView(null);
	}

	public static void b(MenuItem item)
	{
		item.setActionView(com.brinomex.zike.R.layout.menu_progress);
	}
}
