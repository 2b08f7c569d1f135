// Stand-in for the CARTO SDK's styles and their builders: plain values, as nothing is drawn.
package com.carto.styles

import com.carto.graphics.Bitmap
import com.carto.graphics.Color

class MarkerStyle(val size: Float, val bitmap: Bitmap?)

class MarkerStyleBuilder {
    var size = 20f
    private var bitmap: Bitmap? = null

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    fun buildStyle() = MarkerStyle(size, bitmap)
}

class LineStyle(val width: Float, val color: Color)

class LineStyleBuilder {
    var width = 1f
    var color = Color(0xFF000000.toInt())

    fun buildStyle() = LineStyle(width, color)
}

class PolygonStyle(val color: Color, val lineStyle: LineStyle?)

class PolygonStyleBuilder {
    var color = Color(0xFF000000.toInt())
    var lineStyle: LineStyle? = null

    fun buildStyle() = PolygonStyle(color, lineStyle)
}
