/*
 * Tracks publisher network quality from periodic audio and video stats and tells the session when
 * quality crosses an acceptability threshold. Each add call keeps a sample only if it is the first
 * one or arrives at least five seconds after the last kept sample. It then scores that sample
 * against the previous kept one through MOSEstimateCalculator. Every new score triggers a check
 * that compares the lower of the latest audio and video scores with 1.7. The session is signalled
 * only when that result flips, and sample and score lists are cleared once they grow past their
 * limits.
 */
package com.caldatro.android.videoconversation.openTok.networkQuality

import com.caldatro.android.videoconversation.openTok.Session
import java.util.concurrent.TimeUnit
import kotlin.math.min

class NetworkQuality(private val session: Session) {

    /**
     * Kept samples, newest last; scoring reads the last two.
     */
    private val audioStatistics = mutableListOf<AudioStatistics>()
    private val videoStatistics = mutableListOf<VideoStatistics>()
    private val videoScores = mutableListOf<Double>()
    private val audioScores = mutableListOf<Double>()
    /**
     * Milliseconds of the last kept sample. Zero means nothing has been kept yet, so the next
     * sample skips the interval check.
     */
    private var lastAudioSavedTimestamp: Long = 0
    private var lastVideoSavedTimestamp: Long = 0
    private var pixelCount: Int = 0
    private val mosEstimateCalculator = MOSEstimateCalculator()
    /**
     * Starts true, so a first acceptable check sends no signal.
     */
    private var previousNetworkQualityAcceptable = true

    /**
     * The timestamp is recorded only after keeping, scoring and pruning, so the interval is
     * measured between kept samples rather than between calls.
     */
    fun addAudioStatistics(audioStatistics: AudioStatistics) {
        val timestamp = audioStatistics.statistics.timeStamp.toLong()
        val timestampDiff = timestampDifferenceInSeconds(timestamp, lastAudioSavedTimestamp)

        // Seconds are truncated, so a gap of 4,999 ms counts as 4 and the sample is dropped.
        if(lastAudioSavedTimestamp == 0L || timestampDiff >= SCORE_INTERVAL) {
            this.audioStatistics.add(audioStatistics)
            scoreAudio()
            pruneAudioStatistics()

            lastAudioSavedTimestamp = timestamp
        }
    }

    fun addVideoStatistics(videoStatistics: VideoStatistics) {
        val timestamp = videoStatistics.statistics.timeStamp.toLong()
        val timestampDiff = timestampDifferenceInSeconds(timestamp, lastVideoSavedTimestamp)

        if(lastVideoSavedTimestamp == 0L || timestampDiff >= SCORE_INTERVAL) {
            pixelCount = videoStatistics.pixelCount
            this.videoStatistics.add(videoStatistics)
            scoreVideo()
            pruneVideoStatistics()

            lastVideoSavedTimestamp = timestamp
        }
    }

    /**
     * Needs two kept samples. After a prune empties the list, the next kept sample yields no
     * score, and scoring resumes with the one after it.
     */
    private fun scoreAudio() {
        if(audioStatistics.size < 2) {
            return
        }

        val currentStatistics = audioStatistics[audioStatistics.size - 1]
        val previousStatistics = audioStatistics[audioStatistics.size - 2]

        val audioScore = mosEstimateCalculator.calculateAudioScore(currentStatistics, previousStatistics)
        audioScores.add(audioScore)
        checkNetworkQuality()
        pruneScores()
    }

    private fun scoreVideo() {
        if(videoStatistics.size < 2) {
            return
        }

        val currentStatistics = videoStatistics[videoStatistics.size - 1]
        val previousStatistics = videoStatistics[videoStatistics.size - 2]

        val videoScore = mosEstimateCalculator.calculateVideoScore(currentStatistics, previousStatistics)
        videoScores.add(videoScore)
        checkNetworkQuality()
        pruneScores()
    }

    /**
     * Quality stays acceptable until both streams have a score, so audio-only or video-only input
     * never signals unacceptable.
     */
    private fun isNetworkQualityAcceptable(): Boolean {
        return videoScores.size == 0 || audioScores.size == 0 || getNetworkQualityScore() >= NETWORK_QUALITY_THRESHOLD
    }

    /**
     * Takes the worse stream; for example, video 3.2 and audio 1.5 give 1.5, which is below 1.7.
     */
    private fun getNetworkQualityScore(): Double {
        val videoScoreAverage = calculateScoreAverage(videoScores)
        val audioScoreAverage = calculateScoreAverage(audioScores)

        return min(videoScoreAverage, audioScoreAverage)
    }

    /**
     * The whole list is cleared on the sixth kept sample rather than the oldest being dropped.
     */
    private fun pruneAudioStatistics() {
        if(audioStatistics.size > MAXIMUM_NUMBER_OF_STATISTICS) {
            audioStatistics.clear()
        }
    }

    private fun pruneVideoStatistics() {
        if(videoStatistics.size > MAXIMUM_NUMBER_OF_STATISTICS) {
            videoStatistics.clear()
        }
    }

    /**
     * Runs after the quality check, so a cleared list makes later checks treat quality as
     * acceptable until that stream scores again.
     */
    private fun pruneScores() {
        if(videoScores.size > MAXIMUM_NUMBER_OF_SCORES) {
            videoScores.clear()
        }

        if(audioScores.size > MAXIMUM_NUMBER_OF_SCORES) {
            audioScores.clear()
        }
    }

    /**
     * Dividing by 1 returns the latest score. last() throws on an empty list, which the emptiness
     * checks in isNetworkQualityAcceptable rule out.
     */
    private fun calculateScoreAverage(scores: List<Double>): Double {
        return scores.last() / NUMBER_OF_SCORES_TO_AVERAGE
    }

    private fun timestampDifferenceInSeconds(lastAddedTimestamp: Long, lastSavedTimestamp: Long): Long {
        return TimeUnit.MILLISECONDS.toSeconds(lastAddedTimestamp - lastSavedTimestamp)
    }

    /**
     * For example, scores dropping to 1.5 send false once, further low scores send nothing, and a
     * later 2.0 sends true.
     */
    private fun checkNetworkQuality() {
        val isNetworkQualityAcceptable = isNetworkQualityAcceptable()

        if(previousNetworkQualityAcceptable && !isNetworkQualityAcceptable) {
            session.sendSignal(false)
        }

        if(!previousNetworkQualityAcceptable && isNetworkQualityAcceptable) {
            session.sendSignal(true)
        }

        previousNetworkQualityAcceptable = isNetworkQualityAcceptable
    }

    companion object {
        const val SCORE_INTERVAL = 5L
        const val NETWORK_QUALITY_THRESHOLD: Double = 1.7
        const val NUMBER_OF_SCORES_TO_AVERAGE = 1
        const val MAXIMUM_NUMBER_OF_SCORES = 10
        const val MAXIMUM_NUMBER_OF_STATISTICS = 5
    }
}
