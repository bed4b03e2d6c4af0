/*
 * Immutable screen state for the multi-step rescue flow. Every field has a default, so the
 * no-argument constructor gives the starting state, and copy() can derive each next state.
 */
package com.ralnotro.app.ui

import android.net.Uri
import com.ralnotro.app.io.RescueOptions
import com.ralnotro.app.io.RescueSession

data class RescueUi(
    val step: Int = 0,
    val pickedUri: Uri? = null,
    val label: String = "",
    val busy: Boolean = false,
    val status: String = "",
    val summary: RescueSession.Summary? = null,
    val options: RescueOptions = RescueOptions(),
    val progress: RescueSession.Progress? = null,
    val result: RescueSession.Result? = null,
    val error: String? = null,
    val fullVersion: Boolean = false,
    val priceText: String? = null,
    val activating: Boolean = false,
    val message: String? = null,
    val freeUsed: Int = 0,
)
