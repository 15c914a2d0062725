/*
 * Calls NotificationActionSession plugin methods through the bridge, as the web layer does. It
 * checks the stored session through readSession and that a pending push action is handed out only
 * once.
 */
package online.ixmevex.app

import online.ixmevex.app.AppHost.app
import online.ixmevex.app.AppHost.callPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionPluginTest {
    private val plugin = "NotificationActionSession"

    /**
     * Missing fields read as empty strings, so a cleared session compares equal to "" to "".
     */
    private fun session() = NotificationActionSessionPlugin.readSession(app).let {
        it.optString("serverUrl", "") to it.optString("authToken", "")
    }

    @Test
    fun syncStoresTrimmedSessionAndRejectsBlankValues() {
        val activity = AppHost.launch().get()

        val ok = callPlugin(activity, plugin, "syncSession", """{"serverUrl":" http://127.0.0.1:1/ ","authToken":" t1 "}""")!!
        assertTrue(ok, ok.contains(""""success":true"""))
        assertEquals("http://127.0.0.1:1/" to "t1", session())

        // A blank token, a blank URL and no fields at all are each rejected and leave the earlier
        // session unchanged.
        for (options in listOf("""{"serverUrl":"http://other","authToken":"  "}""", """{"serverUrl":" ","authToken":"t2"}""", "{}")) {
            val rejected = callPlugin(activity, plugin, "syncSession", options)!!
            assertTrue(rejected, rejected.contains(""""success":false""") && rejected.contains("serverUrl and authToken are required"))
            assertEquals("http://127.0.0.1:1/" to "t1", session())
        }
    }

    @Test
    fun pendingTapIsConsumedOnceAndClearedWithTheSession() {
        val controller = AppHost.launch(AppHost.tap("message", "chatId" to "c9"))
        val activity = controller.get()

        val first = callPlugin(activity, plugin, "consumePendingAction")!!
        // The pending action arrives as a JSON string inside the answer, hence the escaped quotes
        // around chatId.
        assertTrue(first, first.contains(""""success":true""") && first.contains("""\"chatId\":\"c9\""""))
        val second = callPlugin(activity, plugin, "consumePendingAction")!!
        // A second consume finds nothing and answers with an empty data object.
        assertTrue(second, second.contains(""""data":{}"""))

        callPlugin(activity, plugin, "syncSession", """{"serverUrl":"http://a","authToken":"t"}""")
        // The new tap stores a fresh pending action, which clearSession must drop along with the
        // session, as the last consume shows.
        controller.newIntent(AppHost.tap("message", "chatId" to "c10"))
        val cleared = callPlugin(activity, plugin, "clearSession")!!
        assertTrue(cleared, cleared.contains(""""success":true"""))
        assertEquals("" to "", session())
        assertTrue(callPlugin(activity, plugin, "consumePendingAction")!!.contains(""""data":{}"""))
    }
}
