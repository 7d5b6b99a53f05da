/*
 * Shows a full-screen popup with a remote image and two buttons, and reports the user's choice to
 * a listener. The init block sets up the window, picks the positive button's label from linkType,
 * wires both buttons and then starts the image load. Each button click tries to log an event,
 * dismisses the dialog and then calls the listener. Pressing back calls onDismiss instead.
 */
package com.norvodor.app.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvodor.app.R
import com.norvodor.app.R.id.dialog_button_negative
import com.norvodor.app.R.id.dialog_button_positive
import com.norvodor.app.R.id.imageview_image
import com.norvodor.app.R.id.progressbar
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState.ImageSize
import com.norvodor.app.application.AppState.PopupType
import com.norvodor.app.application.NMApplication
import com.norvodor.app.model.NoticeLinkType

class NoticePopupDialog(context: Context, val noticeId: Long, private val imagePath: String, val linkType: NoticeLinkType?, val listener: OnNoticePopupDialogListener): Dialog(context), DialogInterface {
    /**
     * Exactly one callback fires per button press or back press: onNotNow, onConfirm or onDismiss.
     */
    interface OnNoticePopupDialogListener {
        fun onDismiss()
        fun onNotNow(noticeId: Long)
        fun onConfirm(noticeId: Long, linkType: NoticeLinkType?)
    }

    init {
        // This must run before setContentView, because Android throws if window features are
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent background lets the layout's own shape show without the default dialog
        // frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.widget_notice_popup_dialog)
        setCanceledOnTouchOutside(false)

        // A null linkType shows the update label, NOTICE keeps the layout's default text, and any
        // other type shows the view_menu label.
        if (linkType == null) {
            (findViewById<Button>(dialog_button_positive)).text = context.getString(R.string.update)
        }
        else if (linkType != NoticeLinkType.NOTICE) {
            (findViewById<Button>(dialog_button_positive)).text = context.getString(R.string.view_menu)
        }

        // Tracking errors are ignored so the buttons always work
        (findViewById<Button>(dialog_button_negative)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The logged label is the button's text as displayed, so it reflects what the user
                // actually saw.
                try { NMApplication.getInstance().trackCategoryEvent(PopupType.noticePopup.toString(), noticeId.toString(), (findViewById<Button>(dialog_button_negative)).text.toString()) } catch (e: Exception) {}
                // The dialog is closed before the listener runs, so the callback may open another
                // screen or dialog.
                dismiss()
                listener.onNotNow(noticeId)
            }
        })

        (findViewById<Button>(dialog_button_positive)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try { NMApplication.getInstance().trackCategoryEvent(PopupType.noticePopup.toString(), noticeId.toString(), (findViewById<Button>(dialog_button_positive)).text.toString()) } catch (e: Exception) {}
                dismiss()
                // linkType is passed through unchanged, including null, so the listener can tell
                // an update prompt from a notice.
                listener.onConfirm(noticeId, linkType)
            }
        })

        // The progress bar is hidden whether the image loads or fails
        AppConfig.loadImageWithRequestOptions(context, findViewById<ImageView>(imageview_image), imagePath, ImageSize.ORIGIN, R.drawable.img_fail, object : RequestListener<GlideUrl, GlideDrawable> {
            // Returning false leaves Glide's target to apply its default error handling.
            override fun onException(e: Exception?, model: GlideUrl?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                findViewById<ProgressBar>(progressbar).visibility = View.GONE
                return false
            }

            override fun onResourceReady(resource: GlideDrawable?, model: GlideUrl?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                // Returning false lets the target display the loaded drawable itself.
                findViewById<ProgressBar>(progressbar).visibility = View.GONE
                return false
            }

        })
    }

    override fun onBackPressed() {
        // The listener is told first, and super then closes the dialog; neither button callback
        // fires on this path.
        listener.onDismiss()
        super.onBackPressed()
    }
}
