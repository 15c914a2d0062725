/*
 * Launches MainActivity under Robolectric through AppHost and checks what a start produces. The
 * first test expects a bridge with three named plugins, both notification channels, and the tap's
 * extras sent to the web layer as an ixmevexPushAction event. The second test follows a call tap
 * into a stored pending action and counts the event's resends as the main looper's clock advances.
 * It also checks that a blank tap type sends nothing.
 */
package online.ixmevex.app

import android.content.Context
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import online.ixmevex.app.AppHost.app
import online.ixmevex.app.AppHost.lastJs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * This is the event name the tests look for in the JavaScript the bridge last evaluated.
     */
    private val event = "ixmevexPushAction"

    @Test
    fun startBuildsBridgeWithPluginsAndHandsTapToWebLayer() {
        val activity = AppHost.launch(AppHost.tap("message", "chatId" to "c1", "callAction" to "tap")).get()

        val bridge = activity.bridge
        assertNotNull(bridge.webView)
        for (name in listOf("CallAudioRoute", "AndroidAppUpdate", "NotificationActionSession")) {
            assertNotNull(name, bridge.getPlugin(name))
        }
        val js = lastJs(activity)!!
        assertTrue(js, js.contains(event) && js.contains(""""chatId":"c1"""") && js.contains(""""type":"message""""))
        val channels = AppHost.notifications.notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("general_notifications", "incoming_calls_v2")))
    }

    @Test
    fun tapIsStoredAndRepeatedEightTimesHalfASecondApartAndCallTapsStopRinging() {
        val manager = AppHost.notifications
        // Notification 77 on the call channel lets the test check that a tap carrying
        // notificationId 77 removes it.
        manager.notify(77, NotificationCompat.Builder(app, "incoming_calls_v2").setSmallIcon(R.mipmap.ic_launcher).build())
        AppHost.allowRinging()
        IncomingCallRingtonePlayer.start(app)
        assertTrue(AppHost.ringing())

        val intent = AppHost.tap("incoming_call", "callId" to "k1", "callAction" to "accept-call")
            .putExtra("notificationId", 77)
        val controller = AppHost.launch(intent)
        val activity = controller.get()

        assertEquals(0, manager.activeNotifications.size)
        assertFalse(AppHost.ringing())
        // The push extras are expected to be gone from the activity's intent once the tap has been
        // handled.
        assertFalse(activity.intent.hasExtra("ixmevexPushType"))
        val stored = app.getSharedPreferences(NotificationActionSessionPlugin.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(NotificationActionSessionPlugin.KEY_PENDING_PUSH_ACTION, null)!!
        assertTrue(stored, stored.contains(""""notificationId":77""") && stored.contains(""""callAction":"accept-call""""))
        val sent = mutableListOf<String?>()
        // Sample 0 sees the send made at launch, and each later sample sees only what was sent in
        // the preceding 500 ms. Eight trues then two falses therefore mean eight sends, at 0 ms
        // through 3500 ms, and then no more.
        repeat(10) {
            sent.add(lastJs(activity))
            // Marks the WebView so that only a new event shows next time.
            activity.bridge.webView.evaluateJavascript("", null)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        assertEquals(List(8) { true } + listOf(false, false), sent.map { it!!.contains(event) && it.contains(stored) })

        // A type of a single space must produce no event, so the last evaluated script stays the
        // empty one left by the loop.
        controller.newIntent(AppHost.tap(" "))
        AppHost.idle()
        assertEquals("", lastJs(activity))
    }
}
