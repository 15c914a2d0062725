package online.ixmevex.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource

/** Plays Android and the web layer around the app's own classes, under Robolectric. */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0"
        })
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun tap(type: String, vararg extras: Pair<String, String>): Intent =
        Intent(app, MainActivity::class.java).putExtra("ixmevexPushType", type)
            .apply { extras.forEach { putExtra(it.first, it.second) } }

    /** Hands a data push to the service, as Firebase does. */
    fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(IxmevexFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /** What the bridge last sent to the WebView. */
    fun lastJs(activity: MainActivity): String? = shadowOf(activity.bridge.webView).lastEvaluatedJavascript

    /** Calls a plugin method the way the web layer does, and returns the bridge's answer. */
    fun callPlugin(activity: MainActivity, plugin: String, method: String, options: String = "{}"): String? {
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            """{"type":"message","callbackId":"1","pluginId":"$plugin","methodName":"$method","options":$options}""",
        )
        idle()
        return lastJs(activity)
    }

    /** Runs the bridge's own threads, then what they posted to the main thread. */
    fun idle() {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        ShadowLooper.idleMainLooper()
    }

    /** Lets a ringtone play: a known default ringtone and a ring volume above 0. */
    fun allowRinging() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(30_000, 0))
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    fun ringing(): Boolean =
        (IncomingCallRingtonePlayer::class.java.getDeclaredField("ringtone").apply { isAccessible = true }
            .get(null) as Ringtone?)?.isPlaying == true
}
