/*
 * Checks that the app's EncryptedSharedPreferences gives back every value type it was given, while
 * the plain "caldatro" preferences file beneath it holds only SHA-256 hex keys and no readable
 * values. It then edits one stored entry directly in that file and expects the next read through
 * the wrapper to fail.
 */
package com.caldatro.android

import com.caldatro.encryptedpreferences.EncryptedSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Lowercase hex of the key's SHA-256 digest, two digits per byte, so 64 characters; it matches
     * the raw file's key names only if the wrapper hashes the same bytes.
     */
    private fun sha256(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun encryptedPreferencesHashKeysEncryptValuesAndRejectTamperedText() {
        val prefs: EncryptedSharedPreferences = AppComponent.instance.sharedPreferences
        // commit writes synchronously, so the raw file read below already holds all six entries;
        // 1L shl 40 is 1099511627776, the string searched for later.
        prefs.edit().putString("name", "plain secret").putInt("count", 424242).putLong("big", 1L shl 40)
            .putFloat("ratio", 2.5f).putBoolean("flag", true).putStringSet("set", mutableSetOf("alpha", "beta")).commit()
        assertEquals("plain secret", prefs.getString("name", null))
        assertEquals(424242, prefs.getInt("count", 0))
        assertEquals(1L shl 40, prefs.getLong("big", 0))
        assertEquals(2.5f, prefs.getFloat("ratio", 0f))
        assertEquals(true, prefs.getBoolean("flag", false))
        assertEquals(setOf("alpha", "beta"), prefs.getStringSet("set", null))
        assertEquals(7, prefs.getInt("missing", 7))
        assertEquals(setOf("default"), prefs.getStringSet("missing", mutableSetOf("default")))
        val raw = app.getSharedPreferences("caldatro", 0).all
        // Set equality means the file holds exactly these six hashed keys and no plaintext key.
        assertEquals(listOf("name", "count", "big", "ratio", "flag", "set").map(::sha256).toSet(), raw.keys)
        listOf("plain secret", "424242", "1099511627776", "2.5", "true", "alpha", "beta").forEach {
            // The value doubles as the failure message, naming which plaintext leaked.
            assertFalse(it, raw.values.toString().contains(it))
        }
        prefs.edit().remove("count").commit()
        assertFalse(prefs.contains("count"))
        val hashed = sha256("name")
        val stored = raw[hashed] as String
        // Changes the first character ('A' becomes 'B', anything else becomes 'A'), so the stored
        // text always differs but keeps its length.
        val tampered = (if (stored[0] == 'A') 'B' else 'A') + stored.substring(1)
        app.getSharedPreferences("caldatro", 0).edit().putString(hashed, tampered).commit()
        // The read must throw rather than return altered text.
        assertThrows(RuntimeException::class.java) { prefs.getString("name", null) }
    }
}
