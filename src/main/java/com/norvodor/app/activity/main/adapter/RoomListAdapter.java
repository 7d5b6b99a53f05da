package com.norvodor.app.activity.main.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norvodor.app.R;
import com.norvodor.app.activity.main.chat.RoomViewHolder;
import com.norvodor.app.activity.main.chat.RoomViewHolder2;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.model.ChatRoom;

import java.util.ArrayList;

public class RoomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AdSize adSize;

    /**
     * Used only to construct ad views.
     */
    private final Activity activity;
    private ArrayList<ChatRoom> rooms;

    private RoomViewHolder2.OnRoomClickListener roomClickListener;
    private RoomViewHolder.OnRoomClickListener bestRoomClickListener;

    public RoomListAdapter(Activity activity, ArrayList<ChatRoom> rooms) {
        this.activity = activity;
        this.rooms = rooms;

        // Built here but never read; ad views take their size from AdSize.SMART_BANNER instead.
        this.adSize = new AdSize(AdSize.FULL_WIDTH, 80);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room, parent, false);
            // The listener is passed at creation, so setting a new one later does not reach
            // holders that already exist.
            holder = new RoomViewHolder2(view, roomClickListener);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_best_room, parent, false);
            holder = new RoomViewHolder(view, bestRoomClickListener);
        } else {
            // Each ad holder creates its own banner and requests an ad once; a recycled ad holder
            // keeps that ad because binding skips ad rows.
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    // Fires only when an ad interaction takes the user out of the app.
                    NMApplication.getInstance().trackAdmobEvent("RoomList_SMART_BANNER");
                }
            });
            adView.setAdUnitId(parent.getContext().getString(R.string.admob_banner_id_roomlist));
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adView.loadAd(adRequestBuilder.build());

            holder = new AdViewHolder(adView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the derived type, not on the holder's class; the casts hold because
        // onCreateViewHolder built the holder from the same getItemViewType result.
        switch (getItemViewType(position)) {
            case 0: {
                ChatRoom data = rooms.get(position);
                ((RoomViewHolder2) holder).bind(data, data.getViewRank());
                break;
            }
            case 2: {
                ChatRoom data = rooms.get(position);
                ((RoomViewHolder) holder).bind(data, data.getViewRank());
                break;
            }
            // Ad rows need no binding.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    // 0: room, 2: best room (first three rooms), 1: ad
    @Override
    public int getItemViewType(int position) {
        // Example: positions 0 to 2 with model type 0 give 2, position 5 with model type 0 gives
        // 0, and any nonzero model type gives 1 at every position, the first three included.
        int type = rooms.get(position).getVIEW_TYPE() == 0 ?
                (position < 3 ? 2 : 0) : 1;
        return type;
    }

    public void setRoomClickListener(RoomViewHolder2.OnRoomClickListener listener) {
        this.roomClickListener = listener;
    }

    public void setBestRoomClickListener(RoomViewHolder.OnRoomClickListener listener) {
        this.bestRoomClickListener = listener;
    }

    public void setRooms(ArrayList<ChatRoom> rooms) {
        // Replaces the list by reference and redraws all rows.
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    /**
     * Plain holder wrapping an AdView; it has no fields because ad rows are never rebound.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
