/*
 * Declares a two-way string encryption contract and a factory that returns the AES-GCM
 * implementation backed by a keystore key. The shown implementations turn key and cipher failures
 * into RuntimeException carrying the two shared messages.
 */
package com.caldatro.encryption

import com.caldatro.encryption.crypt.Crypto23
import java.security.SecureRandom

/**
 * Handles encryption and decryption
 */
interface Crypto {

    fun encrypt(plainText: String): String

    fun decrypt(cipherText: String): String

    companion object {

        const val ENCRYPT_ERROR_MESSAGE = "don't allow app to run when data can't be encrypted"
        const val DECRYPT_ERROR_MESSAGE = "don't allow app to run when data can't be decrypted"



        /**
         * Initializes Crypto Util
         *
         * @return Crypto instance
         */
         operator fun invoke(keyStoreManager: KeyStoreManager, secureRandom: SecureRandom = SecureRandom()): Crypto {
            // The returned object looks up its key through keyStoreManager on every encrypt and
            // decrypt call, so the alias must already hold a secret key entry.
            return Crypto23(secureRandom, keyStoreManager)
        }
    }
}
