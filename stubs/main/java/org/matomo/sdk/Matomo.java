// Replacement for the Matomo SDK's Matomo: the process-wide entry that trackers are built from.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo instance;

    final Context context;

    private Matomo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context);
        }
        return instance;
    }
}
