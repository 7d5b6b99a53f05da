/*
 * Binds a titled, non-scrolling vertical list of MyHomeInfo entries into a view supplied by the
 * caller. Although the class extends RelativeLayout, the widgets it fills are looked up in that
 * passed view, not in this layout. Both constructors store the list, plus an optional title and
 * colour resource, and then call bindView, which wires the RecyclerView to the inner adapter. The
 * adapter draws each entry's title and icon in red when highlighted and grey otherwise, and tints
 * each row's background when a colour resource was given.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.model.MyHomeInfo;
import com.norvodor.app.util.UiUtil;

import java.util.ArrayList;

public class InfoListLayout extends RelativeLayout {

    private final Context context;

    private RecyclerView recyclerView;
    private ArrayList<MyHomeInfo> items = new ArrayList<>();
    private InfoAdapter adapter;
    private TextView titleView;
    private String title = null;
    /**
     * Colour resource ID for row backgrounds; 0 keeps the inflated row's own background.
     */
    private int titleColor = 0;

    public InfoListLayout(View view, Context context, ArrayList<MyHomeInfo> items) {
        super(context);
        this.context = context;
        // The list is held by reference and passed to the adapter as is, so changes the caller
        // makes appear after the next bindView.
        this.items = items;
        bindView(view);
    }

    public InfoListLayout(View view, Context context, ArrayList<MyHomeInfo> items, String title, int titleColor) {
        super(context);
        this.context = context;
        this.items = items;
        this.title = title;
        this.titleColor = titleColor;
        bindView(view);
    }

    /**
     * Can be called again with another view. The adapter is created once and reused; on later
     * calls it receives the current items and refreshes every row. A null title keeps whatever
     * text the layout already has.
     */
    public void bindView(View view) {

        titleView = (TextView) view.findViewById(R.id.view_item_info_tv_title);
        if (title != null) {
            titleView.setText(title);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.view_item_info_recycler_view);
        // With nested scrolling off, an enclosing scroll view moves the whole list; with focus
        // off, the list does not take focus.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);

        UiUtil.setupLinearLayout(context, recyclerView, LinearLayoutManager.VERTICAL, -1);
        if (adapter == null) {
            adapter = new InfoAdapter(context, items);
            recyclerView.setAdapter(adapter);
        } else adapter.setItems(items);
    }

    class InfoViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView iconView;

        InfoViewHolder(final View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.item_pitchers_league_info_tv_title);
            iconView = (TextView) itemView.findViewById(R.id.frag_pitchers_league_tv_info_ico);
        }
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {

        private final Context context;
        private ArrayList<MyHomeInfo> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        InfoAdapter(Context context, ArrayList<MyHomeInfo> items) {
            this.context = context;
            this.items = items;
        }

        public InfoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(context).inflate(R.layout.item_info, parent, false);
            // The tint is applied when a row is created, not when it is bound, so each recycled
            // row is tinted only once.
            if (titleColor != 0) {
                v.setBackgroundColor(ContextCompat.getColor(context, titleColor));
            }
            return new InfoViewHolder(v);
        }

        public void bindItemView(InfoViewHolder holder, int position) {

            String title = items.get(position).getTitle();
            boolean isHighLighted = items.get(position).getHighlight();

            holder.titleView.setText(title);

            // The title and icon share one colour, so the icon always matches its title.
            int colorResourceId = isHighLighted ? R.color.color_e50000 : R.color.color_6d6d6d;
            holder.titleView.setTextColor(ContextCompat.getColor(context, colorResourceId));
            holder.iconView.setTextColor(ContextCompat.getColor(context, colorResourceId));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(ArrayList<MyHomeInfo> items) {
            // Replaces the list reference and redraws every row, since no diff is computed.
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
