package com.caldatro.android.preferences

import android.content.Context

class MessagesPushNotificationPreferences(context: Context) {

    companion object {
        const val MESSAGES_PUSH_PREFERENCES_NAME = "caldatro_message_push_notification"
    }

    private val sharedMessagesPushPreferences =
        context.getSharedPreferences(
            MESSAGES_PUSH_PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * Method that get the current saved number of push notification for some sender, if the sender yet
     * don't send notification, a zero value is return
     *
     * - Parameter threadId: the current thread's id
     *
     * - Parameter senderName: the current sender's name
     *
     * - Returns: the number of messages that have been sent
     */
    fun getMessagesCounterForSender(threadId: String, senderName: String): Int {
        // The key contains the literal "+ " and " + " text, so every reader and writer must build
        // it exactly the same way.
        return sharedMessagesPushPreferences
            .getInt("notification_sender_+ $threadId + _$senderName", 0)
    }

    /**
     * Method that increase the notification number for a sender
     *
     * - Parameter threadId: the current thread's id
     *
     * - Parameter senderName: the current sender's name
     */
    fun increaseMessagesCounterForSender(threadId: String, senderName: String) {
        // Read-then-write is not atomic; two concurrent increases for the same key can lose one
        // count.
        val currentSenderCount = getMessagesCounterForSender(threadId, senderName)
        sharedMessagesPushPreferences.edit()
            .putInt(
                "notification_sender_+ $threadId + _$senderName",
                currentSenderCount + 1
            )
            .apply()
    }

    /**
     * Method that get the current saved number of push notification for some threads
     *
     * - Parameter threadId: the current thread's id
     *
     * - Returns: the number of messages that have been sent
     */
    fun getMessagesCounterForThread(threadId: String): Int {
        return sharedMessagesPushPreferences
            .getInt("notification_thread_+ $threadId", 0)
    }

    /**
     * Method that increase the notification number for a thread
     *
     * - Parameter threadId: the current thread's id
     */
    fun increaseMessageCounterForThread(threadId: String) {
        val currentThreadCount = getMessagesCounterForThread(threadId)
        sharedMessagesPushPreferences.edit()
            .putInt(
                "notification_thread_+ $threadId",
                currentThreadCount + 1
            )
            .apply()
    }

    /**
     * Method that get the saved names of senders that have sent a message to a thread
     *
     * - Parameter threadId: the current thread's id
     *
     * - Returns: the set of message senders, a null value if there are no sender
     */
    fun getSenderNamesForThread(threadId: String): MutableSet<String>? {
        return sharedMessagesPushPreferences
            .getStringSet("notification_thread_sender_names_+ $threadId", null)
    }

    /**
     * Method that add a sender to our shared preferences
     *
     * - Parameter threadId: the current thread's id
     *
     * - Parameter senderName: the current sender's name
     */
    fun addSenderNamesForThread(threadId: String, senderName: String) {
        val currentSenderNames = getSenderNamesForThread(threadId)
        when {
            // An empty set is handled like a missing one and is replaced by a single-name set.
            currentSenderNames.isNullOrEmpty() -> {
                sharedMessagesPushPreferences.edit()
                    .putStringSet(
                        "notification_thread_sender_names_+ $threadId",
                        setOf(senderName)
                    )
                    .apply()
            }
            else -> {
                // The stored set must not be modified in place, otherwise the change is not persisted
                val updatedSenderNames = HashSet(currentSenderNames)
                updatedSenderNames.add(senderName)
                sharedMessagesPushPreferences.edit()
                    .putStringSet(
                        "notification_thread_sender_names_+ $threadId",
                        updatedSenderNames
                    )
                    .apply()
            }
        }
    }

    /**
     * Method that deletes all saved counters and sender names
     */
    fun deleteMessagesCounterForSender() {
        // Clears every key in this preferences file, including thread counters and sender names,
        // not only sender counters.
        sharedMessagesPushPreferences.edit().clear().apply()
    }
}
