/*
 * Shows the server's Android game notice popups one after another and closes when none remain,
 * unless a link sends the user elsewhere. loadDevices fetches the list, loads the notice ids
 * already dismissed with not now, and clears them when the stored day differs from today.
 * showNextPopup walks the list by currentIndex, skipping dismissed ids, failed fetches and notices
 * without an image. Each dialog outcome either advances the queue or hands off to handleLink.
 * finish saves the dismissed ids. A link that needs sign-in goes through LoginActivity with
 * request code 1001 before it is retried.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.callback.DefaultCallBack
import com.norvodor.app.model.AppNotice
import com.norvodor.app.model.AppNoticeDevice
import com.norvodor.app.model.NoticeLinkType
import com.norvodor.app.model.NoticeType
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.NoticePopupDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Response

class EventPopupActivity : AppCompatActivity() {

    override fun toString(): String {
        return "이벤트 팝업"
    }


    /*
     * private fields
     */
    private var currentIndex = 0
    /**
     * Holds the link while LoginActivity runs, so onActivityResult can retry handleLink with it.
     */
    private var pendingLinkType: NoticeLinkType? = null
    private var pendingEventId: Long = 0

    private var devices = arrayListOf<AppNoticeDevice>()
    /**
     * Ids, as strings, of notices dismissed with not now. They are loaded from and saved to
     * AppSettings.
     */
    private var shownIds = arrayListOf<String>()

    /*
     * life cycle override
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A restored instance closes instead of resuming the queue.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_event_popup)

            prepareData()
            setupViews()
            setupListeners()

            loadDevices()
        }
    }

    fun prepareData() {

    }

    fun setupViews() {

    }

    fun setupListeners() {

    }
    fun loadDevices() {

        NMApplication.getInstance().commonRestClient.getNoticeDeviceList(NoticeType.GAME_ANDROID, true).enqueue(object : DefaultCallBack<ArrayList<AppNoticeDevice>>() {

            override fun onResponseSuccess(call: Call<ArrayList<AppNoticeDevice>>, response: Response<ArrayList<AppNoticeDevice>>) {

                val _ids : Set<String>?

                if (response.body() != null && response.body()!!.size > 0) {
                    devices = response.body()!!
                    _ids = AppSettings.getNoticePopupStopIds()
                    if (_ids != null) {
                        shownIds.addAll(_ids)
                    }
                    // Runs after the stored ids are loaded, so a new day clears them before any
                    // popup is checked.
                    resetShownIfNewDay()
                    showNextPopup()
                } else {
                    finish()
                }
            }

            override fun onResponseFail(call: Call<ArrayList<AppNoticeDevice>>, response: Response<ArrayList<AppNoticeDevice>>) {
                finish()
            }
        })
    }

    fun resetShownIfNewDay() {

        // Builds a day key in yyyyMMdd form in the default locale. When it differs from the saved
        // key, the dismissed ids are dropped and today's key is stored, so not-now suppression
        // lasts until the date changes.
        val date = Date()
        val modified = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date)
        val saved = AppSettings.getNoticePopupStopDate()

        if (modified != saved) {
            if (shownIds.size > 0) {
                shownIds.removeAll(shownIds)
            }
            AppSettings.setNoticePopupStopDate(modified)
        }
    }

    fun showNextPopup() {

        val noticeId: Long
        val idsrt: String

        // currentIndex advances before the fetch, so each device is visited once. For example,
        // with three devices and the second id in shownIds, index 0 shows, index 1 is skipped by
        // recursion, index 2 shows, and then the activity finishes.
        if (devices.size > currentIndex) {
            val device = devices[currentIndex]
            currentIndex += 1

            noticeId = device.noticeId
            idsrt = noticeId.toString()

            // A match recurses straight to the next device, and the return stops this call.
            for (id in shownIds) {
                if (idsrt == id) {
                    showNextPopup()
                    return
                }
            }

            // The notice is fetched before showing. A null body or failed response moves on to the
            // next device.
            NMApplication.getInstance().commonRestClient.getNotice(noticeId).enqueue(object : DefaultCallBack<AppNotice>() {

                override fun onResponseSuccess(call: Call<AppNotice>, response: Response<AppNotice>) {

                    if (response.body() != null) {
                        showPopup(response.body()!!, device.popupImagePath)
                    } else {
                        showNextPopup()
                    }
                }

                override fun onResponseFail(call: Call<AppNotice>, response: Response<AppNotice>) {
                    showNextPopup()
                }
            })
        } else {
            finish()
        }
    }

    override fun finish() {

        // Writes only when at least one id is held. An empty list leaves the stored set as it was.
        if (shownIds.size > 0) {
            AppSettings.setNoticePopupStopIds(shownIds.toSet())
        }

        super.finish()
    }

    fun showPopup(notice: AppNotice, imagePath: String?) {

        // Notices without a popup image are skipped.
        if (imagePath == null) {
            showNextPopup()
        } else {
            val dialog = NoticePopupDialog(this, notice.id, imagePath, notice.linkType, object : NoticePopupDialog.OnNoticePopupDialogListener {
                override fun onDismiss() {
                    showNextPopup()
                }

                // Confirm does not advance by itself. handleLink decides whether to continue, wait
                // for login, or finish.
                override fun onConfirm(eventId: Long, linkType: NoticeLinkType?) {
                    handleLink(eventId, linkType)
                }

                override fun onNotNow(eventId: Long) {
                    // Records the id so this notice is skipped until the day changes.
                    shownIds.add(eventId.toString())
                    showNextPopup()
                }

            })
            dialog.show()
        }
    }

    fun handleLink(eventId: Long, linkType: NoticeLinkType?) {

        val intent = Intent()

        // A null link type opens the store listing and keeps showing popups.
        if (linkType == null) {
            AppConfig.openStoreListing(this)

            showNextPopup()
        } else if (FormatUtil.isBlank(AppSettings.getAuthToken())
                && (linkType == NoticeLinkType.MYHOME || linkType == NoticeLinkType.MESSAGE
                        || linkType == NoticeLinkType.CHECKIN || linkType == NoticeLinkType.QNA
                        || linkType == NoticeLinkType.NOTIFICATION)) {

            // These link types need sign-in when the auth token is blank. The link is parked and
            // LoginActivity started, and no popup shows until it returns.
            pendingLinkType = linkType
            pendingEventId = eventId

            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivityForResult(loginIntent, 1001)
        } else if (linkType == NoticeLinkType.NOTICE) {
            // Notice links open the detail screen over this one and continue the queue.
            startActivity(NoticeDetailActivity.createIntent(this, eventId))

            showNextPopup()
        } else {
            // Any other link is passed back to the caller as id and link type, ending the queue.
            intent.putExtra("INTENT_EVENT_RESULT_ID", eventId)
            intent.putExtra("INTENT_EVENT_RESULT_LINK", linkType)

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    /*
     * override
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // After a successful login the parked link is retried; a canceled login resumes the queue.
        when (requestCode) {

            // login request
            1001 ->
                if (resultCode == Activity.RESULT_OK) {
                    handleLink(pendingEventId, pendingLinkType)
                } else {
                    showNextPopup()
                }
        }
    }
}
