/*
 * Shows over the lock screen, turns the screen on and asks the system to dismiss the keyguard. It
 * then relaunches MainActivity with the call extras copied from its own intent and finishes at
 * once, acting as a pass-through for lock-screen launches.
 */
package online.ixmevex.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

class IncomingCallActivity : Activity() {

    companion object {
        const val EXTRA_PUSH_TYPE = "ixmevexPushType"
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_CALLER_NAME = "callerName"
        const val EXTRA_CALL_TYPE = "callType"
        const val EXTRA_CALL_ACTION = "callAction"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older versions skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            putExtra(EXTRA_PUSH_TYPE, "incoming_call")
            putExtra(EXTRA_CHAT_ID, intent.getStringExtra(EXTRA_CHAT_ID))
            putExtra(EXTRA_CALL_ID, intent.getStringExtra(EXTRA_CALL_ID))
            putExtra(EXTRA_CALLER_NAME, intent.getStringExtra(EXTRA_CALLER_NAME))
            putExtra(EXTRA_CALL_TYPE, intent.getStringExtra(EXTRA_CALL_TYPE))
            // The action is always tap here, whereas IncomingCallActionReceiver can pass
            // accept-call.
            putExtra(EXTRA_CALL_ACTION, "tap")
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }

        startActivity(launchIntent)
        // Finishing right after the launch keeps this activity out of the back stack.
        finish()
    }
}
