package com.norvodor.app.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView for the fireworks betting list, which scrolls smoothly to a user's row when that
 * user cashes out.
 */
public class ScrollCustomRecyclerView extends RecyclerView {

    /**
     * Adds no behaviour of its own; only the layout-inflation constructor is given.
     */
    public ScrollCustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
