// Stand-in for the CARTO SDK's bitmap conversions.
package com.carto.utils

import com.carto.graphics.Bitmap

object BitmapUtils {
    fun createBitmapFromAndroidBitmap(androidBitmap: android.graphics.Bitmap): Bitmap {
        val width = androidBitmap.width
        val height = androidBitmap.height
        val pixels = IntArray(width * height)
        androidBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return Bitmap(width, height, pixels)
    }
}
