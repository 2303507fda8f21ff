package com.caldatro.android

import android.content.Intent
import android.net.Uri
import com.caldatro.android.navigation.NavigationOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun deepLinkToThreadOpensGuestScreenWhenSignedOut() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://backend.example/app/messages/42"))
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReactActivity::class.java.name, started.component?.className)
        val options = started.getParcelableExtra<NavigationOptions>(ReactActivity.EXTRA_REACT_NAVIGATION_OPTIONS)
        assertEquals(START_GUEST, options?.componentName)
    }
}
