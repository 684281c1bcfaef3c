/*
 * Runs the radio player: the activity installs the splash screen, asks for the record-audio
 * permission and shows the themed player screen. The screen sends commands to RadioService (play,
 * stop, volume, metadata) only as intents. It follows the service through state and waveform
 * broadcasts, which QuaveToReceiver writes into Compose state that the layout reads. While the
 * screen is started it fetches the station's now-playing JSON every 15 seconds and forwards each
 * result to the service. Each time the screen opens it also checks an update JSON, which can raise
 * an update dialog; fetchJson, radioInfo and updateInfo turn both responses into values.
 */
package com.quaveto

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Asked on every launch until granted; the request is asynchronous, so the content is set
        // right away whatever the user answers.
        requestVisualizerPermission()
        setContent(content = ComposableSingletonsMainActivityKt.rootContent)
    }

    private fun requestVisualizerPermission() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 815)
        }
    }
}

/**
 * Its state lives in remembered values that QuaveToReceiver and the effects below write, and the
 * layout reads them, so a broadcast or a fetch result recomposes the screen.
 */
@Composable
fun QuaveToPlayer() {
    val context = LocalContext.current
    val isPlaying = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("Señal detenida") }
    // Empty means nothing to draw; the receiver fills it with waveform bytes and empties it when
    // playback stops.
    val waveformData = remember { mutableStateOf(ByteArray(0)) }
    // Starts where RadioService's own volume starts.
    var volume by remember { mutableFloatStateOf(0.7f) }
    // Connecting counts as active, so a second press while the service is still starting sends
    // stop rather than another play.
    val active = isPlaying.value || isConnecting.value
    // Null until the first fetch: RadioInfo's defaults are shown meanwhile.
    var info by remember { mutableStateOf<RadioInfo?>(null) }
    // Stays null before the first fetch, because info is null then and RadioInfo's default image
    // is never loaded.
    var djPicture by remember { mutableStateOf<ImageBitmap?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keyed on the lifecycle object, so it launches once; leaving STARTED cancels the loop even
    // mid-delay, and returning restarts it with a fresh fetch.
    LaunchedEffect(lifecycle) {
        // While the screen is shown: a fetch now, then one every 15 s.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // A failed fetch keeps what is shown.
                runCatching { radioInfo(fetchJson("${RadioService.SERVER_URL}/radio-info.json")) }.onSuccess {
                    info = it
                    // Each successful fetch pushes the song, DJ name and live flag to
                    // RadioService, whether or not they changed since the last one.
                    context.startService(
                        radioIntent(context, RadioService.ACTION_UPDATE_METADATA)
                            .putExtra(RadioService.EXTRA_SONG_TITLE, it.song)
                            .putExtra(RadioService.EXTRA_DJ_NAME, it.djName)
                            .putExtra(RadioService.EXTRA_IS_LIVE, it.isLive),
                    )
                }
                delay(15_000)
            }
        }
    }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // Read once and remembered; getLongVersionCode gives the full Long version code on every API
    // level.
    val ownVersion = remember {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }
    LaunchedEffect(Unit) {
        // Once, when the screen opens; a failed fetch or no newer version shows nothing.
        runCatching { updateInfo(fetchJson("${RadioService.SERVER_URL}/update.json")) }.onSuccess {
            // A missing key in update.json makes updateInfo throw, and runCatching swallows that
            // like a failed fetch, so the comparison only runs on a complete record.
            if (it.latestVersionCode > ownVersion) update = it
        }
    }
    // Restarts only when the image URL changes, cancelling an unfinished download; any failure to
    // open or decode leaves djPicture null, which hides the image.
    LaunchedEffect(info?.djImage) {
        djPicture = info?.djImage?.let { url ->
            runCatching {
                withContext(Dispatchers.IO) { URL(url).openStream().use(BitmapFactory::decodeStream).asImageBitmap() }
            }.getOrNull()
        }
    }

    // One receiver handles both service actions; keyed on context, so a new context unregisters
    // the old receiver through ReceiverDisposable before registering again.
    DisposableEffect(context) {
        val receiver = QuaveToReceiver(isPlaying, isConnecting, statusText, waveformData)
        val filter = IntentFilter(RadioService.ACTION_STATE_CHANGED).apply {
            addAction(RadioService.ACTION_VISUALIZER_DATA)
        }
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps from
        // reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        ReceiverDisposable(context, receiver)
    }

    update?.let {
        // Either cause forces it: with ownVersion 5, minRequiredVersionCode 6 and forceUpdate
        // false, the dialog still has no way out, because update is never cleared. The update
        // button opens apkUrl, or downloadPageUrl when apkUrl is blank.
        val forced = it.forceUpdate || ownVersion < it.minRequiredVersionCode
        AlertDialog(
            // A forced update can't be dismissed.
            onDismissRequest = { if (!forced) update = null },
            title = { Text(it.title) },
            text = {
                Column {
                    Text(it.message)
                    Text("Versión ${it.latestVersionName}")
                    it.changelog.forEach { line -> Text(line) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { openPage(context, it.apkUrl.ifBlank { it.downloadPageUrl }) },
                    content = ComposableSingletonsMainActivityKt.updateLabel,
                )
            },
            dismissButton = {
                if (!forced) {
                    TextButton(
                        onClick = { update = null },
                        content = ComposableSingletonsMainActivityKt.laterLabel,
                    )
                }
            },
        )
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val shown = info ?: RadioInfo()
            if (shown.isLive) Text("EN VIVO", color = MaterialTheme.colorScheme.secondary)
            Text(shown.song, style = MaterialTheme.typography.titleLarge)
            Text("${shown.listeners} oyentes")
            // Shown only once the picture has loaded; the DJ name doubles as its content
            // description.
            djPicture?.let { Image(it, contentDescription = shown.djName, modifier = Modifier.size(96.dp)) }
            Text(shown.djName, style = MaterialTheme.typography.titleMedium)
            Text(shown.djStatus)
            Text(shown.djRole)
            Button(
                onClick = {
                    if (active) {
                        // Nothing local changes here: the label flips only when a state broadcast
                        // clears isPlaying and isConnecting.
                        context.startService(radioIntent(context, RadioService.ACTION_STOP))
                    } else {
                        // Set before the service starts so the button reads DETENER at once;
                        // QuaveToReceiver clears it on the next state broadcast. The current
                        // slider volume goes along, so playback starts at that level.
                        isConnecting.value = true
                        statusText.value = "Conectando con Neo Anime Radio..."
                        ContextCompat.startForegroundService(
                            context,
                            radioIntent(context, RadioService.ACTION_PLAY)
                                .putExtra(RadioService.EXTRA_VOLUME, volume),
                        )
                    }
                },
            ) {
                Text(if (active) "DETENER" else "ESCUCHAR")
            }
            Text(statusText.value)
            // Uses the default range of 0 to 1. While idle, only the local value changes, and the
            // service gets it with the next play intent.
            Slider(
                modifier = Modifier.testTag("volume"),
                value = volume,
                onValueChange = {
                    volume = it
                    if (active) {
                        context.startService(
                            radioIntent(context, RadioService.ACTION_VOLUME)
                                .putExtra(RadioService.EXTRA_VOLUME, it),
                        )
                    }
                },
            )
            val lineColor = MaterialTheme.colorScheme.secondary
            Canvas(modifier = Modifier.fillMaxWidth().height(120.dp).testTag("waveform")) {
                // The state is read inside the draw block, so a new waveform array redraws the
                // canvas, and an empty one draws nothing.
                val samples = waveformData.value
                if (samples.isEmpty()) return@Canvas
                // Samples are unsigned 8-bit values centred on 128.
                val path = Path()
                samples.forEachIndexed { index, sample ->
                    val x = size.width * index / (samples.size - 1).coerceAtLeast(1)
                    // and 0xFF turns the signed byte -64 into 192. Values 0..255 then map around
                    // the middle, growing downward: on a 256 px canvas, 192 lands at 128 + 64 =
                    // 192 and 64 lands at 64.
                    val y = size.height / 2 + ((sample.toInt() and 0xFF) - 128) * size.height / 256
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx()))
            }
            OutlinedButton(
                onClick = { openPage(context, RadioService.SERVER_URL) },
                content = ComposableSingletonsMainActivityKt.websiteLabel,
            )
            OutlinedButton(
                onClick = { openPage(context, "${RadioService.SERVER_URL}/pedidos") },
                content = ComposableSingletonsMainActivityKt.songRequestLabel,
            )
            // Offers the invitation text with the site URL through the system chooser, which gets
            // no title.
            OutlinedButton(
                onClick = {
                    val invitation = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                        Intent.EXTRA_TEXT,
                        "¡Escucha Neo Anime Radio conmigo! Música anime, J-Pop y energía otaku 24/7: " +
                            RadioService.SERVER_URL,
                    )
                    context.startActivity(Intent.createChooser(invitation, null))
                },
                content = ComposableSingletonsMainActivityKt.shareLabel,
            )
        }
    }
}

