// Stand-in for the OpenTok SDK's Publisher: the camera publisher the app builds.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private Publisher(Context context) {
        super(context);
    }

    /** No camera frames are captured here, so there is no camera to switch. */
    public void cycleCamera() {
    }
}
