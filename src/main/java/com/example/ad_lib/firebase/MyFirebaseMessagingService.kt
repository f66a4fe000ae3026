/*
 * Handles Firebase Cloud Messaging callbacks for the ad library: incoming pushes are logged,
 * reported to ThinkingTracker and shown as system notifications, and refreshed tokens are passed
 * on to AdManager.callback. For a data message, the push id is read from the payload and used in
 * three places: a user-property append, a tracked event and an extra on the tap intent.
 * Notification display is nested inside the data check, so a push with no data entries is only
 * logged. AdManager must be set up first, because a null callback drops the token and a null
 * messageIntent leaves the notification with no tap action.
 */
package com.example.ad_lib.firebase

import ad.loader.AdManager
import ad.loader.TextBuilder
import analytics.Logger
import analytics.ThinkingTracker
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.example.ad_lib.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import strings.StringDecoder

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {// 处理推送消息
        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + remoteMessage.from)
        if (remoteMessage.data.isNotEmpty()) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", "") + remoteMessage.data)
            // When the key is missing, pushId becomes an empty string and the steps below still
            // run with it.
            val pushId = remoteMessage.data.getOrDefault(StringDecoder.decode("", ""), "")

            if (pushId.isNotEmpty()) {
                // The id is sent as a one-element JSONArray because user_uniqAppend takes
                // list-valued properties.
                val list = listOf(pushId)
                try {
                    val jsonObject = JSONObject()
                    val jsonArray = JSONArray()
                    list.forEach { element ->
                        jsonArray.put(element)
                    }
                    jsonObject.put(StringDecoder.decode("", ""), jsonArray)
                    ThinkingTracker.getSdk()?.user_uniqAppend(jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            try {
                val properties =  JSONObject()
                properties.put(StringDecoder.decode("", ""), pushId)
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), properties)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            remoteMessage.notification?.let {
                val channelId = getString(R.string.default_notification_channel_id)
                val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(it.title)
                    .setContentText(it.body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                // With request code 0 and FLAG_UPDATE_CURRENT, every push reuses one PendingIntent
                // and replaces its extras, so a tap carries the latest pushId.
                AdManager.messageIntent?.let { intent ->
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra(StringDecoder.decode("", ""), pushId)
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    notificationBuilder.setContentIntent(pendingIntent)
                }
                val notificationManager  =
                    getSystemService(StringDecoder.decode("", "")) as NotificationManager
                // The channel is created on each message; for an existing id Android keeps it
                // rather than adding a duplicate.
                val channel = NotificationChannel(channelId, StringDecoder.decode("", ""), NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
                // The fixed notification id 0 means a new push replaces the one on screen instead
                // of stacking beside it.
                notificationManager.notify(0, notificationBuilder.build())
            }
        }
    }

    /**
     * Empty tokens are logged but not forwarded; valid ones reach the callback flagged true with a
     * null third argument.
     */
    override fun onNewToken(token: String) {
        Logger.debug(Logger.logTag, TextBuilder.buildString("", "", StringBuilder(), token))
        if (!TextUtils.isEmpty(token)) {
            AdManager.callback?.onFCMTokenCallBack(true, token, null)
        }
    }

    companion object {
        init {
            StringDecoder.decode("", "")
        }
    }
}
