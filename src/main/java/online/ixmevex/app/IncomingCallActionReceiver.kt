/*
 * Handles the accept and decline buttons and plain taps on the incoming-call notification.
 * onReceive clears the notification, silences IncomingCallRingtonePlayer and reports the choice to
 * the server on a background thread; unless the call was declined, it then opens MainActivity with
 * the call details. dispatchCallActionToServer sends nothing unless
 * NotificationActionSessionPlugin has a stored server address and token.
 */
package online.ixmevex.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class IncomingCallActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_ACCEPT = "online.ixmevex.app.ACTION_CALL_ACCEPT"
        const val ACTION_DECLINE = "online.ixmevex.app.ACTION_CALL_DECLINE"
        /**
         * Fallback id passed to cancel when the intent has no notificationId extra.
         */
        const val DEFAULT_NOTIFICATION_ID = 9001
        const val EXTRA_CALLER_NAME = "callerName"
        const val EXTRA_CALL_ACTION = "callAction"
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_CALL_TYPE = "callType"
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_PUSH_TYPE = "ixmevexPushType"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        // An intent with no action is dropped, and any action other than the two buttons counts as
        // a tap.
        val action = when (intent.action ?: return) {
            ACTION_ACCEPT -> "accept-call"
            ACTION_DECLINE -> "decline-call"
            else -> "tap"
        }
        val chatId = intent.getStringExtra(EXTRA_CHAT_ID)
        val callId = intent.getStringExtra(EXTRA_CALL_ID)
        val callerName = intent.getStringExtra(EXTRA_CALLER_NAME)
        val callType = intent.getStringExtra(EXTRA_CALL_TYPE)
        val notificationId = intent.getIntExtra(
            EXTRA_NOTIFICATION_ID,
            DEFAULT_NOTIFICATION_ID
        )

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // These run synchronously before the request starts, so they do not wait on the server or
        // depend on it succeeding.
        notificationManager?.cancel(notificationId)
        IncomingCallRingtonePlayer.stop()

        // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block
        // releases it even if the request throws.
        val pendingResult = goAsync()
        Thread {
            try {
                dispatchCallActionToServer(
                    context = context,
                    action = if (action == "decline-call") "decline" else "accept",
                    chatId = chatId,
                    callId = callId
                )
            } finally {
                pendingResult.finish()
            }
        }.start()

        // A declined call ends here and no screen is opened.
        if (action == "decline-call") {
            return
        }

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_PUSH_TYPE, "incoming_call")
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE, callType)
            putExtra(EXTRA_CALL_ACTION, action)
            // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP with
            // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking
            // another.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }

        context.startActivity(launchIntent)
    }

    private fun dispatchCallActionToServer(
        context: Context,
        action: String,
        chatId: String?,
        callId: String?
    ) {
        val session = NotificationActionSessionPlugin.readSession(context)
        val serverUrl = session.optString(NotificationActionSessionPlugin.KEY_SERVER_URL, "")
        val authToken = session.optString(NotificationActionSessionPlugin.KEY_AUTH_TOKEN, "")

        // Without both values the action is silently not reported.
        if (serverUrl.isBlank() || authToken.isBlank()) {
            return
        }

        // Trailing slashes are trimmed, so a stored host/ becomes host/api/calls/action rather
        // than having a double slash.
        val endpoint = URL("${serverUrl.trimEnd('/')}/api/calls/action")
        val connection = endpoint.openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")

        try {
            val body = JSONObject().apply {
                put("action", action)
                // Blank ids are left out of the body. For example, decline with only callId c1
                // sends {"action":"decline","callId":"c1"}.
                if (!chatId.isNullOrBlank()) {
                    put("chatId", chatId)
                }
                if (!callId.isNullOrBlank()) {
                    put("callId", callId)
                }
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            // Reading the response code waits for the server's reply, but the value is not
            // checked.
            connection.responseCode
        } catch (error: Exception) {
            // Reporting the call action is best-effort; failures are ignored.
        } finally {
            connection.disconnect()
        }
    }
}
