/*
 * Robolectric tests that drive MainActivity, RadioService and QuaveToReceiver together against a
 * local HTTP server. Station answers the JSON and image requests and puts its address in the
 * quaveto.server system property. Each test launches the activity through ActivityScenario when it
 * needs the screen and clicks through the Compose rule. Intents the app starts are collected by
 * deliver() and fed to the single RadioService that Robolectric builds for the test. Results are
 * read from the Compose tree, from notification 815, and from the service's mediaPlayer and
 * visualizer fields, which are fetched by reflection.
 */
package com.quaveto

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress

// The station's web service on this machine: serves `files` by path, and 500 for anything else.
object Station {
    /**
     * Keyed by request path such as "/radio-info.json". Station is an object, so this map outlives
     * each test and is cleared in the test class's init.
     */
    val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port. The server is created and started once, on first
     * use of Station, and serves for the rest of the JVM.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A length of -1 tells HttpServer that no body follows, so an unknown path gets a bare
            // 500. A known path gets 200 with the exact byte count.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        start()
    }
    /**
     * Properties initialise in order, so the server has already started and its port is known
     * here. The property is set on first touch of Station, which the test class's init forces
     * before any activity launches.
     */
    val url = "http://localhost:${server.address.port}".also { System.setProperty("quaveto.server", it) }

    /**
     * String.toByteArray() encodes as UTF-8, which the accented texts in the tests depend on.
     */
    fun serve(path: String, json: String) = files.put(path, json.toByteArray())
}

/**
 * Draws the view at its current size. The view must already be laid out, because
 * Bitmap.createBitmap rejects a width or height of zero.
 */
fun picture(view: View): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

