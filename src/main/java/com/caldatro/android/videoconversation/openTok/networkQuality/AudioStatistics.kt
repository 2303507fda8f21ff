/*
 * Wraps one OpenTok publisher audio stats sample so successive polls can be stored and compared.
 */
package com.caldatro.android.videoconversation.openTok.networkQuality

import com.opentok.android.PublisherKit

data class AudioStatistics(
        var statistics: PublisherKit.PublisherAudioStats
)
