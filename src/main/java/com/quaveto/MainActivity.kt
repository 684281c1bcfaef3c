package com.quaveto

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Asks for RECORD_AUDIO before the UI is set, so the visualizer can have the permission.
        requestVisualizerPermission()
        // The root content is the player wrapped in the app theme.
        setContent(content = ComposableSingletonsMainActivityKt.`lambda$-272070682`)
    }

    private fun requestVisualizerPermission() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 815 is the request code that comes back with the permission result.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 815)
        }
    }
}
