/*
 * Turns RadioService's broadcasts into the player's Compose state: state changes set the playing,
 * connecting and status values, and waveform broadcasts replace the drawn samples.
 */
package com.quaveto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class QuaveToReceiver(
    private val isPlayingState: MutableState<Boolean>,
    private val isConnectingState: MutableState<Boolean>,
    private val statusTextState: MutableState<String>,
    private val waveformDataState: MutableState<ByteArray>,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        when (intent?.action) {
            RadioService.ACTION_STATE_CHANGED -> {
                val playing = intent.getBooleanExtra(RadioService.EXTRA_IS_PLAYING, false)
                val label =
                    intent.getStringExtra(RadioService.EXTRA_STATUS_TEXT)
                        ?: "Señal detenida"
                isPlayingState.value = playing
                isConnectingState.value = false
                // Any state broadcast ends connecting. While playing, a fixed label replaces the
                // status text the broadcast carries; otherwise that text, or the stopped default,
                // is shown.
                statusTextState.value = if (playing) "Reproduciendo Neo Anime Radio" else label
                if (!playing) {
                    // Emptying the waveform on stop makes the canvas draw nothing instead of the
                    // last frame.
                    waveformDataState.value = ByteArray(0)
                }
            }

            RadioService.ACTION_VISUALIZER_DATA -> {
                val bytes = intent.getByteArrayExtra(RadioService.EXTRA_WAVEFORM)
                // Null or empty data is ignored, so the previous frame stays drawn; copyOf gives
                // the state its own array.
                if (bytes != null && bytes.isNotEmpty()) {
                    waveformDataState.value = bytes.copyOf()
                }
            }
        }
    }
}
