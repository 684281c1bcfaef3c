/*
 * Unregisters the player's receiver when its DisposableEffect leaves composition or its context
 * key changes, ignoring any exception.
 */
package com.quaveto

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: QuaveToReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Failures to unregister are ignored.
        }
    }
}
