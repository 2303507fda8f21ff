/*
 * Activity that wakes the screen and shows over the lock screen while it lives, and closes its
 * task when a local FINISH_EVENT_ACTION broadcast arrives. The receiver is registered in onCreate
 * and unregistered in onDestroy, alongside the screen flag changes.
 */
package com.caldatro.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldatro.android.videoconversation.FINISH_EVENT_ACTION

open class LockScreenReactActivity : ReactActivity() {
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // finishAndRemoveTask also removes the task from recents.
            finishAndRemoveTask()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        turnScreenOnAndKeyguardOff()
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, IntentFilter(FINISH_EVENT_ACTION))
    }

    override fun onDestroy() {
        turnScreenOffAndKeyguardOn()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        super.onDestroy()
    }
}
