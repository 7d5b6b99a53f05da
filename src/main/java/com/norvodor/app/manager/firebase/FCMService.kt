/*
 * Receives raw FCM intents, turns their extras into an FCMModel and decides what each push does.
 * Messages in category "func" run silent commands: a remote-config update check that can end the
 * process, or clearing image caches. Other messages become a notification built from custom
 * RemoteViews that opens SplashActivity with the push's routing extras. When isAppInForeground
 * returns false, they instead may play a sound and are forwarded to EventHub subscribers. The
 * foreground test returns true when the app's package is not found in a foreground process.
 */
package com.norvodor.app.manager.firebase

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Process
import android.support.v4.app.NotificationCompat
import android.view.View
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norvodor.app.R
import com.norvodor.app.SplashActivity
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.model.FCMBus
import com.norvodor.app.model.FCMModel
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.EventHub
import com.norvodor.app.util.UiUtil

import java.io.IOException
import java.io.InputStream
import java.net.URL

class FCMService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
    }

    /**
     * Does all message handling itself. super.handleIntent is not called, so the base service's
     * own dispatch does not run for these intents. Notification fields come from the
     * gcm.notification.* extras and custom data from plain keys, and any missing key yields null.
     * A null intent, or one without extras, is ignored.
     */
    override fun handleIntent(intent: Intent?) {
        intent?.extras?.let {
            val bundle = it
            showNotification(FCMModel(
                    bundle.getString("gcm.notification.title"),
                    bundle.getString("gcm.notification.body"),
                    null,
                    bundle.getString("gcm.notification.sound"),
                    bundle.getString("gcm.notification.badge"),
                    bundle.getString("category"),
                    bundle.getString("component"),
                    bundle.getString("componentId"),
                    bundle.getString("url"),
                    bundle.getString("notificationText"),
                    bundle.getString("notificationImgUrl"),
                    bundle.getString("notificationType"),
                    bundle.getString("notificationSound")))
        }
    }

    /**
     * Chooses one of three paths from the category and isAppInForeground: command handling,
     * posting a notification, or the EventHub hand-off. It runs on the caller's thread, so the
     * image downloads in the custom layouts below block that thread.
     */
    private fun showNotification(message: FCMModel) {

        // Messages in the "func" category are silent commands. They never post a notification or
        // reach the EventHub branch.
        if (FormatUtil.isSameString(message.category, "func")) {
            if (FormatUtil.isSameString("remoteConfigClear", message.notificationType)) {
                // On acceptance the listener kills this app's own process; a skipped check changes
                // nothing.
                val updateListener = object : FirebaseUpdateChecker.UpdateListener {
                    override fun onUpdateAccepted() {
                        Process.killProcess(Process.myPid())
                    }

                    override fun onCheckSkipped() {
                        // do nothing
                    }
                }

                FirebaseUpdateChecker(applicationContext, updateListener).startCheck(true)
            } else if (FormatUtil.isSameString("imageCacheClear", message.notificationType)) {
                UiUtil.clearCache(this)
                // Glide's clearDiskCache must not run on the main thread, so it gets its own
                // thread, while UiUtil.clearCache runs inline.
                Thread(Runnable { Glide.get(NMApplication.getInstance())?.clearDiskCache() }).start()
            }
        } else {

            // True here means no foreground process lists this package (or, before Lollipop,
            // NMApplication.isForeground is false), so a system notification is built.
            if (isAppInForeground(applicationContext)) {
                val pushType = message.notificationType
                // A "toast" type posts nothing in this branch; a blank or any other type goes on
                // to build a notification.
                if (FormatUtil.isBlank(pushType) || !FormatUtil.isSameText(pushType, "toast")) {
                    // The extras carry the push's routing fields to SplashActivity; url is
                    // attached only when FormatUtil.isUrl accepts it.
                    val intent = Intent(this, SplashActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("category", message.category)
                    intent.putExtra("component", message.component)
                    intent.putExtra("componentId", message.componentId)

                    if (FormatUtil.isUrl(message.url)) {
                        intent.putExtra("url", message.url)
                    }
                    intent.putExtra("gcm.notification.title", message.title)

                    // Game pushes use their numeric componentId as the request code, so each game
                    // gets its own PendingIntent, and FLAG_UPDATE_CURRENT makes a later push for
                    // the same game rewrite that intent's extras. Example: componentId "42" gives
                    // request code 42, while every other category shares 0.
                    var requestCode = 0

                    message.category?.let {
                        if (it == "game") {
                            requestCode = FormatUtil.parseInt(message.componentId)
                        }
                    }
                    val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // Channel "Message" is named here before it exists; on Android O and later it
                    // is created further down, before notify is called.
                    val notificationBuilder = NotificationCompat.Builder(applicationContext, "Message")
                    notificationBuilder.setAutoCancel(true)
                    notificationBuilder.setContentIntent(pendingIntent)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setSmallIcon(R.drawable.ico_status)
                    } else {
                        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    }
                    // Only the literal sound value "default" gets a sound; on Android O and later
                    // the channel's settings decide the sound instead of this call.
                    if (!FormatUtil.isBlank(message.sound) && FormatUtil.isSameText(message.sound, "default")) {
                        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        notificationBuilder.setSound(soundUri)
                    }
                    // Set whenever a title, body, image or extra text lands in the layout. If it
                    // stays false, no notification is posted, for example for a big_img push with
                    // a blank title and body whose image fails to load.
                    var hasSomething = false
                    // Any non-blank type other than "default" uses the big layout. A blank or
                    // "default" type falls to the base layout, which has only a title and body.
                    if (!FormatUtil.isBlank(pushType) && pushType != "default") {
                        val remoteViews = RemoteViews(applicationContext.packageName, R.layout.notification_custom_big_text)

                        // Body, image and extra text start hidden and are shown only by the branch
                        // that fills them.
                        remoteViews.setViewVisibility(R.id.body, View.GONE)
                        remoteViews.setViewVisibility(R.id.imageview, View.GONE)
                        remoteViews.setViewVisibility(R.id.big_text1, View.GONE)

                        if (!FormatUtil.isBlank(message.title)) {
                            remoteViews.setViewVisibility(R.id.title, View.VISIBLE)
                            remoteViews.setTextViewText(R.id.title, message.title)
                            hasSomething = true
                        } else {
                            remoteViews.setViewVisibility(R.id.title, View.GONE)
                        }

                        if (FormatUtil.isSameText(pushType, "big_text")) {
                            if (!FormatUtil.isBlank(message.body)) {
                                remoteViews.setViewVisibility(R.id.body, View.VISIBLE)
                                remoteViews.setTextViewText(R.id.body, message.body)
                                // big_text allows up to 15 body lines.
                                remoteViews.setInt(R.id.body, "setMaxLines", 15)
                                hasSomething = true
                            }
                        } else if (FormatUtil.isSameText(pushType, "big_img")) {
                            if (!FormatUtil.isBlank(message.body)) {
                                remoteViews.setViewVisibility(R.id.body, View.VISIBLE)
                                remoteViews.setTextViewText(R.id.body, message.body)
                                remoteViews.setInt(R.id.body, "setMaxLines", 1)
                                hasSomething = true
                            }
                            if (!FormatUtil.isBlank(message.notificationImgUrl)) {
                                try {
                                    // Downloads the image on the current thread. A network or read
                                    // failure throws IOException and leaves the image hidden;
                                    // undecodable data gives a null bitmap with the same result.
                                    val `in` = URL(message.notificationImgUrl).content as InputStream
                                    val bitmap = BitmapFactory.decodeStream(`in`)

                                    if (bitmap != null) {
                                        remoteViews.setViewVisibility(R.id.imageview, View.VISIBLE)

                                        remoteViews.setImageViewBitmap(R.id.imageview, bitmap)
                                        hasSomething = true
                                    }

                                } catch (e: IOException) {
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e)
                                }

                            }
                        } else {
                            // Any other custom type shows the body, the image and notificationText
                            // together.
                            if (!FormatUtil.isBlank(message.body)) {
                                remoteViews.setViewVisibility(R.id.body, View.VISIBLE)
                                remoteViews.setTextViewText(R.id.body, message.body)
                                hasSomething = true
                            }
                            if (!FormatUtil.isBlank(message.notificationImgUrl)) {
                                try {
                                    val `in` = URL(message.notificationImgUrl).content as InputStream
                                    val bitmap = BitmapFactory.decodeStream(`in`)

                                    if (bitmap != null) {
                                        remoteViews.setViewVisibility(R.id.imageview, View.VISIBLE)

                                        remoteViews.setImageViewBitmap(R.id.imageview, bitmap)
                                        hasSomething = true
                                    }

                                } catch (e: IOException) {
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e)
                                }

                            }

                            // When extra text is present, the body shrinks to one line and
                            // notificationText fills big_text1.
                            if (!FormatUtil.isBlank(message.notificationText)) {
                                remoteViews.setInt(R.id.body, "setMaxLines", 1)
                                remoteViews.setViewVisibility(R.id.big_text1, View.VISIBLE)
                                remoteViews.setTextViewText(R.id.big_text1, message.notificationText)
                                hasSomething = true
                            }
                        }


                        // The same RemoteViews serves as both the collapsed and the expanded
                        // content.
                        notificationBuilder.setContent(remoteViews)
                        notificationBuilder.setCustomBigContentView(remoteViews)
                    } else {
                        val remoteViews = RemoteViews(applicationContext.packageName, R.layout.notification_custom_base)

                        if (!FormatUtil.isBlank(message.title)) {
                            remoteViews.setViewVisibility(R.id.title, View.VISIBLE)
                            remoteViews.setTextViewText(R.id.title, message.title)
                            hasSomething = true
                        } else {
                            remoteViews.setViewVisibility(R.id.title, View.GONE)
                        }

                        if (!FormatUtil.isBlank(message.body)) {
                            remoteViews.setViewVisibility(R.id.body, View.VISIBLE)
                            remoteViews.setTextViewText(R.id.body, message.body)
                            hasSomething = true
                        } else {
                            remoteViews.setViewVisibility(R.id.body, View.GONE)
                        }

                        // Only collapsed content is set here, so this layout has no expanded view.
                        notificationBuilder.setContent(remoteViews)
                    }
                    if (hasSomething) {
                        val notification = notificationBuilder.build()
                        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        if (notificationManager != null) {
                            // Channel "Message" in group "Named" is created once and then
                            // remembered by the AppSettings flag; below Android O this step is
                            // skipped.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppSettings.isCreateNotificationMessage()) {
                                val firebaseChannelGroup = NotificationChannelGroup("Named", "Named")

                                notificationManager.createNotificationChannelGroup(firebaseChannelGroup)

                                val projectChannel = NotificationChannel("Message", "Message", NotificationManager.IMPORTANCE_HIGH)
                                projectChannel.description = "Receive notification about new message."
                                projectChannel.group = "Named"
                                projectChannel.lightColor = Color.GREEN
                                projectChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                                notificationManager.createNotificationChannel(projectChannel)

                                AppSettings.setCreateNotificationMessage(true)
                            }

                            // Uses the same id rule as the request code above. A new push for the
                            // same game, or any non-game push, replaces the notification already
                            // shown under that id.
                            var requestCode = 0

                            if (message.category != null && message.category == "game") {
                                requestCode = FormatUtil.parseInt(message.componentId)
                            }

                            notificationManager.notify(requestCode, notification)
                        }
                    }
                }
            } else {

                // This branch posts no notification. It plays a ringtone only when
                // notificationSound is "default", then hands the message to EventHub subscribers.
                if (!FormatUtil.isBlank(message.notificationSound) && FormatUtil.isSameText(message.notificationSound, "default")) {
                    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    val r = RingtoneManager.getRingtone(applicationContext, soundUri)
                    r.play()
                }

                EventHub.getInstance().sendBus(FCMBus(AppState.PushType.PUSH.toString(), message))
            }
        }
    }

    /**
     * Returns true when the app is not in the foreground. The flag starts true and is cleared only
     * when a process with IMPORTANCE_FOREGROUND lists this package. It also stays true if the
     * ActivityManager is unavailable or the process list is null.
     */
    private fun isAppInForeground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE)
        if (am != null) {
            val activityManager = am as ActivityManager
            // From Lollipop on it scans the running processes; older versions rely on
            // NMApplication.isForeground instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                val runningProcesses = activityManager.runningAppProcesses
                if (runningProcesses != null) {
                    for (processInfo in runningProcesses) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (activeProcess in processInfo.pkgList) {
                                if (activeProcess == context.packageName) {
                                    isInBackground = false
                                }
                            }
                        }
                    }
                }
            } else {
                if (NMApplication.isForeground) {
                    isInBackground = false
                }
            }
        }
        return isInBackground
    }

}
