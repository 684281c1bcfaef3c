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
    val `lambda$351070541`: @Composable () -> Unit = {
        QuaveToPlayer()
    }

    // Root content set by MainActivity: the player wrapped in the app theme.
    val `lambda$-272070682`: @Composable () -> Unit = {
        QuaveToTheme(
            content = `lambda$351070541`,
        )
    }

    // Update button label.
    val `lambda$-1922680106`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ACTUALIZAR",
            fontWeight = FontWeight.Bold,
        )
    }

    // Postpone update button label.
    val `lambda$-1928084308`: @Composable RowScope.() -> Unit = {
        Text(
            text = "MÁS TARDE",
            color = Color.White.copy(alpha = 0.75f),
            fontWeight = FontWeight.Bold,
        )
    }

    // Official website button label.
    val `lambda$1429632300`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ABRIR WEB OFICIAL",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Song request button label.
    val `lambda$1993074197`: @Composable RowScope.() -> Unit = {
        Text(
            text = "PEDIR UNA CANCIÓN",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Share button label.
    val `lambda$-1075647308`: @Composable RowScope.() -> Unit = {
        Text(
            text = "COMPARTIR RADIO",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