@RunWith(RobolectricTestRunner::class)
// A tall screen, so that the whole player is shown.
@Config(shadows = [DeviceVisualizer::class], qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuaveToTest {
    /**
     * No activity is started by the rule itself. It still supplies mainClock and waitForIdle, and
     * launch() must run before any node is looked up.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stream = DataSource.toDataSource("https://stream.example/radio.mp3")
    /**
     * Built lazily on first use. Delivered intents and direct onStartCommand calls in the same
     * test therefore reach the same instance.
     */
    private val service by lazy { Robolectric.buildService(RadioService::class.java).create().get() }
    /**
     * Read again on every access, so this becomes null once the service has released its player.
     */
    private val player get() = ReflectionHelpers.getField<MediaPlayer?>(service, "mediaPlayer")
    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * JUnit makes a new instance per test, so this runs before every test. It clears earlier
     * responses and registers media info for the stream URL with the shadow player.
     */
    init {
        Station.files.clear()
        ShadowMediaPlayer.addMediaInfo(stream, ShadowMediaPlayer.MediaInfo())
    }

    /**
     * Closing the previous scenario lets update() relaunch several times in one test. onActivity
     * runs before launch returns, so activity is set afterwards.
     */
    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    // Hands the services that the app started to the one RadioService, as the system would.
    private fun deliver() = generateSequence { shadowOf(app).nextStartedService }.toList()
        .onEach { service.onStartCommand(it, 0, 1) }.also { rule.waitForIdle() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * single() fails unless the click started exactly one service intent, which is then returned.
     */
    private fun play() = click("ESCUCHAR").let { deliver().single() }

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    /**
     * Polls for up to 5 s, for text that depends on an HTTP fetch running outside the Compose
     * clock.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Notification 815 is the service's notification. The result is its (title, text) pair.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(815).extras.run { getString(Notification.EXTRA_TITLE) to getString(Notification.EXTRA_TEXT) }

    /**
     * Every started intent still reaches the service, but the test fails unless exactly one of
     * them is a metadata update.
     */
    private fun metadata() = deliver().single { it.action == RadioService.ACTION_UPDATE_METADATA }

    // The next fetch of the station's info, 15 s on.
    private fun refresh() {
        // Advancing the Compose clock by 15 s triggers the next fetch. The real sleep gives the
        // HTTP reply time to arrive before waitForIdle applies it.
        rule.mainClock.advanceTimeBy(15_000)
        Thread.sleep(500)
        rule.waitForIdle()
    }

    @Test
    fun launchAsksForRecordAudioAndShowsThePlayer() {
        launch()
        assertEquals(R.style.Theme_QuaveTo_Starting, app.packageManager.getActivityInfo(activity.componentName, 0).theme)
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request code is the same number, 815, as the notification id.
        assertEquals(815 to Manifest.permission.RECORD_AUDIO, request.requestCode to request.requestedPermissions.single())
        shows("ESCUCHAR", "Señal detenida")
    }

    @Test
    fun playStartsTheServiceInTheForegroundAndShowsPlayback() {
        launch()
        val intent = play()
        // Without any slider movement, play sends a volume of 0.7.
        assertEquals(RadioService.ACTION_PLAY to 0.7f, intent.action to intent.getFloatExtra(RadioService.EXTRA_VOLUME, 0f))
        val connecting = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        assertEquals("Conectando con Neo Anime Radio...", connecting)
        assertEquals(true, player?.isPlaying)
        shows("Reproduciendo Neo Anime Radio", "DETENER")
    }

    @Test
    fun stopFromTheScreenOrTheNotificationStopsTheService() {
        launch()
        play()
        // The notification carries exactly one action.
        val detener = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Detener", detener.title)
        assertEquals(RadioService.ACTION_STOP, shadowOf(detener.actionIntent).savedIntent.action)
        click("DETENER")
        assertEquals(RadioService.ACTION_STOP, deliver().single().action)
        assertNull(player)
        assertEquals(true, shadowOf(service).isStoppedBySelf)
        shows("Señal detenida", "ESCUCHAR")
    }

    @Test
    fun volumeGoesWithPlayAndFollowsTheSliderWhilePlaying() {
        launch()
        val slider = rule.onNodeWithTag("volume")
        // Before playing, moving the slider starts no service. The value is only kept and travels
        // with the next play intent.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        assertEquals(emptyList<Intent>(), deliver())
        assertEquals(0.3f, play().getFloatExtra(RadioService.EXTRA_VOLUME, 0f))
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(RadioService.ACTION_VOLUME, deliver().single().action)
        // After playback starts, each slider move sends ACTION_VOLUME, which the service applies
        // to the player.
        assertEquals(0.5f, shadowOf(player).leftVolume)
    }

    // The colour at the waveform canvas's centre.
    private fun waveformCentre(): Int {
        val box = rule.onNodeWithTag("waveform").fetchSemanticsNode().boundsInRoot
        return picture(activity.window.decorView).getPixel(box.center.x.toInt(), box.center.y.toInt())
    }

    @Test
    fun capturedWaveformIsDrawnAroundTheMiddleAndClearedOnStop() {
        launch()
        play()
        val background = waveformCentre()
        // Replaces the shadow visualizer's source, then fires a capture, so the service receives a
        // waveform of the bytes set here.
        Shadow.extract<ShadowVisualizer>(ReflectionHelpers.getField(service, "visualizer")).apply {
            // 128 is silence: the line runs through the canvas's middle.
            setSource(object : ShadowVisualizer.VisualizerSource {
                override fun getWaveForm(waveform: ByteArray) = Visualizer.SUCCESS.also { waveform.fill(128.toByte()) }
            })
            triggerDataCapture()
        }
        rule.waitForIdle()
        // Any pixel change at the centre counts as a drawn line. After stop, the centre must match
        // the pixel taken before capture.
        assertNotEquals(background, waveformCentre())
        click("DETENER")
        deliver()
        assertEquals(background, waveformCentre())
    }

    @Test
    fun failuresReachTheScreen() {
        launch()
        play()
        // A server-died error must reach the screen and make the service drop its player.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        rule.waitForIdle()
        shows("Error de señal")
        assertNull(player)

        // The create listener records the shadow of the next player built. addException then makes
        // loading the stream throw, so connecting fails, the service stops itself, and that player
        // ends in state END.
        var made: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> made = shadow }
        ShadowMediaPlayer.addException(stream, IOException("no source"))
        play()
        shows("No se pudo conectar")
        assertEquals(true, shadowOf(service).isStoppedBySelf)
        assertEquals(ShadowMediaPlayer.State.END, made?.state)
    }

    @Test
    fun serviceClampsTheVolume() {
        // Driven without any UI: -1 is clamped up to 0, and 1.5 is clamped down to 1.
        service.onStartCommand(Intent(RadioService.ACTION_PLAY).putExtra(RadioService.EXTRA_VOLUME, -1f), 0, 1)
        assertEquals(0f, shadowOf(player).leftVolume)
        service.onStartCommand(Intent(RadioService.ACTION_VOLUME).putExtra(RadioService.EXTRA_VOLUME, 1.5f), 0, 2)
        assertEquals(1f, shadowOf(player).leftVolume)
    }

    @Test
    fun receiverIgnoresNullAndUnknownIntentsAndEmptyFrames() {
        // States are given to the receiver directly. A null intent, an unknown action and an empty
        // waveform must each leave them unchanged.
        val playing = mutableStateOf(true)
        val frame = mutableStateOf(byteArrayOf(1, 2))
        val receiver = QuaveToReceiver(playing, mutableStateOf(false), mutableStateOf(""), frame)
        receiver.onReceive(app, null)
        receiver.onReceive(app, Intent("com.quaveto.OTHER").putExtra(RadioService.EXTRA_IS_PLAYING, false))
        receiver.onReceive(app, Intent(RadioService.ACTION_VISUALIZER_DATA).putExtra(RadioService.EXTRA_WAVEFORM, ByteArray(0)))
        assertEquals(true, playing.value)
        assertEquals(listOf<Byte>(1, 2), frame.value.toList())
    }

    @Test
    fun nowPlayingIsShownAndFollowedByTheNotification() {
        // The path is relative to the working directory the tests run in.
        Station.files["/dj.png"] = File("stubs/djs/virtual-dj.png").readBytes()
        Station.serve(
            "/radio-info.json",
            """{"song": "Opening 1", "listeners": 42, "djName": "DJ Sakura", "djStatus": "En cabina",
                "djRole": "Locutora", "djImage": "${Station.url}/dj.png", "isLive": true}""",
        )
        // The service is already playing before the screen opens, so the fetched metadata goes on
        // to the notification.
        service.onStartCommand(Intent(RadioService.ACTION_PLAY), 0, 1)
        launch()
        waitFor("Opening 1")
        shows("42 oyentes", "DJ Sakura", "En cabina", "Locutora", "EN VIVO")
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("DJ Sakura").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("DJ Sakura", metadata().getStringExtra(RadioService.EXTRA_DJ_NAME))
        assertEquals("Transmitiendo en vivo" to "DJ Sakura en Neo Anime Radio", notification())

        // This reply has only a song. isLive is missing, so the live badge goes, the title falls
        // back to the station name and the text becomes the song.
        Station.serve("/radio-info.json", """{"song": "Ending 2"}""")
        refresh()
        rule.onNodeWithText("EN VIVO").assertDoesNotExist()
        assertEquals("Ending 2", metadata().getStringExtra(RadioService.EXTRA_SONG_TITLE))
        assertEquals("Neo Anime Radio" to "Ending 2", notification())
    }

    @Test
    fun missingKeysKeepTheDefaultsAndAFailedFetchKeepsWhatIsShown() {
        launch()
        // With no radio-info.json served, the fetch gets 500 and the defaults stay, with no
        // metadata intent sent.
        shows("Neo Anime Radio", "0 oyentes", "Neo Anime Bot", "Señal automática")
        assertEquals(emptyList<Intent>(), deliver())

        // listeners arrives as the string "7" and is still shown. djStatus is absent, so the
        // default status remains.
        Station.serve("/radio-info.json", """{"song": "Solo canción", "listeners": "7", "djName": "Kira"}""")
        refresh()
        waitFor("Solo canción")
        shows("7 oyentes", "Kira", "Señal automática")
        metadata()

        // An empty map makes every fetch fail. The shown values remain, and nothing is sent to the
        // service.
        Station.files.clear()
        refresh()
        shows("Solo canción", "Kira")
        assertEquals(emptyList<Intent>(), deliver())
    }

    @Test
    fun metadataRules() {
        // A metadata update reaching a service that isn't playing makes it stop itself.
        service.onStartCommand(Intent(RadioService.ACTION_UPDATE_METADATA), 0, 1)
        assertEquals(true, shadowOf(service).isStoppedBySelf)

        val playing = Robolectric.buildService(RadioService::class.java).create().get()
        playing.onStartCommand(Intent(RadioService.ACTION_PLAY), 0, 1)
        rule.waitForIdle()
        // putExtra changes this one intent, so the second call only flips EXTRA_IS_LIVE. A blank
        // song and an empty DJ name fall back to the defaults: live shows the default DJ, and not
        // live shows the station name in both fields.
        val blank = Intent(RadioService.ACTION_UPDATE_METADATA)
            .putExtra(RadioService.EXTRA_SONG_TITLE, " ").putExtra(RadioService.EXTRA_DJ_NAME, "")
        playing.onStartCommand(blank.putExtra(RadioService.EXTRA_IS_LIVE, true), 0, 2)
        assertEquals("Transmitiendo en vivo" to "Neo Anime Bot en Neo Anime Radio", notification())
        playing.onStartCommand(blank.putExtra(RadioService.EXTRA_IS_LIVE, false), 0, 3)
        assertEquals("Neo Anime Radio" to "Neo Anime Radio", notification())
        assertEquals(false, shadowOf(playing).isStoppedBySelf)
    }

    @Test
    fun buttonsOpenTheWebsiteTheRequestPageAndShare() {
        launch()
        fun opened(label: String) = click(label).let { shadowOf(app).nextStartedActivity }
        val website = opened("ABRIR WEB OFICIAL")
        assertEquals(Intent.ACTION_VIEW to Station.url, website.action to website.dataString)
        assertEquals("${Station.url}/pedidos", opened("PEDIR UNA CANCIÓN").dataString)
        val chooser = opened("COMPARTIR RADIO")
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to share.action)
        assertEquals("text/plain", share.type)
        assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Station.url))
    }

    /**
     * Serves the update description, then launches a fresh activity. The sleep and waitForIdle let
     * the update check finish before the test asserts.
     */
    private fun update(latest: Int = 2, min: Int = 1, force: Boolean = false, apk: String = "${Station.url}/app.apk") {
        Station.serve(
            "/update.json",
            """{"latestVersionCode": $latest, "latestVersionName": "1.1", "minRequiredVersionCode": $min,
                "forceUpdate": $force, "apkUrl": "$apk", "downloadPageUrl": "${Station.url}/descargas",
                "title": "Nueva versión", "message": "Mejoras", "changelog": ["Más rápida", "Menos errores"]}""",
        )
        launch()
        Thread.sleep(500)
        rule.waitForIdle()
    }

    @Test
    fun newerVersionOffersTheUpdate() {
        update()
        shows("Nueva versión", "Mejoras", "Versión 1.1", "Más rápida", "Menos errores")
        assertEquals("${Station.url}/app.apk", click("ACTUALIZAR").let { shadowOf(app).nextStartedActivity.dataString })
        click("MÁS TARDE")
        rule.onNodeWithText("Nueva versión").assertDoesNotExist()
    }

    @Test
    fun forcedUpdatesCantBePostponedAndNoNewerVersionShowsNothing() {
        // A forced update hides MÁS TARDE. With an empty apkUrl, ACTUALIZAR opens the download
        // page instead.
        update(force = true, apk = "")
        rule.onNodeWithText("MÁS TARDE").assertDoesNotExist()
        assertEquals("${Station.url}/descargas", click("ACTUALIZAR").let { shadowOf(app).nextStartedActivity.dataString })
        // Raising minRequiredVersionCode to 2 also removes MÁS TARDE.
        update(min = 2)
        shows("ACTUALIZAR")
        rule.onNodeWithText("MÁS TARDE").assertDoesNotExist()
        // With latestVersionCode 1 and min 0, no dialog is shown at all.
        update(latest = 1, min = 0)
        rule.onNodeWithText("ACTUALIZAR").assertDoesNotExist()
    }
}
