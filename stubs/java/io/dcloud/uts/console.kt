// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.console), written from the callers.
package io.dcloud.uts

import android.util.Log

object console {
    private const val TAG = "console"

    fun log(vararg args: Any?) {
        Log.i(TAG, format(args))
    }

    fun warn(vararg args: Any?) {
        Log.w(TAG, format(args))
    }

    fun error(vararg args: Any?) {
        Log.e(TAG, format(args))
    }

    private fun format(args: Array<out Any?>): String = args.joinToString(" ") { show(it) }

    private fun show(a: Any?): String = when (a) {
        null -> "null"
        is String -> a
        is Number -> jsNumber(a)
        is Throwable -> a.stackTraceToString()
        is UTSJSONObject, is UTSObject, is Map<*, *>, is Collection<*> -> JSON.stringify(a)
        else -> a.toString()
    }
}
