/*
 * Secure React activity variant that keeps its navigation bars hidden.
 */
package com.caldatro.android

class FingerprintSetupActivity : SecureReactActivity() {
    override val shouldShowNavigationBars = false
}
