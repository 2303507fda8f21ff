/*
 * Encrypts and decrypts strings with AES in GCM mode under the secret key stored at
 * ENCRYPTION_ALIAS. The output is the Base64 ciphertext and the Base64 IV joined by a separator.
 * Encryption builds a fresh Cipher and lets the provider choose the IV. Decryption splits the
 * stored string, rebuilds the GCM parameters from the saved IV and reuses the instance's Cipher.
 * The key is looked up again on every public call, both public methods are synchronized, and key,
 * cipher or I/O failures become RuntimeException with the Crypto messages.
 */
package com.caldatro.encryption.crypt

import com.caldatro.encryption.Crypto
import com.caldatro.encryption.KeyStoreManager
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

private const val AES_GCM_ALGORITHM = "AES/GCM/NoPadding"
/**
 * Tag length given to GCMParameterSpec on decryption; 128 bits means the last 16 bytes of the
 * decoded ciphertext are the tag.
 */
private const val AUTHENTICATION_BIT_LENGTH = 128
/**
 * Positions in the split result: encrypt writes the ciphertext first and the IV second, so these
 * indices must follow that order.
 */
private const val INDEX_IV = 1
private const val INDEX_VALUE = 0
/**
 * Colons are not in the Base64 alphabet, so this separator cannot appear inside either encoded
 * part.
 */
private const val SPLIT = "::::"

internal class Crypto23(private val secureRandom: SecureRandom,
                        private val keyStoreManager: KeyStoreManager) : Crypto {
    private val cipher: Cipher

    private val encryptionKey: SecretKey
        @Throws(IOException::class, GeneralSecurityException::class)
        @Suppress("DEPRECATION")
        get() {
            // A non-secret entry, such as a key pair, raises ClassCastException, which the public
            // methods do not wrap because it is not a GeneralSecurityException or IOException.
            val secretKeyEntry = keyStoreManager.getEncryptionKey(KeyStoreManager.ENCRYPTION_ALIAS)
            return if (secretKeyEntry is KeyStore.SecretKeyEntry) {
                secretKeyEntry.secretKey
            } else {
                throw ClassCastException("Keystore Entry is not an instance of SecretKeyEntry" +
                        " something went wrong here so don't allow the app to continue")
            }
        }

    init {
        try {
            cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Could not instantiate Crypto", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Could not instantiate Crypto", e)
        }

    }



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
            decryptWithKey(cipherText, encryptionKey)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(Crypto.DECRYPT_ERROR_MESSAGE, e)
        } catch (e: IOException) {
            throw RuntimeException(Crypto.DECRYPT_ERROR_MESSAGE, e)
        }

    }

    @Throws(GeneralSecurityException::class)
    private fun encryptWithKey(plainText: String, key: Key): String {
        return encrypt(plainText, key)
    }

    @Throws(GeneralSecurityException::class)
    private fun decryptWithKey(cipherText: String, key: Key): String {

        return decrypt(cipherText, key)
    }

    @Throws(GeneralSecurityException::class)
    private fun decrypt(cipherText: String, encryptionKey: Key): String {

        // stored format: base64(cipher bytes) + SPLIT + base64(iv)
        val encryptedTextAndIv = cipherText.split(SPLIT.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // For "QUJD::::MTIz" the split yields ["QUJD", "MTIz"]; input without the separator yields
        // one element, and reading INDEX_IV then throws ArrayIndexOutOfBoundsException.
        val byteArrayCipherText = encryptedTextAndIv[INDEX_VALUE].decodeBase64()
        val byteArrayIv = encryptedTextAndIv[INDEX_IV].decodeBase64()

        // decodeBase64 returns null for text that is not valid Base64, and that is caught here
        // before the parameters are built.
        if (byteArrayCipherText == null || byteArrayIv == null) {
            throw RuntimeException("could not create a bytestring form the string array")
        }

        val initializationVector = byteArrayIv.toByteArray()
        val cipherBytes = byteArrayCipherText.toByteArray()
        val authNTagSpec = GCMParameterSpec(AUTHENTICATION_BIT_LENGTH, initializationVector)

        // The IV must come from the stored string because GCM cannot recover it; a different IV
        // makes the tag check in doFinal fail.
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, authNTagSpec, secureRandom)

        // The input still carries the GCM tag at its end. Any change to ciphertext or IV fails
        // here instead of returning altered text.
        val decryptedBytes = cipher.doFinal(cipherBytes)
        // UTF-8 decoding reverses the encodeUtf8 step in encrypt.
        return decryptedBytes.toByteString().utf8()

    }

    @Throws(GeneralSecurityException::class)
    private fun encrypt(plainText: String, encryptionKey: Key): String {
        // A local Cipher is used for each encryption; init without parameters makes the provider
        // generate a random IV, which is read back through cipher.iv below.
        val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, secureRandom)
        val cipherBytes = cipher.doFinal(plainText.encodeUtf8().toByteArray())
        // The IV is stored in the clear beside the ciphertext because decrypt needs it to rebuild
        // GCMParameterSpec.
        return cipherBytes.toByteString().base64() +
                SPLIT + cipher.iv.toByteString().base64()
    }


}
