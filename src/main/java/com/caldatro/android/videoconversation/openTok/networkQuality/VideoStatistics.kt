/*
 * Pairs a publisher video stats sample with the pixel count that sets its target bitrate.
 */
package com.caldatro.android.videoconversation.openTok.networkQuality

import com.opentok.android.PublisherKit

data class VideoStatistics(
        var statistics: PublisherKit.PublisherVideoStats,
        var pixelCount: Int
)
