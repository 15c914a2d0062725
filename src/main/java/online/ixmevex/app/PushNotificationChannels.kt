/*
 * Registers the app's two high-importance notification channels. The general channel vibrates and
 * plays the default notification sound. The incoming-call channel vibrates, shows in full on the
 * lock screen and has no sound. ensureChannels returns at once below API 26. It can be called
 * repeatedly, because creating a channel id that already exists does not reset the importance or
 * sound.
 */
package online.ixmevex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

object PushNotificationChannels {
    const val CHANNEL_GENERAL_NOTIFICATIONS = "general_notifications"
    const val CHANNEL_INCOMING_CALLS = "incoming_calls_v2"
    private const val LEGACY_CHANNEL_INCOMING_CALLS = "incoming_calls"

    @JvmStatic
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        // Android fixes a channel's sound once the channel is created, so the old incoming_calls
        // channel is deleted and the silent call channel uses a different id.
        notificationManager.deleteNotificationChannel(LEGACY_CHANNEL_INCOMING_CALLS)

        val generalChannel = NotificationChannel(
            CHANNEL_GENERAL_NOTIFICATIONS,
            "Общие уведомления",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о сообщениях и событиях"
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }

        val incomingCallChannel = NotificationChannel(
            CHANNEL_INCOMING_CALLS,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о входящих звонках"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Calls get no channel sound; audible ringing comes from IncomingCallRingtonePlayer,
            // which the action receiver stops.
            setSound(null, null)
        }

        notificationManager.createNotificationChannel(generalChannel)
        notificationManager.createNotificationChannel(incomingCallChannel)
    }
}
