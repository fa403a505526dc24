/*
 * Backs a RecyclerView with a Playlist. getItemCount gives the playlist's size, or 0 while it is
 * null, and onCreateViewHolder inflates the row layout given to the constructor. onBindViewHolder
 * fills title and description and shows the playing icon only on the current item. setPlaylist
 * swaps the list and calls notifyDataSetChanged, so every row is rebound and the playing mark
 * refreshed. Taps and long presses go to the two listeners with the row's position.
 */
package com.brinomex.zike;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each, marking the current one; a tap plays, a long press opens the track's menu. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final ImageView playing;

		ViewHolder(View row)
		{
			super(row);
			// The row layout must contain row_title, row_description and row_playing; they are
			// looked up once per holder, not on each bind.
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			playing = (ImageView)row.findViewById(R.id.row_playing);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public TrackListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutResId)
	{
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position)
	{
		// Needs a non-null playlist; getItemCount gives 0 rows while it is null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE rather than GONE keeps the icon's space in rows that are not current.
		holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the position fixed at bind time; the listeners are called without a null
				// check, so both must be given.
				itemClickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		});
	}
}
