// Stand-in for the OpenTok SDK's BaseVideoRenderer: holds the view a publisher or subscriber shows.
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class BaseVideoRenderer {
    /** The app adds this view as a GLSurfaceView; no GL renderer is set, as no frames arrive here. */
    final View view;

    BaseVideoRenderer(Context context) {
        view = new GLSurfaceView(context);
    }

    /** No frames are drawn here, so there is nothing for a style to scale. */
    public void setStyle(String key, String value) {
    }
}
