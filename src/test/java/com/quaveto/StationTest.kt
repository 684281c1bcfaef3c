package com.quaveto

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val host = Host()

    init {
        Station.files.clear()
    }

    private fun serve(path: String, json: String) {
        Station.files[path] = json.toByteArray()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    // The next fetch of the station's info, 15 s on.
    private fun refresh() {
        rule.mainClock.advanceTimeBy(15_000)
        Thread.sleep(500)
        rule.waitForIdle()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    private fun notification(): Pair<String?, String?> = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .getNotification(815).extras.run { getString(Notification.EXTRA_TITLE) to getString(Notification.EXTRA_TEXT) }

    private fun metadata() = host.deliver().single { it.action == RadioService.ACTION_UPDATE_METADATA }

    @Test
    fun nowPlayingIsShownAndFollowedByTheNotification() {
        Station.files["/dj.png"] = File("stubs/djs/virtual-dj.png").readBytes()
        serve(
            "/radio-info.json",
            """{"song": "Opening 1", "listeners": 42, "djName": "DJ Sakura", "djStatus": "En cabina",
                "djRole": "Locutora", "djImage": "${Station.url}/dj.png", "isLive": true}""",
        )
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), ShadowMediaPlayer.MediaInfo())
        host.service.onStartCommand(Intent(RadioService.ACTION_PLAY), 0, 1)
        launch()
        waitFor("Opening 1")
        shows("42 oyentes", "DJ Sakura", "En cabina", "Locutora", "EN VIVO")
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("DJ Sakura").fetchSemanticsNodes().isNotEmpty() }
        val sent = metadata()
        assertEquals("Opening 1", sent.getStringExtra(RadioService.EXTRA_SONG_TITLE))
        assertEquals("Transmitiendo en vivo" to "DJ Sakura en Neo Anime Radio", notification())

        serve("/radio-info.json", """{"song": "Ending 2"}""")
        refresh()
        shows("Ending 2")
        rule.onNodeWithText("EN VIVO").assertDoesNotExist()
        metadata()
        assertEquals("Neo Anime Radio" to "Ending 2", notification())
    }

    @Test
    fun missingKeysKeepTheDefaultsAndAFailedFetchKeepsWhatIsShown() {
        launch()
        rule.waitForIdle()
        shows("Neo Anime Radio", "0 oyentes", "Neo Anime Bot", "Señal automática")
        assertEquals(emptyList<Intent>(), host.deliver())

        serve("/radio-info.json", """{"song": "Solo canción", "listeners": "7", "djName": "Kira"}""")
        refresh()
        waitFor("Solo canción")
        shows("7 oyentes", "Kira", "Señal automática", "Música anime, J-Pop y energía otaku 24/7")
        metadata()

        Station.files.clear()
        refresh()
        shows("Solo canción", "Kira")
        assertEquals(emptyList<Intent>(), host.deliver())
    }

    @Test
    fun metadataRules() {
        val service = host.service
        service.onStartCommand(Intent(RadioService.ACTION_UPDATE_METADATA), 0, 1)
        assertEquals(true, shadowOf(service).isStoppedBySelf)

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), ShadowMediaPlayer.MediaInfo())
        val playing = Host().service
        playing.onStartCommand(Intent(RadioService.ACTION_PLAY), 0, 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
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
        fun click(label: String): Intent {
            rule.onNodeWithText(label).performScrollTo().performClick()
            return shadowOf(host.app).nextStartedActivity
        }
        val website = click("ABRIR WEB OFICIAL")
        assertEquals(Intent.ACTION_VIEW to Station.url, website.action to website.dataString)
        val request = click("PEDIR UNA CANCIÓN")
        assertEquals(Intent.ACTION_VIEW to "${Station.url}/pedidos", request.action to request.dataString)
        val chooser = click("COMPARTIR RADIO")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Station.url))
        assertNull(share.data)
    }
}
