package com.caldatro.android.biometric.manager

import android.content.Context
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.caldatro.android.biometric.callback.BiometricCallBackV23
import com.caldatro.android.biometric.callback.BiometricCallback
import com.caldatro.android.biometric.dialog.BiometricDialogV23
import com.caldatro.encryption.KeyStoreManager
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

/**
 * Random key name, generated once per process
 */
private val KEY_NAME = UUID.randomUUID().toString()

private const val AES_GCM_ALGORITHM = "AES/GCM/NoPadding"

/**
 * Fingerprint unlock below P: shows the bottom sheet dialog and scans through
 * FingerprintManagerCompat, with a cipher on a fresh key under KEY_NAME as the crypto object.
 */
class BiometricManagerV23(private val context: Context) {

    fun initBiometricPromptV23(biometricCallback: BiometricCallback) {
        val biometricDialogV23 = BiometricDialogV23(context)
        biometricDialogV23.show()
        // Without a usable key the scan still runs, only not bound to a cipher.
        val cryptoObject = runCatching { createCryptoObject() }.getOrNull()
        BiometricCallBackV23(context, biometricCallback, biometricDialogV23)
            .authenticate(cryptoObject, FingerprintManagerCompat.from(context))
    }

    /**
     * The key is made here and stored in the Android key store under KEY_NAME, replacing the one
     * of an earlier prompt; it can only be used once the user has authenticated.
     */
    private fun createCryptoObject(): FingerprintManagerCompat.CryptoObject {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
        val keyStore = KeyStore.getInstance(KeyStoreManager.KEY_STORE_NAME).also { it.load(null) }
        keyStore.setEntry(
            KEY_NAME,
            KeyStore.SecretKeyEntry(keyGenerator.generateKey()),
            KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .build()
        )
        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(KEY_NAME, null))
        return FingerprintManagerCompat.CryptoObject(cipher)
    }
}
