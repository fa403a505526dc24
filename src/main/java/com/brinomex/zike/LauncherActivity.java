/*
 * The titles are built in the same order as the class names, so a tapped row's position indexes
 * both arrays.
 */
package com.brinomex.zike;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's home screen: lists the audio screens of R.array.activity_000_classes by title and opens the one tapped. */
public class LauncherActivity extends ListActivity
{
	private String[] classes;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++)
			titles[i] = getString(getResources().getIdentifier(classes[i] + "_activity_title", "string", getPackageName()));
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The array holds simple names of classes in this package, and they are joined to the
		// package name to make the component.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
	}
}
