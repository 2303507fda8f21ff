/*
 * Tracks at most one open video call, whose state may only move forward, and remembers closed
 * conversations so they are not opened again. openConversationId stores a call when none is open,
 * or when the same conversation reaches a later state. It returns whether it stored one.
 * closeConversation clears the matching call, marks the id as stopped and runs the close handler,
 * which is a no-op by default.
 */
package com.caldatro.android.managers

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.getAndUpdate
import java.util.concurrent.ConcurrentHashMap

class VideoCallManager {

    /**
     * The atomic holding the set is never replaced; adds and lookups rely on the concurrent set.
     */
    private val stoppedConversationIds = atomic<MutableSet<String>>(ConcurrentHashMap.newKeySet())
    private val openVideoCall = atomic<VideoCall?>(null)
    private val closeVideoCallHandler = atomic<() -> Unit>({})
    fun setCloseVideoCallHandler(handler: () -> Unit) {
        closeVideoCallHandler.getAndSet(handler)
    }

    fun removeCloseVideoCallHandler() {
        closeVideoCallHandler.getAndSet({})
    }

    fun openConversationId(conversationId: String, state: VideoCallState): Boolean {
        // Set when a new call is stored, either as the first one or as a later state of the same conversation
        var updated = false
        openVideoCall.getAndUpdate { oldValue ->
            updated = false
            when {
                isConversationClosed(conversationId) -> oldValue
                oldValue == null -> {
                    updated = true
                    VideoCall(conversationId, state)
                }
                // The enum comparison follows declaration order: FETCH_SCREEN then CALL_SCREEN
                // updates, while a repeated or earlier state does not.
                oldValue.conversationId == conversationId &&
                        state > oldValue.state -> {
                    updated = true
                    VideoCall(conversationId, state)
                }
                else -> oldValue
            }
        }
        return updated
    }

    private fun isConversationClosed(conversationId: String): Boolean {
        return stoppedConversationIds.value.contains(conversationId)
    }

    fun closeConversation(conversationId: String) {
        openVideoCall.getAndUpdate { if (it?.conversationId == conversationId) null else it }
        // Nothing in this class removes stopped ids, so opening this conversation again always
        // returns false.
        stoppedConversationIds.value.add(conversationId)
        // The handler runs on every close, even when the open call belonged to another
        // conversation.
        closeVideoCallHandler.value.invoke()
    }
}
