package com.quaveto

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

// The start: runs the real MainActivity, prints the texts on screen and writes target/screen.png.
// Not named like a test, so only `mvn test -Dtest=Launcher` runs it.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceVisualizer::class], qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // Lets the station's info, the DJ's picture and the update check come in.
        repeat(3) {
            Thread.sleep(1000)
            rule.waitForIdle()
        }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println("SCREEN: " + it.config[SemanticsProperties.Text].joinToString()) }
        val screen = picture(rule.activity.window.decorView)
        ShadowDialog.getLatestDialog()?.window?.decorView?.let {
            Canvas(screen).drawBitmap(picture(it), (screen.width - it.width) / 2f, (screen.height - it.height) / 2f, null)
        }
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
