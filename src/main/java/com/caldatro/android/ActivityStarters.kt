/*
 * Opens the app's screens from native code by building explicit intents and passing them to
 * Context.startActivity. React screens get a NavigationOptions extra that names the JS root
 * component to show. The video call screen instead gets its conversation id, role flag, session,
 * token, key and caller details as separate extras. Both video starters first ask the video call
 * manager to open the conversation id in a given state, and start nothing when that call returns
 * false. startFirstActivity picks the screen from the sign-in state.
 */
package com.caldatro.android

import android.content.Context
import android.content.Intent
import com.caldatro.android.managers.VideoCallState
import com.caldatro.android.navigation.NavigationOptions
import com.caldatro.android.videoconversation.AbstractVideoConversationActivity

/**
 * Root component names that the JS side registers for the screens started from native code.
 */
const val START_THREADS = "START_THREADS"
const val START_TREATMENTS = "START_TREATMENTS"
const val START_DOSSIER = "START_DOSSIER"
const val START_VIDEO_CONVERSATIONS = "START_VIDEO_CONVERSATIONS"
const val START_ACCOUNT = "START_ACCOUNT"
const val START_MORE = "START_MORE"
const val START_GUEST = "START_GUEST"
const val START_UNLOCK = "START_UNLOCK"

/**
 * Every React screen is started through here. FLAG_ACTIVITY_NEW_TASK lets it start from any
 * Context, including one that is not an Activity, which Android otherwise rejects.
 */
private fun <A : ReactActivity> startReactActivity(
    context: Context,
    activityClass: Class<A>,
    navigationOptions: NavigationOptions,
    clearTask: Boolean = false
) {
    val intent = Intent(context, activityClass)
        .putExtra(ReactActivity.EXTRA_REACT_NAVIGATION_OPTIONS, navigationOptions)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // CLEAR_TASK works only together with NEW_TASK. It finishes the activities already in the
    // task, so the new screen sits alone at the root and Back cannot reach the screens that came
    // before it.
    if (clearTask) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
    context.startActivity(intent)
}

/**
 * Signed in: the main screen, with the given options or the first tab; the lock check of the
 * secure screen then shows the unlock screen when locked. Signed out: the guest screen.
 */
fun startFirstActivity(context: Context, navigationOptions: NavigationOptions?, clearTask: Boolean) {
    if (AppComponent.instance.authManager.isAuthenticated()) {
        startReactActivity(
            context,
            SecureReactActivityWithBottomBar::class.java,
            navigationOptions ?: NavigationOptions(componentName = START_THREADS),
            clearTask
        )
    } else {
        startGuestActivity(context, clearTask)
    }
}

fun startGuestActivity(context: Context, clearTask: Boolean, showLoggedOutAlert: Boolean = false) {
    // The params are JSON text for the guest root. Without the alert they stay null.
    val params = if (showLoggedOutAlert) "{\"showLoggedOutAlert\": true}" else null
    startReactActivity(context, ReactActivity::class.java, NavigationOptions(componentName = START_GUEST, params = params), clearTask)
}

fun startLockedActivity(context: Context) {
    // The task is never cleared here, so the unlock screen opens on top of the screen that was
    // locked.
    startReactActivity(context, UnlockActivity::class.java, NavigationOptions(componentName = START_UNLOCK, hideNavigationBar = true))
}

fun startFingerprintSetupActivity(context: Context, navigationOptions: NavigationOptions) {
    startReactActivity(context, FingerprintSetupActivity::class.java, navigationOptions)
}

fun startIncomingVideoConversation(context: Context, videoConversationId: String, navigationOptions: NavigationOptions) {
    // The caller's options go to the lock screen activity unchanged, but only when
    // openConversationId accepts the id in FETCH_SCREEN state.
    if (AppComponent.instance.videoCallManager.openConversationId(videoConversationId, VideoCallState.FETCH_SCREEN)) {
        startReactActivity(context, LockScreenReactActivity::class.java, navigationOptions)
    }
}

fun startCallingVideoConversation(
    context: Context,
    videoConversationId: String,
    sessionId: String,
    token: String,
    apiKey: String,
    callerName: String
) {
    startVideoConversation(context, videoConversationId, false, sessionId, token, apiKey, callerName, null)
}

fun startReceivingVideoConversation(
    context: Context,
    videoConversationId: String,
    sessionId: String,
    token: String,
    apiKey: String,
    callerName: String,
    callerAvatar: String?
) {
    startVideoConversation(context, videoConversationId, true, sessionId, token, apiKey, callerName, callerAvatar)
}

private fun startVideoConversation(
    context: Context,
    videoConversationId: String,
    isClient: Boolean,
    sessionId: String,
    token: String,
    apiKey: String,
    callerName: String,
    callerAvatar: String?
) {
    // The state asked for here is CALL_SCREEN. A refused id returns before any intent is built.
    if (!AppComponent.instance.videoCallManager.openConversationId(videoConversationId, VideoCallState.CALL_SCREEN)) {
        return
    }
    // callerAvatar is put in even when it is null. startCallingVideoConversation always passes a
    // null avatar and isClient false, while startReceivingVideoConversation passes isClient true.
    val intent = Intent(context, VideoConversationActivity::class.java)
        .putExtra(AbstractVideoConversationActivity.EXTRA_VIDEO_CONVERSATION_ID, videoConversationId)
        .putExtra(AbstractVideoConversationActivity.EXTRA_IS_CLIENT, isClient)
        .putExtra(AbstractVideoConversationActivity.EXTRA_SESSION_ID, sessionId)
        .putExtra(AbstractVideoConversationActivity.EXTRA_TOKEN, token)
        .putExtra(AbstractVideoConversationActivity.EXTRA_API_KEY, apiKey)
        .putExtra(AbstractVideoConversationActivity.EXTRA_CALLER_NAME, callerName)
        .putExtra(AbstractVideoConversationActivity.EXTRA_CALLER_AVATAR, callerAvatar)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
