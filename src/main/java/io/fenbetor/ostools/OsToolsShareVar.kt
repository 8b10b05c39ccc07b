/*
 * Holds the latest shared file URL and text for the process; they change only through the update
 * methods and clear. Each update stamps timestamp in seconds.
 */
package io.fenbetor.ostools

import io.dcloud.uts.console

object OsToolsShareVar {
    var timestamp: Double = 0.0
        private set
    var fileURL: String = ""
        private set
    var sharedText: String = ""
        private set

    /**
     * An empty string counts as absent.
     */
    val hasFileURL: Boolean
        get() = fileURL.length > 0

    val hasSharedText: Boolean
        get() = sharedText.length > 0

    /**
     * Setting one value leaves the other unchanged, so both can be present; timestamp reflects the
     * latest update.
     */
    fun updateFileURL(url: String) {
        fileURL = url
        // Dividing milliseconds by 1000.0 keeps fractions, so 1500 ms becomes 1.5.
        timestamp = System.currentTimeMillis() / 1000.0
        console.log("OsToolsShareVar: 设置文件 URL: $url")
    }

    fun updateSharedText(text: String) {
        sharedText = text
        timestamp = System.currentTimeMillis() / 1000.0
        // Only the first 50 characters are logged, and "..." is always appended.
        console.log("OsToolsShareVar: 设置分享文本: ${text.take(50)}...")
    }

    fun clear() {
        fileURL = ""
        sharedText = ""
        timestamp = 0.0
        console.log("OsToolsShareVar: 已清除所有分享内容")
    }
}
