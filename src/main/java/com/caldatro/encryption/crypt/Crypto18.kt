/*
 * Encrypts and decrypts strings with RSA and PKCS#1 padding, using the keystore entry under
 * ENCRYPTION_ALIAS. Encryption uses the public key from that entry's certificate, and decryption
 * uses its private key. Each public call fetches the entry again, re-initialises the one shared
 * Cipher, and converts between UTF-8 text and hex-encoded cipher bytes. Both public methods are
 * synchronized because that Cipher is shared state. Key, cipher or I/O failures become a
 * RuntimeException with the matching Crypto message.
 */
package com.caldatro.encryption.crypt

import com.caldatro.encryption.Crypto
import com.caldatro.encryption.KeyStoreManager
import okio.ByteString.Companion.decodeHex
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher

private const val RSA_ECB_ALGORITHM = "RSA/ECB/PKCS1Padding"

internal class Crypto18(private val secureRandom: SecureRandom,
                        private val keyStoreManager: KeyStoreManager) : Crypto {

    @Suppress("UsePropertyAccessSyntax")
    private val cipher: Cipher

    init {
        try {
            // Created once per instance and re-initialised before every operation, since init sets
            // the mode and key for that call only.
            this.cipher = Cipher.getInstance(RSA_ECB_ALGORITHM)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException("Could not instantiate Crypto", e)
        }

    }

    private val encryptionKey: PublicKey
        @Throws(IOException::class, GeneralSecurityException::class)
        get() = keystorePrivateKeyEntry.certificate.publicKey

    private val decryptionKey: PrivateKey
        @Throws(IOException::class, GeneralSecurityException::class)
        get() = keystorePrivateKeyEntry.privateKey

    /**
     * The ClassCastException thrown here is neither GeneralSecurityException nor IOException, so
     * it passes through the public methods without the RuntimeException wrapping; this happens,
     * for example, when the alias holds a secret key.
     */
    private val keystorePrivateKeyEntry: KeyStore.PrivateKeyEntry
        @Throws(IOException::class, GeneralSecurityException::class)
        @Suppress("DEPRECATION")
        get() {
            val keystoreEntry = keyStoreManager.getEncryptionKey(KeyStoreManager.ENCRYPTION_ALIAS)
            return if (keystoreEntry is KeyStore.PrivateKeyEntry) {
                keystoreEntry
            } else {
                throw ClassCastException("Keystore Entry is not an instance of PrivateKeyEntry" +
                        " something went wrong here so don't allow the app to continue")
            }
        }

    /**
     * Synchronized so that another thread cannot re-initialise the shared cipher between this
     * call's init and doFinal.
     */
    @Synchronized
    override fun encrypt(plainText: String): String {
        return try {
            encryptWithKey(plainText, encryptionKey)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(Crypto.ENCRYPT_ERROR_MESSAGE, e)
        } catch (e: IOException) {
            throw RuntimeException(Crypto.ENCRYPT_ERROR_MESSAGE, e)
        }

    }

    @Synchronized
    override fun decrypt(cipherText: String): String {
        return try {
            decryptWithKey(cipherText, decryptionKey)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(Crypto.DECRYPT_ERROR_MESSAGE, e)
        } catch (e: IOException) {
            throw RuntimeException(Crypto.DECRYPT_ERROR_MESSAGE, e)
        }
    }

    @Throws(GeneralSecurityException::class, IOException::class)
    private fun encryptWithKey(plainText: String, key: Key): String {
        return encrypt(plainText, key)
    }

    @Throws(GeneralSecurityException::class, IOException::class)
    private fun decryptWithKey(cipherText: String, key: Key): String {
        return decrypt(cipherText, key)
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun decrypt(cipherText: String, key: Key): String {

        // decodeHex expects an even-length hex string such as the output of encrypt; other input
        // throws IllegalArgumentException, which escapes the catch blocks in decrypt.
        val byteArray = cipherText.decodeHex()
        cipher.init(Cipher.DECRYPT_MODE, key, secureRandom)
        val decryptedBytes = cipher.doFinal(byteArray.toByteArray())
        return decryptedBytes.toByteString().utf8()
    }

    @Throws(GeneralSecurityException::class, IOException::class)
    private fun encrypt(plainText: String, encryptionKey: Key): String {
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, secureRandom)
        // RSA output length equals the modulus size: with a 2048-bit key every result is 256
        // bytes, or 512 hex characters, and plaintext longer than 245 UTF-8 bytes fails here.
        val cipherBytes = cipher.doFinal(plainText.encodeUtf8().toByteArray())
        return cipherBytes.toByteString().hex()
    }
}