/**
 * Every command to RadioService is an explicit intent for that class carrying only an action;
 * callers add the extras.
 */
private fun radioIntent(context: Context, action: String) =
    Intent(context, RadioService::class.java).setAction(action)

private fun openPage(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

// GETs a JSON object from the station's web service, off the main thread.
internal suspend fun fetchJson(url: String): JSONObject = withContext(Dispatchers.IO) {
    // An HTTP error status (400 and up) makes inputStream throw, and so does a body that isn't a
    // JSON object; callers treat both as a failed fetch through runCatching.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        connection.disconnect()
    }
}

// The keys are RadioInfo's property names; a missing one keeps its default. Listeners may come as a
// number or as text.
internal fun radioInfo(json: JSONObject) = RadioInfo().run {
    // run makes a default instance the receiver, so the bare names inside (song, listeners and so
    // on) are its defaults and serve as each key's fallback.
    RadioInfo(
        song = json.optString("song", song),
        listeners = json.optString("listeners", listeners),
        djName = json.optString("djName", djName),
        djStatus = json.optString("djStatus", djStatus),
        djRole = json.optString("djRole", djRole),
        djImage = json.optString("djImage", djImage),
        isLive = json.optBoolean("isLive", isLive),
    )
}

// The keys are UpdateInfo's property names, changelog an array of strings.
internal fun updateInfo(json: JSONObject) = UpdateInfo(
    latestVersionCode = json.getLong("latestVersionCode"),
    latestVersionName = json.getString("latestVersionName"),
    minRequiredVersionCode = json.getLong("minRequiredVersionCode"),
    forceUpdate = json.getBoolean("forceUpdate"),
    apkUrl = json.getString("apkUrl"),
    downloadPageUrl = json.getString("downloadPageUrl"),
    title = json.getString("title"),
    message = json.getString("message"),
    changelog = json.getJSONArray("changelog").let { lines -> List(lines.length()) { lines.getString(it) } },
)
