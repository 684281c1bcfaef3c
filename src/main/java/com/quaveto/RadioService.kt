/*
 * Runs a radio stream as a foreground service that is driven by intent actions. PLAY creates a
 * MediaPlayer that prepares asynchronously, UPDATE_METADATA rewrites the notification text, VOLUME
 * adjusts the current player, and STOP tears everything down. Once prepared, the player starts, a
 * Visualizer is attached to its audio session, and waveform bytes and play state are broadcast to
 * receivers in the same package. The notification fields are shared mutable state read by
 * buildNotification, so each path updates them before posting. Cleanup from STOP, errors, failed
 * setup and onDestroy all goes through stopRadio, which releases the visualizer before the player.
 */
package com.quaveto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.os.IBinder

class RadioService : Service() {
    /**
     * Null whenever no stream is set up; only stopRadio clears it, and the metadata branch uses
     * null to decide whether the service should stop.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var visualizer: Visualizer? = null

    /**
     * Kept within 0..1 by coerceIn on each incoming value; it outlives stopRadio, so a later PLAY
     * without an extra reuses the last level.
     */
    private var currentVolume = 0.7f

    // Datos que se muestran en la notificación.
    private var notificationTitle = "Neo Anime Radio"
    private var notificationText = "Reproduciendo Neo Anime Radio"
    private var notificationDetails = "Música anime, J-Pop y energía otaku 24/7"
    private var notificationSong = "Neo Anime Radio"
    private var notificationDjName = "Neo Anime Bot"
    /**
     * Stays false until an UPDATE_METADATA intent carries EXTRA_IS_LIVE, and it chooses between
     * the live and regular text layouts.
     */
    private var notificationIsLive = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // A missing extra keeps the previous level; for example, 1.4 from a caller becomes
                // 1.0 and -0.2 becomes 0.0.
                currentVolume = intent.getFloatExtra(EXTRA_VOLUME, currentVolume).coerceIn(0f, 1f)
                notificationTitle = "Neo Anime Radio"
                notificationText = "Conectando con Neo Anime Radio..."
                notificationDetails = "Preparando la señal oficial de Neo Anime Radio"

