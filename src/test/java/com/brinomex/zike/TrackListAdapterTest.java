/*
 * Checks that TrackListAdapter shows a playlist's rows, marks the current track and passes taps
 * and long presses to its callbacks. setUp inflates audio_main in a Robolectric activity and
 * builds a two-track playlist from resource arrays; adapter() attaches a new adapter whose
 * callbacks log positions into clicks and menus. The row helpers treat child index as position,
 * which holds while all rows are attached in order.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest
{
	private Activity activity;
	private RecyclerView recycler;
	private Playlist playlist;
	private final List<Integer> clicks = new ArrayList<>();
	private final List<Integer> menus = new ArrayList<>();
	private ContextMenu lastMenu;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(R.layout.audio_main);
		recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		playlist = new Playlist.PlaylistExpander(activity).fromResources(activity,
				R.array.Audio574678_track_files, R.array.Audio574678_track_titles,
				R.array.Audio574678_track_descriptions, R.array.Audio574678_track_types).build();
	}

	private TrackListAdapter adapter(Playlist p)
	{
		// The long-press callback adds one item with group 6 and the row position as item id, so
		// the test can tell which row opened the menu.
		TrackListAdapter adapter = new TrackListAdapter(activity, position -> clicks.add(position), (menu, position) ->
		{
			lastMenu = menu;
			menus.add(position);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}, p, R.layout.audio_list_row_audio574678);
		recycler.setAdapter(adapter);
		return adapter;
	}

	private String text(int row, int id)
	{
		return ((TextView)recycler.getChildAt(row).findViewById(id)).getText().toString();
	}

	private int playing(int row)
	{
		// row_playing is VISIBLE only on the playlist's current track.
		return recycler.getChildAt(row).findViewById(R.id.row_playing).getVisibility();
	}

	@Test
	public void rowsShowThePlaylistAndPassTapsAndLongPressesOn()
	{
		TrackListAdapter adapter = adapter(playlist);

		assertEquals(2, recycler.getChildCount());
		assertEquals("Second track", text(1, R.id.row_title));
		assertEquals("The second track", text(1, R.id.row_description));
		// A freshly built playlist has its first track current.
		assertEquals(View.VISIBLE, playing(0));
		assertEquals(View.INVISIBLE, playing(1));
		assertEquals("Second track", adapter.getItem(1).title);
		// A position past the end gives null.
		assertNull(adapter.getItem(2));

		recycler.getChildAt(1).performClick();
		assertEquals(List.of(1), clicks);

		assertTrue(recycler.getChildAt(1).performLongClick());
		assertEquals(List.of(1), menus);
		assertEquals(1, lastMenu.size());
		assertEquals(1, lastMenu.getItem(0).getItemId());
		assertEquals(6, lastMenu.getItem(0).getGroupId());

		// Rows are checked after setPlaylist, which rebinds them to the moved index.
		playlist.setCurrentIndex(1);
		adapter.setPlaylist(playlist);
		assertEquals(View.INVISIBLE, playing(0));
		assertEquals(View.VISIBLE, playing(1));
	}

	@Test
	public void noPlaylistShowsNoRowsUntilOneIsSet()
	{
		// A null playlist is allowed and counts as zero rows.
		TrackListAdapter adapter = adapter(null);

		assertEquals(0, adapter.getItemCount());
		assertEquals(0, recycler.getChildCount());
		assertNull(adapter.getItem(0));

		adapter.setPlaylist(playlist);
		assertEquals(2, recycler.getChildCount());
		assertEquals("First track", text(0, R.id.row_title));

		// Setting null again clears the shown rows.
		adapter.setPlaylist(null);
		assertEquals(0, recycler.getChildCount());
	}
}
