/*
 * Holds the now-playing data; each default is what the player shows before the first fetch or when
 * a key is missing.
 */
package com.quaveto

data class RadioInfo(
    val song: String = "Neo Anime Radio",
    val listeners: String = "0",
    val djName: String = "Neo Anime Bot",
    val djStatus: String = "Señal automática",
    val djRole: String = "Música anime, J-Pop y energía otaku 24/7",
    val djImage: String = "https://stream-host.example/player/djs/virtual-dj.png",
    val isLive: Boolean = false,
)
