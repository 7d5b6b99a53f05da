/*
 * Fills one row of a ranked chat-room list and turns row taps into room selections. The
 * constructor caches the row views, reads the full and free labels once, and installs a throttled
 * click handler. bind then writes rank, rank movement, picture, entry cost, category icon, title,
 * topic, grade icon, opener, age and occupancy for the room. It also records the room and position
 * that the click handler hands to OnRoomClickListener.
 */
package com.norvodor.app.activity.main.chat;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.TextUtil;
import com.norvodor.app.util.UiUtil;

public class RoomViewHolder2 extends RecyclerView.ViewHolder {

    private TextView rankNumberText = null;
    private TextView prevRankText = null;
    private LinearLayout infoLayout = null;
    private ImageView profileImage = null;
    private TextView pointText = null;
    private TextView titleText = null;
    private TextView topicText = null;
    private TextView openerNameText = null;
    private TextView openTimeText = null;
    private TextView currentUserText = null;
    private ImageView levelIcon = null;

    /**
     * Written by bind and read by the click handler, so a tap reports the room last bound to this
     * row.
     */
    int position;
    ChatRoom room;

    private int pendingCount = 0;
    private ImageView privateIcon;
    /**
     * Label strings are read once per holder rather than on every bind.
     */
    private String fullText, freeText;

