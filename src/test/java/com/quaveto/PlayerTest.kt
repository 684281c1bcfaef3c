package com.quaveto

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.IOException

const val STREAM_URL = "https://stream.example/radio.mp3"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceVisualizer::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val host = Host()
    private val app = host.app
    private val service get() = host.service
    private val player get() = host.player

    init {
        // Nothing to fetch: the station's info keeps its defaults.
        Station.files.clear()
    }

    @Before
    fun stream() = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), ShadowMediaPlayer.MediaInfo())

    private fun deliver() = host.deliver().also { rule.waitForIdle() }

    private fun play(): Intent {
        rule.onNodeWithText("ESCUCHAR").performClick()
        return deliver().single()
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    // The colour at the waveform canvas's centre, and at its top left corner, which no line reaches.
    private fun waveformCentre(): Pair<Int, Int> {
        val box: Rect = rule.onNodeWithTag("waveform").performScrollTo().fetchSemanticsNode().boundsInRoot
        val bitmap = picture(rule.activity.window.decorView)
        return bitmap.getPixel(box.center.x.toInt(), box.center.y.toInt()) to
            bitmap.getPixel(box.left.toInt() + 1, box.top.toInt() + 1)
    }

    @Test
    fun launchAsksForRecordAudioAndShowsThePlayer() {
        val activity = rule.activity
        assertEquals(R.style.Theme_QuaveTo_Starting, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(815, request.requestCode)
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        shows("ESCUCHAR")
        shows("Señal detenida")
    }

    @Test
    fun playStartsTheServiceInTheForegroundAndShowsPlayback() {
        val intent = play()
        assertEquals(RadioService.ACTION_PLAY, intent.action)
        assertEquals(0.7f, intent.getFloatExtra(RadioService.EXTRA_VOLUME, 0f))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Conectando con Neo Anime Radio...", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(true, player?.isPlaying)
        shows("Reproduciendo Neo Anime Radio")
        shows("DETENER")
    }

    @Test
    fun stopFromTheScreenOrTheNotificationStopsTheService() {
        play()
        val detener = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Detener", detener.title)
        assertEquals(RadioService.ACTION_STOP, shadowOf(detener.actionIntent).savedIntent.action)
        rule.onNodeWithText("DETENER").performClick()
        assertEquals(RadioService.ACTION_STOP, deliver().single().action)
        assertNull(player)
        assertEquals(true, shadowOf(service).isStoppedBySelf)
        shows("Señal detenida")
        shows("ESCUCHAR")
    }

    @Test
    fun volumeGoesWithPlayAndFollowsTheSliderWhilePlaying() {
        val slider = rule.onNodeWithTag("volume")
        assertEquals(0.7f, slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current)
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        assertEquals(emptyList<Intent>(), deliver())
        assertEquals(0.3f, play().getFloatExtra(RadioService.EXTRA_VOLUME, 0f))
        assertEquals(0.3f, shadowOf(player).leftVolume)
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(RadioService.ACTION_VOLUME, deliver().single().action)
        assertEquals(0.5f, shadowOf(player).leftVolume)
    }

    @Test
    fun capturedWaveformIsDrawnAroundTheMiddleAndClearedOnStop() {
        play()
        val (before, background) = waveformCentre()
        assertEquals(background, before)
        val visualizer = ReflectionHelpers.getField<Visualizer>(service, "visualizer")
        Shadow.extract<ShadowVisualizer>(visualizer).apply {
            // 128 is silence: the line runs through the canvas's middle.
            setSource(object : ShadowVisualizer.VisualizerSource {
                override fun getWaveForm(waveform: ByteArray): Int {
                    waveform.fill(128.toByte())
                    return Visualizer.SUCCESS
                }
            })
            triggerDataCapture()
        }
        rule.waitForIdle()
        val (drawn, _) = waveformCentre()
        assertNotEquals(background, drawn)
        rule.onNodeWithText("DETENER").performClick()
        deliver()
        assertEquals(background, waveformCentre().first)
    }

    @Test
    fun failuresReachTheScreen() {
        play()
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        rule.waitForIdle()
        shows("Error de señal")
        assertNull(player)

        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URL), IOException("no source"))
        play()
        shows("No se pudo conectar")
        assertEquals(true, shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceClampsTheVolume() {
        service.onStartCommand(Intent(RadioService.ACTION_PLAY).putExtra(RadioService.EXTRA_VOLUME, -1f), 0, 1)
        assertEquals(0f, shadowOf(player).leftVolume)
        service.onStartCommand(Intent(RadioService.ACTION_VOLUME).putExtra(RadioService.EXTRA_VOLUME, 1.5f), 0, 2)
        assertEquals(1f, shadowOf(player).leftVolume)
    }

    @Test
    fun receiverIgnoresNullAndUnknownIntentsAndEmptyFrames() {
        val playing = mutableStateOf(true)
        val status = mutableStateOf("Reproduciendo Neo Anime Radio")
        val frame = byteArrayOf(1, 2)
        val waveform = mutableStateOf(frame)
        val receiver = QuaveToReceiver(playing, mutableStateOf(false), status, waveform)
        receiver.onReceive(app, null)
        receiver.onReceive(app, Intent("com.quaveto.OTHER").putExtra(RadioService.EXTRA_IS_PLAYING, false))
        receiver.onReceive(app, Intent(RadioService.ACTION_VISUALIZER_DATA).putExtra(RadioService.EXTRA_WAVEFORM, ByteArray(0)))
        assertEquals(true, playing.value)
        assertEquals("Reproduciendo Neo Anime Radio", status.value)
        assertEquals(frame, waveform.value)
    }
}
