/*
 * Binds one row of the chat room list: lock icon, displayed rank and rank change, profile
 * thumbnail, entry point, category icon, title and nickname weights, and occupancy. Holders are
 * recycled, so bind resets each view it styles before applying the current room. The constructor
 * attaches the click handler once, and that handler reads the room and position fields, which bind
 * overwrites each time. A click therefore reports the most recently bound room with its zero-based
 * position.
 */
package com.norvodor.app.activity.main.chat;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.TextUtil;

/*
 * 채팅방 리스트 ViewHolder
 */
public class RoomViewHolder extends RecyclerView.ViewHolder {
    //----------------------------------------------------------------------------------------------
    // - Definition
    //----------------------------------------------------------------------------------------------
    /*
     * 채팅방 리스트 아이템 클릭 리스너
     */
    public interface OnRoomClickListener {
        /**
         * Receives the bound room and its zero-based adapter position.
         */
        void onRoomClick(ChatRoom info, int position);
    }

    //----------------------------------------------------------------------------------------------
    // - Variable
    //----------------------------------------------------------------------------------------------
    private ChatRoom room;
    private int position;

    private RelativeLayout itemContainer;

    private TextView rankText;          // 현재 순위
    private TextView rankUpText;        // 이전 대비 순위 등락
    private TextView titleText;         // 채팅방 타이틀
    private TextView subTitleText;      // 채팅방 서브타이틀
    private TextView nickText;          // 유저 닉네임
    private TextView dateText;          // 생성 일자
    private TextView countText;         // 참여 인원
    private TextView pointText;         // 입장 포인트

    private ImageView thumbnailImage;   // 프로필 이미지
    private ImageView levelIcon;        // 레벨 이미지
    private ImageView lockImage;        // 비공개 방 이미지

    private FrameLayout dividerLayout;

    //----------------------------------------------------------------------------------------------
    // - Implementation
    //----------------------------------------------------------------------------------------------
    public RoomViewHolder(View itemView, OnRoomClickListener listener) {
        super(itemView);

        findViews(itemView);
        // With a null listener, no click handler is attached to the row.
        if (listener != null) {
            itemContainer.setOnClickListener(view -> listener.onRoomClick(room, position));
        }
    }

