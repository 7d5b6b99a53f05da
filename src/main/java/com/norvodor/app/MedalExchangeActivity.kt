/*
 * Runs a screen where a user asks to turn some of their medals into money and uploads two document
 * images for the request. The caller passes the medal count and name as intent extras. setupViews
 * wires the fields and buttons, and a text watcher shows the amount, tax and net pay as the count
 * is typed. The image buttons check permissions, open the gallery, and onActivityResult stores the
 * picked file in one of two slots, chosen by backBookMode. The exchange button validates the form
 * in a fixed order and then posts everything as a multipart request; on success it returns the
 * granted amount to the caller.
 */
package com.norvodor.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.util2.withBoth
import com.norvodor.app.manager.PermissionHelper
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.MedalExchangeResponse
import com.norvodor.app.model.MyHomeInfo
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.UiUtil
import com.norvodor.app.widget.InfoListLayout
import com.norvodor.app.widget.WebViewDialog
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class MedalExchangeActivity: PushNotificationActivity() {

    /**
     * Created on the first image-button click and reused after that; onRequestPermissionsResult
     * only opens the gallery once this is non-null.
     */
    private var permissionManager: PermissionHelper? = null

    private lateinit var infoItems: ArrayList<MyHomeInfo>

    /**
     * Each of these file slots stays null until an image is picked for it, and the exchange button
     * refuses to submit while either is null.
     */
    private var registrationCardFile: File? = null // 주민등록증
    private var backBookFile: File? = null // 통장사본

    /**
     * Read from the intent extra in subscribeFcmBus and defaulting to 0. At 0, any positive count
     * typed in is rejected as more than the user owns.
     */
    private var medalCount: Long = 0
    /**
     * Set by whichever image button was clicked last; onActivityResult reads it to decide which
     * slot and which label get the picked image.
     */
    private var backBookMode = false
    private var userName = ""

    override fun toString(): String {
        return "메달 환전 신청"
    }

    /**
     * A non-null saved state makes a recreated instance close at once instead of restoring. The
     * extras are read before setupViews because the views show medalCount and userName.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_my_home_medal_exchange)

        subscribeFcmBus()

        openAlarm()
        setupViews()
        onSetupComplete()
    }

    /**
     * Reads the medal count and user name extras that createIntent puts on the intent.
     */
    fun subscribeFcmBus() {
        this.medalCount = intent.getLongExtra(MEDAL_EXCHANGE, 0)
        this.userName = intent.getStringExtra(NAME)
    }

    /**
     * Enables the up arrow whose press onOptionsItemSelected handles by finishing.
     */
    fun openAlarm() {
        setSupportActionBar(findViewById<Toolbar>(R.id.act_my_home_info_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViews() {
        findView<TextView>(R.id.act_my_home_medal_exchange_tv_exchange_possible_medal).text =
            getString(R.string.many_view, FormatUtil.formatNumber(medalCount))

        // Moving focus down from the count field goes straight to the bank name field.
        findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).apply {
            nextFocusDownId = R.id.act_my_home_medal_exchange_et_back_name
        }

        findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).apply {
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                // Recomputes the money fields on every edit. Zero, blank or unparsable input
                // clears them, and a count above medalCount clears them and shows a toast.
                override fun onTextChanged(toString: CharSequence, p1: Int, p2: Int, p3: Int) {
                    val medalExchangeCount = FormatUtil.parseInt(toString.toString())

                    if (medalExchangeCount > 0) {
                        if (this@MedalExchangeActivity.medalCount < medalExchangeCount) {
                            clearAmountFields()
                            Toast.makeText(this@MedalExchangeActivity, "본인이 가진 메달보다 더 많은 메달을 환전할 수 없습니다.", Toast.LENGTH_SHORT).show()
                        } else {
                            // Each medal is worth 60, so 500 medals give an amount of 30000.
                            val amount: Int = medalExchangeCount * 60
                            // Two parts are each rounded down to a multiple of 10 and added. For
                            // 30000: 30000*0.03=900 gives 900, and 30000*0.003=90 gives 90, so tax
                            // is 990 and the net is 29010. For 7 medals (420) the parts are 10 and
                            // 0, so tax is 10.
                            val tax: Int = ((((amount * 0.03) / 10)).toInt() * 10 + (((amount * 0.003) / 10)).toInt() * 10).toInt()
                            findView<EditText>(R.id.act_my_home_medal_exchange_et_apply_money).setText(FormatUtil.parseAndFormatNumber(amount.toString()))
                            findView<EditText>(R.id.act_my_home_medal_exchange_et_tax).setText(FormatUtil.parseAndFormatNumber(tax.toString()))
                            findView<TextView>(R.id.act_my_home_medal_exchange_tv_amount_received).text =
                                getString(R.string.money_won, FormatUtil.parseAndFormatNumber((amount - tax).toString()))
                        }
                    } else {
                        clearAmountFields()
                    }
                }
            })
        }

        findView<TextView>(R.id.act_my_home_medal_exchange_tv_name).text = userName

        // Both image buttons share the same flow and differ only in the backBookMode they set. The
        // gallery opens right away if the permission check passes; otherwise
        // onRequestPermissionsResult opens it once the permission is granted.
        findView<Button>(R.id.act_my_home_medal_exchange_btn_registration_card_copy).setOnClickListener {
            backBookMode = false
            if (permissionManager == null) {
                permissionManager = PermissionHelper(this@MedalExchangeActivity)
            }
            permissionManager?.apply {
                setPermissionType(PermissionHelper.allCode)
                if (checkPermission()) openGallery()
            }
        }

        findView<Button>(R.id.act_my_home_medal_exchange_btn_back_book_copy).setOnClickListener {
            backBookMode = true
            if (permissionManager == null) {
                permissionManager = PermissionHelper(this@MedalExchangeActivity)
            }
            permissionManager?.apply {
                setPermissionType(PermissionHelper.allCode)
                if (checkPermission()) openGallery()
            }
        }

        findView<Button>(R.id.act_my_home_medal_exchange_btn_term).setOnClickListener {
            WebViewDialog(this).showWebPage(
                R.string.signup_term_label3_title,
                AppConfig.getPrivacyUrl()
            ).show()
        }

        // The checks run top to bottom, and only the first one that fails shows its toast. The
        // upload starts only when the count is filled in, is at least 500 and is no more than
        // medalCount, both bank fields are filled, both images are picked and the terms box is
        // ticked.
        findView<Button>(R.id.act_my_home_medal_exchange_btn_exchange).setOnClickListener {
            val count = FormatUtil.parseInt(findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).text.toString())

            when {
                FormatUtil.isBlank(findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).text.toString()) -> {
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).requestFocus()
                    findView<NestedScrollView>(R.id.act_my_home_medal_exchange_scroll_view).fullScroll(View.FOCUS_UP)
                    Toast.makeText(this, "환전 금액을 입력하세요.", Toast.LENGTH_SHORT).show()
                }

                // An unparsable count also falls here when it parses to a value below 500. The
                // first three branches scroll back to the top, because the count field is at the
                // top of the scroll view.
                count < 500 -> {
                    clearAmountFields()
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).requestFocus()
                    findView<NestedScrollView>(R.id.act_my_home_medal_exchange_scroll_view).fullScroll(View.FOCUS_UP)
                    Toast.makeText(this, "메달은 500개 이상부터 환전이 가능합니다.", Toast.LENGTH_SHORT).show()
                }

                medalCount < count -> {
                    clearAmountFields()
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).requestFocus()
                    findView<NestedScrollView>(R.id.act_my_home_medal_exchange_scroll_view).fullScroll(View.FOCUS_UP)
                    Toast.makeText(this, "본인이 가진 메달보다 더 많은 메달을 환전할 수 없습니다.", Toast.LENGTH_SHORT).show()
                }

                FormatUtil.isBlank(findView<EditText>(R.id.act_my_home_medal_exchange_et_back_name).text.toString()) -> {
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_back_name).requestFocus()
                    Toast.makeText(this, "은행명을 입력하세요.", Toast.LENGTH_SHORT).show()
                }

                FormatUtil.isBlank(findView<EditText>(R.id.act_my_home_medal_exchange_et_account_number).text.toString()) -> {
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_account_number).requestFocus()
                    Toast.makeText(this, "계좌번호를 입력하세요.", Toast.LENGTH_SHORT).show()
                }

                registrationCardFile == null -> {
                    Toast.makeText(this, "주민등록 등본 사본을 업로드해주세요.", Toast.LENGTH_SHORT).show()
                }

                backBookFile == null -> {
                    Toast.makeText(this, "통장사본을 업로드해주세요.", Toast.LENGTH_SHORT).show()
                }

                !findView<CheckBox>(R.id.act_my_home_medal_exchange_cb_term).isChecked -> {
                    Toast.makeText(this, "개인정보 수집 및 이용 안내에 동의하여야 합니다.", Toast.LENGTH_SHORT).show()
                }

                else -> {
                    uploadImages()
                }
            }
        }

        // Gives the info panel a grey background and 16dp padding on every side before
        // InfoListLayout fills it with the eight info strings under a title.
        findView<View>(R.id.act_my_home_medal_exchange_view_info).setBackgroundColor(ContextCompat.getColor(this, R.color.color_eeeeee))
        findView<View>(R.id.act_my_home_medal_exchange_view_info).setPadding(UiUtil.dpToPixels(this, 16), UiUtil.dpToPixels(this, 16), UiUtil.dpToPixels(this, 16), UiUtil.dpToPixels(this, 16))
        infoItems = arrayListOf(
            MyHomeInfo(getString(R.string.exchange_info_view_1)),
            MyHomeInfo(getString(R.string.exchange_info_view_2)),
            MyHomeInfo(getString(R.string.exchange_info_view_3)),
            MyHomeInfo(getString(R.string.exchange_info_view_4)),
            MyHomeInfo(getString(R.string.exchange_info_view_5)),
            MyHomeInfo(getString(R.string.exchange_info_view_6)),
            MyHomeInfo(getString(R.string.exchange_info_view_7)),
            MyHomeInfo(getString(R.string.exchange_info_view_8))
        )

        InfoListLayout(
            findViewById(R.id.act_my_home_medal_exchange_view_info),
            this,
            infoItems,
            getString(R.string.exchange_info_view_title),
            R.color.color_eeeeee
        )
    }

    fun onSetupComplete() {

    }

    /**
     * The click handler reaches this only after both files are set. The amount sent is the pre-tax
     * figure the text watcher wrote, with its comma grouping removed before parsing, so it depends
     * on the watcher having run for the current count.
     */
    private fun uploadImages() {
        withBoth(registrationCardFile, backBookFile) { fileIdImage, fileBankImage ->
            val file1 = fileIdImage
            val file2 = fileBankImage

            // Both parts are labelled image/jpeg whatever the source format, under the form field
            // names idImage and bankImage.
            NMApplication.getInstance().restClient.exchangeMedal(
                MultipartBody.Part.createFormData("idImage", file1.name, RequestBody.create(MediaType.parse("image/jpeg"), file1)),
                MultipartBody.Part.createFormData("bankImage", file2.name, RequestBody.create(MediaType.parse("image/jpeg"), file2)),
                FormatUtil.parseInt(findView<EditText>(R.id.act_my_home_medal_exchange_et_apply).text.toString()),
                FormatUtil.parseLong(findView<EditText>(R.id.act_my_home_medal_exchange_et_apply_money).text.toString().replace(",", "")),
                findView<TextView>(R.id.act_my_home_medal_exchange_tv_name).text.toString(),
                findView<EditText>(R.id.act_my_home_medal_exchange_et_back_name).text.toString(),
                findView<EditText>(R.id.act_my_home_medal_exchange_et_account_number).text.toString()
            ).enqueue(object : NMCallBack<MedalExchangeResponse>(this, true, true) {
                override fun onSuccess(response: Response<MedalExchangeResponse>) {
                    Toast.makeText(this@MedalExchangeActivity, "환전신청이 완료되었습니다.", Toast.LENGTH_SHORT).show()
                    // Returns the amount from the response body under the same key that
                    // createIntent uses for the medal count; the body is assumed non-null.
                    setResult(RESULT_OK, Intent().putExtra(MEDAL_EXCHANGE, response.body()!!.amount))
                    finish()
                }

                override fun onFailure(error: APIError) {

                }
            })
        }
    }

    /**
     * Request code 1 is not checked in onActivityResult; any successful result that carries data
     * is treated as a picked image.
     */
    private fun openGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Image From Gallery"), 1)
    }

    /**
     * Resets the derived fields but leaves the typed count as it is; the net label shows 0 through
     * the money_won format.
     */
    private fun clearAmountFields() {
        findView<EditText>(R.id.act_my_home_medal_exchange_et_apply_money).setText("")
        findView<EditText>(R.id.act_my_home_medal_exchange_et_tax).setText("")
        findView<TextView>(R.id.act_my_home_medal_exchange_tv_amount_received).text = getString(R.string.money_won, "0")
    }

    /**
     * Resolves the picked URI to a file path, then either keeps that file or swaps in a downscaled
     * cached copy, and shows the original file name in place of the button that was clicked. Any
     * exception along the way is printed and swallowed, so a failed pick leaves the slot as it
     * was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (resultCode == RESULT_OK && data != null) {
                val selectedImageUri = data.data
                val imagePath = getFilePathFromUri(selectedImageUri)
                val file = File(imagePath)
                val fileSizeInBytes = file.length()

                // Files over 1MB are downscaled before upload
                val maxFileSize: Long = (1024 * 1024).toLong()
                // Only the slot named by backBookMode is replaced, so picking again for the same
                // button overwrites the earlier choice.
                if (fileSizeInBytes > maxFileSize) {
                    if (backBookMode) backBookFile = downscaleToCache(imagePath, fileSizeInBytes) else registrationCardFile = downscaleToCache(imagePath, fileSizeInBytes)
                } else {
                    if (backBookMode) backBookFile = file else registrationCardFile = file
                }

                // The label always shows the name of the gallery file, even when the stored file
                // is the cached copy with a timestamp name.
                val fileName = getFileNameFromUri(data.data)
                if (backBookMode) {
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_back_book_copy).visibility = View.VISIBLE
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_back_book_copy).setText(fileName)
                    findView<Button>(R.id.act_my_home_medal_exchange_btn_back_book_copy).visibility = View.GONE
                } else {
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_registration_card_copy).visibility = View.VISIBLE
                    findView<EditText>(R.id.act_my_home_medal_exchange_et_registration_card_copy).setText(fileName)
                    findView<Button>(R.id.act_my_home_medal_exchange_btn_registration_card_copy).visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Takes the last path segment of the MediaStore DATA column, so "/a/b/IMG_1.jpg" gives
     * "IMG_1.jpg". A path with no slash gives lastIndexOf -1, plus 1 is 0, so the whole path is
     * kept. A null cursor returns an empty string.
     */
    private fun getFileNameFromUri(uri: Uri?): String {
        var result = ""
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri!!, projection, null, null, null)
        if (cursor != null) {
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            val filePath = cursor.getString(columnIndex)
            val index = filePath.lastIndexOf("/") + 1
            result = filePath.substring(index)
            cursor.close()
        }
        return result
    }

    /**
     * Unlike getFileNameFromUri, this throws on a null cursor, and onActivityResult catches that.
     */
    private fun getFilePathFromUri(uri: Uri?): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(
            uri!!,
            projection, null, null, null
        )!!
        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val filePath = cursor.getString(columnIndex)
        cursor.close()
        return filePath
    }

    /**
     * Integer division by 1MB gives the size in whole megabytes, and odd results are bumped up by
     * one. A 3.5MB file gives 3, which becomes 4, so it is decoded at a quarter of the width and
     * height. A 2.5MB file keeps 2, and a file just over 1MB gives 1, which becomes 2.
     */
    private fun downscaleToCache(filePath: String, fileSizeInBytes: Long): File {
        // Rough sample size from the size in MB, rounded up to an even number
        var sampleSize = (fileSizeInBytes / (1024 * 1024)).toInt()
        if (sampleSize % 2 == 1) {
            sampleSize += 1
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val tempBitmap = BitmapFactory.decodeFile(filePath, options)
        // The current time in milliseconds is the cache file name, so each downscale writes a new
        // file and does not reuse an earlier one.
        return saveBitmapToCache(this, tempBitmap, System.currentTimeMillis().toString())
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into the app cache directory. Write errors are
     * printed, and the File is returned in every case.
     */
    private fun saveBitmapToCache(inContext: Context, inImage: Bitmap, inFileNmae: String): File {
        val cacheDir: File = inContext.cacheDir
        val outFile = File(cacheDir, "$inFileNmae.jpg") // e.g. "<cache>/<millis>.jpg"
        try {
            outFile.createNewFile()
            val fo = FileOutputStream(outFile)
            inImage.compress(Bitmap.CompressFormat.JPEG, 90, fo)
            fo.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return outFile
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the result for allCode (the request both buttons make) is handled. The gallery
            // opens when the first permission is granted, and any other request code is ignored.
            PermissionHelper.allCode -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (permissionManager != null) openGallery()
            } else {
                Toast.makeText(
                    this,
                    "Permission Canceled, Now your application cannot access CAMERA.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Up navigation finishes without setting a result, the same as backing out.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The view type comes from the explicit type argument at each call site, as in
     * findView<EditText>(...).
     */
    private fun <T : View> findView(id: Int): T = findViewById(id)

    /**
     * The extra keys are private, so callers build the intent through createIntent. MEDAL_EXCHANGE
     * also keys the amount returned in the result intent.
     */
    companion object {
        private val MEDAL_EXCHANGE = "MEDAL_EXCHANGE"
        private val NAME = "NAME"

        fun createIntent(context: Context, name: String, medalCount: Long): Intent {
            return Intent(context, MedalExchangeActivity::class.java).apply {
                putExtra(MEDAL_EXCHANGE, medalCount)
                putExtra(NAME, name)
            }
        }
    }
}
