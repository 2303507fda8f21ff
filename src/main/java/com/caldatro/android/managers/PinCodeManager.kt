/*
 * Keeps a hash of the PIN in encrypted preferences next to a retry counter, and checks entered
 * PINs against that hash. A match resets the counter to MAX_TRIES and unlocks the LockManager, but
 * only while the app is in the foreground. A mismatch lowers the counter and reports the tries
 * left. storePinCode must run first so that the hash and the counter exist.
 */
package com.caldatro.android.managers

import androidx.core.content.edit
import com.caldatro.android.AppStateHelper
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences

private const val PIN_CODE_TRIES_LEFT = "counter"
private const val MAX_TRIES = 3
internal const val PIN_CODE = "encodedKey"

class PinCodeManager(
        private val sharedPreferences: EncryptedSharedPreferences,
        private val lockManager: LockManager,
) {
    fun storePinCode(pinCode: String): Boolean =
            with(sharedPreferences.edit()) {
                putString(PIN_CODE, EncryptedSharedPreferences.hash(pinCode))
                putInt(PIN_CODE_TRIES_LEFT, MAX_TRIES)
                commit()
            }

    fun checkPinCode(pinCode: String): PinCodeResult {
        val pinCodePref = sharedPreferences.getString(PIN_CODE, null)

        return if (pinCodePref == EncryptedSharedPreferences.hash(pinCode)) {
            sharedPreferences.edit { putInt(PIN_CODE_TRIES_LEFT, MAX_TRIES) }
            if (AppStateHelper.isAppInForeground) {
                lockManager.unlock()
            }
            PinCodeResult.Success
        } else {
            // With no counter stored, -1 is read, so the next check gives Failed.
            val triesCount = sharedPreferences.getInt(PIN_CODE_TRIES_LEFT, -1)
            when {
                // Starting from 3, a wrong PIN stores 2 and returns RetryAllowed(2). At 1, 0 is
                // not above 0, so it returns Failed without writing the counter.
                triesCount - 1 > 0 -> {
                    sharedPreferences.edit { putInt(PIN_CODE_TRIES_LEFT, triesCount - 1) }
                    PinCodeResult.RetryAllowed(triesLeft = triesCount - 1)
                }
                else -> PinCodeResult.Failed
            }
        }
    }
}
