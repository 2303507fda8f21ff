/*
 * Receives Firebase push messages and, based on the data field action_type, turns them into system
 * notifications or direct actions. For a message push, the per-thread counters are updated first,
 * and then MessageNotificationHelper formats the notification text from them. An incoming call
 * either raises a full-screen notification or opens the call screen, depending on whether the
 * process is in the foreground. A missed call closes the conversation and posts a notification.
 * onCreate sets notificationManager and registers both channels before any push is handled, and
 * every tap target is built by createPendingIntent.
 */
package com.caldatro.android.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.caldatro.android.AppComponent
import com.caldatro.android.EXTRA_SELECTED_NAVIGATION_TAB_ID
import com.caldatro.android.LockScreenReactActivity
import com.caldatro.android.R
import com.caldatro.android.ReactActivity
import com.caldatro.android.START_THREADS
import com.caldatro.android.SecureReactActivityWithBottomBar
import com.caldatro.android.navigation.NavigationOptions
import com.caldatro.android.services.ThreadFetchService
import com.caldatro.android.services.tryToStartService
import com.caldatro.android.startIncomingVideoConversation

class NotificationService : FirebaseMessagingService() {
    /**
     * Assigned in onCreate. Every send method below posts through it.
     */
    private lateinit var notificationManager: NotificationManager

