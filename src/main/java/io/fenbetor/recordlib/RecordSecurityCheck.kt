/*
 * Gates library use on a native package check: verify calls into the myrecord library, caches a
 * success in isVerified, and throws SecurityException on a failed check.
 */
package io.fenbetor.recordlib

import android.content.Context
import android.util.Log

object RecordSecurityCheck {
    private const val TAG = "RecordSecurityCheck"
    private var isVerified = false
    
    init {
        try {
            // A load failure is only logged, so the error surfaces when verify calls the native
            // method.
            System.loadLibrary("myrecord")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load myrecord: ${e.message}")
        }
    }
    
    private external fun nativeVerifyPackage(context: Context): Boolean
    
    fun verify(context: Context) {
        if (isVerified) return
        
        // A failed check leaves isVerified false, so the next verify runs the native check again.
        if (!nativeVerifyPackage(context)) {
            throw SecurityException("Unauthorized package: ${context.packageName}")
        }
        
        isVerified = true
        Log.d(TAG, "Package verified")
    }
    
    fun isVerified(): Boolean = isVerified
}
