/*
 * Wraps a platform editor so that each value is stored under a hashed key with encrypted contents.
 * Ints, longs, floats and booleans become text and go through putString, string sets are encrypted
 * one element at a time, and a null value removes the key instead. Each call replaces the editor
 * field with the wrapped editor's return value, and nothing is written until commit or apply.
 */
package com.caldatro.encryptedpreferences

import android.content.SharedPreferences
import com.caldatro.encryption.Crypto
import java.util.HashSet

/**
 * The [SharedPreferences.Editor] which encrypt the String's before saving them
 */
internal class EncryptedEditor(
    private var editor: SharedPreferences.Editor,
    private val crypto: Crypto
) : SharedPreferences.Editor {

    /**
     * The number is saved as decimal text, so 42 is stored as the encrypted "42", which getInt
     * parses back.
     */
    override fun putInt(key: String, value: Int): SharedPreferences.Editor {
        return putString(key, value.toString())
    }

    override fun putLong(key: String, value: Long): SharedPreferences.Editor {
        return putString(key, value.toString())
    }

    override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
        return putString(key, value.toString())
    }

    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
        return putString(key, value.toString())
    }

    override fun remove(key: String): SharedPreferences.Editor {
        // The key is hashed exactly as in putString, or the stored entry would not be found.
        editor = editor.remove(EncryptedSharedPreferences.hash(key))
        return this
    }

    override fun clear(): SharedPreferences.Editor {
        editor = editor.clear()
        return this
    }

    override fun commit() = editor.commit()

    override fun apply() = editor.apply()

    override fun putString(key: String, value: String?): SharedPreferences.Editor {
        // A null value deletes the entry, so a later read returns the caller's default.
        editor = if (value != null) {
            val hashedKey = EncryptedSharedPreferences.hash(key)
            val encryptedValue = crypto.encrypt(value)
            editor.putString(hashedKey, encryptedValue)
        } else editor.remove(EncryptedSharedPreferences.hash(key))
        return this
    }

    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
        editor = if (values != null) {
            val hashedKey = EncryptedSharedPreferences.hash(key)
            val encryptedValues = HashSet<String>(values.size)
            values.forEach { value ->
                val singleEncrypted = crypto.encrypt(value)
                encryptedValues.add(singleEncrypted)
            }
            editor.putStringSet(hashedKey, encryptedValues)
        } else editor.remove(EncryptedSharedPreferences.hash(key))
        return this
    }
}
