/*
 * Renders one chat list entry from a ChatModel, either as a user message built from an HTML format
 * string or as a notice shown in a separate background-colored view. The constructor looks up the
 * child views once and forwards any tap on the row to the supplied listener. bind is then called
 * for each model as the holder is recycled, so each branch sets the visibility of the views it
 * uses and hides the others. User-supplied names and text pass through htmlEncode before they are
 * put into the format resources and parsed with UiUtil.fromHtmlCompat.
 */
package com.norvodor.app.activity.main.chat;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.UiUtil;

/*
 * 채팅 메시지 ViewHolder
 */
public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
    //----------------------------------------------------------------------------------------------
    // - Variable
    //----------------------------------------------------------------------------------------------
    private final TextView usernameText;
    private final ImageView emoticonImage;
    private final ImageView faceIcon;

    private TextView messageText = null;
    private TextView coloredText = null;

    private final boolean showFaceIcon;

    /**
     * Receives every row tap; when null, taps are ignored.
     */
    private final AdapterView.OnItemClickListener itemClickListener;

    //----------------------------------------------------------------------------------------------
    // - Implementation
    //----------------------------------------------------------------------------------------------
    public ChatMessageViewHolder(View itemView,
                                 AdapterView.OnItemClickListener itemClickListener,
                                 boolean showFaceIcon) {
        super(itemView);

        this.showFaceIcon = showFaceIcon;
        this.itemClickListener = itemClickListener;

        // The callback gets a null parent and view and zero for position and id, so the listener
        // cannot tell from its arguments which row was tapped.
        itemView.setOnClickListener(view -> {
            if (this.itemClickListener != null) {
                this.itemClickListener.onItemClick(null, null, 0, 0);
            }
        });

        usernameText = (TextView) itemView.findViewById(R.id.chat_username);
        emoticonImage = (ImageView) itemView.findViewById(R.id.chat_image_view);

        messageText = (TextView) itemView.findViewById(R.id.chat_text_view);
        coloredText = (TextView) itemView.findViewById(R.id.chat_colored_text_view);
        faceIcon = (ImageView) itemView.findViewById(R.id.chat_icon);
    }

    public void bind(ChatModel model) {
        // Holders are reused, so an emoticon shown by a previous bind is hidden here first. The
        // username view is only made visible together with the emoticon, which is why both are
        // hidden under the same check.
        if(emoticonImage.getVisibility() != View.GONE){
            emoticonImage.setVisibility(View.GONE);
            usernameText.setVisibility(View.GONE);
        }

        if (model.getMType() == ChatModel.TYPE.MESSAGE || model.getMType() == ChatModel.TYPE.MESSAGE_BY_ME) {
            // 일반 메시지
            String color = "#000000", bg = "#333333";
            // The style is a comma-separated token list, and a blank value yields no tokens and
            // keeps the defaults. Tokens are applied in order, so a later color token overrides an
            // earlier one: "c_r,c_b" ends with the "c_b" color. "b_b" changes only the background,
            // and unknown tokens are ignored.
            String[] styles = null;
            if (FormatUtil.isBlank(model.getMStyle())) {
                styles = new String[0];
            } else {
                styles = model.getMStyle().split(",");
            }

            for (String style : styles) {
                switch (style) {
                    case "c_r":
                        color = "#E02012";
                        break;
                    case "c_b":
                        color = "#0988CB";
                        break;
                    case "c_m":
                        color = "#FF69B4";
                        break;
                    case "c_g":
                        color = "#1C701C";
                        break;
                    case "c_p":
                        color = "#990099";
                        break;
                    case "b_b":
                        bg = "#1287EB";
                        break;
                }
            }

            // Own messages always use this background, which overrides any "b_b" token from the
            // loop above.
            if (model.getMType() == ChatModel.TYPE.MESSAGE_BY_ME) {
                bg = "#ef5b12";
            }

            String parsed = null;
            if (model.getMType() == ChatModel.TYPE.MESSAGE) {
                // MESSAGE
                if (model.isWhisper()) {
                    // Whisper formats take three arguments. The target name and the message are
                    // joined into one already-encoded argument of the form "@target : message",
                    // and no background argument is passed.
                    parsed = itemView.getContext().getString(
                            R.string.chatting_format_message_whisper_from,
                            color,
                            htmlEncode(model.getMUsername()),
                            "@" + htmlEncode(model.getTargetUserName()) + " : " +
                                    htmlEncode(model.getMMessage()));
                } else {
                    // A null or unrecognised user group falls back to the standard format with the
                    // background argument. The MANAGER and OPER formats receive only color, name
                    // and message.
                    if (model.getUser_group() == null){
                        parsed = itemView.getContext().getString(
                                R.string.chatting_format_message,
                                color,
                                htmlEncode(model.getMUsername()),
                                htmlEncode(model.getMMessage()),
                                bg);
                    } else if (model.getUser_group().equals("MANAGER")) {
                        //매니저일 경우
                        parsed = itemView.getContext().getString(
                                R.string.chatting_format_message_by_manager,
                                color,
                                htmlEncode(model.getMUsername()),
                                htmlEncode(model.getMMessage()));
                    } else if (model.getUser_group().equals("OPER")){
                        //운영자 일 경우
                        parsed = itemView.getContext().getString(
                                R.string.chatting_format_message_by_admin,
                                color,
                                htmlEncode(model.getMUsername()),
                                htmlEncode(model.getMMessage()));
                    } else {
                        parsed = itemView.getContext().getString(
                                R.string.chatting_format_message,
                                color,
                                htmlEncode(model.getMUsername()),
                                htmlEncode(model.getMMessage()),
                                bg);
                    }
                }
            } else if (model.getMType() == ChatModel.TYPE.MESSAGE_BY_ME) {
                // MESSAGE BY ME
                if (model.isWhisper()) {
                    parsed = itemView.getContext().getString(
                            R.string.chatting_format_message_whisper_to,
                            color,
                            htmlEncode(model.getMUsername()),
                            "@" + htmlEncode(model.getTargetUserName()) + " : "
                                    + htmlEncode(model.getMMessage()));
                } else {
                    parsed = itemView.getContext().getString(
                            R.string.chatting_format_message_by_me,
                            color,
                            htmlEncode(model.getMUsername()),
                            htmlEncode(model.getMMessage()),
                            bg);
                }
            }

            // Emoticon messages put the formatted text in the username view beside the image and
            // hide the plain message view. Other messages use the message view, and the username
            // view stays hidden from the reset at the top of this method.
            if (model.isEmoticon()) {
                emoticonImage.setImageResource(model.getEmoticonRes());
                usernameText.setText(UiUtil.fromHtmlCompat(parsed));
                messageText.setVisibility(View.GONE);
                usernameText.setVisibility(View.VISIBLE);
                emoticonImage.setVisibility(View.VISIBLE);
            } else {
                messageText.setText(UiUtil.fromHtmlCompat(parsed));
                messageText.setVisibility(View.VISIBLE);
            }

            if (this.showFaceIcon) {
                faceIcon.setVisibility(View.VISIBLE);

                // The icon URL is the level image base plus the model's face icon value, and
                // exp_level_00 is the placeholder passed to the loader.
                String faceIconPath = AppConfig.getLevelImageBaseUrl() + model.getFace_icon();
                AppConfig.loadImage(itemView.getContext(), faceIcon, faceIconPath,
                        AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false);
            } else {
                faceIcon.setVisibility(View.GONE);
            }

            // The notice view belongs only to the other branch, so it is hidden for both message
            // types.
            coloredText.setVisibility(View.GONE);
        } else {
            // CLEAR reuses the NOTICE_BLUE background. A type matched by none of these branches
            // leaves whatever background the recycled view already had.
            if (model.getMType() == ChatModel.TYPE.NOTICE_RED) {
                coloredText.setBackgroundResource(R.drawable.selector_chat_message_red_background);
            } else if (model.getMType() == ChatModel.TYPE.NOTICE_GREEN) {
                coloredText.setBackgroundResource(R.drawable.selector_chat_message_green_background);
            } else if (model.getMType() == ChatModel.TYPE.NOTICE_BLUE) {
                coloredText.setBackgroundResource(R.drawable.selector_chat_message_blue_background);
            } else if (model.getMType() == ChatModel.TYPE.NOTICE_ORANGE) {
                coloredText.setBackgroundResource(R.drawable.selector_chat_message_orange_background);
            } else if (model.getMType() == ChatModel.TYPE.CLEAR) {
                coloredText.setBackgroundResource(R.drawable.selector_chat_message_blue_background);
            } else if (model.getMType() == ChatModel.TYPE.DEBUG) {
                coloredText.setBackgroundResource(R.drawable.selector_chat_message_gray_background);
            }

            // Notice text is set as plain text, without HTML parsing or encoding.
            coloredText.setText(model.getMMessage());
            messageText.setVisibility(View.GONE);
            faceIcon.setVisibility(View.GONE);
            coloredText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Escapes characters with HTML meaning so names and messages render literally once the
     * formatted string is parsed as HTML. Null passes through unchanged, and String formatting
     * then writes it as "null".
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
