package com.caldatro.android

import com.caldatro.android.modules.AuthModule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun backend() {
        Backend.start()
    }

    @Test
    fun authenticateAcceptsTheUserAndRejectsAWrongPassword() {
        val auth = module<AuthModule>()
        assertEquals(true, Result().also { auth.authenticate("user@caldatro.example", "secret123", it.promise) }.await().value)
        val wrong = Result().also { auth.authenticate("user@caldatro.example", "nope", it.promise) }.await()
        assertEquals("401", wrong.code)
    }
}
