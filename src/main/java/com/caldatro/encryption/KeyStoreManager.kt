package com.caldatro.encryption

import android.content.Context
import com.caldatro.encryption.keystore.KeyStoreManager23
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

interface KeyStoreManager {

    /**
     * Check if the Keystore contains an element with the given alias
     * @param alias name of the entry
     */
    fun containsAlias(alias: String): Boolean

    /**
     * Get the Key in the Keystore under the given [alias]
     * @param alias name of the entry
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun getEncryptionKey(alias: String): KeyStore.Entry

    /**
     * Creates an encryption key and stores it under the specified alias
     * @param alias name of the entry
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun storeEncryptionKey(alias: String)

    /**
     * Re-sets the keystore
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun reset()

    companion object {
        // Provider name passed to KeyStore.getInstance. Renaming it breaks lookup of every stored
        // key.
        const val KEY_STORE_NAME = "AndroidKeyStore"
        // The single alias both crypto implementations read. Changing it orphans data encrypted
        // under the old key.
        const val ENCRYPTION_ALIAS = "encryption_alias"

        operator fun invoke(context: Context): KeyStoreManager {
            // The context argument is unused, and every call gets a new KeyStoreManager23
            // regardless of API level.
            return KeyStoreManager23()
        }
    }
}
