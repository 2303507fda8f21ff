// Stand-in for the OpenTok SDK's Stream: what one publisher sends into a session.
package com.opentok.android;

public class Stream {
    final Session session;
    final Connection connection;
    final PublisherKit publisher;

    Stream(Session session, Connection connection, PublisherKit publisher) {
        this.session = session;
        this.connection = connection;
        this.publisher = publisher;
    }

    /**
     * Always the fixed capture size here; the SDK reports the stream's actual video dimensions.
     */
    public int getVideoWidth() {
        return publisher.captureWidth;
    }

    public int getVideoHeight() {
        return publisher.captureHeight;
    }
}
