/*
 * Declares two JNI functions, each taking an Android Context, whose bodies live in native code.
 */
package io.fenbetor.sdblib

import android.content.Context

object SBDLibraryNative {
    @JvmStatic external fun nativeCheckPackage(context: Context): Boolean

    @JvmStatic external fun nativeAuthDigest(context: Context): String
}
