package com.quaveto

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress

// What the system and the network do for the app in the tests and the start.
class Host {
    val app: Application = ApplicationProvider.getApplicationContext()
    val service by lazy { Robolectric.buildService(RadioService::class.java).create().get() }
    val player get() = ReflectionHelpers.getField<MediaPlayer?>(service, "mediaPlayer")

    // Hands the services that the app started to the one RadioService, as the system would.
    fun deliver(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList().onEach { service.onStartCommand(it, 0, 1) }
}

// The station's web service on this machine: serves `files` by path, and 500 for anything else.
object Station {
    val files = mutableMapOf<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    init {
        System.setProperty("quaveto.server", url)
    }
}

fun picture(view: View): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
