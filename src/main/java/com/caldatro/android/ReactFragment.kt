/*
 * Shows one React Native screen: it reads NavigationOptions from its arguments, starts a
 * ReactRootView for options.componentName with "params" as a prop, and builds the toolbar, menu
 * items, search view and a floating action button from the same options. Most user actions become
 * props on the top fragment's root view, such as a press time under a name like
 * "doneButtonPressed" or the search text under "searchInput", so JS sees them as prop changes.
 * Other actions call the activity directly: addFragment, openModal, or the auth manager's lockApp.
 * The toolbar becomes the activity's support action bar in onResume and is released in onPause, so
 * only the resumed fragment owns it. binding exists from onCreateView to onDestroyView, and the
 * React root is unmounted in onDestroy.
 */
package com.caldatro.android

import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.caldatro.android.databinding.FragmentReactBinding
import com.caldatro.android.navigation.NavigationOptions
import com.caldatro.android.ui.AnimationDirection
import com.caldatro.android.ui.clearLightStatusBar
import com.caldatro.android.ui.hideBottomNavigationView
import com.caldatro.android.ui.hideKeyBoard
import com.caldatro.android.ui.setLightStatusBar
import com.caldatro.android.ui.showBottomNavigationView
import com.caldatro.core.setSafeOnClickListener

import java.util.Date

/**
 * Ids for menu items added in code; onOptionsItemSelected also handles android.R.id.home.
 */
private const val DONE_ID = 1
private const val LOCK_ID = 2
private const val CALL_ID = 3
private const val LOGOUT_ID = 4

/**
 * Arguments key for the NavigationOptions parcelable written by newInstance and read in onCreate.
 */
const val NAVIGATION_OPTIONS = "rootNavigationOptions"

open class ReactFragment : Fragment(), SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, View.OnFocusChangeListener {
    // region Properties
    lateinit var navigationOptions: NavigationOptions
    /**
     * Menu items are added under DONE_ID, LOCK_ID, CALL_ID and LOGOUT_ID; onOptionsItemSelected
     * dispatches on these same ids.
     */
    internal var doneButton: MenuItem? = null
    private var lockButton: MenuItem? = null
    private var logoutButton: MenuItem? = null
    private var callButton: MenuItem? = null
    var binding: FragmentReactBinding? = null
    /**
     * Set only when the options include showNextButton; it is the same view as binding.fab.
     */
    internal var nextButton: FloatingActionButton? = null
    /**
     * Created anew in each onViewCreated and read by the activity's prop helpers.
     */
    internal var mReactRootView: ReactRootView? = null
    /**
     * Assigned only when showSearchBar is on; reading it otherwise throws.
     */
    private lateinit var searchMenuItem: MenuItem
    private lateinit var searchView: SearchView
    // endregion

    companion object {
        fun newInstance(navigationOptions: NavigationOptions): ReactFragment {
            val myFragment = ReactFragment()
            val args = Bundle()
            args.putParcelable(NAVIGATION_OPTIONS, navigationOptions)
            myFragment.arguments = args
            return myFragment
        }
    }

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The options must be present: the !! throws if the key is missing, and without
            // arguments navigationOptions stays unset and the first read throws.
            navigationOptions = it.getParcelable<NavigationOptions>(NAVIGATION_OPTIONS)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Add setHasOptionsMenu(true) to be able to show a SearchView on the Actionbar
        setHasOptionsMenu(true)

        // attachToParent is false because the fragment manager adds the returned view itself.
        binding = FragmentReactBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(navigationOptions.title, navigationOptions.subtitle, navigationOptions.hideNavigationBar, navigationOptions.onTitleTap)
        setupFloatingActionButton()

        val props = Bundle()
        // JS receives the options' params string as the "params" prop; an activity subclass may
        // add more through putExtraProps before the app starts.
        props.putString("params", navigationOptions.params)

        (activity as? ReactActivity)?.putExtraProps(props)
        mReactRootView = ReactRootView(activity)
        val application: Application = requireActivity().application
        val reactInstanceManager: ReactInstanceManager =
            (application as MainApplication).reactNativeHost.reactInstanceManager

