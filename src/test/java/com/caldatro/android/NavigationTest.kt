/*
 * Checks NavigationModule against a live ReactActivity: pushes, pops, root replacement, modals,
 * toolbar buttons, titles and the bottom tab bar. Each test starts an activity through
 * ScreenSupport and gets a module bound to it. Screens are described as JavaOnlyMaps of
 * componentName plus option flags. Fragment transactions that run later on the main looper are
 * flushed with idle() before the stack is read.
 */
package com.caldatro.android

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.caldatro.android.ScreenSupport.idle
import com.caldatro.android.ScreenSupport.nextStarted
import com.caldatro.android.ScreenSupport.start
import com.caldatro.android.ScreenSupport.signIn
import com.caldatro.android.modules.NavigationModule
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Component name of the top React fragment, or null when the activity has none.
     */
    private val ReactActivity.top get() = topReactFragment()?.navigationOptions?.componentName
    private fun NavigationModule.opened(name: String) = Result().also { isScreenOpened(name, it.promise) }.value
    /**
     * The extra arguments alternate key and value, e.g. screen("X", "openModal", true) gives
     * {componentName: X, openModal: true}.
     */
    private fun screen(name: String, vararg more: Any) = JavaOnlyMap.of("componentName", name, *more)

    @Test
    fun pushPopAndReplaceTheStack() {
        // Before any activity exists, the module reports no screen as opened.
        assertEquals(false, module<NavigationModule>().opened("A"))
        val activity = start(ReactActivity::class.java).get()
        val nav = module<NavigationModule>(activity)
        nav.pushView(screen("A"))
        nav.pushView(screen("B"))
        // The pushes land without idling; the pop below needs idle() before the stack is read.
        assertEquals(true, nav.opened("B"))
        nav.popToView("A")
        idle()
        assertEquals("A", activity.top)
        assertEquals(false, nav.opened("B"))
        nav.pushView(screen("Back", "showDefaultBackButton", true))
        // The looper is advanced a second before the click; the first ImageButton among the
        // toolbar's touchables is the button clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.topReactFragment()!!.binding!!.toolbar.touchables.filterIsInstance<ImageButton>().first().performClick()
        idle()
        assertEquals("A", activity.top)
        nav.pushView(screen("Detail", "replaceRoot", true, "forDetailArea", true))
        // With forDetailArea, replaceRoot keeps the stack: two back-stack entries remain.
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
        nav.pushView(screen("NewRoot", "replaceRoot", true))
        idle()
        // A plain replaceRoot clears every back-stack entry and leaves the new screen as the only
        // fragment, tagged with its component name.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(listOf("NewRoot"), activity.supportFragmentManager.fragments.map { it.tag })
        nav.finishActivity()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun modalTakesPushesUntilClosed() {
        val activity = start(ReactActivity::class.java).get()
        val nav = module<NavigationModule>(activity)
        // While a modal is open, plain pushes go into it, so ModalNext becomes the top screen.
        nav.pushView(screen("Modal", "openModal", true))
        idle()
        nav.pushView(screen("ModalNext"))
        idle()
        assertEquals("ModalNext", activity.top)
        // closeAndPushView removes the modal first and pushes the new screen onto the main stack.
        nav.closeAndPushView(screen("After"))
        idle()
        assertNull(activity.modalFragment)
        assertEquals("After", activity.top)
        nav.pushView(screen("Modal", "openModal", true))
        idle()
        nav.closeModal()
        idle()
        // After closeModal the fragment tagged "modal_fragment" is gone and the screen under it is
        // back on top.
        assertNull(activity.supportFragmentManager.findFragmentByTag("modal_fragment"))
        assertEquals("After", activity.top)
    }

    @Test
    fun chromePressesReachTheTopScreen() {
        signIn()
        val activity = start(ReactActivity::class.java).get()
        val nav = module<NavigationModule>(activity)
        nav.pushView(screen("Search", "showSearchBar", true, "showCustomBackButton", true, "showNextButton", JavaOnlyMap.of("title", "Next"),
            "showDoneButton", JavaOnlyMap.of("title", "Done", "enabled", false)))
        idle()
        val top = activity.topReactFragment()!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val props = { top.mReactRootView!!.appProperties!! }
        val menu = top.binding!!.toolbar.menu
        // Menu items 1, 3 and 4 each write a press timestamp into the screen's app properties; the
        // test only requires it to be above zero.
        mapOf(1 to "doneButtonPressed", 3 to "callButtonPressed", 4 to "logoutButtonPressed").forEach { (id, prop) ->
            assertTrue(shadowOf(activity).clickMenuItem(id))
            assertTrue(props().getLong(prop) > 0)
        }
        // Item 2 starts UnlockActivity instead of writing a property.
        shadowOf(activity).clickMenuItem(2)
        assertEquals(UnlockActivity::class.java.name, nextStarted()?.component?.className)
        (menu.findItem(R.id.action_search).actionView as SearchView).setQuery("flu", false)
        assertEquals("flu", props().getString("searchInput"))
        top.binding!!.fab.performClick()
        assertTrue(props().getLong("nextButtonPress") > 0)
        top.binding!!.toolbar.touchables.filterIsInstance<ImageButton>().first().performClick()
        // The custom back button only reports the press to JS; the screen stays on top.
        assertTrue(props().getLong("customBackButtonPressed") > 0)
        assertEquals("Search", activity.top)
        nav.setTitle("Title", "Search")
        // A title aimed at another component ("Root") must leave the Search toolbar unchanged.
        nav.setTitle("Other title", "Root")
        idle()
        assertEquals("Title", top.binding!!.toolbar.title)
        // The done button starts disabled because its options say enabled false, until
        // enableDoneButton(true).
        assertEquals(false, menu.findItem(1).isEnabled)
        nav.enableDoneButton(true)
        idle()
        assertEquals(true, menu.findItem(1).isEnabled)
    }

    @Test
    fun uncaughtExceptionAlertShowsWhenCalledFromTheModulesThread() {
        val nav = module<NavigationModule>(start(ReactActivity::class.java).get())
        // The call comes from a non-main thread and is joined; idle() then runs whatever it
        // posted, which shows the dialog.
        thread { nav.showUncaughtExceptionAlert() }.join()
        idle()
        assertEquals(app.getString(R.string.exception_dialog_body), ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
    }

    @Test
    fun tabsReplaceTheRootAndHideOnDetailScreens() {
        // The extra selects the dossier tab while START_THREADS is the opening screen.
        val activity = start(SecureReactActivityWithBottomBar::class.java, START_THREADS) {
            putExtra(EXTRA_SELECTED_NAVIGATION_TAB_ID, R.id.action_dossier)
        }.get()
        val nav = module<NavigationModule>(activity)
        val bar = activity.mainWithBottombarBinding!!.bottomNavigation
        assertEquals(R.id.action_dossier, bar.selectedItemId)
        assertEquals(START_THREADS, activity.top)
        bar.selectedItemId = R.id.action_treatments
        // Selecting a tab swaps the root screen to that tab's start screen.
        assertEquals(START_TREATMENTS, activity.top)
        nav.pushView(screen("Detail"))
        // A pushed detail screen hides the bar unless it asks for showTabBar; popping back to the
        // tab root shows it again.
        assertEquals(View.GONE, bar.visibility)
        nav.popToView(START_TREATMENTS)
        idle()
        assertEquals(View.VISIBLE, bar.visibility)
        nav.pushView(screen("Tabbed", "showTabBar", true))
        assertEquals(View.VISIBLE, bar.visibility)
        // Started on START_TREATMENTS, the activity selects the treatments tab; picking messages
        // then shows START_THREADS.
        val linked = start(SecureReactActivityWithBottomBar::class.java, START_TREATMENTS).get()
        val linkedBar = linked.mainWithBottombarBinding!!.bottomNavigation
        assertEquals(R.id.action_treatments, linkedBar.selectedItemId)
        linkedBar.selectedItemId = R.id.action_messages
        assertEquals(START_THREADS, linked.top)
    }
}
