package com.ralnotro.app.billing

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/**
 * Store billing, for builds that sell the full version through an app store. This build ("direct",
 * BuildConfig.USE_PLAY_BILLING false) has none and sells licence keys instead (LicenseManager).
 */
interface BillingManager {
    /** Whether the full version is owned. */
    val isFullVersion: Flow<Boolean>

    /** The store's price for the full version, when known. */
    val priceText: Flow<String?>

    fun launchPurchase(activity: Activity)

    fun restorePurchases()
}