        // Starts the component that has the same name as this fragment's tag, on the shared
        // manager.
        mReactRootView!!.startReactApplication(reactInstanceManager, navigationOptions.componentName, props)
        binding?.reactContent?.addView(mReactRootView)
    }

    override fun onDestroy() {
        if (mReactRootView != null) {
            // Detaches this screen's React app from the shared manager before the fragment goes
            // away.
            mReactRootView?.unmountReactApplication()
        }
        super.onDestroy()
    }

    override fun onResume() {
        val reactActivity: ReactActivity? = activity as? ReactActivity
        // Each resume takes the action bar back from whichever fragment held it last; this must
        // run before setupNavigationButton, which replaces the listener that setSupportActionBar
        // installs.
        reactActivity?.setSupportActionBar(binding?.toolbar)

        reactActivity?.let {
            setupNavigationButton(it)
            hideKeyBoard(it, requireView())
        }

        super.onResume()
    }

    override fun onPause() {
        val reactActivity: ReactActivity? = activity as? ReactActivity
        // Releases the action bar so the next resumed fragment can claim it.
        reactActivity?.setSupportActionBar(null)
        super.onPause()
    }
    // endregion

    // region Setup Layout
    private fun setupToolbar(title: String?, subtitle: String?, hideToolbar: Boolean, onTitleTap: NavigationOptions?) {
        // A hidden toolbar gets the light status bar; a visible one clears it (see
        // toggleStatusBarColor).
        if (!hideToolbar) {
            binding?.appbar?.visibility = View.VISIBLE
            val reactActivity: ReactActivity = activity as ReactActivity
            reactActivity.setSupportActionBar(binding?.toolbar)

            // Set the proper nav button action
            reactActivity.supportActionBar?.apply {

                setDisplayShowTitleEnabled(false)

                // With a custom or default back button, the up arrow shows when this is not the
                // activity's root component, when the activity forces it, or when a filter button
                // is present.
                if (navigationOptions.showCustomBackButton || navigationOptions.showDefaultBackButton) {
                    // Show the up button
                    setDisplayHomeAsUpEnabled(
                        reactActivity.rootNavigationOptions.componentName != navigationOptions.componentName ||
                        reactActivity.forceBackButton ||
                        navigationOptions.showFilterButton != null
                    )
                }
            }

            if (title != null) {
                binding?.toolbar?.title = title
            }
            if (subtitle != null) {
                binding?.toolbar?.subtitle = subtitle
            }
            if (onTitleTap != null) {
                // Tapping the toolbar pushes the onTitleTap screen from the left.
                binding?.toolbar?.setSafeOnClickListener {
                    onTitleClick()
                }
            }
        } else {
            binding?.appbar?.visibility = View.GONE
        }

        toggleStatusBarColor(hideToolbar)
    }

    /**
     * setSupportActionBar puts the action bar's own listener on the navigation button, so this
     * runs in onResume, after its call there.
     */
    private fun setupNavigationButton(reactActivity: ReactActivity) {
        // When both a filter button and a custom back button are set, the custom back listener is
        // installed second and wins.
        if (navigationOptions.showFilterButton != null) {
            binding?.toolbar?.setNavigationOnClickListener {
                reactActivity.addFragment(navigationOptions.showFilterButton!!, AnimationDirection.RIGHT_IN)
            }
        }

        if (navigationOptions.showCustomBackButton) {
            binding?.toolbar?.setNavigationOnClickListener {
                // Send time of button press to JS side
                setTimestampProp("customBackButtonPressed")
            }
        }
    }

    /**
     * All four buttons share binding.fab, so each matching option overwrites the previous setup
     * and the last one wins (new thread, next, attachment, video). For example, with next and
     * attachment both set, the attachment icon and handler show, while nextButton still points at
     * that same view.
     */
    private fun setupFloatingActionButton() {
        // New thread button opens a modal
        navigationOptions.showNewThreadButton?.let { navigateTo ->
            showFloatingActionButton(
                ResourcesCompat.getDrawable(resources, R.drawable.message_fab_compose, null)
            ) {
                val reactActivity: ReactActivity = activity as ReactActivity
                reactActivity.openModal(navigateTo)
            }
        }

        // Next button, enabled state comes from the options
        if (navigationOptions.showNextButton != null) {
            nextButton = showFloatingActionButton(
                ResourcesCompat.getDrawable(resources, R.drawable.fab_next_button, null),
                navigationOptions.showNextButton!!.enabled,
                navigationOptions.showNextButton!!.title
            ) {
                setTimestampProp("nextButtonPress")
            }
        }

        if (navigationOptions.showAddAttachmentButton != null) {
            showFloatingActionButton(
                ResourcesCompat.getDrawable(resources, R.drawable.message_fab_add_attachment, null)
            ) {
                activity?.runOnUiThread {
                    setTimestampProp("filePickButtonPress")
                }
            }
        }

        // New video conversation button opens a modal
        navigationOptions.showNewVideoConversationButton?.let { navigateTo ->
            showFloatingActionButton(
                ResourcesCompat.getDrawable(resources, R.drawable.new_video_conversation_icon, null)
            ) {
                val reactActivity: ReactActivity = activity as ReactActivity
                reactActivity.openModal(navigateTo)
            }
        }
    }
    // endregion

    // region Menu actions
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Each custom item reports the press to JS as a timestamp prop and returns true, except
        // lock, which locks the app directly.
        return when (menuItem.itemId) {
            // Handle menu-item presses
            DONE_ID -> {
                setTimestampProp("doneButtonPressed")
                true
            }
            LOCK_ID -> {
                // Locking is skipped when the fragment is detached and has no context.
                context?.let { context ->
                    AppComponent.instance.authManager.lockApp(context)
                }
                true
            }
            CALL_ID -> {
                setTimestampProp("callButtonPressed")
                true
            }
            LOGOUT_ID -> {
                setTimestampProp("logoutButtonPressed")
                true
            }
            android.R.id.home -> {
                // If the user is inside a modal they will go back to the page they were on prior to opening the modal
                (activity as? ReactActivity)?.modalFragment.let {
                    if (it == null) {
                        activity?.onBackPressed()
                    } else {
                        it.onBackPressed()
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first, so items from a previously shown fragment don't pile up on
        // the shared action bar.
        menu.clear()

        if (navigationOptions.showSearchBar) {
            inflater.inflate(R.menu.menu_search, menu)
            customizeSearchView(menu)
        }
        if (navigationOptions.showDoneButton != null) {
            // The title is pre-colored by getStyledSpannable so a disabled Done looks dimmed, not
            // only inert.
            doneButton = menu.add(Menu.NONE, DONE_ID, Menu.NONE, getStyledSpannable(navigationOptions.showDoneButton!!.title, navigationOptions.showDoneButton!!.enabled))
            doneButton?.apply {
                isEnabled = navigationOptions.showDoneButton!!.enabled
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }

        if (navigationOptions.showLockButton) {
            lockButton = menu.add(Menu.NONE, LOCK_ID, Menu.NONE, resources.getString(R.string.lock_button_description))
            lockButton?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        if (navigationOptions.showLogoutButton) {
            logoutButton = menu.add(Menu.NONE, LOGOUT_ID, Menu.NONE, resources.getString(R.string.logout_button_description))
            logoutButton?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        if (navigationOptions.showCallButton != null) {
            callButton = menu.add(Menu.NONE, CALL_ID, Menu.NONE, navigationOptions.showCallButton!!.title)
            callButton?.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                // The call item shows the video icon whenever it fits in the bar.
                icon = ResourcesCompat.getDrawable(resources, R.drawable.new_video_conversation_icon, null)
            }
        }
    }
    // endregion

    private fun getStyledSpannable(title: String?, isEnabled: Boolean): SpannableString {
        // The span covers the whole title: white when enabled, the WHITE_40 color when disabled.
        val color: Int = if (isEnabled) {
            Color.WHITE
        } else {
            ContextCompat.getColor(requireContext(), R.color.WHITE_40)
        }

        val spannable = SpannableString(title)
        spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, 0)

        return spannable
    }

    fun updateDoneButton(isEnabled: Boolean) {
        // Rebuilds the span from the current title text, so only the color and enabled state
        // change.
        val title = doneButton?.title.toString()
        doneButton?.title = getStyledSpannable(title, isEnabled)
        doneButton?.isEnabled = isEnabled
    }

    // region Search setup
    private fun customizeSearchView(menu: Menu) {
        // Find the search menu item
        searchMenuItem = menu.findItem(R.id.action_search)
        // Expand and collapse go to onMenuItemActionExpand and onMenuItemActionCollapse below.
        searchMenuItem.setOnActionExpandListener(this)

        // Get the SearchView and set its listeners
        searchView = searchMenuItem.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        // Losing focus is handled in onFocusChange, which collapses the search.
        searchView.setOnQueryTextFocusChangeListener(this)

        // Customize SearchView text and background appearance
        val editText = searchView.findViewById<TextView>(androidx.appcompat.R.id.search_src_text)

        // Set the text color to black
        editText.setTextColor(Color.BLACK)

        editText.setSafeOnClickListener {
            // Tapping the text field hides the bottom navigation.
            hideBottomNavigationView(requireActivity())
        }

        // Customize SearchView background color
        searchView.findViewById<View>(androidx.appcompat.R.id.search_plate).setBackgroundColor(Color.WHITE)

        // Set custom font for SearchView text
        val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/ProximaNova-Regular.otf")
        editText.typeface = typeface

        val closeButton = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        closeButton.setColorFilter(resources.getColor(R.color.GRAY_AA), android.graphics.PorterDuff.Mode.SRC_ATOP) // Change icon color

        closeButton.setSafeOnClickListener {
            // Clearing the text fires onQueryTextChange with "", which resets the searchInput
            // prop.
            editText.setText("")
        }

        // Set the custom cursor color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // textCursorDrawable exists only from API 29 (Q).
            editText.textCursorDrawable = ResourcesCompat.getDrawable(resources, R.drawable.black_cursor, null)
        }

        // Set the custom search placeholder
        navigationOptions.searchBarPlaceholder?.let {
            searchView.queryHint = it
        }
    }
    // endregion

    /**
     * Sets the time when the user press some custom button
     */
    private fun setTimestampProp(propName: String) {
        // Writes to the activity's top fragment, which may be inside a modal, not necessarily this
        // one. The value is epoch milliseconds, so repeated presses still change the prop.
        val reactActivity: ReactActivity = activity as ReactActivity
        val appProps = reactActivity.topReactFragment()?.mReactRootView?.appProperties ?: Bundle()

        appProps.putLong(propName, Date().time)
        reactActivity.topReactFragment()?.mReactRootView?.appProperties = appProps
    }

    private fun onTitleClick() {
        val reactActivity: ReactActivity? = activity as? ReactActivity
        // Pushes the onTitleTap screen; it is reached only from the title listener, which
        // setupToolbar installs when onTitleTap is non-null.
        reactActivity?.addFragment(navigationOptions.onTitleTap!!, AnimationDirection.LEFT_IN)
    }

    // region Utils
    private fun showFloatingActionButton(
        drawable: Drawable?,
        enabled: Boolean = true,
        accessibilityLabel: String? = "",
        onClickHandler: (View) -> Unit
    ): FloatingActionButton? {
        // The inactive text color is set to alpha 128, about half opacity.
        val disabledColor = ColorUtils.setAlphaComponent(
            requireContext().resources.getColor(R.color.TEXT_INACTIVE),
            128
        )
        // ColorStateList picks the first row whose states match; the rows are enabled, disabled
        // and pressed, paired with the colors below.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_pressed)
        )
        val colors = intArrayOf(
            requireContext().resources.getColor(R.color.BLUE_AAA),
            disabledColor,
            requireContext().resources.getColor(R.color.BLUE_AAA_ACTIVE)
        )
        val colorStateList = ColorStateList(states, colors)

        val fab = binding?.fab
        // Returns null once the view binding has been cleared.
        return fab?.apply {
            show()
            setImageDrawable(drawable)
            contentDescription = accessibilityLabel
            isEnabled = enabled
            backgroundTintList = colorStateList
            setSafeOnClickListener(onClickHandler)
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        // While searching, the toolbar switches to the BASE color with a light status bar and no
        // bottom navigation; returning true lets the expansion go ahead.
        binding?.toolbar?.setBackgroundColor(resources.getColor(R.color.BASE))
        activity?.let {
            it.setLightStatusBar()
            hideBottomNavigationView(it)
        }
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // Restores the BLUE_A toolbar, the dark status bar and the bottom navigation.
        binding?.toolbar?.setBackgroundColor(resources.getColor(R.color.BLUE_A))
        activity?.let {
            it.clearLightStatusBar()
            it.showBottomNavigationView(it)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        activity?.let {
            // Returning true marks the submit as handled, so SearchView does not start its default
            // search action.
            hideKeyBoard(it, requireView())
            it.showBottomNavigationView(it)
        }
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Each edit goes to this fragment's own root view as "searchInput", with null sent as "".
        val appProps = mReactRootView?.appProperties ?: Bundle()
        appProps.putString("searchInput", newText ?: "")
        mReactRootView?.appProperties = appProps

        return true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val reactActivity = activity as ReactActivity
        val showSearchBar = reactActivity.topReactFragment()?.navigationOptions?.showSearchBar
        // The check reads the top fragment's options; when focus leaves the field and that
        // fragment shows a search bar, the search collapses.
        if (!hasFocus && showSearchBar!!) {
            binding?.toolbar?.collapseActionView()
        }
    }

    fun setTitle(title: String) {
        // Used by ReactActivity.setTitle after its component-name check.
        binding?.toolbar?.setTitle(title)
    }

    fun toggleStatusBarColor(hideNavigationBar: Boolean) {
        if (!hideNavigationBar) {
            activity?.clearLightStatusBar()
        } else {
            activity?.setLightStatusBar()
        }
    }

    fun showBackButtonOnRoot(show: Boolean) {
        val reactActivity: ReactActivity = activity as ReactActivity

        // Only a root screen of the current fragment manager changes the up arrow.
        if (reactActivity.currentFragmentManager().backStackEntryCount == 0) {
            reactActivity.supportActionBar?.setDisplayHomeAsUpEnabled(show)
        }
    }
    // endregion

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references; later binding?. calls do nothing until a new view is created.
        binding = null
    }
}
