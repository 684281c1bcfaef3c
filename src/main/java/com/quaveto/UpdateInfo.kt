/*
 * Holds one update check's result: latest and minimum version codes, download links, texts and
 * changelog lines.
 */
package com.quaveto

data class UpdateInfo(
    val latestVersionCode: Long,
    val latestVersionName: String,
    val minRequiredVersionCode: Long,
    val forceUpdate: Boolean,
    val apkUrl: String,
    val downloadPageUrl: String,
    val title: String,
    val message: String,
    val changelog: List<String>
)
