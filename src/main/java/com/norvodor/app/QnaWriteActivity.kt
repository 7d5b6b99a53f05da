/*
 * Screen for writing an inquiry post. It has a title field, a list of write items held by
 * QnaWriteAdapter with up to 8 gallery images, and a device info text. The send menu item is
 * enabled only while the title is non-empty and the adapter reports a matching item. The text
 * watcher, the adapter data observer and menu creation each recheck this. Sending first uploads
 * each local image through the common REST client and replaces that item's imageUri with the
 * returned URL; the last successful upload calls submitPost, and with no local images submitPost
 * runs at once. submitPost sends the title, the item content and the device info to the "qna"
 * board, then finishes the screen on success.
 */
package com.norvodor.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.QnaWriteAdapter
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.PermissionHelper
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.Post
import com.norvodor.app.model.PostWrite
import com.norvodor.app.model.UploadProfileResponse
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.util.UiUtil
import com.norvodor.app.util.UnsupportedCharFilter
import com.norvodor.app.widget.AdapterSwipeCallback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class QnaWriteActivity : PushNotificationActivity() {

    override fun toString() = "문의글 작성"

    /**
     * Created on first use. The remove callback refers back to this same lazy adapter, which is
     * already built by the time any click can arrive.
     */
    private val adapter: QnaWriteAdapter by lazy {
        QnaWriteAdapter(this, object : QnaWriteAdapter.QnaWriteListener {
            override fun onAddClicked() {
                SystemUtil.hideKeyboard(this@QnaWriteActivity)
            }

            override fun onRemoveClicked(position: Int) {
                adapter.removeWriteItem(position)
            }
        })
    }

    /**
     * Null until onCreateOptionsMenu runs. Until then the ?. calls in updateSendButton do nothing.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Keeps the send button in step with the item list: a full change, an item change or a removal
     * reruns updateSendButton.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateSendButton()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            updateSendButton()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateSendButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance that has saved state is closed rather than rebuilt, so a
        // half-written draft is not restored here.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_qna_write)

        subscribeFcmBus()
        openAlarm()

        setupContent()
        setupInfoText()

        // Set up front, so the caller gets RESULT_OK however the screen later closes, including
        // through back or the exit dialog.
        setResult(Activity.RESULT_OK)
    }

    fun subscribeFcmBus() {}

    /**
     * Installs the layout's toolbar as the action bar with the write title and an up arrow. The
     * arrow arrives as android.R.id.home in onOptionsItemSelected and goes through confirmExit.
     */
    fun openAlarm() {

        setSupportActionBar(findViewById(R.id.tool_bar) as Toolbar)
        supportActionBar?.title = getString(R.string.qna_write)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Wires the title field, the gallery button and the item list. The list gets the data observer
     * once the adapter is attached, plus a swipe handler built on the same adapter.
     */
    fun setupContent() {

        // limit input title character
        (findViewById(R.id.act_qna_write_et_title) as EditText).filters = arrayOf(UnsupportedCharFilter())

        (findViewById(R.id.act_qna_write_et_title) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Each edit rechecks the send button, because an empty title keeps it disabled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSendButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        findViewById<View>(R.id.act_qna_write_btn_img_gallery).setOnClickListener {

            // A post holds at most 8 images. With 8 already in the list, the button only shows a
            // toast naming that limit.
            if (adapter.countItemsWithImage() < 8) {

                SystemUtil.hideKeyboardDelayed(findViewById(R.id.act_qna_write_btn_img_gallery))
                val permissionHelper = PermissionHelper(this)
                permissionHelper.setPermissionType(
                    PermissionHelper.cameraCode)
                // If the permission is already held, the gallery opens here. Otherwise it opens
                // only from onRequestPermissionsResult, once the cameraCode request is granted.
                if (permissionHelper.checkPermission()) {
                    openGallery()
                }
            } else {
                Toast.makeText(
                    this@QnaWriteActivity,
                    getString(R.string.write_image_max_msg, 8),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        val recyclerView = findViewById(R.id.act_qna_write_recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager =
                LinearLayoutManager(this)
        val callback = AdapterSwipeCallback(adapter)
        recyclerView.adapter = adapter
        // Registered on the attached adapter, so changes and removals it reports reach
        // updateSendButton.
        recyclerView.adapter!!.registerAdapterDataObserver(dataObserver)
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    fun setupInfoText() {
        val tvDeviceInfo = findViewById(R.id.act_qna_write_tv_info) as TextView
        tvDeviceInfo.text = UiUtil.getDeviceInfo()
    }

    /**
     * Enables sending only when the title has text and countMatchingItems is above zero. For
     * example, a typed title with no matching item leaves the button disabled.
     */
    private fun updateSendButton() {
        val et = findViewById(R.id.act_qna_write_et_title) as EditText
        if (et.text.toString().isNotEmpty()
                && adapter.countMatchingItems() > 0) {
            sendMenuItem?.isEnabled = true
        } else {
            sendMenuItem?.isEnabled = false
        }
    }

    /**
     * Request code 0 is the one onActivityResult matches to add the picked image.
     */
    private fun openGallery() {
        val photoPickerIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            Intent.createChooser(
                photoPickerIntent, "Select Image From Gallery"
            ), 0
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker returns here without adding anything.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            0 -> {
                data?.let {
                    // The picked content URI is kept as a string and is resolved to a file only at
                    // send time.
                    val selectedImagePath = data.dataString
                    addImage(selectedImagePath)
                }
            }
        }
    }

    private fun addImage(imageData: String) {
        // The new item holds only the image URI; a successful upload later replaces it with the
        // server URL.
        val item = PostWrite(imageUri = imageData)
        adapter.addWriteItem(item)
    }

    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * Asks before leaving only when some item has text or an image; otherwise the screen finishes
     * at once. Cancel just closes the dialog through the shared DialogDismisser.
     */
    private fun confirmExit() {
        if (adapter.countItemsWithText() > 0 || adapter.countItemsWithImage() > 0) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.writing_exit_msg)
                    .setPositiveButton(R.string.app_ok,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    di.dismiss()
                                    finish()
                                }
                            })
                    .setNegativeButton(R.string.app_cancel, DialogDismisser.instance)
                    .show()
        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_write, menu)
        // Looked up right after inflation, so the following updateSendButton call sets the initial
        // enabled state.
        sendMenuItem = menu.findItem(R.id.menu_item_write_btn)
        sendMenuItem?.title = getString(R.string.message_send)
        updateSendButton()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> confirmExit()

            R.id.menu_item_write_btn -> {
                SystemUtil.hideKeyboardDelayed(findViewById(R.id.act_qna_write_et_title))
                if (adapter.countItemsWithImage() > 0) {
                    // pendingUploads counts the local images of this send; the upload callback
                    // that brings it to 0 calls submitPost, so the post goes out once every one
                    // of them has succeeded.
                    val pendingUploads = AtomicInteger()
                    for (i in 0 until adapter.itemCount) {
                        val uriStr = adapter.getWriteItem(i).imageUri
                        if (uriStr != null && !uriStr.startsWith("http://")) {
                            pendingUploads.incrementAndGet()
                        }
                    }
                    var imageCount = 0
                    for (i in 0 until adapter.itemCount) {
                        val uriStr = adapter.getWriteItem(i).imageUri ?: continue
                        if (uriStr.startsWith("http://")) continue
                        val imageUri = Uri.parse(uriStr)
                        // Resolved through MediaStore; getRealPath gives an empty string when it
                        // finds no path.
                        val filePath = getRealPath(imageUri)
                        val imageFile = File(filePath)

                        // The size on disk decides whether to compress, and compressImage also
                        // uses it to pick the sample size.
                        val size = imageFile.length()
                        if (size > 1024 * 1024) {
                            // over 1 mb, so it needs compression
                            val cacheFile = compressImage(filePath, size)
                            uploadAttachment(cacheFile, i, pendingUploads)
                        } else {
                            uploadAttachment(imageFile, i, pendingUploads)
                        }
                        imageCount++
                    }
                    if (imageCount == 0) {
                        submitPost()
                    }
                } else {
                    submitPost()
                }
            }
        }
        // Returns the superclass result for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Maps a content uri to a filesystem path through the MediaStore DATA column; returns an empty
     * string when the query gives no cursor, no DATA column or no row.
     */
    private fun getRealPath(imageUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(imageUri, proj, null, null, null)
        if (cursor != null) {
            try {
                val column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA)
                if (column_index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(column_index) ?: ""
                }
            } finally {
                cursor.close()
            }
        }
        return ""
    }

    /**
     * Downsamples by about the file size in megabytes, rounded up to an even number: 3.5 MB gives
     * 3, raised to 4, while 2 MB stays 2. The decoded bitmap is then turned upright and saved to
     * the cache, named after the current time in milliseconds.
     */
    private fun compressImage(imagePath: String, size: Long): File {
        val MB = 1024 * 1024
        // calculate sample size
        var scale = (size / MB).toInt()
        if (scale % 2 == 1) {
            scale++
        }
        val options = BitmapFactory.Options().apply { inSampleSize = scale }
        var bitmap = BitmapFactory.decodeFile(imagePath, options)

        // rotate the image according to its EXIF orientation
        bitmap = rotateBitmap(bitmap, getExifRotation(imagePath))
        return saveBitmapToCache(bitmap, System.currentTimeMillis().toString())
    }

    /**
     * Draws a filtered copy through a rotation matrix. createBitmap sizes the result to the
     * rotated bounds, so 90 or 270 degrees swaps width and height.
     */
    private fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        val w = bitmap.getWidth()
        val h = bitmap.getHeight()
        val mtx = Matrix()
        mtx.postRotate(rotation.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    /**
     * Maps the standard EXIF orientation codes 6, 3 and 8 to 90, 180 and 270 degrees. Any other
     * code, a missing tag (read as 1) or a read error gives 0.
     */
    private fun getExifRotation(imagePath: String): Int {
        try {
            val exif = ExifInterface(imagePath)
            val orientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            if (orientation == 6) {
                return 90
            } else if (orientation == 3) {
                return 180
            } else if (orientation == 8) {
                return 270
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into cacheDir as name.jpg. An I/O error is only
     * printed, and the File is returned either way.
     */
    private fun saveBitmapToCache(bitmap: Bitmap, name: String) = File(cacheDir, "$name.jpg").apply {
        try {
            // createing a file on device
            createNewFile()
            val fos = FileOutputStream(this)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the progress view, then sends the file as multipart field "file" with type image/jpeg.
     * On success, the item at index takes the returned attachmentUrl in place of its local URI, so
     * submitPost builds content from server URLs. A failure hides the progress view and leaves the
     * counter untouched, so submitPost is not called for that send; a new send tap starts a fresh
     * counter.
     */
    private fun uploadAttachment(file: File, index: Int, pendingUploads: AtomicInteger) {
        val progress = findViewById<View>(R.id.act_qna_progress)
        progress.visibility = View.VISIBLE

        NMApplication.getInstance()
                .commonRestClient
                .uploadBoardAttachments(
                    MultipartBody.Part.createFormData(
                        "file",
                        file.name,
                        RequestBody.create(MediaType.parse("image/jpeg"), file)
                    )
                ).enqueue(object : NMCallBack<UploadProfileResponse>(this@QnaWriteActivity, true, true) {
                    override fun onSuccess(response: Response<UploadProfileResponse>) {
                        val attachmentUrl = response.body()!!.attachmentUrl
                        if (attachmentUrl != null) {
                            adapter.getWriteItem(index).imageUri = attachmentUrl
                        }
                        // The last upload of the send to succeed triggers the post; the progress
                        // view stays visible until submitPost finishes.
                        if (pendingUploads.decrementAndGet() == 0) submitPost()
                    }

                    override fun onFailure(error: APIError) {
                        val progress = findViewById<View>(R.id.act_qna_progress)
                        progress.visibility = View.GONE
                    }
                })
    }

    /**
     * Shows the progress view if it is hidden, since the path with no uploads reaches here without
     * it.
     */
    private fun submitPost() {
        if (findViewById<View>(R.id.act_qna_progress)
                .visibility == View.GONE)
            (findViewById<View>(R.id.act_qna_progress))
                    .visibility = View.VISIBLE
        val post = Post()
        post.category = AppState.defaultName
        post.title = (findViewById(R.id.act_qna_write_et_title) as EditText).text.toString()
        // The content combines every write item with the device info text shown on screen.
        post.content = Post.getContent(adapter.getWriteItems(),
                (findViewById(R.id.act_qna_write_tv_info) as TextView).text.toString())

        NMApplication.getInstance()
                .restClient
                .qnaWrite("qna", post)
                .enqueue(object : NMCallBack<ResponseBody>(this@QnaWriteActivity, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        Toast.makeText(this@QnaWriteActivity, R.string.qna_success_msg,
                                Toast.LENGTH_SHORT).show()
                        findViewById<View>(R.id.act_qna_progress).visibility = View.GONE
                        finish()
                    }

                    override fun onFailure(error: APIError) {
                        findViewById<View>(R.id.act_qna_progress).visibility = View.GONE
                    }
                })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, is treated as a denial.
        if (grantResults.size == 0) {
            Toast.makeText(this, R.string.permission_denied_msg, Toast.LENGTH_LONG).show()
            return
        }
        // Check for granted permission
        if (requestCode == PermissionHelper.cameraCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                Toast.makeText(this, R.string.permission_denied_msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
