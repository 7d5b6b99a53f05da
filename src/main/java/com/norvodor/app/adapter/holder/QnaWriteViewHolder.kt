/*
 * A RecyclerView row for composing a post that shows either a text editor or an image with a
 * delete icon. The view type passed at construction picks which one, once. Every keystroke in the
 * editor is copied back into the bound PostWrite, so the item itself always holds the current
 * text. Taps on the image and on the delete icon go to the adapter's listener; the delete tap also
 * carries the position from the latest bind. bind stores the item and position, then fills either
 * the text or the image through Glide, using a target that draws on this holder's image view.
 */
package com.norvodor.app.adapter.holder

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.norvodor.app.R
import com.norvodor.app.adapter.QnaWriteAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.model.PostWrite
import com.norvodor.app.util.UnsupportedCharFilter

class QnaWriteViewHolder(itemView: View, viewType: Int, private val listener: QnaWriteAdapter.QnaWriteListener) : RecyclerView.ViewHolder(itemView) {

    var postWrite: PostWrite? = null
        private set
    /**
     * Updated on every bind and read only when the delete icon is tapped, so a recycled holder
     * reports the row it currently shows.
     */
    private var position: Int = 0

    init {
        // Assigning a new array replaces any filters the layout gave the editor, leaving
        // UnsupportedCharFilter as the only one.
        itemView.findViewById<EditText>(R.id.item_qna_write_et_content).filters = arrayOf<InputFilter>(UnsupportedCharFilter())
        itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image).setOnClickListener {
            listener.onAddClicked()
        }

        itemView.findViewById<EditText>(R.id.item_qna_write_et_content).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Before the first bind postWrite is null and typing is not stored. After a bind,
                // the whole editor text is copied, not just the changed span; bindText's setText
                // also passes through here and writes back the same text.
                postWrite?.let {
                    it.text = itemView.findViewById<EditText>(R.id.item_qna_write_et_content).text.toString()
                }
            }
        })

        // Visibility is set only here and bind never changes it, so the adapter's view type has to
        // agree with whether the item has an image. Type 0 is a text row; any other value is an
        // image row.
        when (viewType) {
            0 -> {
                itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image_delete).visibility = View.GONE
                itemView.findViewById<EditText>(R.id.item_qna_write_et_content).visibility = View.VISIBLE
            }
            else -> {
                itemView.findViewById<EditText>(R.id.item_qna_write_et_content).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image_delete).visibility = View.VISIBLE
                // Only image rows get a delete listener; text rows offer no removal from this
                // holder.
                itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image_delete).setOnClickListener {
                    listener.onRemoveClicked(position)
                }
            }
        }
    }

    fun bind(item: PostWrite, position: Int) {
        postWrite = item
        this.position = position
        // A null or empty imageUri routes the item to the text editor; any other value is treated
        // as an image.
        if (item.imageUri.isNullOrEmpty())
            bindText()
        else
            bindImage()
    }

    private fun bindText() {
        postWrite?.let {
            itemView.findViewById<EditText>(R.id.item_qna_write_et_content).setText(it.text)
        }
    }

    private fun bindImage() {
        postWrite?.let { postWrite ->
            postWrite.imageUri?.let { uri ->
                if (uri.startsWith("http://")) {
                    Glide.with(NMApplication.getInstance().applicationContext).load(uri)
                            .asBitmap().centerCrop()
                            .placeholder(R.drawable.logo_named)
                            .into(UrlImageTarget(itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image), this))
                }
                else {
                    Glide.with(NMApplication.getInstance().applicationContext).load(Uri.parse(uri))
                            .asBitmap().centerCrop()
                            .placeholder(R.drawable.logo_named)
                            .into(UriImageTarget(itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image), this))
                }
            }
        }
    }
}
