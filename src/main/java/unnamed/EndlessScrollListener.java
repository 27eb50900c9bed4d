package unnamed;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled near its end, then waits until the list has grown
 * before calling it again, so an empty page ends the loading.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** How many rows before the end a load starts. */
    private static final int THRESHOLD = 5;
    /** List size when onLoadMore was last called. */
    private int loadedAt = 0;

    public abstract void onLoadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Rows removed from the list lower the mark, so only new rows trigger the next load.
        if (totalItemCount < loadedAt) {
            loadedAt = totalItemCount;
        }
        if (totalItemCount > loadedAt && firstVisibleItem + visibleItemCount + THRESHOLD >= totalItemCount) {
            loadedAt = totalItemCount;
            onLoadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