    public RoomViewHolder2(View view, final OnRoomClickListener listener) {
        super(view);

        this.fullText = view.getContext().getString(R.string.label_full);
        this.freeText = view.getContext().getString(R.string.label_free);

        // With a null listener no click handler is set, so the row does not respond to taps.
        if (listener != null) {
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    listener.onRoomClick(room, position);
                }
            });
        }
        this.privateIcon = (ImageView) view.findViewById(R.id.room_profile_image_private);
        this.rankNumberText = (TextView) view.findViewById(R.id.room_rank_number_text_view);
        this.prevRankText = (TextView) view.findViewById(R.id.room_rank_prev_text_view);
        this.infoLayout = (LinearLayout) view.findViewById(R.id.room_info_layout_view);
        this.profileImage = (ImageView) view.findViewById(R.id.room_profile_image_view);
        this.pointText = (TextView) view.findViewById(R.id.room_point_text_view);
        this.titleText = (TextView) view.findViewById(R.id.room_title_text_view);
        this.topicText = (TextView) view.findViewById(R.id.room_topic_text_view);
        this.openerNameText = (TextView) view.findViewById(R.id.room_opener_name_text_view);
        this.openTimeText = (TextView) view.findViewById(R.id.room_open_time_text_view);
        this.currentUserText = (TextView) view.findViewById(R.id.room_current_user_text_view);
        this.levelIcon = (ImageView) view.findViewById(R.id.icon_level);
    }

    public void bind(ChatRoom data, int position) {
        // The shown rank comes from the list position, so position 0 shows "1", independent of the
        // room's own rank value, which feeds only the change indicator below.
        int rank = position + 1;

        this.prevRankText.setVisibility(View.VISIBLE);
        this.infoLayout.setVisibility(View.VISIBLE);

        if (data.getPrivate()) {
            this.privateIcon.setVisibility(View.VISIBLE);
        } else {
            this.privateIcon.setVisibility(View.GONE);
        }

        this.position = position;
        this.room = data;
        String rankChange = "";
        this.rankNumberText.setText(String.valueOf(rank));

        int currentRank = data.getRank();
        int prevRank = data.getPreRank();

        // A smaller rank number is a rise: prev 5 and current 2 gives "3" with the rank_up icon;
        // current 7 after prev 4 gives "3" with rank_down; equal ranks keep rankChange empty and
        // show only rank_same.
        if (currentRank < prevRank) {
            rankChange = String.valueOf(prevRank - currentRank);
            this.prevRankText.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.rank_up, null), null, null, null);
            this.prevRankText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_ff5252));
        } else if (currentRank > prevRank) {
            rankChange = String.valueOf(currentRank - prevRank);
            this.prevRankText
                    .setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.rank_down,
                                    null), null, null, null);
            this.prevRankText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_2070f8));
        } else {
            this.prevRankText
                    .setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.rank_same,
                                    null), null, null, null);
        }
        this.prevRankText.setText(rankChange);

        // Reset to the placeholder so a recycled row drops the previous room's picture; a new
        // image loads only when the room reports one and the path is not blank, cropped to a
        // circle using Glide's bitmap pool.
        this.profileImage.setImageResource(R.drawable.profile_img);
        if (data.getHasProfileImage() && !FormatUtil.isBlank(data.getProfileImagePath())) {
            AppConfig.loadImage(itemView.getContext(), this.profileImage,
                    data.getProfileImagePath(), AppState.ImageSize.SMALL, R.drawable.profile_img, new jp.wasabeef.glide.transformations.CropCircleTransformation(
                            com.bumptech.glide.Glide.get(itemView.getContext()).getBitmapPool()), false, true);
        }

        // Free rooms show the free label; otherwise the join point number, e.g. "500".
        if (data.getFree()) {
            this.pointText.setText(this.freeText);
        } else {
            this.pointText.setText(String.valueOf(data.getJoinPoint()));
        }
        this.pointText.setVisibility(View.VISIBLE);


        String category = data.getCategory();
        // resId starts at 0 and the title's left drawable is cleared first, so an empty category
        // or one outside the four listed leaves no stale icon from a recycled row; matching
        // ignores case, so "video" counts as VIDEO.
        int resId = 0;
        this.titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtil.isEmpty(category)) {
            if (category.equalsIgnoreCase("VIDEO")) {
                resId = R.drawable.chat_icon_video;
            } else if (category.equalsIgnoreCase("LADDER")) {
                resId = R.drawable.chat_icon_ladder;
            } else if (category.equalsIgnoreCase("RACING")) {
                resId = R.drawable.chat_icon_snail;
            } else if (category.equalsIgnoreCase("DARIDARI")) {
                resId = R.drawable.chat_icon_daridari;
            }
            if (resId > 0) {
                this.titleText.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(itemView.getContext().getResources(), resId,
                        null), null, null, null);
            }
        }
        this.titleText.setText(data.getTitle());
        this.topicText.setVisibility(View.VISIBLE);
        this.topicText.setText(data.getSubtitle());
        AppConfig.setUserGradeIcon(data, this.levelIcon, itemView.getContext());

        this.openerNameText.setVisibility(View.VISIBLE);
        this.openerNameText.setText(data.getUserNick());
        this.openTimeText.setText(FormatUtil.toRelativeTime(data.getCreatedDateTime()));
        this.openTimeText.setVisibility(View.VISIBLE);
        // Built as current/max, e.g. "3/10"; a full room shows the full label in red instead, and
        // the color is set in both branches so a recycled row never keeps the other one.
        String currentText = data.getCurrentUserCount() + "/" + data.getMaxUserCount();
        this.currentUserText.setVisibility(View.VISIBLE);
        if (data.getFull()) {
            this.currentUserText.setText(this.fullText);
            this.currentUserText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.named_red));
        } else {
            this.currentUserText.setText(currentText);
            this.currentUserText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.named_darkgray));
        }
    }

    /**
     * Receives the room and position captured by the last bind.
     */
    public interface OnRoomClickListener {
        void onRoomClick(ChatRoom room, int position);
    }


    /**
     * Drops taps that come too soon after an earlier call, so a quick double tap does not open a
     * room twice.
     */
    abstract class ThrottledClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tap passes only when the value this helper reports exceeds 600; a value of 600
            // or less drops it.
            long elapsedSinceLastClick = UiUtil.elapsedSinceLastCall();

            if (elapsedSinceLastClick > 600) {
                onThrottledClick(v);
            }
        }

        public abstract void onThrottledClick(View v);
    }
}
