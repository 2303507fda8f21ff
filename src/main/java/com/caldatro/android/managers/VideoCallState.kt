/*
 * Call stages whose declaration order sets how later states compare.
 */
package com.caldatro.android.managers

enum class VideoCallState {
    FETCH_SCREEN,
    CALL_SCREEN
}
