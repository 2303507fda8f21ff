/*
 * Wraps an OpenTok subscriber for one remote stream. Constructing it sets fill scaling, places its
 * view through the ViewListener and subscribes through the Session, so creating the object is what
 * subscribes. Session later uses getView and getSubscriberKit to remove the view and unsubscribe.
 * Its listener callbacks do nothing.
 */
package com.caldatro.android.videoconversation.openTok

import android.content.Context
import android.view.View
import com.opentok.android.OpentokError
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit
import com.opentok.android.Subscriber.Builder as SubscriberBuilder

internal class Subscriber(
    context: Context,
    stream: Stream,
    private val session: Session,
    private val viewListener: ViewListener
) : SubscriberKit.SubscriberListener {

    private val subscriber = SubscriberBuilder(context, stream).build()

    init {
        subscriber.setSubscriberListener(this)
        // The renderer may be null, in which case styling is skipped.
        subscriber.renderer?.run {
            setStyle(
                "STYLE_VIDEO_SCALE",
                "STYLE_VIDEO_FILL"
            )
        }
        subscribe()
    }

    /**
     * Already called from init; another call places the view and subscribes again.
     */
    fun subscribe() {
        viewListener.setSubscriberStreamView(subscriber.view)
        session.subscribe(subscriber)
    }

    fun getView(): View {
        return subscriber.view
    }

    fun getSubscriberKit(): SubscriberKit {
        return subscriber
    }

    override fun onConnected(subscriberKit: SubscriberKit?) {
    }

    override fun onDisconnected(subscriberKit: SubscriberKit?) {
    }

    override fun onError(subscriberKit: SubscriberKit?, error: OpentokError?) {
    }
}
