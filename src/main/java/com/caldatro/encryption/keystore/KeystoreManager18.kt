/*
 * Keeps an RSA key pair under the shared encryption alias, generated through KeyPairGeneratorSpec
 * on the store's own provider, on construction and after reset. containsAlias counts only
 * private-key entries, while storeEncryptionKey checks for any entry. A store error during
 * initialization is thrown out of the constructor, but a failed key generation is only logged. In
 * that case getEncryptionKey later throws for the missing alias.
 */
package com.caldatro.encryption.keystore

import android.content.Context
import android.security.KeyPairGeneratorSpec
import com.caldatro.encryption.KeyStoreManager
import java.io.IOException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Calendar
import javax.security.auth.x500.X500Principal
import timber.log.Timber

class KeystoreManager18(private val context: Context) : KeyStoreManager {
    private val keyStore: KeyStore

    init {
        keyStore = KeyStore.getInstance(KeyStoreManager.KEY_STORE_NAME).also { it.load(null) }
        initializeKeyStore()
    }

    private fun initializeKeyStore() {
        try {
            if (!containsAlias(KeyStoreManager.ENCRYPTION_ALIAS)) {
                storeEncryptionKey(KeyStoreManager.ENCRYPTION_ALIAS)
            }
        } catch (e: GeneralSecurityException) {
            throw RuntimeException("Could not initialize KeystoreManager18", e)
        } catch (e: IOException) {
            throw RuntimeException("Could not initialize KeystoreManager18", e)
        }
    }

    override fun storeEncryptionKey(alias: String) {
        // If the alias holds some other kind of entry, containsAlias reports false but this check
        // is true, so nothing is generated.
        if (!keyStore.containsAlias(alias)) {
            generateRandomPublicPrivateKey(context, alias)
        }
    }

    override fun getEncryptionKey(alias: String): KeyStore.Entry {
        // Checking first turns a missing alias into a RuntimeException that names it.
        if (!keyStore.containsAlias(alias)) {
            throw RuntimeException("Could not find key with name $alias in Keystore")
        }
        return keyStore.getEntry(alias, null)
    }

    override fun containsAlias(alias: String): Boolean {
        var containsAlias = false
        try {
            // Only a private-key entry counts, so a secret-key entry under the same alias reads as
            // absent.
            containsAlias = keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry::class.java)
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "for alias $alias")
        }
        return containsAlias
    }

    // delete&reinitialize
    @Synchronized
    override fun reset() {
        try {
            keyStore.deleteEntry(KeyStoreManager.ENCRYPTION_ALIAS)
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "could not delete entry with alias: encryption_alias")
        }
        // Unlike the delete failure above, a store error while reinitializing is thrown to the
        // caller.
        initializeKeyStore()
    }

    private fun generateRandomPublicPrivateKey(context: Context, alias: String) {
        try {
            val builder = KeyPairGeneratorSpec.Builder(context)
            builder.setAlias(alias)
            builder.setSubject(X500Principal("CN=$alias, O=ExampleOrg"))
            // Every generated certificate gets serial number one.
            builder.setSerialNumber(BigInteger.ONE)
            builder.setStartDate(Calendar.getInstance().time)
            val endCal = Calendar.getInstance()
            // The certificate is valid from now until ten years later.
            endCal.add(Calendar.YEAR, 10)
            builder.setEndDate(endCal.time)

            // Requests a 2048-bit modulus with the public exponent F4, 65537.
            builder.setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))

            val spec = builder.build()
            // Generating through the store's provider writes the pair into the store under alias.
            val gen = KeyPairGenerator.getInstance("RSA", KeyStoreManager.KEY_STORE_NAME)
            gen.initialize(spec)
            // The returned pair is not needed, since the pair is already stored under alias.
            gen.generateKeyPair()
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "could not generate RSA public/private key")
        }
    }
}
