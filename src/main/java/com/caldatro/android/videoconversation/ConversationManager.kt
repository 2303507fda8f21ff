/*
 * Plays the call alerts, a repeating vibration pattern and a ringtone, and reports whether the
 * device has H.264 video codec support. The vibrator, media player and codec list are obtained
 * once at construction and reused by every method. Each start method has a matching stop method
 * that ends its alert.
 */
package com.caldatro.android.videoconversation

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.opentok.android.MediaUtils

class ConversationManager(context: Context) {
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * Waveform of a 0 ms delay, 250 ms of vibration and a 500 ms pause. Repeating from index 0
     * loops that cycle.
     */
    private val vibratePattern = longArrayOf(0, 250, 500)
    private val mediaPlayer = MediaPlayer.create(context, R.raw.video_conversation_ringtone)
    private val supportedCodecs = MediaUtils.getSupportedCodecs(context)

    fun startVibratingPhone() {
        // Both paths repeat the pattern from index 0 until stopVibratingPhone cancels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, 0))
        } else vibrator.vibrate(vibratePattern, 0)
    }

    fun stopVibratingPhone() {
        vibrator.cancel()
    }

    fun startRingtone() {
        // Checking isPlaying turns a repeated start, or a stop while nothing is playing, into a
        // no-op.
        if (!mediaPlayer.isPlaying) {
            mediaPlayer.start()
        }
    }

    fun stopRingtone() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
    }

    fun hasH264Support(): Boolean {
        // True if H.264 appears in either the encoder or the decoder list, so support in one
        // direction is enough.
        return supportedCodecs.videoEncoderCodecs.indexOf(MediaUtils.VideoCodecType.VIDEO_CODEC_H264) >= 0  ||
                supportedCodecs.videoDecoderCodecs.indexOf(MediaUtils.VideoCodecType.VIDEO_CODEC_H264) >= 0
    }
}
