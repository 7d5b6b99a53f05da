package com.norvodor.app.activity.betting;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Scroll listener that asks for the next page once the last visible item comes within
 * visibleThreshold of the end; loading stays true from a request until the item count grows.
 */
public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {

    private int visibleThreshold = 1;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private int startingPage = 0;

    private final RecyclerView.LayoutManager layoutManager;

    public PagingScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Returns the largest entry, or 0 for an empty array; staggered grids report one last-visible
     * position per span, so the maximum is the true last item.
     */
    private int findMax(int[] dataset) {
        int max = 0;

        for (int index = 0; index < dataset.length; index++) {
            if (index == 0) {
                max = dataset[index];
                continue;
            }

            if (dataset[index] > max)
                max = dataset[index];
        }

        return max;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Total item count is read before the last visible position so both describe the same
        // scroll event.
        int totalItemCount = layoutManager.getItemCount();

        // Get lastVisibleItemPosition
        int lastVisibleItemPosition = 0;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions((int[]) null);
            lastVisibleItemPosition = findMax(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // If the total item count dropped, assume the list is invalidated
        // and should be reset back to the starting page
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) >= totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, recyclerView);
            loading = true;
        }
    }

    // Resets paging to the given starting page
    public void resetState(int startingPage) {
        this.startingPage = startingPage;
        this.currentPage = this.startingPage;
        this.previousTotal = 0;
        this.loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemCount, RecyclerView recyclerView);
}