    private void findViews(View itemView) {
        rankText = (TextView) itemView.findViewById(R.id.txt_rank);
        titleText = (TextView) itemView.findViewById(R.id.txt_title);
        subTitleText = (TextView) itemView.findViewById(R.id.txt_sub_title);
        nickText = (TextView) itemView.findViewById(R.id.txt_nick);
        dateText = (TextView) itemView.findViewById(R.id.txt_date);
        countText = (TextView) itemView.findViewById(R.id.txt_count);
        rankUpText = (TextView) itemView.findViewById(R.id.txt_rank_up);
        pointText = (TextView) itemView.findViewById(R.id.txt_point);
        thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnail);
        levelIcon = (ImageView) itemView.findViewById(R.id.icon_level);
        lockImage = (ImageView) itemView.findViewById(R.id.thumbnail_lock);
        itemContainer = (RelativeLayout) itemView.findViewById(R.id.item_container);
        dividerLayout = (FrameLayout) itemView.findViewById(R.id.divider);
    }

    public void bind(ChatRoom room, int position) {
        this.room = room;
        // The field keeps the zero-based position passed to the click listener. The parameter
        // becomes the one-based rank used for display and styling below, so position 0 becomes
        // rank 1.
        this.position = position;
        position += 1;

        if (room.getPrivate()) {
            lockImage.setVisibility(View.VISIBLE);
        } else {
            lockImage.setVisibility(View.GONE);
        }

        // Only the first row shows the divider.
        if (position == 1) {
            dividerLayout.setVisibility(View.VISIBLE);
        } else {
            dividerLayout.setVisibility(View.GONE);
        }

        rankText.setText(String.valueOf(position));
        int diffValue = 0;
        // A smaller rank number is a higher place. For example, preRank 5 and rank 2 give
        // diffValue 3 with the up icon, while rank 4 after preRank 1 gives 3 with the down icon.
        if (room.getRank() < room.getPreRank()) {
            // 순위 UP
            diffValue = room.getPreRank() - room.getRank();
            Drawable img =
                    ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.rank_up, null);
            rankUpText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            rankUpText.setTextColor(
                    ContextCompat.getColor(
                            itemView.getContext(),
                            R.color.color_ff5252));
        } else if (room.getRank() > room.getPreRank()) {
            // 순위 DOWN
            diffValue = room.getRank() - room.getPreRank();
            Drawable img =
                    ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.rank_down, null);
            rankUpText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            rankUpText.setTextColor(
                    ContextCompat.getColor(
                            itemView.getContext(),
                            R.color.color_2070f8));
        } else {
            // The text color is not set in this case, but diffValue stays 0, so the text is hidden
            // below.
            Drawable img =
                    ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.rank_same, null);
            rankUpText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }

        if (diffValue == 0) {
            rankUpText.setVisibility(View.GONE);
        } else {
            rankUpText.setVisibility(View.VISIBLE);
        }
        rankUpText.setText(String.valueOf(diffValue));

        // 프로필 이미지 설정
        thumbnailImage.setImageResource(R.drawable.profile_img);
        // The default image is set just above so a recycled row does not keep the previous room's
        // picture. A load is requested only when the room has a profile image with a non-blank
        // path.
        if (room.getHasProfileImage() && !FormatUtil.isBlank(room.getProfileImagePath())) {
            AppConfig.loadImage(
                    itemView.getContext(),
                    thumbnailImage,
                    room.getProfileImagePath(),
                    AppState.ImageSize.MIDDLE,
                    R.drawable.profile_img,
                    null,
                    true,
                    true);
        }

        // Free rooms show "FREE" instead of the entry point value.
        if (room.getFree()) {
            pointText.setText("FREE");
        } else {
            pointText.setText(String.valueOf(room.getJoinPoint()));
        }

        String category = room.getCategory();
        // Any category icon left from a previous room is cleared first. The category is matched
        // case-insensitively, and an unknown category leaves drawableRes at 0, so no icon is set.
        titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtil.isEmpty(category)) {
            int drawableRes = 0;
            if (category.equalsIgnoreCase("VIDEO")) {
                drawableRes = R.drawable.chat_icon_video;
            } else if (category.equalsIgnoreCase("LADDER")) {
                drawableRes = R.drawable.chat_icon_ladder;
            } else if (category.equalsIgnoreCase("RACING")) {
                drawableRes = R.drawable.chat_icon_snail;
            } else if (category.equalsIgnoreCase("DARIDARI")) {
                drawableRes = R.drawable.chat_icon_daridari;
            }

            if (drawableRes > 0) {
                Drawable img = ResourcesCompat.getDrawable(itemView.getContext().getResources(), drawableRes, null);
                titleText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            }
        }

        // 유저 레벨 아이콘 설정
        AppConfig.setUserGradeIcon(room, levelIcon, itemView.getContext());

        // Uses the one-based rank. Rank 1 gets a bold title and nickname, ranks 2 and 3 a bold
        // title only, and all others normal weight. Both typefaces are set on every bind so
        // recycled rows do not keep an earlier weight.
        switch (position) {
            case 1:
                titleText.setTypeface(null, Typeface.BOLD);
                nickText.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
            case 3:
                titleText.setTypeface(null, Typeface.BOLD);
                nickText.setTypeface(null, Typeface.NORMAL);
                break;
            default:
                titleText.setTypeface(null, Typeface.NORMAL);
                nickText.setTypeface(null, Typeface.NORMAL);
                break;
        }

        // The title size is set to 14 dp on every bind.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);


        titleText.setText(room.getTitle());
        subTitleText.setText(room.getSubtitle());
        nickText.setText(room.getUserNick());
        dateText.setText(FormatUtil.toRelativeTime(room.getCreatedDateTime()));
        // Occupancy reads as current over maximum, for example "3/10". A full room shows "FULL" in
        // a different color instead, and the color is set in both cases because recycled rows
        // would otherwise keep the last one.
        String roomUserCount = room.getCurrentUserCount() + "/" + room.getMaxUserCount();
        if (room.getFull()) {
            countText.setText("FULL");
            countText.setTextColor(
                    ContextCompat.getColor(
                            itemView.getContext(),
                            R.color.community_nickName_red));
        } else {
            countText.setText(roomUserCount);
            countText.setTextColor(
                    ContextCompat.getColor(
                            itemView.getContext(),
                            R.color.named_darkgray));
        }
    }
}
