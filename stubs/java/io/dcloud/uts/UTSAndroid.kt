// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.UTSAndroid), written from the callers.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var hostContext: Context? = null
    private var hostActivity: Activity? = null
    private val resumeListeners = mutableListOf<() -> Unit>()
    private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    @JvmStatic
    fun getAppContext(): Context? = hostContext ?: hostActivity?.applicationContext

    @JvmStatic
    fun getUniActivity(): Activity? = hostActivity

    @get:JvmName("getUniActivityProp")
    val uniActivity: Activity?
        get() = hostActivity

    @JvmStatic
    fun onAppActivityResume(callback: () -> Unit) {
        resumeListeners.add(callback)
    }

    @JvmStatic
    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(callback)
    }

    @JvmStatic
    fun `typeof`(value: Any?): String = when (value) {
        null -> "undefined"
        is CharSequence, is Char -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    // Host side (the runner): hand over the app context and the uni activity, replay its lifecycle.
    @JvmStatic
    fun setAppContext(context: Context?) {
        hostContext = context
    }

    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        hostActivity = activity
    }

    @JvmStatic
    fun dispatchResume() {
        for (l in resumeListeners.toList()) l()
    }

    @JvmStatic
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (l in resultListeners.toList()) l(requestCode, resultCode, data)
    }
}
