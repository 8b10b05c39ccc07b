/*
 * Wraps a native sentence splitter behind a handle created with the object and destroyed once by
 * close. A model is loaded from files or from assets copied into app storage. It is either a
 * single .msbd1 file or a .msbd file with an optional .json. split needs a successful load and
 * turns native failures into SBDError.
 */
package io.fenbetor.sdblib

import android.content.Context
import java.io.File
import java.io.IOException

class SentenceBoundaryDetector(private val context: Context) : AutoCloseable {
    init {
        System.loadLibrary("sdblib")
    }

    /**
     * Zeroed by close so that repeated close or finalize skips nativeDestroy.
     */
    private var nativeHandle: Long = nativeCreate()

    val isLoaded: Boolean
        get() = nativeIsLoaded(nativeHandle)

    val errorMessage: String
        get() = nativeErrorMessage(nativeHandle)

    val errorCode: Int
        get() = nativeErrorCode(nativeHandle)

    @Throws(SBDError::class)
    fun loadFromFile(msbdPath: String, jsonPath: String? = null) {
        // A missing JSON path is passed to the native loader as an empty string.
        if (!nativeLoadFromPath(
                nativeHandle, msbdPath, jsonPath ?: "", context.applicationContext,
            )
        ) {
            throw SBDError.fromNative(errorCode, errorMessage)
        }
    }

    @Deprecated("renamed", ReplaceWith("loadFromFile(msbdPath, jsonPath)"))
    @Throws(SBDError::class)
    fun loadFromPath(msbdPath: String, jsonPath: String? = null) = loadFromFile(msbdPath, jsonPath)

    @Throws(SBDError::class, IOException::class)
    fun loadFromAsset(resource: String) {
        // For resource "en", en.msbd1 is tried first and loaded alone. Otherwise en.msbd is
        // required and en.json is added only if it exists. If neither model asset exists, the
        // error names both candidates.
        val msbd1 = "$resource.msbd1"
        if (assetExists(msbd1)) {
            loadFromFile(copyAssetToFiles(msbd1))
            return
        }
        val msbdName = "$resource.msbd"
        val jsonName = "$resource.json"
        if (!assetExists(msbdName)) {
            throw SBDError.FileNotFound("$resource.msbd1 / $resource.msbd")
        }
        loadFromFile(
            copyAssetToFiles(msbdName),
            if (assetExists(jsonName)) copyAssetToFiles(jsonName) else null,
        )
    }

    @Throws(SBDError::class)
    fun split(text: String): List<String> {
        if (!isLoaded) {
            // This throws, whereas LanguageDetector.detect returns null when nothing is loaded.
            throw SBDError.ModelNotLoaded
        }
        // A null array from the native side means failure, and the error code and message are read
        // after that call.
        return nativeSentences(nativeHandle, text)?.toList()
            ?: throw SBDError.fromNative(errorCode, errorMessage)
    }

    override fun close() {
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0L
        }
    }

    protected fun finalize() {
        close()
    }

    private fun assetExists(name: String): Boolean = try {
        // Any IOException while opening, not only a missing file, makes this report false.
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
        // A non-empty file left from an earlier copy is reused as is, so assets are only copied
        // when absent or empty.
        if (!target.exists() || target.length() == 0L) {
            context.assets.open(name).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return target.absolutePath
    }

    private external fun nativeCreate(): Long

    private external fun nativeLoadFromPath(
        handle: Long,
        msbdPath: String,
        jsonPath: String,
        context: Context,
    ): Boolean

    private external fun nativeIsLoaded(handle: Long): Boolean

    private external fun nativeSentences(handle: Long, text: String): Array<String>?

    private external fun nativeErrorMessage(handle: Long): String

    private external fun nativeErrorCode(handle: Long): Int

    private external fun nativeDestroy(handle: Long)
}
