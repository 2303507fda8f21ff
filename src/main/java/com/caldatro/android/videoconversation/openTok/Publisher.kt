/*
 * Wraps one OpenTok publisher for the local camera and microphone. At construction it builds the
 * publisher, registers itself as its audio-stats, publisher and video-stats listener, sets fill
 * scaling, and gives the publisher's view to the ViewListener as a camera preview. Session reads
 * that same view and kit through getView and getPublisherKit to publish and unpublish. When the
 * published stream is destroyed or reports an error, it asks the Session to publish again unless
 * the conversation was declined or disconnected. Stats samples are wrapped and passed to a
 * NetworkQuality built on the same Session.
 */
package com.caldatro.android.videoconversation.openTok

import android.content.Context
import android.view.View
import com.caldatro.android.videoconversation.openTok.networkQuality.AudioStatistics
import com.caldatro.android.videoconversation.openTok.networkQuality.NetworkQuality
import com.caldatro.android.videoconversation.openTok.networkQuality.VideoStatistics
import com.opentok.android.OpentokError
import com.opentok.android.PublisherKit
import com.opentok.android.Stream
import com.opentok.android.Publisher.Builder as PublisherBuilder

class Publisher(
    context: Context,
    private val session: Session,
    private val viewListener: ViewListener
) : PublisherKit.AudioStatsListener,
    PublisherKit.PublisherListener,
    PublisherKit.VideoStatsListener {

    /**
     * Built once per instance; Session publishes, unpublishes and places this same object and its
     * view.
     */
    private val publisher = PublisherBuilder(context).build()
    private val networkQuality = NetworkQuality(session)

    init {
        publisher.setAudioStatsListener(this)
        publisher.setPublisherListener(this)
        publisher.setVideoStatsListener(this)
        publisher.renderer.setStyle(
            "STYLE_VIDEO_SCALE",
            "STYLE_VIDEO_FILL"
        )
        // Runs during construction, so the preview appears before any publish;
        // Session.startConversation later removes the preview and places the same view as the
        // stream view.
        bindPreview()
    }

    private fun bindPreview() {
        viewListener.setPublisherCameraPreview(publisher.view)
    }

    fun getView(): View {
        return publisher.view
    }

    fun getPublisherKit(): PublisherKit {
        return publisher
    }

    fun cycleCamera() {
        publisher.cycleCamera()
    }

    fun setPublishAudio(audio: Boolean) {
        publisher.publishAudio = audio
    }

    fun getPublishAudio(): Boolean {
        return publisher.publishAudio
    }

    override fun onStreamCreated(publisherKit: PublisherKit?, stream: Stream?) {
    }

    override fun onStreamDestroyed(publisherKit: PublisherKit?, stream: Stream?) {
        // Republish as long as the conversation is still active
        if (!session.isDeclined && !session.isDisconnected && publisherKit != null) {
            session.publish(publisherKit)
        }
    }

    /**
     * Uses the same guard as onStreamDestroyed, so an error during an active conversation leads to
     * publishing again through Session.publish, which also sets isPublished.
     */
    override fun onError(publisherKit: PublisherKit?, error: OpentokError?) {
        if (!session.isDeclined && !session.isDisconnected && publisherKit != null) {
            session.publish(publisherKit)
        }
    }

    override fun onAudioStats(
        publisherKit: PublisherKit?,
        audioStatsList: Array<out PublisherKit.PublisherAudioStats>?
    ) {
        // Only the first entry of the reported list is recorded.
        audioStatsList?.let {

            val audioStats: AudioStatistics =
                AudioStatistics(it[0])

            networkQuality.addAudioStatistics(audioStats)
        }
    }

    override fun onVideoStats(
        publisherKit: PublisherKit?,
        videoStatsList: Array<out PublisherKit.PublisherVideoStats>?
    ) {
        publisherKit?.let { kit ->
            kit.stream?.let { stream ->
                videoStatsList?.let {

                    // The area of the current stream's frame, e.g. 640 by 480 gives 307200.
                    // Because of the nested lets, nothing is recorded if the kit, its stream or
                    // the list is null.
                    val pixels = stream.videoWidth * stream.videoHeight

                    val videoStats: VideoStatistics =
                        VideoStatistics(it[0], pixels)

                    networkQuality.addVideoStatistics(videoStats)
                }
            }
        }
    }
}
