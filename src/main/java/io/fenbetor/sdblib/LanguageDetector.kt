/*
 * Wraps a native language detector behind a handle created with the object and released by close.
 * The model bundle is loaded either from a file path or from an asset, which is first copied into
 * app storage so the native side can open it by path. detect and detectMultiple return null or an
 * empty list until a load has succeeded. Load failures become SBDError values built from the
 * native error code and message.
 */
package io.fenbetor.sdblib

import android.content.Context
import java.io.File
import java.io.IOException

class LanguageDetector(private val context: Context) : AutoCloseable {
    init {
        System.loadLibrary("sdblib")
    }

    /**
     * Set once at construction and reset to 0 by close, which is how close tells whether it has
     * already run.
     */
    private var nativeHandle: Long = nativeCreate()

    val isLoaded: Boolean
        get() = nativeIsLoaded(nativeHandle)

    val errorMessage: String
        get() = nativeErrorMessage(nativeHandle)

    val errorCode: Int
        get() = nativeErrorCode(nativeHandle)

    @Throws(SBDError::class)
    fun loadFromFile(bundlePath: String) {
        if (!nativeLoadFromPath(nativeHandle, bundlePath, context.applicationContext)) {
            // The code and message are read from the native side right after the failed load, so
            // they describe that failure.
            throw SBDError.fromNative(errorCode, errorMessage)
        }
    }

    @Deprecated("renamed", ReplaceWith("loadFromFile(bundlePath)"))
    @Throws(SBDError::class)
    fun loadFromPath(bundlePath: String) = loadFromFile(bundlePath)

    @Throws(SBDError::class, IOException::class)
    fun loadFromAsset(resource: String) {
        // For example, "en" becomes the asset "en.bundle", which is copied to
        // filesDir/sbd_models/en.bundle and then loaded by that absolute path.
        val name = "$resource.bundle"
        if (!assetExists(name)) {
            throw SBDError.FileNotFound(name)
        }
        loadFromFile(copyAssetToFiles(name))
    }

    fun setAllowedLanguages(codes: List<String>?) =
        nativeSetAllowedLanguages(nativeHandle, codes?.toTypedArray())

    fun preloadAll() = nativePreloadAll(nativeHandle)

    fun detect(text: String): String? {
        if (!isLoaded) {
            return null
        }
        return nativeDetect(nativeHandle, text)
    }

    fun detectMultiple(text: String): List<Segment> {
        if (!isLoaded) {
            return emptyList()
        }
        // Native side returns a flat array of (language, start, end) triples.
        val triples = nativeDetectMultiple(nativeHandle, text) ?: return emptyList()
        val segments = ArrayList<Segment>(triples.size / 3)
        var i = 0
        // A trailing partial triple is dropped: with 7 entries only indices 0 to 5 form segments.
        // A triple ("en", "0", "5") becomes Segment("en", 0..<5), with the end exclusive.
        while (i + 3 <= triples.size) {
            segments.add(Segment(triples[i], triples[i + 1].toInt()..<triples[i + 2].toInt()))
            i += 3
        }
        return segments
    }

    override fun close() {
        // Because the handle is zeroed, a second close, or finalize after an explicit close, does
        // nothing.
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0L
        }
    }

    protected fun finalize() {
        close()
    }

    private fun assetExists(name: String): Boolean = try {
        // Opening and closing the stream is the whole existence check; any IOException counts as
        // missing.
        context.assets.open(name).use { }
        true
    } catch (e: IOException) {
        false
    }

    @Throws(IOException::class)
    private fun copyAssetToFiles(name: String): String {
        val root = File(context.applicationContext.filesDir, "sbd_models")
        root.mkdirs()
        val target = File(root, name)
        target.parentFile?.mkdirs()
        // An existing non-empty copy is reused without comparing contents; only a missing or
        // zero-length file is copied again from assets.
        if (!target.exists() || target.length() == 0L) {
            context.assets.open(name).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return target.absolutePath
    }

    data class Segment(val language: String, val byteRange: IntRange)

    private external fun nativeCreate(): Long

    private external fun nativeSetAllowedLanguages(handle: Long, codes: Array<String>?)

    private external fun nativePreloadAll(handle: Long)

    private external fun nativeLoadFromPath(
        handle: Long,
        bundlePath: String,
        context: Context,
    ): Boolean

    private external fun nativeIsLoaded(handle: Long): Boolean

    private external fun nativeDetect(handle: Long, text: String): String?

    private external fun nativeDetectMultiple(handle: Long, text: String): Array<String>?

    private external fun nativeErrorMessage(handle: Long): String

    private external fun nativeErrorCode(handle: Long): Int

    private external fun nativeDestroy(handle: Long)
}
