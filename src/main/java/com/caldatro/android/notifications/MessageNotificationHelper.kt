/*
 * Builds the text for a message notification from the per-thread counters and sender names stored
 * in nonEncryptedSharedMessagesPreferences. Each method reads that stored state again when called,
 * so a caller must record the new message first for it to be counted.
 */
package com.caldatro.android.notifications

import android.content.Context
import com.caldatro.android.AppComponent
import com.caldatro.android.R

class MessageNotificationHelper() {
    /**
     * Returns the plural title once the thread's stored message count is above 1. A count of 0 or
     * 1 gives the singular title.
     */
    fun formatContentTitle(context: Context, threadId: String): String {
        return if (
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.getMessagesCounterForThread(
                threadId,
            ) > 1
        ) {
            context.getString(R.string.push_notification_messages_content_title)
        } else {
            context.getString(R.string.push_notification_message_content_title)
        }
    }

    /**
     * With two or more stored senders, only the first word of each name is shown. {"Ann Lee", "Bob
     * Roy"} gives "Ann <and> Bob", and three senders give "Ann <and> 2 <others>". A null set or a
     * single-entry set returns senderName unchanged.
     */
    fun formatSenderName(context: Context, threadId: String, senderName: String): String {
        val distinctSenders =
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.getSenderNamesForThread(
                threadId,
            )
        return if (distinctSenders != null && distinctSenders.size > 1) {
            val firstDistinctSender =
                "${distinctSenders.first().substringBefore(" ")} ${context.getString(R.string.push_notification_message_and)}"
            if (distinctSenders.size == 2) {
                val secondDistinctSender = distinctSenders.elementAt(1).substringBefore(" ")
                "$firstDistinctSender $secondDistinctSender"
            } else {
                val othersCount = distinctSenders.size - 1
                "$firstDistinctSender $othersCount ${context.getString(R.string.push_notification_message_others)}"
            }
        } else {
            senderName
        }
    }

    /**
     * With several senders, returns the thread total in parentheses. Otherwise it returns this
     * sender's count if that is above 1, and an empty string if not. For example, one sender with
     * 3 stored messages gives "(3)".
     */
    fun formatNotificationCounter(threadId: String, senderName: String): String {
        val distinctSenders =
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.getSenderNamesForThread(
                threadId,
            )
        val senderMessagesCount =
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.getMessagesCounterForSender(
                threadId,
                senderName,
            )
        val groupMessagesCount =
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.getMessagesCounterForThread(
                threadId,
            )
        return if (distinctSenders != null && distinctSenders.size > 1) {
            "($groupMessagesCount)"
        } else if (senderMessagesCount > 1) {
            "($senderMessagesCount)"
        } else {
            ""
        }
    }
}