    /**
     * Points at the ringtone in the video conversation module's raw resources, addressed through
     * this app's package name. Used by both the channel setup and the call notification.
     */
    private fun getRingtoneUri(): Uri {
        return Uri.parse(
            "android.resource://${packageName}/${com.caldatro.android.videoconversation.R.raw.video_conversation_ringtone}",
        )
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The messages channel gets only the defaults from createNotificationChannel, which
        // include high importance.
        createNotificationChannel(
            CHANNEL_ID_MESSAGES,
            getString(R.string.push_notification_message_channel_name),
        )

        val videoConversationChannelName = getString(R.string.push_notification_video_conversation_channel_name)
        // Sound, vibration, lights and importance are set on the channel object before
        // createNotificationChannel registers it; a registered channel keeps its first settings.
        createNotificationChannel(
            CHANNEL_ID_VIDEO_CONVERSATION,
            videoConversationChannelName
        ) { videoConversationChannel ->
            videoConversationChannel.setSound(getRingtoneUri(), AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            )
            videoConversationChannel.enableVibration(true)
            videoConversationChannel.vibrationPattern = longArrayOf(0, 250, 500)
            videoConversationChannel.enableLights(true)
            videoConversationChannel.lightColor = Color.BLUE
            videoConversationChannel.importance = NotificationManager.IMPORTANCE_HIGH
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (AppComponent.instance.authManager.isAuthenticated()) {
            // Re-registers the device after a token refresh, but only for a signed-in user. Both
            // callbacks are empty, so the outcome is not acted on here.
            AppComponent.instance.deviceManager.registerDevice({}, {})
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val actionType = remoteMessage.data["action_type"]
        // A push with no action_type, or with a value matching none of the four constants, is
        // dropped without any notification.
        if (actionType != null) {
            when (actionType) {
                // Edits and new messages take the same path, so an updated message also raises the
                // thread and sender counters.
                CREATE_MESSAGE, UPDATE_MESSAGE -> handleIncomingMessage(remoteMessage)
                INCOMING_VIDEO_CONVERSATION -> handleIncomingVideoConversation(remoteMessage)
                MISSED_VIDEO_CONVERSATION -> sendMissedVideoConversationNotification(
                    remoteMessage,
                )
            }
        }
    }

    private fun handleIncomingMessage(remoteMessage: RemoteMessage) {
        // A message push without thread_id throws before any counter is touched.
        val threadId =
            remoteMessage.data["thread_id"]
                ?: throw Exception("Thread id should always be present in push notification")

        val currentState = ProcessLifecycleOwner.get().lifecycle.currentState
        val currentReactActivity =
            AppComponent.instance.reactActivityManager.currentReactActivity
        val currentReactFragment = currentReactActivity?.topReactFragment()
        val navigationOptions = currentReactFragment?.navigationOptions

        // The notification is skipped only when the process is at least started and the top React
        // screen is MessagesScreen with the quoted thread id in its raw params string;
        // {"threadId": "42"} matches thread 42. On any other screen, or with the app in the
        // background, the notification is posted.
        if (currentState.isAtLeast(Lifecycle.State.STARTED) && navigationOptions != null && navigationOptions.componentName == MESSAGES_SCREEN) {
            val navigationParamsContainThreadId =
                navigationOptions.params?.contains("\"$threadId\"") == true
            if (!navigationParamsContainThreadId) {
                sendMessageNotification(threadId, remoteMessage)
            }
        } else {
            sendMessageNotification(threadId, remoteMessage)
        }

        // The thread is fetched only when the process is resumed, whether or not a notification
        // was just shown.
        if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            tryToStartService(applicationContext, getThreadFetchServiceIntent(threadId))
        }
    }

    private fun getThreadFetchServiceIntent(threadId: String): Intent {
        return Intent(applicationContext, ThreadFetchService::class.java).apply {
            putExtra("threadId", threadId)
        }
    }

    private fun sendMessageNotification(
        threadId: String?,
        remoteMessage: RemoteMessage,
    ) {
        // A push without sender_name posts nothing and updates no counter.
        val senderName = remoteMessage.data["sender_name"]
            ?: return
        val inboxStyle = NotificationCompat.InboxStyle()

        val navigationOptions =
            if (threadId != null) {
                NavigationOptions(
                    componentName = "START_MESSAGES",
                    params = "{\"threadId\": \"$threadId\"}",
                )
            } else {
                NavigationOptions(componentName = START_THREADS)
            }

        // The counters and the sender set are updated before the helper is called, so the title,
        // names and count include this message. A second message from the same lone sender gives a
        // count of 2 and "(2)".
        if (threadId != null) {
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.increaseMessageCounterForThread(
                threadId,
            )
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.addSenderNamesForThread(
                threadId,
                senderName,
            )
            AppComponent.instance.nonEncryptedSharedMessagesPreferences.increaseMessagesCounterForSender(
                threadId,
                senderName,
            )
        }

        val notificationContentTitle =
            if (threadId != null) {
                MessageNotificationHelper().formatContentTitle(this, threadId)
            } else {
                ""
            }
        val notificationSenderName =
            if (threadId != null) {
                MessageNotificationHelper().formatSenderName(this, threadId, senderName)
            } else {
                ""
            }
        val notificationCounter =
            if (threadId != null) {
                MessageNotificationHelper().formatNotificationCounter(threadId, senderName)
            } else {
                ""
            }
        // The inbox line appends the counter to the names, while the content text below carries
        // the names alone.
        val inboxLine = "$notificationSenderName $notificationCounter"
        inboxStyle.addLine(
            getString(
                R.string.push_notification_message_content_text,
                inboxLine,
            ),
        )

        val pendingIntent =
            createPendingIntent(SecureReactActivityWithBottomBar::class.java, navigationOptions)
        val builder =
            NotificationCompat
                .Builder(this, CHANNEL_ID_MESSAGES)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(notificationContentTitle)
                .setContentText(
                    getString(
                        R.string.push_notification_message_content_text,
                        notificationSenderName,
                    ),
                )
                .setSmallIcon(R.drawable.push_notification_small)
                .setStyle(inboxStyle)
        // The id is derived from the thread id, so each new message in a thread replaces that
        // thread's earlier notification instead of stacking a new one.
        notificationManager.notify(threadId.hashCode(), builder.build())
    }

    private fun handleIncomingVideoConversation(remoteMessage: RemoteMessage) {
        // A missing caller name, conversation id or space id each throws, so nothing is shown or
        // started for an incomplete call push.
        val senderName =
            remoteMessage.data["caller_name"]
                ?: throw Exception("Caller name should always be present in push notification")

        val videoConversationId =
            remoteMessage.data["video_conversation_id"]
                ?: throw Exception("Video conversation id should always be present in push notification")

        val spaceId =
            remoteMessage.data["space_id"]
                ?: throw Exception("Space id should always be present in push notification")

        val navigationParams =
            "{\"spaceId\": \"$spaceId\", \"videoConversationId\": \"$videoConversationId\"}"

        val navigationOptions =
            NavigationOptions(
                componentName = START_VIDEO_CONVERSATION_DATA_FETCHER,
                params = navigationParams,
            )

        val processLifecycle = ProcessLifecycleOwner.get().lifecycle
        // On Android 10 (Q) and above, with the process not started, a full-screen notification
        // opens the lock-screen activity, and FLAG_ACTIVITY_NO_HISTORY keeps that activity out of
        // the back stack. Below Q, or with the app in the foreground, the call screen is launched
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            val pendingIntent =
                createPendingIntent(
                    LockScreenReactActivity::class.java,
                    navigationOptions,
                ) { intent ->
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                }
            sendVideoConversationNotification(senderName, videoConversationId, pendingIntent)
        } else {
            startIncomingVideoConversation(
                this,
                videoConversationId,
                navigationOptions,
            )
        }
    }