                // startForeground runs before the player is built, so the service is already in
                // the foreground with the connecting text while prepareAsync is pending.
                startForeground(NOTIFICATION_ID, buildNotification(notificationText))
                startRadio()
            }

            ACTION_UPDATE_METADATA -> {
                // Missing extras keep the stored values, so a caller may send only the fields that
                // changed; blank strings are replaced by defaults in updateNotificationMetadata.
                notificationSong = intent.getStringExtra(EXTRA_SONG_TITLE) ?: notificationSong
                notificationDjName = intent.getStringExtra(EXTRA_DJ_NAME) ?: notificationDjName
                notificationIsLive = intent.getBooleanExtra(EXTRA_IS_LIVE, notificationIsLive)

                updateNotificationMetadata(
                    songTitle = notificationSong,
                    djName = notificationDjName,
                    isLive = notificationIsLive
                )

                // Sin reproductor activo el servicio no se mantiene en marcha.
                if (mediaPlayer == null) {
                    stopSelf()
                }
            }

            ACTION_VOLUME -> {
                currentVolume = intent.getFloatExtra(EXTRA_VOLUME, currentVolume).coerceIn(0f, 1f)
                // With no player only currentVolume changes, and startRadio applies it to the next
                // player it creates.
                mediaPlayer?.setVolume(currentVolume, currentVolume)
            }

            ACTION_STOP -> {
                // Resources are released, listeners are told, then the notification is removed and
                // the service ends; onDestroy then runs stopRadio again on already-null
                // references.
                stopRadio()
                notifyState(false, "Señal detenida")
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // may then get a null intent, which matches no branch here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startRadio() {
        // Any earlier player and visualizer are released first, so repeated PLAY intents do not
        // leave two players referenced.
        stopRadio()

        try {
            // Held from creation, so stopRadio releases this player when setup throws or a STOP
            // comes during preparation.
            val player = MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )

                setDataSource(RADIO_STREAM_URL)
                setVolume(currentVolume, currentVolume)

                // Runs once preparation finishes; the visualizer needs the prepared player's audio
                // session id and is attached before start is called.
                setOnPreparedListener { player ->
                    setupVisualizer(player.audioSessionId)
                    player.start()

                    notifyState(true, "Reproduciendo")

                    // Only the connecting text set by PLAY is replaced with the default playing
                    // text, so metadata that arrived during preparation is kept as written.
                    if (notificationText.contains("Conectando", ignoreCase = true)) {
                        notificationTitle = "Neo Anime Radio"
                        notificationText = "Reproduciendo Neo Anime Radio"
                        notificationDetails = "Música anime, J-Pop y energía otaku 24/7"
                    }

                    val notificationManager =
                        getSystemService(NotificationManager::class.java)
                    // Posting under the same id replaces the foreground notification in place.
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        buildNotification(notificationText)
                    )
                }

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener; the service stays in the foreground showing the error
                // text after the player is released.
                setOnErrorListener { _, _, _ ->
                    stopRadio()
                    notifyState(false, "Error de señal")

                    notificationTitle = "Neo Anime Radio"
                    notificationText = "Error de señal"
                    notificationDetails = "No se pudo mantener la conexión con la radio"

                    val notificationManager =
                        getSystemService(NotificationManager::class.java)
                    notificationManager.notify(NOTIFICATION_ID, buildNotification("Error de señal"))

                    true
                }
            }

            // Preparation reports back through the listeners above, while exceptions thrown
            // synchronously during setup land in the catch.
            player.prepareAsync()
        } catch (e: Exception) {
            // On a setup failure the partly built player is released, listeners are told, and the
            // service leaves the foreground and stops.
            stopRadio()
            notifyState(false, "No se pudo conectar")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun updateNotificationMetadata(songTitle: String, djName: String, isLive: Boolean) {
        // Trimmed blank input falls back to a default; for example, "  " becomes the default title
        // while " Night Song " becomes "Night Song".
        val safeSong = songTitle.trim().takeIf { it.isNotBlank() } ?: "Neo Anime Radio"
        val safeDjName = djName.trim().takeIf { it.isNotBlank() } ?: "Neo Anime Bot"

        notificationSong = safeSong
        notificationDjName = safeDjName
        notificationIsLive = isLive

        // Live mode leads with the DJ name and lists both fields in the expanded text; otherwise
        // the song title is the short text and the DJ name appears as the signal line.
        if (isLive) {
            notificationTitle = "Transmitiendo en vivo"
            notificationText = "$safeDjName en Neo Anime Radio"
            notificationDetails = "Locutor: $notificationDjName\nCanción actual: $notificationSong"
        } else {
            notificationTitle = "Neo Anime Radio"
            notificationText = notificationSong
            notificationDetails = "Canción actual: $notificationText\nSeñal: $safeDjName"
        }

        // The notification is reposted only while audio plays; otherwise the new fields wait for
        // the next buildNotification call, such as the one in the prepared listener.
        if (isRadioPlaying()) {
            val notificationManager =
                getSystemService(NotificationManager::class.java)

            notificationManager.notify(
                NOTIFICATION_ID,
                buildNotification(notificationText)
            )
        }
    }

    private fun isRadioPlaying(): Boolean {
        return try {
            // isPlaying can throw IllegalStateException on a released or invalid player; that case
            // and a null player both count as not playing.
            mediaPlayer?.isPlaying == true
        } catch (e: Exception) {
            false
        }
    }

    private fun setupVisualizer(audioSessionId: Int) {
        releaseVisualizer()

        try {
            visualizer = Visualizer(audioSessionId).apply {
                // Index 1 of the range is the largest capture size the device allows.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Captura la forma de onda a la mitad de la tasa máxima.
                val halfMaxRate = Visualizer.getMaxCaptureRate() / 2

                // The two flags after the rate request waveform capture and no FFT capture, so
                // only onWaveFormDataCapture does any work.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                            visualizer: Visualizer?,
                            waveform: ByteArray?,
                            samplingRate: Int
                        ) {
                            if (waveform == null) return
                            sendVisualizerData(waveform)
                        }

                        override fun onFftDataCapture(
                            visualizer: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int
                        ) = Unit
                    },
                    halfMaxRate,
                    true,
                    false
                )

                enabled = true
            }
        } catch (e: Exception) {
            // If the constructor or configuration throws, the partial visualizer is released and
            // playback continues without waveform broadcasts.
            releaseVisualizer()
        }
    }

    private fun sendVisualizerData(waveform: ByteArray) {
        val visualizerIntent = Intent(ACTION_VISUALIZER_DATA).apply {
            putExtra(EXTRA_WAVEFORM, waveform)
            // setPackage limits delivery to receivers inside this app's own package.
            setPackage(packageName)
        }

        // Each capture sends one broadcast carrying the full waveform array, at the rate set in
        // setupVisualizer.
        sendBroadcast(visualizerIntent)
    }

    /**
     * Each step has its own try, so a failure while disabling still lets release run, and the
     * field is cleared either way.
     */
    private fun releaseVisualizer() {
        try {
            visualizer?.enabled = false
        } catch (e: Exception) {
        }

        try {
            visualizer?.release()
        } catch (e: Exception) {
        }

        visualizer = null
    }

    /**
     * Callable in any state: stop on an unprepared player throws, which is swallowed so release
     * still runs and the reference is cleared.
     */
    private fun stopRadio() {
        releaseVisualizer()

        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
        }

        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
        }

        mediaPlayer = null
    }

    private fun notifyState(isPlaying: Boolean, statusText: String) {
        val stateIntent = Intent(ACTION_STATE_CHANGED).apply {
            putExtra(EXTRA_IS_PLAYING, isPlaying)
            putExtra(EXTRA_STATUS_TEXT, statusText)
            setPackage(packageName)
        }
        sendBroadcast(stateIntent)
    }

    /**
     * Reads the shared title and details fields; only the short text can be overridden through
     * status.
     */
    private fun buildNotification(status: String = notificationText): Notification {
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its extras, and
        // FLAG_IMMUTABLE prevents senders from changing the intent.
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The action sends ACTION_STOP back to this service, where it is handled by the STOP
        // branch of onStartCommand.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, RadioService::class.java).apply {
                action = ACTION_STOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing and only-alert-once, so repeated updates replace the text silently and the user
        // cannot swipe the notification away.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notificationTitle)
            .setContentText(status)
            .setStyle(
                Notification.BigTextStyle()
                    .bigText(notificationDetails)
            )
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setPriority(Notification.PRIORITY_LOW)
            .addAction(
                R.mipmap.ic_launcher,
                "Detener",
                stopIntent
            )
            .build()
    }

    /**
     * Called from onCreate before any startForeground, because posting with CHANNEL_ID needs the
     * channel to exist; creating it again with the same id does not add a duplicate.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Reproducción de Neo Anime Radio",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notificación del reproductor de Neo Anime Radio"
        }

        val notificationManager =
            getSystemService(NotificationManager::class.java)

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Runs whether the service ended through STOP, through stopSelf after an update or failed
     * setup, or through the system, releasing the player and broadcasting a stopped state.
     */
    override fun onDestroy() {
        stopRadio()
        notifyState(false, "Señal detenida")
        super.onDestroy()
    }

    companion object {
        private const val RADIO_STREAM_URL = "https://stream.example/radio.mp3"

        // The station's website and web service; the JVM property quaveto.server replaces it.
        val SERVER_URL: String
            get() = System.getProperty("quaveto.server") ?: "https://stream-host.example/player"

        /**
         * Actions read in onStartCommand; STATE_CHANGED and VISUALIZER_DATA are only sent outward
         * as broadcasts.
         */
        const val ACTION_PLAY = "com.quaveto.ACTION_PLAY"
        const val ACTION_STOP = "com.quaveto.ACTION_STOP"
        const val ACTION_VOLUME = "com.quaveto.ACTION_VOLUME"
        const val ACTION_UPDATE_METADATA = "com.quaveto.ACTION_UPDATE_METADATA"
        const val ACTION_STATE_CHANGED = "com.quaveto.ACTION_STATE_CHANGED"
        const val ACTION_VISUALIZER_DATA = "com.quaveto.ACTION_VISUALIZER_DATA"

        /**
         * Extra keys; EXTRA_VOLUME is read as a float clamped to 0..1 by both PLAY and VOLUME.
         */
        const val EXTRA_VOLUME = "extra_volume"
        const val EXTRA_SONG_TITLE = "extra_song_title"
        const val EXTRA_DJ_NAME = "extra_dj_name"
        const val EXTRA_IS_LIVE = "extra_is_live"
        const val EXTRA_IS_PLAYING = "extra_is_playing"
        const val EXTRA_STATUS_TEXT = "extra_status_text"
        const val EXTRA_WAVEFORM = "extra_waveform"

        private const val CHANNEL_ID = "neo_anime_radio_playback"
        /**
         * Shared by startForeground and each notify call, so every post replaces the same
         * notification.
         */
        private const val NOTIFICATION_ID = 815
    }
}
