/*
 * Stand-in for the support library's LinearLayoutManager (not served here): a vertical list, with
 * the two calls the screens make.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if ((list == null) || (list.getChildCount() == 0)) {
			return (RecyclerView.NO_POSITION);
		}
		int first = list.getFirstVisiblePosition();
		// Treats a first row cut by the top padding as incomplete and assumes the next row is
		// whole; the support library measures this.
		return (list.getChildAt(0).getTop() < list.getPaddingTop()) ? first + 1 : first;
	}

	public void scrollToPosition(int position) {
		if (list != null) {
			list.setSelection(position);
		}
	}
}
