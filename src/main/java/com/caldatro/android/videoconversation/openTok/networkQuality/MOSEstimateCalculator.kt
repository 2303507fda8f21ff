/*
 * Estimates mean opinion scores, capped at MAXIMUM_MOS, from the change between two successive
 * publisher stats samples. Video scores compare the bitrate sent between the samples with a target
 * bitrate derived from the pixel count, using a logarithmic scale. Audio scores turn the packet
 * loss ratio between the samples into a transmission rating factor and then map that factor to a
 * score. The class holds no state, so callers pass both samples on each call, newest first.
 */
package com.caldatro.android.videoconversation.openTok.networkQuality

import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

class MOSEstimateCalculator {

    /**
     * Below 30,000 bits per second the score is pinned to MINIMUM_MOS instead of going through the
     * log formula, where a ratio under 1 would give a negative logarithm.
     */
    fun calculateVideoScore(currentStatistics: VideoStatistics, previousStatistics: VideoStatistics): Double {
        val bitrate = calculateBitrate(currentStatistics, previousStatistics)
        val targetBitrate = calculateTargetBitrate(currentStatistics.pixelCount)

        return if(bitrate < MINIMUM_VIDEO_BITRATE) {
            MINIMUM_MOS
        } else {
            calculateVideoMOS(bitrate, targetBitrate)
        }
    }

    fun calculateAudioScore(currentStatistics: AudioStatistics, previousStatistics: AudioStatistics): Double {
        val totalPacketsSent = calculateTotalAudioPackets(currentStatistics, previousStatistics)

        // No packets sent or lost between the samples leaves nothing to measure, and the early
        // return also avoids dividing by zero below.
        if(totalPacketsSent == 0L) {
            return MINIMUM_MOS
        }

        val totalPacketsLost = currentStatistics.statistics.audioPacketsLost - previousStatistics.statistics.audioPacketsLost
        // Loss is measured against sent plus lost; for example, 5 lost out of 100 total gives
        // 0.05.
        val packetLossRatio = (totalPacketsLost.toDouble() / totalPacketsSent)
        // With round-trip time fixed at zero, the effective delay is just LOCAL_DELAY (20 ms).
        val roundTripTime = 0

        val transmissionRatingFactor = calculateTransmissionRatingFactor(roundTripTime, packetLossRatio)

        return calculateAudioMOS(transmissionRatingFactor)
    }

    private fun calculateBitrate(currentStatistics: VideoStatistics, previousStatistics: VideoStatistics): Double {
        // Timestamps are in milliseconds, so this is the gap in seconds.
        val secondsBetweenPoll = (currentStatistics.statistics.timeStamp - previousStatistics.statistics.timeStamp)/1000
        val bytesDiff = currentStatistics.statistics.videoBytesSent - previousStatistics.statistics.videoBytesSent

        // Bytes to bits per second, e.g. 250,000 bytes over 5 s gives 400,000.
        return (8 * bytesDiff / secondsBetweenPoll)
    }

    /**
     * Maps resolution to an expected bitrate as 10^(a·log10(pixels)^b). For 640×480 = 307,200
     * pixels, log10 is about 5.49, 5.49^0.625 is about 2.90, and times a that is about 6.0, so the
     * target is close to 1,000,000 bits per second.
     */
    private fun calculateTargetBitrate(pixelCount: Int): Double {
        val a = 2.069924867
        val b = 0.6250223771
        val x = log10(pixelCount.toDouble())

        return 10.0.pow(a * x.pow(b))
    }

    /**
     * Places the bitrate on a log scale between the 30,000 floor (score 1) and the target (score
     * 5, capped to 4.5). For example, 300,000 against a 1,000,000 target gives ln 10 / ln 33.3 ≈
     * 0.66, times 4 plus 1 ≈ 3.6.
     */
    private fun calculateVideoMOS(bitrate: Double, targetBitrate: Double): Double {
        val c = 4
        val minimumBitrate = MINIMUM_VIDEO_BITRATE.toDouble()

        return min(MAXIMUM_MOS, ((ln((bitrate/minimumBitrate)) / ln((targetBitrate/minimumBitrate)) * c) + 1))
    }

    private fun calculateTotalAudioPackets(currentStatistics: AudioStatistics, previousStatistics: AudioStatistics): Long {
        return getTotalAudioPackets(currentStatistics) - getTotalAudioPackets(previousStatistics)
    }

    private fun getTotalAudioPackets(audioStatistics: AudioStatistics): Long {
        return audioStatistics.statistics.audioPacketsLost + audioStatistics.statistics.audioPacketsSent
    }

    /**
     * The delay penalty applies only above 177.3 ms, so with the 20 ms used here only the loss
     * term counts. A 10% loss ratio gives 19.8·ln(3.97) ≈ 27.3, so R ≈ 66.9.
     */
    private fun calculateTransmissionRatingFactor(roundTripTime: Int, packetLossRatio: Double): Double {
        val effectiveDelay = (roundTripTime + LOCAL_DELAY).toDouble()

        return 94.2 -
                (0.024 * effectiveDelay + 0.11) * (effectiveDelay - 177.3) * isNotNegative(effectiveDelay - 177.3) -
                19.8 * ln(1 + 29.7 * packetLossRatio)
    }

    /**
     * R outside 0..100 is clamped to the score limits; otherwise a cubic curve applies. R = 94.2
     * (no loss) gives about 4.43, and R = 66.9 gives about 3.45.
     */
    private fun calculateAudioMOS(transmissionRatingFactor: Double): Double {
        if(transmissionRatingFactor < 0) {
            return MINIMUM_MOS
        }

        if(transmissionRatingFactor > 100) {
            return MAXIMUM_MOS
        }

        return 1 + 0.035 * transmissionRatingFactor + 0.0000071 * transmissionRatingFactor * (transmissionRatingFactor - 60) * (100 - transmissionRatingFactor)
    }

    // Returns 0 for negative values, 1 otherwise
    private fun isNotNegative(x: Double): Int {
        return if(x < 0) 0 else 1
    }

    /**
     * Delay in milliseconds, the score limits, and the video bitrate floor in bits per second.
     */
    companion object {
        const val LOCAL_DELAY = 20
        const val MINIMUM_MOS = 1.0
        const val MAXIMUM_MOS = 4.5
        const val MINIMUM_VIDEO_BITRATE = 30_000
    }
}
