// Stand-in for the Neshan SDK's map view. It draws nothing: it keeps its style, camera target,
// zoom, markers and polygons, maps screen points with a plain projection from the camera target
// and zoom (256 px span 360 degrees at zoom 0), reports taps to its click listener and each
// finished camera change to its camera listener.
package org.neshan.mapsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import org.neshan.common.model.LatLng
import org.neshan.common.model.LatLngBounds
import org.neshan.common.model.ScreenBounds
import org.neshan.common.model.ScreenPos
import org.neshan.mapsdk.model.Marker
import org.neshan.mapsdk.model.Polygon
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow

open class MapView(context: Context) : FrameLayout(context) {
    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnCameraMoveFinishedListener {
        fun onCameraMoveFinished(reason: Int)
    }

    class MapSettings {
        var minZoomLevel = 0f
            private set
        var maxZoomLevel = 22f
            private set

        fun setMinZoomLevel(zoom: Float) = apply { minZoomLevel = zoom }

        fun setMaxZoomLevel(zoom: Float) = apply { maxZoomLevel = zoom }

        // Gestures and on-map controls are not drawn here.
        fun setZoomGesturesEnabled(enabled: Boolean) = this

        fun setMapRotationEnabled(enabled: Boolean) = this

        fun setZoomControlsEnabled(enabled: Boolean) = this

        fun setMyLocationButtonEnabled(enabled: Boolean) = this
    }

    companion object {
        /** The reason given for camera changes that the app asked for. */
        const val REASON_API = 1
    }

    val settings = MapSettings()
    val markers = mutableListOf<Marker>()
    val polygons = mutableListOf<Polygon>()
    var zoom = 0f
        private set
    private var mapStyle = 0
    private var target = LatLng(0.0, 0.0)
    private var clickListener: OnMapClickListener? = null
    private var cameraListener: OnCameraMoveFinishedListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val cameraMoveFinished = Runnable { cameraListener?.onCameraMoveFinished(REASON_API) }
    private var downX = 0f
    private var downY = 0f

    fun setMapStyle(style: Int) {
        mapStyle = style
    }

    fun getMapStyle() = mapStyle

    // Map layers are not drawn here.
    fun setPoiEnabled(enabled: Boolean) {}

    fun setTrafficEnabled(enabled: Boolean) {}

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    fun setOnCameraMoveFinishedListener(listener: OnCameraMoveFinishedListener?) {
        cameraListener = listener
    }

    fun addMarker(marker: Marker) {
        markers.add(marker)
    }

    fun addPolygon(polygon: Polygon) {
        polygons.add(polygon)
    }

    fun removePolygon(polygon: Polygon) {
        polygons.remove(polygon)
    }

    fun getCameraTargetPosition() = target

    fun moveCamera(latLng: LatLng, duration: Float) {
        target = latLng
        cameraChanged(duration)
    }

    fun setZoom(zoom: Float, duration: Float) {
        this.zoom = zoom.coerceIn(settings.minZoomLevel, settings.maxZoomLevel)
        cameraChanged(duration)
    }

    /** Centres on [bounds] at the largest zoom that shows them whole inside [screenBounds]. */
    fun moveToCameraBounds(bounds: LatLngBounds, screenBounds: ScreenBounds, integerZoom: Boolean, duration: Float) {
        val ne = bounds.northEast
        val sw = bounds.southWest
        target = LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2)
        val widthPx = screenBounds.max.x - screenBounds.min.x
        val heightPx = screenBounds.max.y - screenBounds.min.y
        val scale = min(widthPx / abs(ne.longitude - sw.longitude), heightPx / abs(ne.latitude - sw.latitude)) * 360 / 256
        val fit = log2(scale).toFloat()
        if (!fit.isNaN()) zoom = (if (integerZoom) floor(fit) else fit).coerceIn(settings.minZoomLevel, settings.maxZoomLevel)
        cameraChanged(duration)
    }

    fun screenToWorld(pos: ScreenPos): LatLng {
        val degreesPerPx = 360.0 / (256.0 * 2.0.pow(zoom.toDouble()))
        return LatLng(
            target.latitude - (pos.y - height / 2.0) * degreesPerPx,
            target.longitude + (pos.x - width / 2.0) * degreesPerPx,
        )
    }

    /** A change within an earlier one's duration finishes with it, once, at the later end. */
    private fun cameraChanged(durationSec: Float) {
        handler.removeCallbacks(cameraMoveFinished)
        handler.postDelayed(cameraMoveFinished, (durationSec * 1000).toLong())
    }

    /** A tap is released before a long press and within the touch slop; the map under it is clicked. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val held = event.eventTime - event.downTime
                val moved = hypot(event.x - downX, event.y - downY)
                if (held < ViewConfiguration.getLongPressTimeout() && moved <= ViewConfiguration.get(context).scaledTouchSlop) {
                    clickListener?.onMapClick(screenToWorld(ScreenPos(event.x, event.y)))
                }
            }
        }
        // Every touch is consumed and a drag moves nothing here, whereas Neshan's map pans and
        // zooms under gestures.
        return true
    }
}
