package com.quaveto

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start: runs the real MainActivity under Robolectric, prints the texts on screen and writes
// target/screen.png. Not named like a test, so only `mvn test -Dtest=Launcher` runs it.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceVisualizer::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // Lets the station's info and the DJ's picture come in.
        repeat(3) {
            Thread.sleep(1000)
            rule.waitForIdle()
        }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println("SCREEN: " + it.config[SemanticsProperties.Text].joinToString()) }
        File("target/screen.png").outputStream().use {
            picture(rule.activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
