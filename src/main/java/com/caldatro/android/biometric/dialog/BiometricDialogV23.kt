package com.caldatro.android.biometric.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldatro.android.R
import com.caldatro.android.databinding.BiometricBottomSheetBinding

/**
 * BiometricDialogV23 is a bottom sheet dialog that shows the status of a fingerprint
 * authentication and lets the user cancel it.
 */
class BiometricDialogV23(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme), View.OnClickListener {

    private lateinit var binding: BiometricBottomSheetBinding
    private var btCancel: Button? = null
    private var tvStatus: TextView? = null

    /**
     * The layout is inflated during construction, so the status view exists before any update
     * call.
     */
    init {
        setDialogView()
    }

    private fun setDialogView() {
        binding = BiometricBottomSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)
        btCancel = binding.btCancel
        btCancel?.setOnClickListener(this)
        tvStatus = binding.tvStatus
    }

    /**
     * Posted to the view's thread, so this may be called from a fingerprint callback thread.
     */
    fun updateStatus(status: String) {
        tvStatus?.post{ tvStatus?.text = status }
    }

    fun updateStatusTextColor(color: Int) {
        tvStatus?.post{ tvStatus?.setTextColor(color) }
    }

    fun dismissDialog(){
        dismiss()
    }

    /**
     * Cancel dismisses the dialog, which cancels the scan (BiometricCallBackV23).
     */
    override fun onClick(view: View) {
        dismissDialog()
    }

}
