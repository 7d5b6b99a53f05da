/*
 * Fills one comment row with a background chosen by reply depth, the nickname, a short date, the
 * content text, a level icon and a circular profile image. Deletion by an admin overrides the
 * content, and third-depth replies prefix the replied-to user in the primary color.
 */
package com.norvodor.app.adapter.holder

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.util2.setUserLevelIcon
import com.norvodor.app.model.Comment
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.UiUtil
import jp.wasabeef.glide.transformations.CropCircleTransformation as ProfileImageTransformation

class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: Comment) {

        // Second and third depth get the gray tone, first depth the named_white resource, and
        // anything else, or a missing context, plain white.
        val bgColor = itemView.context?.run {
            when {
                item.depth2nd || item.depth3rd -> UiUtil.getColorCompat(this, R.color.color_f7f7f7)
                item.depth1st -> UiUtil.getColorCompat(this, R.color.named_white)
                else -> Color.WHITE
            }
        } ?: Color.WHITE

        // A color int of 0 is fully transparent, so that result leaves the existing background
        // untouched.
        if (bgColor != 0) {
            itemView.findViewById<RelativeLayout>(ViewIds.item_qna_comment_container).setBackgroundColor(bgColor)
        }

        if (item.user != null) {
            // Both branches set the text, so a recycled row never keeps a previous nickname.
            itemView.findViewById<TextView>(ViewIds.item_qna_comment_tv_nickname).text = item.user?.nick.orEmpty()
        } else {
            itemView.findViewById<TextView>(ViewIds.item_qna_comment_tv_nickname).text = ""
        }

        itemView.findViewById<TextView>(ViewIds.item_qna_comment_tv_date).text = FormatUtil.toShortDate(item.createdDateTime)

        // The checks run in order: an admin-deleted comment shows the fixed message even when it
        // is a reply, then a third-depth reply with a known target gets the prefix, and otherwise
        // the plain content is shown.
        if (item.deletedByAdmin) {

            itemView.findViewById<TextView>(ViewIds.item_qna_comment_tv_content).setText(R.string.comment_deleted_by_admin_msg)


        } else if (item.depth3rd && item.replyId != -1L && item.replyUser != null) {

            // The span covers only the replyUser text, which is appended before the space, so the
            // content after it keeps the default color.
            val spannableString = SpannableStringBuilder()
            spannableString.append(item.replyUser)
            spannableString.setSpan(ForegroundColorSpan(UiUtil.getColorCompat(itemView.context, R.color.colorPrimary)), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.append(" ")
            spannableString.append(item.content)

            itemView.findViewById<TextView>(ViewIds.item_qna_comment_tv_content).text = spannableString

        } else {

            itemView.findViewById<TextView>(ViewIds.item_qna_comment_tv_content).text = item.content
        }

        setUserLevelIcon(item.user, itemView.findViewById<ImageView>(ViewIds.item_qna_comment_iv_level))

        // Profile
        AppConfig.loadImage(
                itemView.context,
                itemView.findViewById<ImageView>(ViewIds.item_qna_comment_iv_profile),
                item.user?.profileImagePath.orEmpty(),
                AppState.ImageSize.SMALL,
                R.drawable.profile_img,
                ProfileImageTransformation(com.bumptech.glide.Glide.get(itemView.context).bitmapPool),
                true,
                true)
    }
}
