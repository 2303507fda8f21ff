// Stand-in for the OpenTok SDK's PublisherKit: a local stream source that a Session publishes.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public static class PublisherAudioStats {
        public final long audioPacketsLost;
        public final long audioPacketsSent;
        /** Milliseconds. */
        public final double timeStamp;

        public PublisherAudioStats(long audioPacketsLost, long audioPacketsSent, double timeStamp) {
            this.audioPacketsLost = audioPacketsLost;
            this.audioPacketsSent = audioPacketsSent;
            this.timeStamp = timeStamp;
        }
    }

    public static class PublisherVideoStats {
        public final long videoBytesSent;
        /** Milliseconds. */
        public final double timeStamp;

        public PublisherVideoStats(long videoBytesSent, double timeStamp) {
            this.videoBytesSent = videoBytesSent;
            this.timeStamp = timeStamp;
        }
    }

    /** Camera capture size, 640 x 480. */
    final int captureWidth = 640;
    final int captureHeight = 480;
    private final BaseVideoRenderer renderer;
    private PublisherListener publisherListener;
    /** No media is sent here, so nothing measures samples for these; a test hands samples to the listener itself. */
    private AudioStatsListener audioStatsListener;
    private VideoStatsListener videoStatsListener;
    private boolean publishAudio = true;
    /** The live stream while published, else null. */
    Stream stream;

    PublisherKit(Context context) {
        renderer = new BaseVideoRenderer(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.view;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /**
     * Only the flag changes here, and no audio is sent either way; the OpenTok SDK's PublisherKit
     * instead starts or stops sending the stream's audio.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public Stream getStream() {
        return stream;
    }

    void streamCreated(Stream stream) {
        if (publisherListener != null) {
            publisherListener.onStreamCreated(this, stream);
        }
    }

    void streamDestroyed(Stream stream) {
        if (publisherListener != null) {
            publisherListener.onStreamDestroyed(this, stream);
        }
    }

    void error(OpentokError error) {
        if (publisherListener != null) {
            publisherListener.onError(this, error);
        }
    }
}
