/*
 * Turns failures into a sealed family of unchecked exceptions, each prefixing its message with a
 * fixed label, and maps integer status codes from native code to them through fromNative.
 */
package io.fenbetor.sdblib

sealed class SBDError(message: String) : RuntimeException(message) {
    class FileNotFound(msg: String) : SBDError("File not found: $msg")
    class InvalidModelFormat(msg: String) : SBDError("Invalid model format: $msg")
    class ProcessingFailed(msg: String) : SBDError("Processing failed: $msg")
    class InvalidInput(msg: String) : SBDError("Invalid input: $msg")
    object PackageMismatch : SBDError("Package not on the whitelist")
    object ModelNotLoaded : SBDError("Model not loaded")

    companion object {
        const val CODE_NONE = 0
        const val CODE_FILE_NOT_FOUND = 1
        const val CODE_INVALID_MODEL_FORMAT = 2
        const val CODE_PROCESSING_FAILED = 3
        const val CODE_INVALID_INPUT = 4
        const val CODE_PACKAGE_MISMATCH = 5

        /**
         * An empty message becomes "unknown error". PackageMismatch drops the message, and any
         * code without its own branch, CODE_NONE included, yields ProcessingFailed, so
         * fromNative(9, "") gives "Processing failed: unknown error".
         */
        internal fun fromNative(code: Int, message: String): SBDError {
            val msg = if (message.isEmpty()) "unknown error" else message
            return when (code) {
                CODE_PACKAGE_MISMATCH -> PackageMismatch
                CODE_FILE_NOT_FOUND -> FileNotFound(msg)
                CODE_INVALID_MODEL_FORMAT -> InvalidModelFormat(msg)
                CODE_INVALID_INPUT -> InvalidInput(msg)
                CODE_PROCESSING_FAILED -> ProcessingFailed(msg)
                else -> ProcessingFailed(msg)
            }
        }
    }
}
