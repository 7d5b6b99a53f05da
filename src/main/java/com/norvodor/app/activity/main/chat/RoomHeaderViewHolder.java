/*
 * Fills the chat room header with the current user's profile image, level icon and nickname, plus
 * the room's subtitle, creation time, member count and totals. It also exposes two radio groups
 * for the whisper and join-display settings. Each setting is a "Y" or "N" string; changing a group
 * writes the new value into the room's user setting, stores it with AppSettings and reports it to
 * the RoomActionListener. Whisper changes go through onUserClicked and join changes through
 * onMenuRequested. The check listeners read the room field, so bind must have run before either
 * group changes.
 */
package com.norvodor.app.activity.main.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.activity.main.chatroom.ChatRoomUserFragment;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;

// 채팅방 헤더 ViewHolder
public class RoomHeaderViewHolder extends RecyclerView.ViewHolder {
    private final ChatRoomUserFragment.RoomActionListener listener;

    private final ImageView profileImage;
    private final ImageView iconImage;

    private final TextView nickText;
    private final TextView todayText;
    private final TextView timeText;
    private final TextView userCountText;
    private final TextView pointText;
    private final TextView recomText;

    private final RadioGroup whisperGroup;
    private final RadioButton whisperOn;
    private final RadioButton whisperOff;
    private final RadioGroup ellipsizeGroup;
    private final RadioButton ellipsizeOn;
    private final RadioButton ellipsizeOff;
    private final String offText;

    /**
     * Set by bind and read by both radio listeners.
     */
    private ChatRoom room;

    public RoomHeaderViewHolder(View view, ChatRoomUserFragment.RoomActionListener listener) {
        super(view);

        this.listener = listener;
        offText = view.getContext().getString(R.string.room_join_display_user_off);
        profileImage = (ImageView) view.findViewById(R.id.roomchat_users_profile);
        iconImage = (ImageView) view.findViewById(R.id.roomchat_users_icon);
        nickText = (TextView) view.findViewById(R.id.roomchat_users_nick);
        todayText = (TextView) view.findViewById(R.id.roomchat_header_today);
        timeText = (TextView) view.findViewById(R.id.roomchat_header_time);
        userCountText = (TextView) view.findViewById(R.id.roomchat_header_user);
        pointText = (TextView) view.findViewById(R.id.roomchat_header_point);
        recomText = (TextView) view.findViewById(R.id.roomchat_header_recom);

        whisperGroup = (RadioGroup) view.findViewById(R.id.roomchat_header_whisper_radio);
        whisperOn = (RadioButton) view.findViewById(R.id.roomchat_header_whisper_on);
        whisperOff = (RadioButton) view.findViewById(R.id.roomchat_header_whisper_off);

        ellipsizeGroup = (RadioGroup) view.findViewById(R.id.roomchat_header_ellipsize_radio);
        ellipsizeOn = (RadioButton) view.findViewById(R.id.roomchat_header_ellipsize_on);
        ellipsizeOff = (RadioButton) view.findViewById(R.id.roomchat_header_ellipsize_off);

        // The "Y"/"N" value comes from which button is checked: the on button yields "Y", anything
        // else "N".
        ellipsizeGroup.setOnCheckedChangeListener((radioGroup, checkId) -> {
            RadioButton rb = (RadioButton) radioGroup.findViewById(checkId);

            if (rb.isChecked()) {
                String isJoinOn = "N";

                if (checkId == ellipsizeOn.getId()) {
                    isJoinOn = "Y";
                }

                // Unlike the whisper group, this runs on every checked change without comparing
                // against the stored value.
                room.getUserSetting().setAllowJoin(isJoinOn);
                AppSettings.setChatSettingJoin(isJoinOn);

                listener.onMenuRequested(isJoinOn);
            }
        });

        whisperGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
            if (rb.isChecked()) {
                String isWhisperOn = "N";
                if (checkedId == whisperOn.getId()) {
                    isWhisperOn = "Y";
                }

                // A value is written and reported only when it differs from the stored one, so
                // selecting the button that already matches the setting does nothing further.
                if (!room.getUserSetting().getAllowWhisper().equals(isWhisperOn)) {
                    room.getUserSetting().setAllowWhisper(isWhisperOn);
                    AppSettings.setChatSettingWhisper(isWhisperOn);

                    listener.onUserClicked(isWhisperOn);
                }
            }
        });
    }

    public void bind(ChatRoom room, User myUserInfo) {
        this.room = room;

        // A blank path shows the default image directly instead of requesting a load.
        if (!FormatUtil.isBlank(myUserInfo.getProfileImagePath())) {
            AppConfig.loadImage(
                    itemView.getContext(),
                    profileImage,
                    myUserInfo.getProfileImagePath(),
                    AppState.ImageSize.SMALL,
                    R.drawable.profile_img,
                    null,
                    false,
                    true);
        } else {
            profileImage.setImageResource(R.drawable.profile_img);
        }

        // The level icon URL is the base URL plus the user's face icon value, with exp_level_00 as
        // the placeholder.
        String myLevelImageUrl = AppConfig.getLevelImageBaseUrl() + myUserInfo.getFace_icon();
        AppConfig.loadImage(
                itemView.getContext(),
                iconImage,
                myLevelImageUrl,
                AppState.ImageSize.SMALL,
                R.drawable.exp_level_00,
                null,
                false,
                false);

        nickText.setText(myUserInfo.getNick());
        todayText.setText(this.room.getSubtitle());
        timeText.setText(FormatUtil.toSpaceSeparated(this.room.getCreatedDateTime()));
        userCountText.setText(String.valueOf(this.room.getJoinUserCount()));

        pointText.setText(String.valueOf(this.room.getPointSum()));
        recomText.setText(String.valueOf(this.room.getRecomSum()));

        // Checking is skipped when the matching button is already checked. When it is not, the
        // check fires the whisper listener, which sees a value equal to the stored one and does
        // nothing else.
        if (this.room.getUserSetting().getAllowWhisper().equals("Y")) {
            if (whisperGroup.getCheckedRadioButtonId() != whisperOn.getId()) {
                whisperGroup.check(whisperOn.getId());
            }
        } else {
            if (whisperGroup.getCheckedRadioButtonId() != whisperOff.getId()) {
                whisperGroup.check(whisperOff.getId());
            }
        }

        // These calls are not guarded. RadioGroup.check does nothing when the button is already
        // checked, but a change in selection fires the join listener above, which writes the same
        // value back and calls onMenuRequested.
        if (this.room.getUserSetting().getAllowJoin().equals("Y")) {
            ellipsizeGroup.check(ellipsizeOn.getId());
        } else {
            ellipsizeGroup.check(ellipsizeOff.getId());
        }
    }
}
