/*
 * Binds one chat-room participant row: profile picture, level icon, nickname, optional whisper
 * button and role badge. The constructor looks up the views once and wires the whisper button.
 * bind refills every view for the user the recycled row now shows and stores that user, whom the
 * button's click reports to the RoomActionListener given at construction.
 */
package com.norvodor.app.activity.main.chat;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.activity.main.chatroom.ChatRoomUserFragment;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.model.SocketUserModel;
import com.norvodor.app.util.FormatUtil;

public class ChatUserViewHolder extends RecyclerView.ViewHolder {

    private final ImageView profileImage;
    private final ImageView iconImage;
    private final TextView nickText;
    private final ImageView whisperButton;
    private final TextView groupText;
    private final ChatRoomUserFragment.RoomActionListener whisperListener;
    /**
     * Replaced on every bind, so a tap on a recycled row names the user now shown.
     */
    private SocketUserModel user;


    public ChatUserViewHolder(View v, ChatRoomUserFragment.RoomActionListener whisperListener) {
        super(v);
        this.whisperListener = whisperListener;

        this.profileImage = (ImageView) v.findViewById(R.id.roomchat_users_profile);
        this.iconImage = (ImageView) v.findViewById(R.id.roomchat_users_icon);
        this.nickText = (TextView) v.findViewById(R.id.roomchat_users_nick);
        this.whisperButton = (ImageView) v.findViewById(R.id.roomchat_users_btn_whisper);
        this.groupText = (TextView) v.findViewById(R.id.group);
        // Reads user at click time, so it relies on bind having run first.
        this.whisperButton.setOnClickListener(view -> this.whisperListener.onWhisperRequested(user.getUserid(), user.getUsername()));
    }

    public void bind(SocketUserModel data, boolean showWhisper) {
        this.user = data;
        String profileImgUrl = data.getProfile_img();

        // The placeholder goes in first so a recycled row never shows the previous user's picture
        // while loading.
        this.profileImage.setImageResource(R.drawable.profile_img);
        // The base URL is joined directly to the face icon value; exp_level_00 is the fallback.
        String iconUrl = AppConfig.getLevelImageBaseUrl() + data.getFace_icon();
        // A blank address loads the bundled placeholder without a network request.
        if (FormatUtil.isBlank(profileImgUrl)) {
            AppConfig.loadResourceImage(itemView.getContext(), this.profileImage, R.drawable.profile_img);
        } else {
            AppConfig.loadImage(itemView.getContext(), this.profileImage, profileImgUrl, AppState.ImageSize.SMALL, R.drawable.profile_img, null, false, true);
        }
        AppConfig.loadImage(itemView.getContext(), this.iconImage, iconUrl, AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false);
        this.nickText.setText(data.getUsername());
        // Shown only when the caller allows it and allow_whisper is exactly "Y", case-sensitive;
        // otherwise it is GONE and takes no space.
        if (showWhisper) {
            if (data.getAllow_whisper().equals("Y")) {
                this.whisperButton.setVisibility(View.VISIBLE);
            } else {
                this.whisperButton.setVisibility(View.GONE);
            }

        } else {
            this.whisperButton.setVisibility(View.GONE);
        }

        // MANAGER gets a blue badge and OPER a red one; any other group hides the badge, which
        // also clears a badge left on a recycled row.
        if (FormatUtil.isSameString(data.getUser_group(), "MANAGER")) {
            this.groupText.setVisibility(View.VISIBLE);
            this.groupText.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.named_blue));
            this.groupText.setText(itemView.getContext().getString(R.string.room_chat_profile_manager));
        } else if (FormatUtil.isSameString(data.getUser_group(), "OPER")) {
            this.groupText.setVisibility(View.VISIBLE);
            this.groupText.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.named_red));
            this.groupText.setText(itemView.getContext().getString(R.string.room_chat_profile_oper));
        } else {
            this.groupText.setVisibility(View.GONE);
        }
    }
}
