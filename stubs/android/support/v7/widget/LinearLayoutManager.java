// Stand-in for the support library's LinearLayoutManager: the RecyclerView stand-in lays every row out vertically.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
	public LinearLayoutManager(Context context)
	{
	}

	public void scrollToPosition(int position)
	{
		// Positions outside the attached rows are ignored, while the support library's manager
		// takes any adapter position.
		if (recyclerView != null && position >= 0 && position < recyclerView.getChildCount())
			recyclerView.requestChildRectangleOnScreen(recyclerView.getChildAt(position), new Rect(), true);
	}

	public int findFirstCompletelyVisibleItemPosition()
	{
		if (recyclerView == null)
			return RecyclerView.NO_POSITION;
		for (int i = 0; i < recyclerView.getChildCount(); i++)
		{
			View child = recyclerView.getChildAt(i);
			if (child.getTop() >= recyclerView.getScrollY() && child.getBottom() <= recyclerView.getScrollY() + recyclerView.getHeight())
				return i;
		}
		return RecyclerView.NO_POSITION;
	}
}
