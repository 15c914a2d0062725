/*
 * Receives Firebase Cloud Messaging pushes, turns their data into a ParsedPushPayload through
 * PushPayloadParser, and posts or cancels Android notifications by payload type. Message pushes
 * become a tappable notification that opens MainActivity. Incoming-call pushes start the ringtone
 * and post an ongoing call notification with a full-screen screen plus answer and decline actions.
 * Call-end pushes cancel that notification and stop the ringtone. Notification ids come from
 * hashing a payload identifier, so a call's post and its later cancel land on the same id, and
 * each refreshed token is kept in private shared preferences.
 */
package online.ixmevex.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.abs

class IxmevexFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Stores each refreshed registration token, overwriting the previous one; apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_FCM_TOKEN, token)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Channels are ensured before any notification is built, since every builder below posts
        // to a channel id from PushNotificationChannels.
        PushNotificationChannels.ensureChannels(this)

        // The parser returns null when no recognised type field is present, and such pushes are
        // dropped without any notification; data fields take precedence over the notification
        // block's title and body.
        val payload = PushPayloadParser.parse(
            data = message.data,
            fallbackTitle = message.notification?.title,
            fallbackBody = message.notification?.body,
        ) ?: return

        // The parser only yields these three type strings, so every non-null payload reaches one
        // branch.
        when (payload.type) {
            "incoming_call" -> showIncomingCallNotification(payload)
            "call_end" -> cancelIncomingCallNotification(payload)
            "message" -> showGeneralNotification(payload)
        }
    }

    private fun showGeneralNotification(payload: ParsedPushPayload) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Seed order is call id, message id, chat id, then a fixed word; a repeated message id
        // replaces its earlier notification, and messages without ids in the same chat collapse
        // into one notification keyed by the chat id.
        val notificationId = buildNotificationId(payload.callId ?: payload.messageId ?: payload.chatId ?: "message")
        val tapIntent = buildMainActivityIntent(payload, "tap", notificationId)
        val tapPendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, PushNotificationChannels.CHANNEL_GENERAL_NOTIFICATIONS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(payload.title ?: "Ixmevex")
            .setContentText(payload.body ?: "\u0423 \u0432\u0430\u0441 \u043d\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tapPendingIntent)
            .build()
        manager.notify(notificationId, notification)
    }

    private fun showIncomingCallNotification(payload: ParsedPushPayload) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Uses the same seed chain as cancelIncomingCallNotification, so a later call_end push
        // with the same call id, or chat id, cancels exactly this notification.
        val notificationId = buildNotificationId(payload.callId ?: payload.chatId ?: "incoming_call")

        // The ringtone starts before the notification is posted, and in this class it is stopped
        // only by cancelIncomingCallNotification.
        IncomingCallRingtonePlayer.start(this)

        val tapIntent = buildMainActivityIntent(payload, "tap", notificationId)
        val tapPendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val answerIntent = buildMainActivityIntent(payload, "accept-call", notificationId)
        // Each PendingIntent gets its own request code (id, id+1, id+2, id+3), because
        // PendingIntents differing only in extras count as the same one, and FLAG_UPDATE_CURRENT
        // would let the answer intent overwrite the tap intent.
        val answerPendingIntent = PendingIntent.getActivity(
            this,
            notificationId + 1,
            answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val declineIntent = buildReceiverIntent(IncomingCallActionReceiver.ACTION_DECLINE, payload, notificationId)
        val declinePendingIntent = PendingIntent.getBroadcast(
            this,
            notificationId + 2,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The full-screen intent opens IncomingCallActivity directly, carrying the call fields but
        // no push type or notification id.
        val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra("chatId", payload.chatId)
            putExtra("callId", payload.callId)
            putExtra("callerName", payload.callerName)
            putExtra("callType", payload.callType)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this,
            notificationId + 3,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = payload.title ?: "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a"
        // Body falls back from the payload body to a sentence built from the caller name, used
        // only when that name is not blank, and then to fixed text.
        val body = payload.body
            ?: payload.callerName?.takeIf { it.isNotBlank() }?.let { "$it \u0437\u0432\u043e\u043d\u0438\u0442 \u0432\u0430\u043c" }
            ?: "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a"

        val notification = NotificationCompat.Builder(this, PushNotificationChannels.CHANNEL_INCOMING_CALLS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tapPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .addAction(
                android.R.drawable.sym_call_incoming,
                "\u041f\u0440\u0438\u043d\u044f\u0442\u044c",
                answerPendingIntent,
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c",
                declinePendingIntent,
            )
            .build()

        manager.notify(notificationId, notification)
    }

    /**
     * Recomputes the id from the same seed chain used when the call notification was posted,
     * cancels it, and stops the ringtone even when no such notification is showing.
     */
    private fun cancelIncomingCallNotification(payload: ParsedPushPayload) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val notificationId = buildNotificationId(payload.callId ?: payload.chatId ?: "incoming_call")
        manager.cancel(notificationId)
        IncomingCallRingtonePlayer.stop()
    }

    /**
     * Broadcast intent for the decline action; the notificationId extra ties the action to the
     * notification posted under that id.
     */
    private fun buildReceiverIntent(action: String, payload: ParsedPushPayload, notificationId: Int): Intent {
        return Intent(this, IncomingCallActionReceiver::class.java).apply {
            this.action = action
            putExtra("chatId", payload.chatId)
            putExtra("callId", payload.callId)
            putExtra("callerName", payload.callerName)
            putExtra("callType", payload.callType)
            putExtra("notificationId", notificationId)
        }
    }

    /**
     * The callAction extra is "tap" or "accept-call"; CLEAR_TOP with SINGLE_TOP reuses an existing
     * MainActivity in the task, clearing activities above it, rather than stacking a new one.
     */
    private fun buildMainActivityIntent(
        payload: ParsedPushPayload,
        callAction: String,
        notificationId: Int,
    ): Intent {
        return Intent(this, MainActivity::class.java).apply {
            putExtra("ixmevexPushType", payload.type)
            putExtra("chatId", payload.chatId)
            putExtra("callId", payload.callId)
            putExtra("callerName", payload.callerName)
            putExtra("callType", payload.callType)
            putExtra("callAction", callAction)
            putExtra("notificationId", notificationId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }

    /**
     * Takes the absolute value of the seed's hash, so a hash of -17 gives id 17; a hash of 0 is
     * replaced by IncomingCallActionReceiver.DEFAULT_NOTIFICATION_ID. The same seed always gives
     * the same id, which lets call_end find the call notification.
     */
    private fun buildNotificationId(seed: String): Int {
        val hash = abs(seed.hashCode())
        return if (hash == 0) IncomingCallActionReceiver.DEFAULT_NOTIFICATION_ID else hash
    }

    /**
     * SharedPreferences file name and key for the stored token.
     */
    companion object {
        private const val PUSH_PREFS = "ixmevex_push"
        private const val KEY_LAST_FCM_TOKEN = "last_fcm_token"
    }
}
