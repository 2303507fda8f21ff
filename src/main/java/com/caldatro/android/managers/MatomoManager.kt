/*
 * Sends analytics to a Matomo server through one Tracker built in init for site id 25. Screens,
 * events, downloads and custom dimensions are each sent through TrackHelper using that field.
 */
package com.caldatro.android.managers

import android.content.Context
import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper

class MatomoManager(private val context: Context) {

    private val SITE_ID = 25

    private var tracker: Tracker? = null

    init {
        tracker = getTracker()
    }

    @Synchronized
    fun getTracker(): Tracker? {
        // Builds the tracker from the shared Matomo instance on first call; later calls return the
        // same object. The method is synchronized so concurrent first calls cannot each build one.
        if (tracker == null) {
            tracker = TrackerBuilder
                .createDefault("https://matomo.tracker.example/matomo.php", SITE_ID)
                .build(Matomo.getInstance(context))
        }

        return tracker
    }

    /**
     * The category string is used as both the screen path and the title.
     */
    fun trackScreen(category: String) {
        TrackHelper.track()
            .screen(category)
            .title(category)
            .with(tracker)
    }

    fun trackEvent(category: String, action: String, name: String? = null) {
        TrackHelper.track()
            .event(category, action)
            .name(name)
            .with(tracker)
    }

    fun trackDownload() {
        TrackHelper.track()
            .download()
            .with(tracker)
    }

    fun setCustomDimension(id: Int, value: String) {
        // The dimension is sent together with a screen hit whose path is empty.
        TrackHelper.track()
            .dimension(id, value)
            .screen("")
            .with(tracker)
    }
}
