/*
 * Shows the signed-in user's account screen: nickname, today's word, email, password and
 * second-password dates, phone and IPin certification, and the profile and background images. It
 * also routes each row tap to the matching editor. loadUserInfo fetches the User through
 * CommonApiManager and stores it in the user field; setUser then draws the images and bindUserInfo
 * fills the text rows. Taps on nickname, today's word, profile and background first fetch the
 * MessageItem list for that code through fetchItemList. Depending on that list, the tap opens
 * ItemChangeActivity, TodayWordDialog, the shared ProfileImageDialog, or an explanatory alert.
 * Results from onActivityResult or the dialog listeners either patch the cached user or reload it,
 * and call setResult(RESULT_OK) for the caller.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.application.AppConfig
import com.norvodor.app.util2.withBoth
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.MessageItem
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.ProfileImageDialog
import com.norvodor.app.widget.TodayWordDialog
import okhttp3.ResponseBody
import java.net.URI
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_my_home_info.*
import retrofit2.Response

class MyHomeInfoActivity: PushNotificationActivity(), View.OnClickListener {
    /**
     * Last User returned by loadUserInfo, and null until the first response with a body. While it
     * is null, the phone, IPin and second-password click handlers do nothing. The image and
     * today-word listeners change it in place so the screen can redraw without a reload.
     */
    private var user: User? = null
    /**
     * itemNo and itemCode hold what showImageDialog hands to ProfileImageDialog. fetchItemList
     * resets itemNo to 0 and stores the requested code, and replaces both with the first returned
     * item's values only for the profile and background codes.
     */
    private var itemNo: Long = 0L
    private var itemCode = ""
    /**
     * Created on the first showImageDialog call and reused after that. It also receives the
     * activity and permission results that this activity forwards.
     */
    private var dialog: ProfileImageDialog? = null

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, MyHomeInfoActivity::class.java)
        }
    }
    override fun toString(): String {
        return "내정보"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            finish()
        }

        // The layout must be set before setupToolbar and openAlarm, because the synthetic view
        // properties they use look views up in the content view.
        setContentView(R.layout.activity_my_home_info)

        setupToolbar()

        openAlarm()

        loadUserInfo()
    }

    fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.act_my_home_info_toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // The up arrow produces android.R.id.home, which onOptionsItemSelected turns into
        // finish().
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun openAlarm() {

        // The remote config flag decides whether the background-change button is shown. When it is
        // hidden it gets no click listener, so onClick never sees it.
        if (FirebaseRemoteConfig.getInstance().getBoolean("has_onechat_new_ui")){
            imageview_background_change.visibility = View.VISIBLE
            imageview_background_change.setOnClickListener(this)
        } else {
            imageview_background_change.visibility = View.GONE
        }
        // Each tappable view registers this activity as its listener, and onClick tells them apart
        // by comparing the view instance.
        act_my_home_iv_profile.setOnClickListener(this)
        imageview_nick.setOnClickListener(this)
        act_my_home_tv_nick.setOnClickListener(this)
        act_my_home_info_rl_today_msg.setOnClickListener(this)
        act_my_home_info_rl_password.setOnClickListener(this)
        act_my_home_info_rl_phone.setOnClickListener(this)
        act_my_home_info_rl_ipin.setOnClickListener(this)
        act_my_home_info_rl_second_password.setOnClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Four taps go through fetchItemList with their code; the nickname label and the nickname icon
     * share INIT_NICK. The other taps start activities whose request codes, 2000 and 10008, make
     * onActivityResult reload the user.
     */
    override fun onClick(view: View?) {
        when (view) {
            act_my_home_iv_profile -> {
                fetchItemList("INIT_PROFILE")
            }

            imageview_background_change -> {
                fetchItemList("INIT_BACKGROUND")
            }
            act_my_home_tv_nick, imageview_nick -> {
                fetchItemList("INIT_NICK")
            }

            act_my_home_info_rl_today_msg -> {
                fetchItemList("TODAY_WORD")
            }

            act_my_home_info_rl_password -> {
                startActivityForResult(PasswordChangeActivity.createIntent(this), 2000)
            }

            act_my_home_info_rl_phone -> {
                // Phone and IPin certification open only for a user not yet certified that way.
                // Both use request code 10008, so the result handler cannot tell them apart and
                // simply reloads.
                user?.let {
                    if (!it.certifiedPhone) {
                        startActivityForResult(CertifyActivity.buildIntent(this, AppConfig.getSecondCertifyPhoneURI()), 10008)
                    }
                }
            }

            act_my_home_info_rl_ipin -> {
                user?.let {
                    if (!it.certifiedIPin) {
                        startActivityForResult(CertifyActivity.buildIntent(this, AppConfig.getSecondCertifyIPinURI()), 10008)
                    }
                }
            }

            act_my_home_info_rl_second_password -> {
                user?.let {
                    // Second-password setup receives the user's isSns flag and email. It uses
                    // request code 2000, like the password change.
                    startActivityForResult(SecondPasswordSettingActivity.createIntent(this, null, false, it.isSns, false, it.email), 2000)
                }
            }
        }
    }

    fun loadUserInfo() {
        // showProgress is matched by hideProgress in onResponse, which also runs when the response
        // object is null. In that case user keeps its previous value and nothing is redrawn.
        showProgress()
        CommonApiManager.loadLoggedIn(this@MyHomeInfoActivity, true, true, object : CommonApiManager.ApiResponseListener<User> {
            override fun onResponse(obj: User?) {
                this@MyHomeInfoActivity.apply {
                    obj?.let {
                        this@MyHomeInfoActivity.user = it
                        setUser(this@MyHomeInfoActivity.user, true, true)
                        bindUserInfo()
                    }
                    hideProgress()
                }
            }
        })
    }

    /**
     * isProfile and isBackground choose which of the two images to redraw, so listeners can
     * refresh only what changed. A null user leaves both views untouched.
     */
    fun setUser(user: User?, isProfile: Boolean, isBackground: Boolean) {
        user?.let {
            if (isProfile) {
                val profilePath = it.profileImagePath
                // The profile image loads only when hasProfileImage is set and the path is
                // non-empty; otherwise the default drawable is set. This is how a deleted profile
                // (path "" and flag false) falls back.
                if(it.hasProfileImage && profilePath != null && profilePath.isNotEmpty()) {
                    // The signature string from AppConfig becomes part of Glide's cache key. A new
                    // signature value therefore makes Glide load the image again instead of
                    // reusing a cached bitmap for the same path.
                    AppConfig.loadImage(this, act_my_home_iv_profile, profilePath, AppState.ImageSize.MIDDLE, R.drawable.profile_img, jp.wasabeef.glide.transformations.CropCircleTransformation(com.bumptech.glide.Glide.get(this).bitmapPool), false, true,
                            com.bumptech.glide.signature.StringSignature(AppConfig.getProfileImageSignature().toString()))
                } else {
                    act_my_home_iv_profile.setImageResource(R.drawable.profile_img)
                }
            }

            if(isBackground) {
                val backgroundPath = it.backgroundImagePath
                // The dim overlay and the background image are shown or hidden together. A null or
                // empty path, as set after deleting the background, hides both.
                if(backgroundPath != null && backgroundPath.isNotEmpty()) {
                    imageview_dim.visibility = View.VISIBLE
                    imageview_background.visibility = View.VISIBLE
                    AppConfig.loadImage(this, imageview_background, backgroundPath, AppState.ImageSize.LARGE, -1, null, false, true,
                            com.bumptech.glide.signature.StringSignature(AppConfig.getBackgroundImageSignature().toString()))
                } else {
                    imageview_dim.visibility = View.GONE
                    imageview_background.visibility = View.GONE
                }
            }
        }
    }

    fun bindUserInfo() {
        user?.let {
            act_my_home_tv_nick.text = it.nick
            if (!FormatUtil.isBlank(it.todayWord)) {
                act_my_home_info_tv_today_word.text = it.todayWord
            } else {
                act_my_home_info_tv_today_word.text = getString(R.string.today_words_empty)
            }

            if (it.email != null) {
                act_my_home_info_tv_email.text = it.email
            } else {
                act_my_home_info_tv_email.text = getString(R.string.not_certified_msg)
            }

            // Accounts with isSns hide the password row entirely, so the changed-date text is
            // filled only for other accounts.
            if (it.isSns) {
                act_my_home_info_rl_password.visibility = View.GONE
            } else if (it.passwordChangedDate != null) {
                act_my_home_info_tv_password.text = it.passwordChangedDate + getString(R.string.changed)
            } else {
                act_my_home_info_tv_password.text = getString(R.string.not_password_changed)
            }

            if (it.certifiedPhone) {
                val name = it.name

                // Puts slashes only between present parts. Example: name "A", sex "M" and a
                // birthday give "A" + "/" + man text + "/" + converted date. With an empty name
                // the first slash is dropped and the sex text leads. Any sex value other than "M"
                // gets the girl string.
                val nameCommaSex = (if (name.length > 0) "/" else "") + if (FormatUtil.isSameString("M", it.sex)) getString(R.string.man) else getString(R.string.girl)
                val birthday = it.birthday

                var date = ""
                birthday?.let {
                    // The date gets a leading "/" unless both name and nameCommaSex are empty
                    // strings. With no birthday, date stays "" and nothing is appended.
                    date = (if (FormatUtil.isSameString("", name) && FormatUtil.isSameString("", nameCommaSex)) "" else "/") + FormatUtil.convertYyyymmdd(birthday)
                }
                act_my_home_info_tv_phone.text = name + nameCommaSex + date
            } else {
                act_my_home_info_tv_phone.text = getString(R.string.not_certified_msg)
            }

            if (it.certifiedIPin) {
                val name = it.name

                // Same composition as the phone row, applied when IPin certification is set. A
                // user certified both ways sees the same text in both rows.
                val nameCommaSex = (if (name.length > 0) "/" else "") + if (FormatUtil.isSameString("M", it.sex)) getString(R.string.man) else getString(R.string.girl)
                val birthday = it.birthday

                var date = ""
                birthday?.let {
                    date = (if (FormatUtil.isSameString("", name) && FormatUtil.isSameString("", nameCommaSex)) "" else "/") + FormatUtil.convertYyyymmdd(birthday)
                }
                act_my_home_info_tv_ipin.text = name + nameCommaSex + date
            } else {
                act_my_home_info_tv_ipin.text = getString(R.string.not_certified_msg)
            }

            if (it.secondPasswordChangeDateTime != null) {
                // The ISO timestamp is cut to yyyy-MM-dd in the KOREA locale before the changed
                // suffix is added. With no timestamp the row shows the today_msg_default string.
                act_my_home_info_tv_second_password.text = FormatUtil.convertIsoDate(it.secondPasswordChangeDateTime, SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)) + getString(R.string.changed)
            } else {
                act_my_home_info_tv_second_password.text = getString(R.string.today_msg_default)
            }
        }
    }

    private fun fetchItemList(itemCode: String) {
        // The reset happens before the call, so an empty result for profile or background still
        // reaches showImageDialog with item number 0 and the requested code.
        itemNo = 0L
        this.itemCode = itemCode

        (application as NMApplication).getRestClient().getMyItemCodeCheck(itemCode).enqueue(object : NMCallBack<java.util.ArrayList<MessageItem>>(this@MyHomeInfoActivity, true, true){
            override fun onSuccess(response: Response<java.util.ArrayList<MessageItem>>) {
                val mi = response.body()!!
                // With at least one entry, the first MessageItem is used. INIT_NICK opens
                // ItemChangeActivity prefilled with the nickname text currently on screen.
                // TODAY_WORD opens TodayWordDialog when a word exists, and goes straight to the
                // editor when the word is blank.
                if (mi.size > 0) {
                    val item = mi[0]
                    if (FormatUtil.isSameString(itemCode, "INIT_NICK")) {
                        startActivityForResult(ItemChangeActivity.createIntent(this@MyHomeInfoActivity, item.no, "INIT_NICK", getString(R.string.nickname), this@MyHomeInfoActivity.act_my_home_tv_nick.text.toString()), 30002)
                    }
                    else if (FormatUtil.isSameString(itemCode, "TODAY_WORD")) {
                        if (!FormatUtil.isBlank(user?.todayWord)) {
                            TodayWordDialog(this@MyHomeInfoActivity, null, item.no, todayWordListener).show()
                        } else {
                            startTodayWordChange(item.no)
                        }
                    }
                    else if (FormatUtil.isSameString(itemCode, "INIT_PROFILE")) {
                        // Only the image codes store the item on the activity, because
                        // showImageDialog reads itemNo and itemCode from the fields rather than
                        // from parameters.
                        itemNo = item.no
                        this@MyHomeInfoActivity.itemCode = item.itemCode
                        if (!FormatUtil.isBlank(user?.profileImagePath)) {
                            showImageDialog(null)
                        } else {
                            // A null error opens the dialog in its normal state; the no_profile
                            // EmptyType string marks that the user has no current image of that
                            // kind.
                            showImageDialog(AppState.EmptyType.no_profile.toString())
                        }
                    }
                    else if (FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")) {
                        itemNo = item.no
                        this@MyHomeInfoActivity.itemCode = item.itemCode
                        if (!FormatUtil.isBlank(user?.backgroundImagePath)) {
                            showImageDialog(null)
                        } else {
                            showImageDialog(AppState.EmptyType.no_profile.toString())
                        }
                    }
                } else {
                    // With no entries, if the user already has the value in question, the dialog
                    // still opens with the no_item marker and the method returns before any alert.
                    // Otherwise an alert shows a message for that code, or the generic
                    // item_not_list_msg for an unlisted code.
                    var message = getString(R.string.item_not_list_msg)
                    if (FormatUtil.isSameString(itemCode, "INIT_NICK")) {
                        message = getString(R.string.nick_name_change_no_item_msg)
                    }
                    else if (FormatUtil.isSameString(itemCode, "TODAY_WORD")) {
                        if (!FormatUtil.isBlank(user?.todayWord)) {
                            TodayWordDialog(this@MyHomeInfoActivity, AppState.EmptyType.no_item.toString(), 0L, todayWordListener).show()
                            return
                        }

                        message = getString(R.string.today_word_change_no_item_msg)
                    }
                    else if (FormatUtil.isSameString(itemCode, "INIT_PROFILE")) {
                        if (!FormatUtil.isBlank(user?.profileImagePath)) {
                            showImageDialog(AppState.EmptyType.no_item.toString())
                            return
                        }

                        message = getString(R.string.profile_change_no_item_msg)
                    }
                    else if (FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")) {
                        if (!FormatUtil.isBlank(user?.backgroundImagePath)) {
                            showImageDialog(AppState.EmptyType.no_item.toString())
                            return
                        }

                        message = getString(R.string.profile_background_change_no_item_msg)
                    }
                    AlertDialog.Builder(this@MyHomeInfoActivity).setTitle(R.string.app_name).setMessage(message).setPositiveButton(R.string.app_ok) { dialog, which -> dialog.dismiss() }.show()
                }
            }

            override fun onFailure(error: APIError) {
            }

        })
    }

    fun startTodayWordChange(itemNo: Long) {
        // The current text is read back from the view. The empty placeholder is turned into "" so
        // the editor does not start with placeholder text.
        var preTodayWord = act_my_home_info_tv_today_word.text.toString()
        if (FormatUtil.isSameString(preTodayWord, getString(R.string.today_words_empty))) {
            preTodayWord = ""
        }

        val intent = ItemChangeActivity.createIntent(this@MyHomeInfoActivity, itemNo, "TODAY_WORD", getString(R.string.today_msg), preTodayWord)
        startActivityForResult(intent, 30002)
    }

    /**
     * Handles TodayWordDialog choices: onChange opens the editor with the given item number, and
     * onDelete calls the delete endpoint.
     */
    val todayWordListener = object : TodayWordDialog.TodayWordDialogListener {
        override fun onChange(itemNo: Long) {
            startTodayWordChange(itemNo)
        }

        override fun onDelete() {
            val app = NMApplication.getInstance()
            app.getRestClient().deleteTodayWord().enqueue(object : NMCallBack<ResponseBody>(this@MyHomeInfoActivity, false, true) {
                override fun onSuccess(response: Response<ResponseBody>) {
                    Toast.makeText(this@MyHomeInfoActivity, getString(R.string.today_word_delete_msg), Toast.LENGTH_SHORT).show()
                    // Clearing todayWord locally means a later TODAY_WORD tap treats the word as
                    // blank and goes straight to the editor or the no-item alert.
                    user?.todayWord = ""
                    act_my_home_info_tv_today_word.text = getString(R.string.today_words_empty)
                }

                override fun onFailure(error: APIError) {
                    Toast.makeText(this@MyHomeInfoActivity, getString(R.string.today_word_delete_fail_msg), Toast.LENGTH_SHORT).show()
                }

            })
        }
    }

    /**
     * The constructor arguments matter only on the first call. Each later call pushes the current
     * error, itemNo and itemCode through updateItem before showing the same dialog.
     */
    private fun showImageDialog(error: String?) {
        if (dialog == null) {
            dialog = ProfileImageDialog(this@MyHomeInfoActivity, error, imageListener, itemNo, itemCode)
        }

        dialog?.let {
            it.updateItem(error, itemNo, itemCode)
            it.show()
        }
    }

    private val imageListener: ProfileImageDialog.ProfileChangeListener = object : ProfileImageDialog.ProfileChangeListener {
        override fun onProfileUpdated(url: String?, isProfile: Boolean, isBackground: Boolean) {
            var newUrl: String? = url
            try {
                // keep only the path, without scheme and host
                val tmpUrl = URI(url)
                val baseUrl = tmpUrl.scheme + "://" + tmpUrl.host
                newUrl = url?.replace(baseUrl, "", false)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }

            // withBoth receives the path and the cached user. The block writes the profile fields
            // when isProfile is set, otherwise the background path, then redraws with the same
            // flags. setResult runs after it either way.
            withBoth(newUrl, user) { path, u ->
                if (isProfile) {
                    u.hasProfileImage = true
                    u.profileImagePath = path
                } else {
                    u.backgroundImagePath = path
                }
                setUser(u, isProfile, isBackground)
            }

            setResult(Activity.RESULT_OK)
        }

        override fun onProfileDeleteRequested(itemCode: String) {
            // The resource text names which image is affected and fills the placeholder in
            // profile_delete_alert_msg.
            var message = getString(R.string.profile)
            if (FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")) {
                message = getString(R.string.background)
            }

            AlertDialog.Builder(this@MyHomeInfoActivity).setTitle(R.string.app_name).setMessage(getString(R.string.profile_delete_alert_msg, message)).setPositiveButton(R.string.app_ok) {
                dialog: DialogInterface, id: Int ->
                val call = if (FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")) {
                    NMApplication.getInstance().getRestClient().deleteProfileBackground()
                } else {
                    NMApplication.getInstance().getRestClient().deleteProfile()
                }
                call.enqueue(object : NMCallBack<ResponseBody>(this@MyHomeInfoActivity, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        // On success the local user is cleared to match: the background path
                        // becomes null, or the profile path becomes "" with its flag off.
                        // setUser(user, true, true) then hides the background or shows the default
                        // profile drawable.
                        var deleteMessage = getString(R.string.profile)
                        if (FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")) {
                            deleteMessage = getString(R.string.background)
                            user?.backgroundImagePath = null
                        } else {
                            user?.let {
                                it.profileImagePath = ""
                                it.hasProfileImage = false
                            }
                        }

                        Toast.makeText(this@MyHomeInfoActivity, getString(R.string.profile_delete_msg, deleteMessage), Toast.LENGTH_SHORT).show()
                        setUser(user, true, true)
                        setResult(RESULT_OK)
                    }

                    override fun onFailure(error: APIError) {
                        val deleteMessage: String = if (FormatUtil.isSameString(itemCode, "INIT_BACKGROUND")) {
                            getString(R.string.background)
                        } else {
                            getString(R.string.profile)
                        }
                        Toast.makeText(this@MyHomeInfoActivity, getString(R.string.profile_delete_fail_msg, deleteMessage), Toast.LENGTH_SHORT).show()
                    }
                })

                dialog.dismiss()
            }.setNegativeButton(R.string.app_cancel) {
                dialog: DialogInterface, id: Int -> dialog.dismiss()
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result reaches the dialog first, whatever its request or result code. The when
        // block below reacts only to RESULT_OK.
        dialog?.handleActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                // 30002 comes from ItemChangeActivity. For the nickname and today's-word codes the
                // caller is told of a change, and any OK 30002 result reloads the user after
                // setLoggedInUpdate(true).
                30002 -> {
                    data?.let {
                        when (it.getStringExtra("MESSAGE_ITEM_CODE")) {
                            "INIT_NICK" -> {
                                setResult(Activity.RESULT_OK)
                            }
                            "TODAY_WORD" -> {
                                setResult(Activity.RESULT_OK)
                            }
                        }
                    }
                    CommonApiManager.setLoggedInUpdate(true)
                    loadUserInfo()
                }

                // Password, second-password and certification results carry no data that is read
                // here; the screen just reloads the user.
                2000, 10008 -> {
                    CommonApiManager.setLoggedInUpdate(true)
                    loadUserInfo()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Permission results are handed to the dialog, if one has been created.
        dialog?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onRefresh() {
        // A refresh fetches the user again and redraws every row and image.
        loadUserInfo()
    }
}