    private fun sendVideoConversationNotification(
        senderName: String,
        videoConversationId: String,
        pendingIntent: PendingIntent,
    ) {
        // Sound, vibration and priority are set on the builder too, because channels exist only
        // from Android 8 (O); on older versions the builder's own settings apply.
        // setFullScreenIntent reuses the tap intent to bring up the call screen.
        val builder =
            NotificationCompat
                .Builder(this, CHANNEL_ID_VIDEO_CONVERSATION)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(
                    getString(R.string.push_notification_video_conversation_content_title),
                ).setContentText(
                    getString(
                        R.string.push_notification_message_content_text,
                        senderName,
                    ),
                ).setSmallIcon(R.drawable.push_notification_small)
                .setSound(getRingtoneUri())
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(0, 250, 500))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true)
        // The id is the hash of the conversation id, the same id the missed-call notification
        // uses. A missed call therefore replaces its incoming-call notification.
        notificationManager.notify(videoConversationId.hashCode(), builder.build())
    }

    private fun sendMissedVideoConversationNotification(remoteMessage: RemoteMessage) {
        val senderName =
            remoteMessage.data["caller_name"]
                ?: throw Exception("Caller name should always be present in push notification")

        val videoConversationId =
            remoteMessage.data["video_conversation_id"]
                ?: throw Exception("Video conversation id should always be present in push notification")
        // The conversation is closed through videoCallManager before the missed-call notification
        // is built.
        AppComponent.instance.videoCallManager.closeConversation(videoConversationId)

        val navigationOptions =
            NavigationOptions(
                componentName = START_VIDEO_CONVERSATIONS,
                params = "{\"embedInMoreTab\": true}",
            )
        // The tap opens the video conversations list embedded in the More tab, which is selected
        // through EXTRA_SELECTED_NAVIGATION_TAB_ID.
        val pendingIntent =
            createPendingIntent(
                SecureReactActivityWithBottomBar::class.java,
                navigationOptions,
            ) { intent ->
                intent.putExtra(
                    EXTRA_SELECTED_NAVIGATION_TAB_ID,
                    R.id.action_more,
                )
            }
        val builder =
            NotificationCompat
                .Builder(this, CHANNEL_ID_VIDEO_CONVERSATION)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(
                    getString(R.string.push_notification_missed_video_conversation_content_title),
                ).setContentText(
                    getString(
                        R.string.push_notification_missed_video_conversation_content_text,
                        senderName,
                    ),
                ).setSmallIcon(R.drawable.push_notification_small)
        notificationManager.notify(videoConversationId.hashCode(), builder.build())
    }

    private fun createNotificationChannel(
        channelID: String,
        channelName: String,
        configure: (NotificationChannel) -> Unit = {},
    ) {
        // Below Android 8 (O) no channel is created, and NotificationCompat ignores the channel id
        // the builders pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelID, channelName, importance)
            configure(notificationChannel)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun <RA : ReactActivity> createPendingIntent(
        reactActivityClass: Class<RA>,
        navigationOptions: NavigationOptions,
        configureIntent: ((Intent) -> Unit)? = null
    ): PendingIntent {
        // This runs while the notification is being built, so a process that is not yet started is
        // locked at that moment, before any tap. A started process leaves the lock as it is.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle
        if (!processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            AppComponent.instance.lockManager.locked = true
        }
        val intent = Intent(this, reactActivityClass).apply {
            putExtra(ReactActivity.EXTRA_REACT_NAVIGATION_OPTIONS, navigationOptions)
        }
        // configureIntent runs after the navigation extra is added, so callers can add flags or
        // further extras on top of it.
        configureIntent?.invoke(intent)
        // The request code follows the navigation options, so each thread or call gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes only the one with the same options.
        return PendingIntent.getActivity(
            this,
            navigationOptions.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

private const val CHANNEL_ID_MESSAGES = "com.caldatro.android.client.messages"

private const val CHANNEL_ID_VIDEO_CONVERSATION = "com.caldatro.android.client.video.conversation"

private const val CREATE_MESSAGE = "CREATE_MESSAGE"

private const val UPDATE_MESSAGE = "UPDATE_MESSAGE"

private const val INCOMING_VIDEO_CONVERSATION = "INCOMING_VIDEO_CONVERSATION"

private const val MISSED_VIDEO_CONVERSATION = "MISSED_VIDEO_CONVERSATION"

/**
 * Compared with the top React fragment's componentName to detect that the user is already on a
 * messages screen.
 */
private const val MESSAGES_SCREEN = "MessagesScreen"

private const val START_VIDEO_CONVERSATIONS = "START_VIDEO_CONVERSATIONS"

private const val START_VIDEO_CONVERSATION_DATA_FETCHER = "START_VIDEO_CONVERSATION_DATA_FETCHER"
