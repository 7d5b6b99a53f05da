/*
 * A Glide bitmap target for the parsed-Uri images: when the bitmap is ready, it finds the image
 * view again through the holder and draws the bitmap there.
 */
package com.norvodor.app.adapter.holder

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.norvodor.app.R

class UriImageTarget(imageView: ImageView?, private val holder: QnaWriteViewHolder) : BitmapImageViewTarget(imageView) {

    override fun setResource(resource: Bitmap) {
        holder.itemView.findViewById<ImageView>(R.id.item_qna_write_iv_image).setImageBitmap(resource)
    }
}
