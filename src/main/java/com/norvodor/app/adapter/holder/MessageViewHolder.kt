/*
 * Binds one Message to a list row and handles taps on it. The adapter calls bind for each row,
 * which stores the message and the selection-mode flag. The click and checkbox listeners are set
 * up once in init and read that stored state, so they act on whichever message was bound last. In
 * selection mode a tap toggles the checkbox, whose listener writes the choice back into
 * Message.isSelected. Otherwise the tap goes to the OnMessageClickListener and may mark the
 * message read in place, while the shared colorFilter dims the type icon of handled messages.
 */
package com.norvodor.app.adapter.holder

import android.graphics.ColorMatrixColorFilter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.model.Message
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.UiUtil
import com.norvodor.app.R.id as ViewIds

class MessageViewHolder(
        itemView: View,
        private val colorFilter: ColorMatrixColorFilter,
        private val markReadOnTap: Boolean,
        onItemClickListener: OnMessageClickListener) : RecyclerView.ViewHolder(itemView) {
    /**
     * The message last passed to bind, or null before the first bind or after binding null; only
     * this class may change it.
     */
    var message: Message? = null
        private set
    /**
     * Copied from bind; decides whether a row tap toggles the selection or is passed on as a
     * message click.
     */
    private var selectionMode = false

    init {
        // Keeps the model in step with the box, so the selection survives view recycling.
        itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).setOnCheckedChangeListener { _, isChecked -> message?.isSelected = isChecked }
        // Null check on a local copy because message is a mutable property; a row bound with null
        // ignores taps.
        itemView.setOnClickListener {
            val currentMessage = message
            if (currentMessage != null) {

                if (selectionMode) {
                    if (itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).isEnabled) { //The checkbox is disabled for gifts that can't be selected yet.
                        itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).isChecked = !itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).isChecked
                    }
                } else {
                    onItemClickListener.onMessageClick(0, currentMessage)
                    if (!markReadOnTap) { //Mark the message as read locally.
                        itemView.findViewById<CheckedTextView>(ViewIds.read_message).isChecked = true
                        itemView.findViewById<CheckedTextView>(ViewIds.read_message).setText(R.string.message_read)
                        currentMessage.read = true
                        // Redraws the type icon so it picks up the dimmed colorFilter now that
                        // read is true; gift icons depend on recvPoint instead and stay as they
                        // were.
                        bindTypeIcon(currentMessage)
                    }
                }
            }
        }
    }

    /**
     * Passing null only clears the stored message; the views keep whatever the previous message
     * put there.
     */
    fun bind(message: Message?, selectionMode: Boolean) {
        this.message = message
        this.selectionMode = selectionMode
        if (message != null) {
            bindCheckBox(message)
            bindTitle(message)
            bindTypeIcon(message)
            bindGradeIcon(message)
            bindNickName(message)
            bindDate(message)

            // The checkbox state is set only after message has been stored, because the
            // checked-change listener writes isSelected into whichever message is current.
            itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).visibility = if (selectionMode) View.VISIBLE else View.GONE
            itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).isChecked = message.isSelected
        }
    }

    private fun bindDate(message:Message){
        var tempDate = ""

        if (message.sendDateTime != null) {
            tempDate = (message.sendDateTime!!.replace("T", " | "))
            tempDate = tempDate.replace("-".toRegex(), ".")
            // Example: "YYYY-MM-DDThh:mm:ss" becomes "YYYY.MM.DD | hh:mm:ss", and its first 18
            // characters "YYYY.MM.DD | hh:mm" drop the seconds; a null sendDateTime shows empty
            // text.
            tempDate = tempDate.substring(0, 18)
        }
        itemView.findViewById<TextView>(ViewIds.item_message_tv_infoDate).text = tempDate

    }

    private fun bindNickName(message:Message){
        itemView.findViewById<TextView>(ViewIds.item_message_tv_nickName).text = message.userNick
    }

    private fun bindGradeIcon(message:Message?){
        if (message != null) {
            val level = message.userGrade.toString()
            // Admins get "mp" and prisoners "jail" with no level; everyone else gets "f" or "m"
            // followed by the grade, so a female user at grade 3 gives "f3" and a URL ending in
            // "/lv/f3.png".
            val sex = (if (message.userAdmin) "mp" else if (message.userPrisoner) "jail" else (if (message.userFemale) "f" else "m") + level)
            val url = AppConfig.getMobileBaseUrl() + "/common/images/lv/" + sex + ".png"
            AppConfig.loadImage(itemView.context, itemView.findViewById<ImageView>(ViewIds.item_message_iv_grade), url, AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false)
        }

    }
    private fun bindTypeIcon(message:Message) {
        // A row counts as a gift when it has received gift points or its giftType is "ITEM"; gifts
        // are dimmed once recvPoint is set, plain messages once read is true, and the filter is
        // cleared otherwise because a recycled view keeps the previous row's filter.
        if(message.recvGiftPoint > 0 || FormatUtil.isSameString(message.giftType, "ITEM")) {
            itemView.findViewById<ImageView>(ViewIds.msg_type_icon).setImageResource(R.drawable.alram_icon_gift_n)
            if (message.recvPoint) {
                itemView.findViewById<ImageView>(ViewIds.msg_type_icon).colorFilter = colorFilter
            } else {
                itemView.findViewById<ImageView>(ViewIds.msg_type_icon).colorFilter = null
            }
        }else {
            itemView.findViewById<ImageView>(ViewIds.msg_type_icon).setImageResource(R.drawable.alram_icon_msg_n)
            if (message.read) {
                itemView.findViewById<ImageView>(ViewIds.msg_type_icon).colorFilter = colorFilter
            } else {
                itemView.findViewById<ImageView>(ViewIds.msg_type_icon).colorFilter = null
            }
        }
    }
    fun bindTitle(item: Message){
        // Falls back to the content when the title is null or empty, and to an empty string when
        // both are missing.
        var titleToShow = if (!item.title.isNullOrEmpty()) {
            item.title!!
        } else {
            item.content ?: ""
        }
        if (titleToShow.length > 100) {                                     //Limit the preview to 100 characters.
            titleToShow = titleToShow.substring(0, 100)
        }
        // Newlines are replaced after truncation, so the 100-character cut counts them as part of
        // the text.
        titleToShow = titleToShow.replace("\n".toRegex(), " ")
        itemView.findViewById<TextView>(ViewIds.item_message_tv_title).text = UiUtil.fromHtmlCompat(titleToShow)

        // Both branches set the checked state and the label together, so a recycled row never
        // mixes one message's label with another's state.
        if(item.read){
            itemView.findViewById<CheckedTextView>(ViewIds.read_message).isChecked = true
            itemView.findViewById<CheckedTextView>(ViewIds.read_message).setText(R.string.message_read)
        }else{
            itemView.findViewById<CheckedTextView>(ViewIds.read_message).setText(R.string.message_not_read)
            itemView.findViewById<CheckedTextView>(ViewIds.read_message).isChecked = false
        }

    }
    private fun bindCheckBox(message:Message){

        // Example: a non-item gift with sendGiftPoint 50 and recvPoint false is disabled, and the
        // same row with sendGiftPoint 0 is enabled; items ignore sendGiftPoint.
        val checkboxEnabled = if (FormatUtil.isSameString(message.giftType, "ITEM")) {  //It's an item.
            message.recvPoint                                                                 //Only selectable once the point was received.
        } else {
            message.recvPoint || message.sendGiftPoint <= 0
        }

        itemView.findViewById<CheckBox>(ViewIds.item_message_checkbox).isEnabled = checkboxEnabled
    }

    /**
     * Called from a row tap outside selection mode, with the bound message.
     */
    interface OnMessageClickListener {
        fun onMessageClick(position: Int,m:Message)
    }
}
