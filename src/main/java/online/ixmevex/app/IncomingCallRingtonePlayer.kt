/*
 * Keeps one shared ringtone in a single field. start does nothing while that tone is playing;
 * otherwise it plays the default ringtone, or the notification sound if no ringtone exists, and
 * does nothing when neither sound resolves. stop halts the tone and clears the field, so a later
 * start builds a fresh one.
 */
package online.ixmevex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

object IncomingCallRingtonePlayer {
    private var ringtone: Ringtone? = null

    @JvmStatic
    fun start(context: Context) {
        if (ringtone?.isPlaying == true) {
            return
        }

        val uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: return

        val nextRingtone = RingtoneManager.getRingtone(context.applicationContext, uri) ?: return
        // Looping is available only from API 28, so on older versions the tone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nextRingtone.isLooping = true
        }
        nextRingtone.audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        nextRingtone.play()
        ringtone = nextRingtone
    }

    @JvmStatic
    fun stop() {
        ringtone?.stop()
        ringtone = null
    }
}
