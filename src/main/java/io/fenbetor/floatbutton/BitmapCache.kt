/*
 * Single-slot Bitmap holder: saving overwrites without recycling, and clear recycles then forgets
 * it.
 */
package io.fenbetor.floatbutton

import android.graphics.Bitmap

object BitmapCache {
    private var cachedBitmap: Bitmap? = null

    fun saveBitmap(bitmap: Bitmap) {
        cachedBitmap = bitmap
    }

    fun getBitmap(): Bitmap? = cachedBitmap

    fun clear() {
        cachedBitmap?.recycle()
        cachedBitmap = null
    }
}
