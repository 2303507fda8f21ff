@file:JvmName("VideoConversationActivityKt")

package com.caldatro.android

/**
 * Screen names shared by screen tracking and event categories.
 */
internal const val VIDEO_CONVERSATION_SCREEN_NAME = "VideoConversationScreen"

internal const val VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME = "VideoConversationReceivingScreen"
