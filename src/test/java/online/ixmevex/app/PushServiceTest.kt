/*
 * Drives IxmevexFirebaseMessagingService with data pushes through AppHost and inspects the
 * notifications it posts. For each one it checks the channel, the flags, and the intents behind
 * its content, full-screen and action PendingIntents. The open helper fires those intents and
 * reads them back from Robolectric's started-activity queue. The tests also cover token storage,
 * channel setup on every push, call_end cancelling only its own call, and the call screen
 * forwarding to MainActivity on a locked screen.
 */
package online.ixmevex.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import online.ixmevex.app.AppHost.app
import online.ixmevex.app.AppHost.notifications as manager
import online.ixmevex.app.AppHost.push
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /** Fires a notification's activity PendingIntent and returns the intent that Android starts. */
    private fun open(pendingIntent: PendingIntent): Intent {
        pendingIntent.send()
        // Runs pending looper work before reading the started activity.
        AppHost.idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun newTokenIsStored() {
        Robolectric.buildService(IxmevexFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", app.getSharedPreferences("ixmevex_push", Context.MODE_PRIVATE).getString("last_fcm_token", null))
    }

    @Test
    fun messagesNotifyPerChatAndTheirTapsOpenMainActivityWithThePush() {
        push("type" to "message", "chatId" to "c1", "messageId" to "m1", "title" to "Ann", "body" to "hi")
        // This push uses the spellings notification_type, chat_id and message_id and has no body,
        // so its text is expected to be the fixed default checked below.
        push("notification_type" to "Message", "chat_id" to "c2", "message_id" to "m2")

        val posted = manager.activeNotifications
        assertEquals(2, posted.size)
        val taps = posted.associate { sbn ->
            assertEquals("general_notifications", sbn.notification.channelId)
            val tap = open(sbn.notification.contentIntent)
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            assertEquals("message", tap.getStringExtra("ixmevexPushType"))
            assertEquals("tap", tap.getStringExtra("callAction"))
            // Each tap carries its own notification's id, the same extra AppStartTest shows
            // removing the notification on launch.
            assertEquals(sbn.id, tap.getIntExtra("notificationId", 0))
            tap.getStringExtra("chatId") to sbn.notification.extras.getString(Notification.EXTRA_TEXT)
        }
        assertEquals(mapOf("c1" to "hi", "c2" to "У вас новое сообщение"), taps)
    }

    @Test
    fun callsRingWithFullScreenAnswerAndDeclineAndCallEndCancelsItsOwn() {
        AppHost.allowRinging()
        push("type" to "incoming_call", "chatId" to "c1", "callId" to "call-7f3a", "callerName" to "Ann")
        assertTrue(AppHost.ringing())
        // The second call uses the hyphenated type and snake_case keys, and asks for video.
        push("type" to "incoming-call", "chat_id" to "c2", "call_id" to "call-91bc", "call_type" to "video")

        val calls = manager.activeNotifications.associateBy { sbn ->
            val n = sbn.notification
            assertEquals("incoming_calls_v2", n.channelId)
            // Call notifications are ongoing, so the user cannot swipe them away.
            assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            val screen = open(n.fullScreenIntent)
            assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
            val answer = open(n.actions[0].actionIntent)
            assertEquals(MainActivity::class.java.name, answer.component!!.className)
            assertEquals("accept-call", answer.getStringExtra("callAction"))
            assertEquals(sbn.id, answer.getIntExtra("notificationId", 0))
            // Decline is a broadcast, so it is inspected through its saved intent rather than
            // fired.
            val decline = shadowOf(n.actions[1].actionIntent)
            assertTrue(decline.isBroadcast)
            assertEquals(IncomingCallActionReceiver.ACTION_DECLINE, decline.savedIntent.action)
            assertEquals(IncomingCallActionReceiver::class.java.name, decline.savedIntent.component!!.className)
            // The map is keyed by the callId on each full-screen intent, so the set check proves
            // each call got its own notification.
            screen.getStringExtra("callId")
        }
        assertEquals(setOf("call-7f3a", "call-91bc"), calls.keys)

        // call_end for the first call must cancel only that call's notification and stop the
        // ringtone, while the second call stays posted.
        push("type" to "call_end", "callId" to "call-7f3a")
        assertEquals(listOf(calls["call-91bc"]!!.id), manager.activeNotifications.map { it.id })
        assertFalse(AppHost.ringing())
    }

    @Test
    fun everyPushKeepsBothChannelsAndDropsTheLegacyOneWhileUntypedPushesShowNothing() {
        // Creates the old incoming_calls channel beforehand so the test can see a push delete it.
        manager.createNotificationChannel(NotificationChannel("incoming_calls", "old", NotificationManager.IMPORTANCE_HIGH))
        // typing is not a known type and the next push has no type, so neither posts anything; the
        // channel checks must still hold after them.
        push("type" to "typing", "chatId" to "c1")
        push("chatId" to "c1", "body" to "hi")

        assertEquals(0, manager.activeNotifications.size)
        assertNull(manager.getNotificationChannel("incoming_calls"))
        assertNotNull(manager.getNotificationChannel("general_notifications").sound)
        // The call channel itself has no sound; ringing comes from IncomingCallRingtonePlayer, as
        // the ringing checks show.
        assertNull(manager.getNotificationChannel("incoming_calls_v2").sound)
    }

    @Test
    fun lockScreenCallScreenForwardsTheCallAsATapAndFinishes() {
        push("type" to "incoming_call", "chatId" to "c1", "callId" to "call-7f3a", "callerName" to "Ann")
        val screenIntent = open(manager.activeNotifications.single().notification.fullScreenIntent)
        // The keyguard is locked before the activity is built, the case in which the call screen
        // forwards and finishes.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get()

        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals(
            listOf("incoming_call", "c1", "call-7f3a", "Ann", "voice", "tap"),
            listOf("ixmevexPushType", "chatId", "callId", "callerName", "callType", "callAction").map { forwarded.getStringExtra(it) },
        )
        assertTrue(screen.isFinishing)
    }
}
