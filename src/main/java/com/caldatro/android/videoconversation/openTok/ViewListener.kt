/*
 * UI operations driven by the openTok classes. Publisher sets the camera preview and Subscriber
 * sets the remote view. Session swaps the preview for the stream view and drives the layout,
 * timer, bad-network icons and finishing.
 */
package com.caldatro.android.videoconversation.openTok

import android.view.View

interface ViewListener {
    fun setPublisherCameraPreview(view: View)
    fun removePublisherCameraPreview()
    fun setPublisherStreamView(view: View)
    fun removePublisherStreamView(view: View)
    fun setSubscriberStreamView(view: View)
    fun removeSubscriberStreamView(view: View)
    fun enableConversationLayout()
    fun disableConversationLayout(status: String)
    fun startSessionTimer()
    fun stopSessionTimer()
    fun setPublisherBadNetworkIcon()
    fun setSubscriberBadNetworkIcon()
    fun removePublisherBadNetworkIcon()
    fun removeSubscriberBadNetworkIcon()
    fun finishActivity()
}
