// Replacement for the Matomo SDK's extra.TrackHelper: gathers one tracking request and hands it to a Tracker.
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {
    private final Map<String, String> params = new LinkedHashMap<>();
    private String screenPath;
    private boolean download;

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    /**
     * Every call here returns this same helper, unlike the Matomo SDK, where screen() and event()
     * return separate builders.
     */
    public TrackHelper screen(String path) {
        screenPath = path;
        return this;
    }

    public TrackHelper title(String title) {
        params.put("action_name", title);
        return this;
    }

    public TrackHelper event(String category, String action) {
        params.put("e_c", category);
        params.put("e_a", action);
        return this;
    }

    /** The event name; null leaves it out. */
    public TrackHelper name(String name) {
        if (name != null) {
            params.put("e_n", name);
        }
        return this;
    }

    public TrackHelper download() {
        download = true;
        return this;
    }

    public TrackHelper dimension(int id, String value) {
        params.put("dimension" + id, value);
        return this;
    }

    public void with(Tracker tracker) {
        tracker.track(screenPath, download, params);
    }
}
