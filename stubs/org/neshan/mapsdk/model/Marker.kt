// Stand-in for the Neshan SDK's map elements.
package org.neshan.mapsdk.model

import com.carto.styles.MarkerStyle
import com.carto.styles.PolygonStyle
import org.neshan.common.model.LatLng

/**
 * Plain data holders pairing map positions with their styles.
 */
class Marker(var latLng: LatLng, var style: MarkerStyle)

class Polygon(val latLngs: ArrayList<LatLng>, val style: PolygonStyle)
