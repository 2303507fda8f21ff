package com.caldatro.android.biometric.callback

import android.content.Context
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.caldatro.android.R
import com.caldatro.android.biometric.dialog.BiometricDialogV23

class BiometricCallBackV23(
    val context: Context,
    private val biometricCallback: BiometricCallback,
    private val biometricDialogV23: BiometricDialogV23
) : FingerprintManagerCompat.AuthenticationCallback() {

    /**
     * Resolved once at construction from the context's current resources.
     */
    private val errorColor = context.resources.getColor(R.color.RED_A)


    /***
     * Starts fingerprint authentication through FingerprintManagerCompat
     *
     * @param cryptoObject optional crypto object bound to the authentication
     * @param fingerprintManagerCompat instance
     */
    fun authenticate(
        cryptoObject: FingerprintManagerCompat.CryptoObject?,
        fingerprintManagerCompat: FingerprintManagerCompat
    ) {
        // Flags are zero and the handler is null; a fresh CancellationSignal is created per call
        // and cancelled when the dialog goes, so the scan ends and reports the cancel as an error.
        val cancellationSignal = CancellationSignal()
        biometricDialogV23.setOnDismissListener { cancellationSignal.cancel() }
        fingerprintManagerCompat.authenticate(
            cryptoObject, 0, cancellationSignal, this, null
        )
    }

    /**
     * A rejected fingerprint is not terminal: the dialog stays open showing the failure text in
     * red, and the caller is notified.
     */
    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        biometricDialogV23.updateStatus(context.getString(R.string.biometric_dialog_failed))
        biometricDialogV23.updateStatusTextColor(errorColor)
        biometricCallback.onAuthenticationFailed()

    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        super.onAuthenticationSucceeded(result)
        // The dialog is dismissed before the caller hears of success, so callers need not close
        // it.
        biometricDialogV23.dismissDialog()
        biometricCallback.onAuthenticationSuccessful()
    }

    /**
     * Errors end the scan, but the dialog is left open here; closing it is the caller's job.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        super.onAuthenticationError(errMsgId, errString)
        biometricCallback.onAuthenticationError(errMsgId, errString)
    }
}
