// Stand-in for the OpenTok SDK's SubscriberKit: receives one stream of a session.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    final Stream stream;
    private final BaseVideoRenderer renderer;
    private SubscriberListener subscriberListener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        renderer = new BaseVideoRenderer(context);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.view;
    }

    /**
     * No media is received here: Session.subscribe only fires onConnected, whereas the SDK's
     * subscriber decodes and renders the remote video.
     */
    void connected() {
        if (subscriberListener != null) {
            subscriberListener.onConnected(this);
        }
    }

    void disconnected() {
        if (subscriberListener != null) {
            subscriberListener.onDisconnected(this);
        }
    }

    void error(OpentokError error) {
        if (subscriberListener != null) {
            subscriberListener.onError(this, error);
        }
    }
}
