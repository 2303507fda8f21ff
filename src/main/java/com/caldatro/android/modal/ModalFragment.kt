/*
 * Shows a stack of ReactFragment pages in a bottom sheet dialog that stays expanded and is not
 * cancellable. The starting navigation options pass through the arguments bundle into the first
 * page, and nextViewPagerFragment moves forward. The back key goes to onBackPressed, which steps
 * back one page and drops it. On the first page it instead dismisses the sheet or hands back to
 * the activity, and dismissing clears the activity's modalFragment reference.
 */
package com.caldatro.android.modal

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.caldatro.android.AppComponent
import com.caldatro.android.R
import com.caldatro.android.ReactActivity
import com.caldatro.android.ReactFragment
import com.caldatro.android.navigation.NavigationOptions

private const val NAVIGATION_OPTIONS = "rootNavigationOptions"

private const val MANDATORY_MULTIFACTOR_SCREEN = "MandatoryMultifactorAuthenticationScreen"

class ModalFragment : BottomSheetDialogFragment(), DialogInterface.OnKeyListener {
    private lateinit var viewPager: ViewPager
    internal lateinit var adapter: ModalAdapter
    private lateinit var navigationOptions: NavigationOptions

    companion object {
        const val MODAL_FRAGMENT_TAG = "modal_fragment"

        /**
         * Options go in the arguments bundle so onCreate can read them back, including when the
         * framework recreates the fragment.
         */
        fun newInstance(navigationOptions: NavigationOptions): ModalFragment {
            val fragment = ModalFragment()
            val bundle = Bundle()
            bundle.putParcelable(NAVIGATION_OPTIONS, navigationOptions)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The bundle must hold the options; !! throws if the key is missing, and onViewCreated
            // reads this field to build the first page.
            navigationOptions = it.getParcelable(NAVIGATION_OPTIONS)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_modal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager = view.findViewById(R.id.vp_bottom_sheet)
        // The adapter uses childFragmentManager, so the page fragments belong to this fragment.
        adapter = ModalAdapter(childFragmentManager)
        viewPager.adapter = adapter

        val fragment = ReactFragment.newInstance(navigationOptions)

        adapter.addFragment(fragment)

        dialog?.apply {
            setOnShowListener { setupBottomSheetBehavior(dialog as BottomSheetDialog) }
            // With cancel turned off, back does not close the dialog by itself, so the key
            // listener routes it to onBackPressed.
            this@ModalFragment.isCancelable = false
            setOnKeyListener(this@ModalFragment)
        }
    }

    private fun setupBottomSheetBehavior(dialog: BottomSheetDialog) {
        // The cast throws if the dialog has no Material bottom sheet container.
        val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Keep the sheet expanded so it cannot be dragged away
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    private fun currentViewPagerItem() = viewPager.currentItem

    private fun previousViewPagerFragment() {
        val currentIndex = currentViewPagerItem()
        // For example, on page 2 the pager first moves to page 1, then page 2 is removed, so the
        // pager is already off that index.
        viewPager.setCurrentItem(currentIndex - 1)
        adapter.removeFragment(currentIndex)
    }

    fun nextViewPagerFragment() {
        viewPager.currentItem = viewPager.currentItem + 1
    }

    fun onBackPressed() {
        if (currentViewPagerItem() == 0) {
            val currentReactActivity = AppComponent.instance.reactActivityManager.currentReactActivity
            val currentFragment = currentReactActivity?.topReactFragment()
            val isMandatoryMultifactorAuthentication = currentFragment?.navigationOptions?.componentName == MANDATORY_MULTIFACTOR_SCREEN

            // On the first page, when the current activity's top React fragment is the mandatory
            // multifactor screen, back goes to the activity instead of dismissing the sheet.
            if (isMandatoryMultifactorAuthentication) {
                (activity as? ReactActivity)?.onBackPressed()
            } else {
                dismiss()
            }
        } else {
            previousViewPagerFragment()
        }
    }

    override fun dismiss() {
        val reactActivity = activity as? ReactActivity
        reactActivity?.modalFragment = null
        super.dismiss()
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // Only the key-up of back is handled; its key-down and other keys return false and reach
        // default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent?.action != KeyEvent.ACTION_UP) {
            return false
        }

        onBackPressed()

        return true
    }
}
