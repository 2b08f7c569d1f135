// Stand-in for the CARTO SDK's graphics types.
package com.carto.graphics

/** A colour as 0xAARRGGBB. */
class Color(val argb: Int)

/** Pixels as 0xAARRGGBB, row by row. */
class Bitmap(val width: Int, val height: Int, val pixels: IntArray)
