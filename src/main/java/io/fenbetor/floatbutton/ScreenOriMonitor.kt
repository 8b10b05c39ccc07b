package io.fenbetor.floatbutton

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration

/**
 * 屏幕方向监听：通过 registerComponentCallbacks 在方向变化时回调
 * （1 竖屏 / 2 横屏，与 Configuration.orientation 一致）
 */
class ScreenOriMonitor(config: Configuration) {

    interface OnScreenOrientationCallback {
        fun onScreenOrientationChange(newOrientation: Int)
    }

    private var orientation: Int = config.orientation
    private var componentCallbacks: ComponentCallbacks? = null

    fun registerCallback(context: Context, callback: OnScreenOrientationCallback) {
        unregisterCallback(context)
        val cb = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                if (newConfig.orientation != orientation) {
                    orientation = newConfig.orientation
                    callback.onScreenOrientationChange(orientation)
                }
            }

            override fun onLowMemory() {}
        }
        componentCallbacks = cb
        context.registerComponentCallbacks(cb)
    }

    fun unregisterCallback(context: Context) {
        componentCallbacks?.let { context.unregisterComponentCallbacks(it) }
        componentCallbacks = null
    }
}
