// Stand-in for the Neshan SDK's map and screen coordinate types.
package org.neshan.common.model

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val northEast: LatLng, val southWest: LatLng)

/** A point on the view, in pixels from its top left corner. */
data class ScreenPos(val x: Float, val y: Float)

data class ScreenBounds(val min: ScreenPos, val max: ScreenPos)
