package com.norvodor.app.widget

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.norvodor.app.R
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.PermissionHelper
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemUseProfileRequest
import com.norvodor.app.model.UploadProfileResponse
import com.norvodor.app.util.FormatUtil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import java.io.File

/**
 * A bottom sheet for the profile image (itemCode INIT_PROFILE) or the background image
 * (INIT_BACKGROUND). Change picks an image from the gallery, uploads it and applies the item
 * itemId to it; delete hands the request to the listener. emptyType no_profile (no image yet)
 * hides delete and no_item (no item to use) hides change.
 */
class ProfileImageDialog(
        private val activity: Activity,
        private var emptyType: String?,
        private val profileChangeListener: ProfileChangeListener,
        private var itemId: Long,
        private var itemCode: String
) : BottomSheetDialog(activity) {

    companion object {
        /**
         * The picker is started by the activity, not by this dialog, so the activity's
         * onActivityResult must pass this code on to handleActivityResult.
         */
        const val REQUEST_CODE_PICK_IMAGE = 7001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_profile_change_bottom_sheet)
        getWindow()!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        findViewById<FrameLayout>(R.id.view_profile_change_bottom_sheet_btn_change)!!.setOnClickListener {
            // Dismissed before the picker opens; the result comes back through
            // handleActivityResult, which uses the dialog's fields, not its views.
            dismiss()
            openGallery()
        }
        findViewById<FrameLayout>(R.id.view_profile_change_bottom_sheet_btn_delete)!!.setOnClickListener {
            dismiss()
            profileChangeListener.onProfileDeleteRequested(itemCode)
        }
    }

    // Runs on every show, so the buttons follow the values given by the last updateItem.
    override fun onStart() {
        super.onStart()
        findViewById<FrameLayout>(R.id.view_profile_change_bottom_sheet_btn_change)!!.visibility =
                if (FormatUtil.isSameString(emptyType, AppState.EmptyType.no_item.toString())) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.view_profile_change_bottom_sheet_btn_delete)!!.visibility =
                if (FormatUtil.isSameString(emptyType, AppState.EmptyType.no_profile.toString())) View.GONE else View.VISIBLE
    }

    /**
     * The new values take effect at the next onStart, that is, the next show; a sheet already open
     * keeps its buttons.
     */
    fun updateItem(emptyType: String?, itemId: Long, itemCode: String) {
        this.emptyType = emptyType
        this.itemId = itemId
        this.itemCode = itemCode
    }

    /**
     * Any itemCode other than INIT_BACKGROUND is treated as the profile image.
     */
    private fun isBackground(): Boolean = FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // A cancelled pick, or a result without a uri, uploads nothing.
            data?.data?.let { uploadImage(it) }
        }
    }

    /**
     * The picker needs no permission, but a storage permission granted through PermissionHelper
     * opens the gallery too.
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PermissionHelper.storageCode && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery()
        }
    }

    private fun uploadImage(uri: Uri) {
        // The picked image is copied to the cache first, since a content uri has no file to send.
        val file = File(activity.cacheDir, "profile_upload.jpg")
        // use closes both streams even when the copy throws.
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        val part = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
        val restClient = NMApplication.getInstance().restClient
        // The target endpoint is chosen from itemCode at upload time, so an updateItem between the
        // pick and the upload changes where the image goes.
        val call = if (isBackground()) restClient.uploadProfileBackground(part) else restClient.uploadProfile(part)
        call.enqueue(object : NMCallBack<UploadProfileResponse>(activity, true, true) {
            override fun onSuccess(response: Response<UploadProfileResponse>) {
                // The uploaded file's address is then applied with the item; the listener is told
                // only after both calls succeed.
                useItem(response.body()!!.attachmentUrl)
            }

            override fun onFailure(error: APIError) {
            }
        })
    }

    private fun useItem(url: String?) {
        val restClient = NMApplication.getInstance().restClient
        val request = ItemUseProfileRequest(url)
        val call = if (isBackground()) restClient.myItemUseProfileBackground(itemId, request) else restClient.myItemUseProfile(itemId, request)
        call.enqueue(object : NMCallBack<String>(activity, true, true) {
            override fun onSuccess(response: Response<String>) {
                // A new cache signature, so Glide does not show the old image for the same path.
                AppConfig.recordInitTime(itemCode)
                // Exactly one of isProfile and isBackground is true.
                profileChangeListener.onProfileUpdated(url, !isBackground(), isBackground())
            }

            override fun onFailure(error: APIError) {
            }
        })
    }

    interface ProfileChangeListener {
        fun onProfileUpdated(url: String?, isProfile: Boolean, isBackground: Boolean)
        fun onProfileDeleteRequested(itemCode: String)
    }
}
