package com.caldatro.android

import com.caldatro.android.databinding.MainWithBottombarBinding
import com.caldatro.android.navigation.NavigationOptions

/**
 * Holds a menu item id. 0, the default when the extra is missing, means no tab was asked for.
 */
const val EXTRA_SELECTED_NAVIGATION_TAB_ID = "extra_selected_navigation_tab_id"

/**
 * Signed-in screen with the bottom tabs; selecting a tab replaces the root screen with that tab's
 * start screen.
 */
open class SecureReactActivityWithBottomBar : SecureReactActivity() {
    override fun setupContentView() {
        val binding = MainWithBottombarBinding.inflate(layoutInflater)
        mainWithBottombarBinding = binding
        setContentView(binding.root)
        // The menu must exist before selectedItemId is set, or the id matches no item.
        binding.bottomNavigation.inflateMenu(R.menu.bottom_navigation_main_client)
        // The tab named by the intent, else the root's tab, is only marked; the intent's own options give the root.
        val selectedTabId = intent.getIntExtra(EXTRA_SELECTED_NAVIGATION_TAB_ID, 0).takeIf { it != 0 }
            ?: tabStartScreens.entries.firstOrNull { it.value == setupStartNavigationOptions()?.componentName }?.key
        // When neither the intent nor the root names a tab, the selection is left as the menu has
        // it.
        if (selectedTabId != null) {
            binding.bottomNavigation.selectedItemId = selectedTabId
        }
        // Set after the initial selection, so marking the start tab does not push a screen.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            pushFragment(NavigationOptions(componentName = tabStartScreens.getValue(item.itemId), replaceRoot = true))
            true
        }
    }

    private val tabStartScreens = mapOf(
        R.id.action_messages to START_THREADS,
        R.id.action_treatments to START_TREATMENTS,
        R.id.action_dossier to START_DOSSIER,
        R.id.action_video_conversations to START_VIDEO_CONVERSATIONS,
        R.id.action_account to START_ACCOUNT,
        R.id.action_more to START_MORE,
    )
}
