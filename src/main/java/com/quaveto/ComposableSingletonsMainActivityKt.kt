package com.quaveto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quaveto.ui.theme.QuaveToTheme

/**
 * Composable lambdas are stored once as fields, so each recomposition gets the same instance
 * instead of a new allocation. The label lambdas take a RowScope receiver, so they can only be
 * used inside a Row-based content slot. Their Spanish texts are the strings the user sees.
 */
internal object ComposableSingletonsMainActivityKt {
    // Player screen content.
    val playerScreen: @Composable () -> Unit = {
        QuaveToPlayer()
    }

    // Root content set by MainActivity: the player wrapped in the app theme.
    val rootContent: @Composable () -> Unit = {
        QuaveToTheme(
            content = playerScreen,
        )
    }

    // Update button label.
    val updateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ACTUALIZAR",
            fontWeight = FontWeight.Bold,
        )
    }

    // Postpone update button label.
    val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "MÁS TARDE",
            color = Color.White.copy(alpha = 0.75f),
            fontWeight = FontWeight.Bold,
        )
    }

    // Official website button label.
    val websiteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ABRIR WEB OFICIAL",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Song request button label.
    val songRequestLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "PEDIR UNA CANCIÓN",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Share button label.
    val shareLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "COMPARTIR RADIO",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
