/*
 * Renders chat entries into one of two text views, chosen once per holder from the view type. The
 * notify type shows the background-colored notice view and every other type shows the plain text
 * view; the level type also adds padding for a leading drawable. After construction a caller uses
 * bindBackground for notices, bindText for plain messages, or bindExpLevel to put a level icon
 * before the message, and bindExpLevel falls back to bindText whenever no icon drawable is
 * obtained. Both message paths share buildMessage, which turns the style tokens and the
 * chatting_format_message resource into an HTML string.
 */
package com.norvodor.app.activity.main.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.util.UiUtil;
import com.norvodor.app.widget.VerticallyCenteredImageSpan;

import java.util.regex.Pattern;

public class ChatTextViewHolder extends RecyclerView.ViewHolder {

    /**
     * Icon edge lengths in dp, converted to pixels with SystemUtil.dpToPx when a level icon is
     * sized.
     */
    private final int largeIconSize = 24;
    private final int smallIconSize = 18;

    private TextView textView = null;
    private TextView coloredTextView = null;

    public ChatTextViewHolder(View itemView, final int viewType) {
        super(itemView);

        coloredTextView = (TextView) itemView.findViewById(R.id.chat_colored_text_view);
        textView = (TextView) itemView.findViewById(R.id.chat_text_view);
        coloredTextView = (TextView) itemView.findViewById(R.id.chat_colored_text_view);

        // Visibility is fixed here per view type, and the bind methods do not touch it again.
        if (viewType == ChatModel.Companion.getVIEW_TYPE_NOTIFY()) {
            textView.setVisibility(View.GONE);
            coloredTextView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            coloredTextView.setVisibility(View.GONE);

            if (viewType == ChatModel.Companion.getVIEW_TYPE_MSG_LEVEL()) {
                textView.setCompoundDrawablePadding(10);
            }
        }
    }

    // 메시지 타입에 따른 백그라운드 등록
    public void bindBackground(ChatModel model) {
        // CLEAR reuses the NOTICE_BLUE background. A type matched by none of these branches keeps
        // the view's previous background.
        if (model.getMType() == ChatModel.TYPE.NOTICE_RED) {
            coloredTextView.setBackgroundResource(R.drawable.selector_chat_message_red_background);
        } else if (model.getMType() == ChatModel.TYPE.NOTICE_GREEN) {
            coloredTextView.setBackgroundResource(R.drawable.selector_chat_message_green_background);
        } else if (model.getMType() == ChatModel.TYPE.NOTICE_BLUE) {
            coloredTextView.setBackgroundResource(R.drawable.selector_chat_message_blue_background);
        } else if (model.getMType() == ChatModel.TYPE.NOTICE_ORANGE) {
            coloredTextView.setBackgroundResource(R.drawable.selector_chat_message_orange_background);
        } else if (model.getMType() == ChatModel.TYPE.CLEAR) {
            coloredTextView.setBackgroundResource(R.drawable.selector_chat_message_blue_background);
        } else if (model.getMType() == ChatModel.TYPE.DEBUG) {
            coloredTextView.setBackgroundResource(R.drawable.selector_chat_message_gray_background);
        }

        coloredTextView.setText(model.getMMessage());
    }

