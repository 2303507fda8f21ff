package com.caldatro.encryptedpreferences

import android.content.Context
import android.content.SharedPreferences
import com.caldatro.encryption.Crypto
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import timber.log.Timber
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashSet

/**
 * The [SharedPreferences] which auto encrypt the String's and hash
 * the keys using the following algorithm:
 * * SHA-256 If available
 * * else SHA-1
 * * else fails
 * before saving them
 */
class EncryptedSharedPreferences(
    context: Context,
    private val crypto: Crypto,
    name: String
) :
    SharedPreferences {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getAll() = prefs.all

    /**
     * Returns the [defaultValue] if no value or an empty one is found in [prefs]
     */
    override fun getString(key: String, defaultValue: String?): String? {
        // The key is hashed the same way as in EncryptedEditor, so both sides must keep one hash
        // function.
        val hashed = hash(key)
        val value = prefs.getString(hashed, "")
        // An empty stored string is treated as absent and yields defaultValue instead of being
        // decrypted.
        return if (!value.isNullOrEmpty()) {
            crypto.decrypt(value)
        } else defaultValue
    }

    override fun getStringSet(key: String, defaultValue: MutableSet<String>?): Set<String>? {
        val hashed = hash(key)
        // A missing key returns defaultValue as it is; only stored data is decrypted.
        val value = prefs.getStringSet(hashed, null)
        if (value != null) {
            val res = HashSet<String>(value.size)
            value.forEach {
                val decrypted = crypto.decrypt(it)
                res.add(decrypted)
            }
            return res
        }
        return defaultValue
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        // The cast holds because the default is non-null; a stored value that is not a number
        // makes toInt throw.
        val res = getString(key, defaultValue.toString()) as String
        return res.toInt()
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        val res = getString(key, defaultValue.toString()) as String
        return res.toLong()
    }

    override fun getFloat(key: String, defaultValue: Float): Float {
        val res = getString(key, defaultValue.toString()) as String
        return res.toFloat()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val res = getString(key, defaultValue.toString()) as String
        // Any text other than "true", ignoring case, reads as false.
        return res.toBoolean()
    }

    override fun contains(key: String): Boolean {
        val hashed = hash(key)
        return prefs.contains(hashed)
    }

    override fun edit(): SharedPreferences.Editor {
        return EncryptedEditor(prefs.edit(), crypto)
    }

    override fun registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    companion object {
        fun hash(value: String): String {
            val bytes = value.encodeUtf8().toByteArray()
            // One shared digest instance is used; digest() resets it for the next call, and the
            // lock keeps concurrent calls from mixing input.
            val digest = synchronized(messageDigest) {
                messageDigest.value.update(bytes)
                messageDigest.value.digest()
            }
            // Hex output is 64 characters for SHA-256 or 40 for SHA-1, so switching algorithm
            // orphans every stored key.
            return ByteString.of(*digest).hex()
        }
    }
}

/**
 * Created on first use; the lazy default is synchronized, so only one instance is ever built.
 */
private val messageDigest = lazy {
    try {
        MessageDigest.getInstance("SHA-256")
    } catch (e: NoSuchAlgorithmException) {
        Timber.e(e, "fallback to SHA-1")
        try {
            MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }
}
