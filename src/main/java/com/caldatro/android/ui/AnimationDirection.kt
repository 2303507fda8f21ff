/*
 * Selects which slide animations setTransactionAnimation puts on a fragment transaction.
 */
package com.caldatro.android.ui

enum class AnimationDirection {
    LEFT_IN,
    RIGHT_IN
}