    // 메시지 타입 별 View Text 등록
    public void bindText(ChatModel model) {
        // The whole style string is compared, so only exactly "rank" or "c_adm" get the nickname
        // highlight. The style must be non-null here because equals is called on it directly.
        if (model.getMStyle().equals("rank") || model.getMStyle().equals("c_adm")) {
            String parsed = buildMessage(model, true);
            SpannableString spanString = new SpannableString(UiUtil.fromHtmlCompat(parsed));

            // These offsets assume the rendered text begins with the nickname. buildMessage wraps
            // the name in &nbsp; entities, and the raw name length is used because HTML parsing
            // decodes the escapes back. For a 3-character name the span covers indices 0 to 4: the
            // leading space plus the name.
            final int start = 0;
            int end = model.getMUsername().length() + 1;

            spanString.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                    start,
                    end,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (model.getMStyle().equals("c_adm")) {
                spanString.setSpan(new BackgroundColorSpan(Color.parseColor("#E51937")),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                spanString.setSpan(new BackgroundColorSpan(Color.parseColor("#990099")),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            textView.setText(spanString);
        } else {
            String parsed = buildMessage(model, false);
            textView.setText(UiUtil.fromHtmlCompat(parsed));
        }
    }

    // Style 및 닉네임 정보를 활용한 메시지 UI Text 문자열 변경 처리
    private String buildMessage(ChatModel model, boolean isNickMarked) {
        // Style tokens replace these defaults in list order, so the last matching color token
        // wins. Own messages start from their own background, which a later "b_b" token can still
        // override.
        String color = "#000000";
        String bg = "#333333";

        if (model.getMType() == ChatModel.TYPE.MESSAGE_BY_ME) {
            bg = "#ef5b12";
        }

        String[] styles;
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

        String encodedNick = htmlEncode(model.getMUsername());
        // Marked nicknames get a non-breaking space entity on each side, and the span offsets in
        // bindText and bindExpLevel count these characters.
        String username = isNickMarked ? "&nbsp;" + encodedNick + "&nbsp;" : encodedNick;
        return itemView.getContext().getString(R.string.chatting_format_message,
                color, username, htmlEncode(model.getMMessage()), bg);
    }

    /**
     * Escapes markup characters so names and messages render literally after HTML parsing; null
     * passes through.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * 채팅 텍스트에 expLevel 을 표시하도록 한다.
     * 레벨에 맞는 drawable 이미지를 찾은 뒤 채팅 텍스트 가장 앞에 삽입한다.
     */
    public void bindExpLevel(Context context, ChatModel model) {
        String expLevel = model.getExp_level();
        Drawable d = null;

        try {
            // The drawable is looked up by name from the level string. getIdentifier returns 0
            // when no such drawable exists, and the message is then shown without an icon.
            int resId = context.getResources()
                    .getIdentifier("exp_level_" + expLevel, "drawable", context.getPackageName());
            if (resId == 0) {
                bindText(model);
                return;
            }
            d = ContextCompat.getDrawable(context, resId);

            // Numeric levels of 14 or more get the large size and levels 10 to 13 the small size.
            // Numeric levels below 10 keep the drawable's existing bounds, and any non-numeric
            // level gets the large size. For example, "12" gives an 18 dp square and "15" gives 24
            // dp.
            if (expLevel != null && !"".equals(expLevel)) {
                if (Pattern.matches("^[0-9]+$", expLevel)) {
                    int expLevelInt = Integer.parseInt(expLevel);
                    if (expLevelInt >= 14) {
                        int size = SystemUtil.dpToPx(largeIconSize);
                        d.setBounds(0, 0, size, size);
                    } else if (expLevelInt >= 10) {
                        int size = SystemUtil.dpToPx(smallIconSize);
                        d.setBounds(0, 0, size, size);
                    }
                } else {
                    // 숫자가 아닌 레벨인 경우
                    int size = SystemUtil.dpToPx(largeIconSize);
                    d.setBounds(0, 0, size, size);
                }
            }
        } catch (Exception e) {
        }

        // d stays null if loading the drawable threw, so the plain text path is used.
        if (d == null) {
            bindText(model);
        } else {
            SpannableString spanString = null;
            try {
                if (model.getMStyle().equals("rank") || model.getMStyle().equals("c_adm")) {
                    // A "0" and a non-breaking space are put in front of the message. The image
                    // span below draws over the "0" placeholder, and the space separates the icon
                    // from the text.
                    String parsed = "0" + "\u00a0" + buildMessage(model, true);
                    spanString = new SpannableString(UiUtil.fromHtmlCompat(parsed));

                    // The highlight starts after those two prefix characters and spans the name
                    // plus its two padding spaces. For a 3-character name it covers indices 2 to
                    // 7.
                    final int start = 0 + "0".length() + "\u00a0".length();
                    int end = start + model.getMUsername().length() + 2;

                    spanString.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                            start,
                            end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    if (model.getMStyle().equals("c_adm")) {
                        spanString.setSpan(new BackgroundColorSpan(Color.parseColor("#E51937")),
                                start,
                                end,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        spanString.setSpan(new BackgroundColorSpan(Color.parseColor("#990099")),
                                start,
                                end,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    String parsed = "0" + "\u00a0" + buildMessage(model, false);
                    spanString = new SpannableString(UiUtil.fromHtmlCompat(parsed));
                }
            } catch (Exception e) {
            }

            // The image span covers exactly the placeholder character at index 0.
            spanString.setSpan(new VerticallyCenteredImageSpan(d), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spanString);
        }
    }
}
