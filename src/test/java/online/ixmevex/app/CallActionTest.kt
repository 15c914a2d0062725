/*
 * Checks that decline and accept on an incoming call reach a local HTTP server. Each arrives as a
 * POST body with the session token synced through the NotificationActionSession plugin. Nothing is
 * sent when no session was synced.
 */
package online.ixmevex.app

import android.content.Intent
import java.util.concurrent.TimeUnit
import online.ixmevex.app.AppHost.app
import online.ixmevex.app.AppHost.notifications as manager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CallActionServer

@RunWith(RobolectricTestRunner::class)
class CallActionTest {
    /**
     * Port 0 lets the system pick a free loopback port, and port() reads back the one chosen to
     * build the session URL.
     */
    private val server = CallActionServer(0)

    @After
    fun stopServer() = server.stop()

    private fun ringFor(callId: String) = AppHost.push("type" to "incoming_call", "chatId" to "chat-$callId", "callId" to callId)

    private fun received() = server.received.poll(10, TimeUnit.SECONDS)

    @Test
    fun declineAndAcceptReachTheServerWithTheSessionToken() {
        val activity = AppHost.launch().get()
        AppHost.callPlugin(
            activity, "NotificationActionSession", "syncSession",
            """{"serverUrl":"http://127.0.0.1:${server.port()}/","authToken":"t1"}""",
        )
        // Clears activities started by the launch, so the null check after decline sees only what
        // decline starts.
        shadowOf(app).clearNextStartedActivities()
        AppHost.allowRinging()
        ringFor("call-7f3a")

        // actions[1] is Decline, whose PendingIntent is a broadcast to IncomingCallActionReceiver.
        manager.activeNotifications.single().notification.actions[1].actionIntent.send()
        AppHost.idle()

        // The server records the Bearer token, a space, then the raw body, so t1 here shows the
        // synced token was used.
        assertEquals("""t1 {"action":"decline","chatId":"chat-call-7f3a","callId":"call-7f3a"}""", received())
        assertEquals(0, manager.activeNotifications.size)
        assertFalse(AppHost.ringing())
        assertNull(shadowOf(app).nextStartedActivity)

        // Accept is broadcast straight to the receiver with its own chatId and callId, and the
        // expected body shows both are taken from these extras.
        val accept = Intent(IncomingCallActionReceiver.ACTION_ACCEPT).setClass(app, IncomingCallActionReceiver::class.java)
            .putExtra("chatId", "c2").putExtra("callId", "call-91bc")
        app.sendBroadcast(accept)
        AppHost.idle()

        assertEquals("""t1 {"action":"accept","chatId":"c2","callId":"call-91bc"}""", received())
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("accept-call", opened.getStringExtra("callAction"))
    }

    @Test
    fun withoutASessionNothingIsSent() {
        ringFor("call-7f3a")
        manager.activeNotifications.single().notification.actions[1].actionIntent.send()
        AppHost.idle()

        assertEquals(0, manager.activeNotifications.size)
        // Without a session the server's queue stays empty for a full second.
        assertNull(server.received.poll(1, TimeUnit.SECONDS))
    }
}
