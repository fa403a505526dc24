// Stand-in for the support library's RecyclerView: shows one row per adapter item, created and bound through
// the adapter's ViewHolders and laid out vertically; notifyDataSetChanged rebinds every row.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout
{
	public static final int NO_POSITION = -1;

	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	/**
	 * The layout manager is stored but never consulted, and rows always stack vertically in this
	 * stub, unlike the library, where it measures and places them.
	 */
	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter)
	{
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null)
			adapter.recyclerView = this;
		bindRows();
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	@SuppressWarnings("unchecked")
	void bindRows()
	{
		removeAllViews();
		if (adapter == null)
			return;
		// This stub creates and binds a holder for every item at once, unlike the library, which
		// binds only visible rows and reuses holders.
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			ViewHolder holder = adapter.onCreateViewHolder(this, 0);
			adapter.onBindViewHolder(holder, i);
			addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged()
		{
			if (recyclerView != null)
				recyclerView.bindRows();
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager
	{
		RecyclerView recyclerView;
	}
}
