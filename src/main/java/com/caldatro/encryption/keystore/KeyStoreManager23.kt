/*
 * Keeps one AES key under the shared encryption alias in the key store, creating it when the
 * object is built and again after reset. The constructor loads the store, then initializeKeyStore
 * asks containsAlias and, if the alias is absent, storeEncryptionKey generates a 256-bit key and
 * imports it for GCM use with no padding. Failures while creating the key are only logged, so
 * construction can finish without a key in place.
 */
package com.caldatro.encryption.keystore

import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import com.caldatro.encryption.KeyStoreManager
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import timber.log.Timber

private const val AES_KEY_SIZE = 256

class KeyStoreManager23 : KeyStoreManager {
    private val keyStore: KeyStore

    init {
        // The store must be loaded before any other call on it, and initializeKeyStore depends on
        // this field, so the load comes first.
        keyStore = KeyStore.getInstance(KeyStoreManager.KEY_STORE_NAME).also { it.load(null) }
        initializeKeyStore()
    }

    private fun initializeKeyStore() {
        try {
            // The key is created only when absent, so building a second instance keeps the key and
            // the data already encrypted with it.
            if (!containsAlias(KeyStoreManager.ENCRYPTION_ALIAS)) {
                storeEncryptionKey(KeyStoreManager.ENCRYPTION_ALIAS)
            }
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "could not initialize keystore because encryption key could not be created")
        } catch (e: IOException) {
            Timber.e(e, "could not initialize keystore because encryption key could not be created")
        }
    }

    override fun storeEncryptionKey(alias: String) {
        // The key is produced by a plain KeyGenerator and then imported by setEntry, which
        // replaces any entry already held under alias.
        val secretKey: SecretKey = generateRandomSecretKey()
        val entry: KeyStore.SecretKeyEntry = KeyStore.SecretKeyEntry(secretKey)
        val protectionParameter: KeyProtection = getProtectionParam()
        keyStore.setEntry(alias, entry, protectionParameter)
    }

    private fun generateRandomSecretKey(): SecretKey {
        try {
            val keyGenerator: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
            keyGenerator.init(AES_KEY_SIZE)
            return keyGenerator.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            // This unchecked exception is not caught by initializeKeyStore's handlers, so it
            // escapes the constructor.
            throw RuntimeException(e)
        }
    }

    private fun getProtectionParam(): KeyProtection {
        val builder: KeyProtection.Builder =
            KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        // When encrypting, callers must let the cipher choose its own GCM IV rather than pass one
        // in.
        builder.setRandomizedEncryptionRequired(true)
        // The key can be used without the user unlocking or authenticating.
        builder.setUserAuthenticationRequired(false)
        return builder.build()
    }

    override fun getEncryptionKey(alias: String): KeyStore.Entry {
        try {
            // The entry is imported without a password, so no protection parameter is given; any
            // failure is rethrown with the alias.
            return keyStore.getEntry(alias, null)
        } catch (e: Exception) {
            throw RuntimeException("Could not find a keystore entry with alias: $alias", e)
        }
    }

    override fun containsAlias(alias: String): Boolean {
        var containsAlias = false
        try {
            // Errors are logged and reported as false, so initializeKeyStore then tries to create
            // the key.
            containsAlias = keyStore.containsAlias(alias)
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "for alias %s", alias)
        } catch (e: IOException) {
            Timber.e(e, "for alias %s", alias)
        }
        return containsAlias
    }

    /**
     * Synchronized so two concurrent resets cannot interleave their delete and recreate steps; the
     * other methods take no lock.
     */
    @Synchronized
    override fun reset() {
        try {
            keyStore.deleteEntry(KeyStoreManager.ENCRYPTION_ALIAS)
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "could not delete entry with alias: %s", KeyStoreManager.ENCRYPTION_ALIAS)
        } catch (e: IOException) {
            Timber.e(e, "could not delete entry with alias: %s", KeyStoreManager.ENCRYPTION_ALIAS)
        }
        // A new random key replaces the deleted one, so anything encrypted under the old key can
        // no longer be decrypted.
        initializeKeyStore()
    }
}
