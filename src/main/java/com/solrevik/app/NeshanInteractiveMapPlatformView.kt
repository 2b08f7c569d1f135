/*
 * Hosts a Neshan map inside a Flutter platform view and links it to Dart through a per-view method
 * channel. Dart calls move the camera, place the single selection marker and draw allowed-area
 * polygons, and the map reports taps and camera-idle events back. Taps arrive either from the SDK
 * click listener or from a raw-touch fallback. The fallback is delayed so that a native click can
 * cancel it, and emitTapToFlutter drops near-duplicates from the two paths. Many SDK calls go
 * through reflection with ordered fallbacks, and each failure is swallowed so that the next
 * variant can be tried.
 */
package com.solrevik.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.carto.graphics.Color
import com.carto.styles.LineStyleBuilder
import com.carto.styles.MarkerStyle
import com.carto.styles.MarkerStyleBuilder
import com.carto.styles.PolygonStyle
import com.carto.styles.PolygonStyleBuilder
import com.carto.utils.BitmapUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.neshan.common.model.LatLng
import org.neshan.mapsdk.MapView
import org.neshan.mapsdk.model.Marker
import org.neshan.mapsdk.model.Polygon

/**
 * Holds mutable touch, tap and marker state that is read and written on the main thread, from
 * touch dispatch, the main handler and runOnUiThreadSafe.
 */
internal class NeshanInteractiveMapPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<*, *>?,
) : PlatformView, MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "OrmazdNeshanMap"
    }

    // Detect taps from raw touch stream as a resilient fallback when map callbacks are silent.
    private val mapView = object : MapView(context) {
        // Runs before the map handles the event, so every touch also reaches the tap fallback, and
        // the SDK still gets the event unchanged.
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            this@NeshanInteractiveMapPlatformView.handleRawTouchForTapFallback(ev)
            return super.dispatchTouchEvent(ev)
        }
    }
    /**
     * Each platform view has its own channel, so the Dart side must build the same name from the
     * same viewId to reach this instance.
     */
    private val channel = MethodChannel(messenger, "ormazd/neshan_map_$viewId")
    /**
     * Used to defer the fallback tap, the logo-hiding passes and all outgoing channel calls onto
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The one marker that every move and tap reuses, created lazily by the first upsertMarker
     * call.
     */
    private var selectedMarker: Marker? = null
    /**
     * lastTapSentAtMs, lastTapLat and lastTapLng change only when a tap is actually sent, so
     * suppressed duplicates do not extend the 300 ms window.
     */
    private var lastTapSentAtMs: Long = 0L
    private var lastTapLat: Double? = null
    private var lastTapLng: Double? = null
    /**
     * Position and time of the last ACTION_DOWN, compared on ACTION_UP to decide whether the
     * gesture was a tap.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f
    private var downAtMs: Long = 0
    /**
     * The fallback tap that is waiting to run. It is kept so that a native click or a newer tap
     * can cancel it.
     */
    private var pendingFallbackTap: Runnable? = null
    /**
     * Tracks the polygons this view added, so that the next setAllowedPolygons call can remove
     * exactly those before drawing again.
     */
    private val renderedPolygons: MutableList<Polygon> = mutableListOf()
    /**
     * Built once, on the first upsertMarker call during init, and then shared by the marker for
     * every later update.
     */
    private val markerStyle: MarkerStyle by lazy {
        val builder = MarkerStyleBuilder()
        builder.size = 54f
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(createSelectedMarkerBitmap()))
        builder.buildStyle()
    }
    /**
     * One style shared by every allowed-area polygon: a filled interior with a 2.2-wide border
     * line.
     */
    private val allowedAreaStyle: PolygonStyle by lazy {
        val borderLine = LineStyleBuilder().apply {
            width = 2.2f
            color = Color(0xFF1976D2.toInt())
        }
        PolygonStyleBuilder().apply {
            color = Color(0x141976D2)
            lineStyle = borderLine.buildStyle()
        }.buildStyle()
    }

    /**
     * The handler is attached before any camera work, so a Dart call cannot arrive while no
     * handler is set.
     */
    init {
        channel.setMethodCallHandler(this)
        Log.i(TAG, "Channel attached for viewId=$viewId")

        // A missing or unknown style falls through resolveStyle to its default id.
        val style = creationParams?.get("style")?.toString()
        mapView.setMapStyle(resolveStyle(style))
        mapView.setPoiEnabled(true)
        mapView.setTrafficEnabled(false)

        // Zoom is limited to the range 5 to 18.5. The built-in zoom and location buttons are off,
        // so the camera is driven from Dart and by gestures.
        mapView.settings
            .setZoomGesturesEnabled(true)
            .setMapRotationEnabled(true)
            .setZoomControlsEnabled(false)
            .setMyLocationButtonEnabled(false)
            .setMinZoomLevel(5f)
            .setMaxZoomLevel(18.5f)
        // Runs before the first camera move, and it also schedules later view-tree passes on the
        // main handler.
        tryDisableNeshanLogo()

        // Any Number is accepted, so an integer 35 from Dart becomes 35.0. If the values are
        // missing or not numbers, the defaults 35.6892 and 51.3890 at zoom 12 are used.
        val lat = creationParams?.get("initialLat") as? Number ?: 35.6892
        val lng = creationParams?.get("initialLng") as? Number ?: 51.3890
        val zoom = (creationParams?.get("initialZoom") as? Number)?.toFloat() ?: 12f
        // The initial camera target also receives the marker, so a selection is visible before the
        // user taps.
        moveCameraInstant(LatLng(lat.toDouble(), lng.toDouble()), zoom)
        upsertMarker(lat.toDouble(), lng.toDouble())

        // The native click wins: it cancels a fallback that has not fired yet, so one tap is not
        // handled twice.
        mapView.setOnMapClickListener { latLng ->
            val pending = pendingFallbackTap
            if (pending != null) {
                mainHandler.removeCallbacks(pending)
            }
            pendingFallbackTap = null

            Log.i(TAG, "Native tap lat=${latLng.latitude}, lng=${latLng.longitude}")
            // Keep marker at tapped point (no snapping/reverse lookup).
            upsertMarker(latLng.latitude, latLng.longitude)
            emitTapToFlutter(latLng.latitude, latLng.longitude, "mapClick")
        }

        // The reason code from the SDK is passed to Dart unchanged.
        mapView.setOnCameraMoveFinishedListener { reason ->
            emitCameraIdleToFlutter(reason)
        }
    }

    /**
     * Draws the pin on an 84 by 100 canvas. The tip is at (42, 88) and the head is an arc in the
     * box from x 24 to 60 and y 16 to 52. The white dot and its core sit at y 34, the centre of
     * that box ((16 + 52) / 2), so they are concentric with the head.
     */
    private fun createSelectedMarkerBitmap(): Bitmap {
        val size = 84
        val center = size / 2f
        val bitmap = Bitmap.createBitmap(size, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val pinTop = 16f
        val pinBottom = 88f
        val pinPath = Path().apply {
            moveTo(center, pinBottom)
            lineTo(center - 11f, 50f)
            // Starts the arc at 150° and sweeps 240°, joining the two straight sides that lead
            // down to the tip.
            arcTo(center - 18f, pinTop, center + 18f, 52f, 150f, 240f, false)
            lineTo(center, pinBottom)
            close()
        }
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb(70, 0, 0, 0)
            style = Paint.Style.FILL
        }
        // The shadow is drawn first so that the pin covers its upper half.
        canvas.drawCircle(center, pinBottom + 3f, 10f, shadowPaint)

        val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#0B79D5")
            style = Paint.Style.FILL
        }
        canvas.drawPath(pinPath, pinPaint)

        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(center, 34f, 8f, dotPaint)
        val dotCore = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#0B79D5")
            style = Paint.Style.FILL
        }
        canvas.drawCircle(center, 34f, 3f, dotCore)

        return bitmap
    }

    override fun getView(): View = mapView

    /**
     * Decides from the raw touch stream whether a gesture was a tap and, if so, schedules a
     * delayed tap. A native click within the delay cancels it.
     */
    private fun handleRawTouchForTapFallback(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                downAtMs = ev.eventTime
            }

            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                // Both conditions must hold. With dx 12 and dy 15 the squared distance is 369,
                // which is within 400 and counts as a tap. With dx 15 and dy 15 it is 450, so the
                // gesture is ignored as a drag.
                val isQuickTap = (ev.eventTime - downAtMs) <= 600L
                val moveDistanceSq = (dx * dx) + (dy * dy)
                if (!isQuickTap || moveDistanceSq > (20f * 20f)) return

                // Only the newest quick tap stays pending, and an older one is cancelled.
                pendingFallbackTap?.let { mainHandler.removeCallbacks(it) }
                // The coordinates are copied now because the MotionEvent may be recycled before
                // the runnable runs.
                val x = ev.x.toDouble()
                val y = ev.y.toDouble()
                val runnable = Runnable {
                    val latLng = resolveLatLngFromTouch(x, y)
                    if (latLng != null) {
                        // Keep map untouched: center remains under user control.
                        upsertMarker(latLng.latitude, latLng.longitude)
                        emitTapToFlutter(latLng.latitude, latLng.longitude, "rawDispatchFallback")
                    } else {
                        Log.w(TAG, "rawDispatchFallback failed: unable to map screen point")
                    }
                }
                pendingFallbackTap = runnable
                // The 120 ms delay gives the SDK click listener time to fire and remove this
                // runnable.
                mainHandler.postDelayed(runnable, 120L)
            }
        }
    }

    /**
     * Calls, on both the map view and its settings object, every single-boolean setter whose name
     * appears in the list, passing false. Names that are not present are skipped silently.
     */
    private fun tryDisableNeshanLogo() {
        val settingsObj = runCatching { mapView.settings }.getOrNull()
        val targets = listOfNotNull(
            mapView,
            settingsObj,
        )
        val methodNames = listOf(
            "setLogoEnabled",
            "setNeshanLogoEnabled",
            "setLogoVisible",
            "setLogoVisibility",
            "setAttributionEnabled",
            "setAttributionsEnabled",
            "setWatermarkEnabled",
            "showLogo",
            "showNeshanLogo",
            "setShowLogo",
            "setShowNeshanLogo",
            "enableLogo",
            "enableNeshanLogo",
        )

        targets.forEach { target ->
            methodNames.forEach { name ->
                runCatching {
                    // A method matches only by name and by one parameter that is either a
                    // primitive or a boxed boolean.
                    val method = target.javaClass.methods.firstOrNull { m ->
                        m.name == name &&
                            m.parameterTypes.size == 1 &&
                            (
                                m.parameterTypes[0] == java.lang.Boolean.TYPE ||
                                    m.parameterTypes[0] == java.lang.Boolean::class.java
                                )
                    }
                    if (method != null) {
                        method.invoke(target, false)
                        Log.i(TAG, "Disabled Neshan branding via ${target.javaClass.simpleName}.$name")
                    }
                }
            }
        }

        // The same view-tree pass runs immediately, at 600 ms and at 1500 ms, so that child views
        // attached after the earlier passes are also reached.
        mainHandler.post { hideLogoViewsRecursively(mapView) }
        mainHandler.postDelayed({ hideLogoViewsRecursively(mapView) }, 600L)
        mainHandler.postDelayed({ hideLogoViewsRecursively(mapView) }, 1500L)
    }

    /**
     * Walks the view tree depth first and sets to GONE any child whose resource entry name or tag
     * contains "logo", "attribution" or "watermark", ignoring case.
     */
    private fun hideLogoViewsRecursively(root: View) {
        try {
            if (root !is ViewGroup) return
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                // Views without an id, or whose id has no resource entry, produce null here rather
                // than throwing.
                val idName = runCatching {
                    if (child.id != View.NO_ID) root.context.resources.getResourceEntryName(child.id) else null
                }.getOrNull()
                val tagName = child.tag?.toString()

                val idHasKeyword = idName?.lowercase()?.let {
                    it.contains("logo") || it.contains("attribution") || it.contains("watermark")
                } == true
                val tagHasKeyword = tagName?.lowercase()?.let {
                    it.contains("logo") || it.contains("attribution") || it.contains("watermark")
                } == true

                if (idHasKeyword || tagHasKeyword) {
                    child.visibility = View.GONE
                    Log.i(TAG, "Neshan logo view hidden (id=$idName, tag=$tagName)")
                    // The subtree of a hidden child is not visited.
                    continue
                }

                // Only children that were not hidden are searched further.
                hideLogoViewsRecursively(child)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "hideLogoViewsRecursively failed", t)
        }
    }

    // Map style ids passed to MapView.setMapStyle.
    private fun resolveStyle(style: String?): Int {
        // Matching trims and ignores case, so " Dark " maps to 2. Null and any other text give 3.
        return when (style?.trim()?.lowercase()) {
            "standardnight", "dark", "night" -> 2
            "neshan" -> 1
            else -> 3
        }
    }

    /**
     * Only the channel handler is detached. Runnables already posted on mainHandler still run.
     */
    override fun dispose() {
        channel.setMethodCallHandler(null)
    }

    /**
     * Validates the arguments on the calling thread and reports errors at once. Map work runs on
     * the main thread, and result.success is called only after that work is done.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "moveCamera" -> {
                val lat = call.argument<Double>("lat")
                val lng = call.argument<Double>("lng")
                val zoom = call.argument<Double>("zoom")
                if (lat == null || lng == null) {
                    result.error("invalid_args", "lat/lng is required", null)
                    return
                }
                // If zoom is missing, the current zoom is kept.
                val targetZoom = (zoom ?: mapView.zoom.toDouble()).toFloat()
                runOnUiThreadSafe {
                    moveCameraInstant(LatLng(lat, lng), targetZoom)
                    // moveCamera and jumpCameraInstant also move the selection marker to the
                    // target. moveCameraAnimated and fitCameraBounds do not.
                    upsertMarker(lat, lng)
                    result.success(null)
                }
            }

            "jumpCameraInstant" -> {
                val lat = call.argument<Double>("lat")
                val lng = call.argument<Double>("lng")
                val zoom = call.argument<Double>("zoom")
                if (lat == null || lng == null) {
                    result.error("invalid_args", "lat/lng is required", null)
                    return
                }
                val targetZoom = (zoom ?: mapView.zoom.toDouble()).toFloat()
                runOnUiThreadSafe {
                    jumpCameraInstantNoAnimation(LatLng(lat, lng), targetZoom)
                    upsertMarker(lat, lng)
                    result.success(null)
                }
            }

            "setSelectedPoint" -> {
                val lat = call.argument<Double>("lat")
                val lng = call.argument<Double>("lng")
                if (lat == null || lng == null) {
                    result.error("invalid_args", "lat/lng is required", null)
                    return
                }
                runOnUiThreadSafe {
                    // Exact mode: no follow-center camera jump.
                    upsertMarker(lat, lng)
                    result.success(null)
                }
            }

            "setAllowedPolygons" -> {
                // The whole argument is the polygon list: a list of rings, where each ring is a
                // list of maps with "lat" and "lng" entries.
                val polygons = call.arguments as? List<*>
                if (polygons == null) {
                    result.error("invalid_args", "polygons list is required", null)
                    return
                }
                runOnUiThreadSafe {
                    renderAllowedPolygons(polygons)
                    result.success(null)
                }
            }

            "getServiceApiKey" -> {
                // Answered directly from the build configuration without switching threads.
                result.success(BuildConfig.NESHAN_SERVICE_API_KEY)
            }

            "fitCameraBounds" -> {
                val minLat = call.argument<Double>("minLat")
                val minLng = call.argument<Double>("minLng")
                val maxLat = call.argument<Double>("maxLat")
                val maxLng = call.argument<Double>("maxLng")
                // The duration defaults to 0.45 seconds when it is absent.
                val duration = call.argument<Double>("durationSec")?.toFloat() ?: 0.45f

                if (minLat == null || minLng == null || maxLat == null || maxLng == null) {
                    result.error("invalid_args", "min/max lat/lng are required", null)
                    return
                }

                runOnUiThreadSafe {
                    // If the bounds API cannot be used, the camera centres on the box midpoint.
                    // For example, lat 35.6 to 35.8 and lng 51.2 to 51.6 give (35.7, 51.4), and
                    // the zoom is left unchanged.
                    val bounded = moveToCameraBoundsReflective(minLat, minLng, maxLat, maxLng, duration)
                    if (!bounded) {
                        // Fallback: center-only camera move if SDK bounds API is unavailable.
                        moveCameraAnimated(
                            LatLng((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0),
                            duration,
                            zoom = null,
                        )
                    }
                    result.success(null)
                }
            }

            "moveCameraAnimated" -> {
                val lat = call.argument<Double>("lat")
                val lng = call.argument<Double>("lng")
                val duration = call.argument<Double>("durationSec")?.toFloat() ?: 0.45f
                // When zoom is supplied, moveCameraAnimated ignores the duration and moves the
                // camera instantly.
                val zoom = call.argument<Double>("zoom")?.toFloat()
                if (lat == null || lng == null) {
                    result.error("invalid_args", "lat/lng is required", null)
                    return
                }
                runOnUiThreadSafe {
                    moveCameraAnimated(LatLng(lat, lng), duration, zoom)
                    result.success(null)
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Keeps a single marker. The first call adds it to the map, and later calls only move it and
     * reapply the shared style.
     */
    private fun upsertMarker(lat: Double, lng: Double) {
        val latLng = LatLng(lat, lng)
        val existing = selectedMarker
        if (existing == null) {
            selectedMarker = Marker(latLng, markerStyle).also {
                mapView.addMarker(it)
            }
        } else {
            existing.latLng = latLng
            existing.style = markerStyle
        }
    }

    /**
     * Runs the block inline on the main thread and posts it otherwise, so callers can reply from
     * inside the block either way.
     */
    private fun runOnUiThreadSafe(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Tries moveCamera(latLng, zoom, 0f) first. If that signature is absent, it moves with the
     * two-argument and then the one-argument overload. In those cases movedWithZoom is false, so
     * the zoom is applied separately.
     */
    private fun moveCameraInstant(target: LatLng, zoom: Float) {
        // Tries the available moveCamera overloads via reflection.
        val movedWithZoom = runCatching {
            val m = mapView.javaClass.getMethod(
                "moveCamera",
                LatLng::class.java,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
            )
            m.invoke(mapView, target, zoom, 0f)
            true
        }.getOrElse {
            runCatching {
                val m = mapView.javaClass.getMethod(
                    "moveCamera",
                    LatLng::class.java,
                    Float::class.javaPrimitiveType,
                )
                m.invoke(mapView, target, 0f)
            }.onFailure {
                runCatching {
                    val m = mapView.javaClass.getMethod("moveCamera", LatLng::class.java)
                    m.invoke(mapView, target)
                }
            }
            // This is false even when a fallback overload succeeded, because none of the fallbacks
            // sets the zoom.
            false
        }

        if (!movedWithZoom) {
            setZoomInstant(zoom)
        }
    }

    /**
     * Four strategies are tried in order, and the first that does not throw ends the method.
     * Because setZoomInstant swallows its own failures, only the missing setCameraTargetPosition
     * method can make the first strategy fail.
     */
    private fun jumpCameraInstantNoAnimation(target: LatLng, zoom: Float) {
        // Prefer direct target set to avoid any camera animation path.
        val setTargetOnly = runCatching {
            val m = mapView.javaClass.getMethod("setCameraTargetPosition", LatLng::class.java)
            m.invoke(mapView, target)
            setZoomInstant(zoom)
            true
        }.getOrElse { false }

        if (setTargetOnly) {
            Log.i(TAG, "jumpCameraInstant: setCameraTargetPosition + setZoomInstant")
            return
        }

        // Fallback 1: zero-duration moveCamera(pos, zoom, 0f)
        val movedWithZero = runCatching {
            val m3 = mapView.javaClass.getMethod(
                "moveCamera",
                LatLng::class.java,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
            )
            m3.invoke(mapView, target, zoom, 0f)
            Log.i(TAG, "jumpCameraInstant: moveCamera(latLng, zoom, 0f)")
            true
        }.getOrElse { false }
        if (movedWithZero) return

        // Fallback 2: moveCamera(pos, 0f) + explicit setZoom
        val movedPosOnly = runCatching {
            val m2 = mapView.javaClass.getMethod(
                "moveCamera",
                LatLng::class.java,
                Float::class.javaPrimitiveType,
            )
            m2.invoke(mapView, target, 0f)
            setZoomInstant(zoom)
            Log.i(TAG, "jumpCameraInstant: moveCamera(latLng, 0f) + setZoomInstant")
            true
        }.getOrElse { false }
        if (movedPosOnly) return

        // Final fallback
        moveCameraInstant(target, zoom)
        // moveCameraInstant retries the same moveCamera overloads and adds the one-argument form.
        Log.w(TAG, "jumpCameraInstant: fell back to moveCameraInstant")
    }

    /**
     * Prefers setZoom(zoom, 0f) with zero duration and falls back to setZoom(zoom). If neither
     * exists, the zoom stays as it is.
     */
    private fun setZoomInstant(zoom: Float) {
        runCatching {
            val setZoom = mapView.javaClass.getMethod("setZoom", Float::class.javaPrimitiveType, Float::class.javaPrimitiveType)
            setZoom.invoke(mapView, zoom, 0f)
        }.getOrElse {
            runCatching {
                val setZoom = mapView.javaClass.getMethod("setZoom", Float::class.javaPrimitiveType)
                setZoom.invoke(mapView, zoom)
            }
        }
    }

    /**
     * The animated path is used only when zoom is null. It calls moveCamera(latLng, durationSec),
     * which keeps the current zoom.
     */
    private fun moveCameraAnimated(target: LatLng, durationSec: Float, zoom: Float?) {
        // With an explicit zoom the camera is moved instantly.
        if (zoom != null) {
            moveCameraInstant(target, zoom)
            return
        }
        runCatching {
            val m = mapView.javaClass.getMethod(
                "moveCamera",
                LatLng::class.java,
                Float::class.javaPrimitiveType,
            )
            m.invoke(mapView, target, durationSec)
            // This return leaves moveCameraAnimated itself, because the runCatching lambda is
            // inline. The instant fallback below is reached only when reflection throws.
            return
        }

        // Final safe fallback (instant)
        moveCameraInstant(target, mapView.zoom)
    }

    /**
     * Builds the bounds and screen-area objects by reflection and calls moveToCameraBounds. It
     * returns false when any class, constructor or method is missing or throws.
     */
    private fun moveToCameraBoundsReflective(
        minLat: Double,
        minLng: Double,
        maxLat: Double,
        maxLng: Double,
        durationSec: Float,
    ): Boolean {
        return runCatching {
            val latLngClass = Class.forName("org.neshan.common.model.LatLng")
            val latLngCtor = latLngClass.getConstructor(Double::class.javaPrimitiveType, Double::class.javaPrimitiveType)

            // The bounds are constructed with the north-east corner first and the south-west
            // corner second.
            val northEast = latLngCtor.newInstance(maxLat, maxLng)
            val southWest = latLngCtor.newInstance(minLat, minLng)
            val latLngBounds = Class.forName("org.neshan.common.model.LatLngBounds")
                .getConstructor(latLngClass, latLngClass)
                .newInstance(northEast, southWest)

            val screenPosClass = Class.forName("org.neshan.common.model.ScreenPos")
            // The first two-argument constructor is chosen, and it must accept the floats passed
            // below.
            val screenPosCtor = screenPosClass.constructors.firstOrNull { ctor ->
                ctor.parameterTypes.size == 2
            } ?: return false

            // The screen area covers the whole view, from (0, 0) to its current width and height.
            val screenTopLeft = screenPosCtor.newInstance(0f, 0f)
            val screenBottomRight = screenPosCtor.newInstance(mapView.width.toFloat(), mapView.height.toFloat())

            val screenBounds = Class.forName("org.neshan.common.model.ScreenBounds")
                .getConstructor(screenPosClass, screenPosClass)
                .newInstance(screenTopLeft, screenBottomRight)

            // A method matches by name and by a count of four parameters only.
            val moveToMethod = mapView.javaClass.methods.firstOrNull { m ->
                m.name == "moveToCameraBounds" && m.parameterTypes.size == 4
            } ?: return false

            // The false flag and the duration are passed positionally as the third and fourth
            // arguments.
            moveToMethod.invoke(mapView, latLngBounds, screenBounds, false, durationSec)
            true
        }.getOrElse { false }
    }

    /**
     * Suppresses a tap within 300 ms of the last sent tap when both coordinates differ by less
     * than 0.00001 degrees. This catches a native click and a fallback that both fire for one
     * touch.
     */
    private fun emitTapToFlutter(lat: Double, lng: Double, source: String) {
        val now = System.currentTimeMillis()
        val sameAsPrev = (lastTapLat != null && lastTapLng != null) &&
            kotlin.math.abs(lastTapLat!! - lat) < 0.00001 &&
            kotlin.math.abs(lastTapLng!! - lng) < 0.00001
        // A tap at the same spot 400 ms after the last sent one is still sent. So is a tap 0.00002
        // degrees away within 100 ms.
        if (sameAsPrev && (now - lastTapSentAtMs) < 300L) return
        lastTapSentAtMs = now
        lastTapLat = lat
        lastTapLng = lng

        // Sending is always posted to the main handler, and a failed invokeMethod is only logged.
        mainHandler.post {
            runCatching {
                Log.i(TAG, "Sending onMapTap to Flutter ($source) lat=$lat lng=$lng")
                channel.invokeMethod(
                    "onMapTap",
                    mapOf(
                        "lat" to lat,
                        "lng" to lng,
                    ),
                )
            }.onFailure {
                Log.e(TAG, "Failed to send onMapTap to Flutter", it)
            }
        }
    }

    /**
     * Nothing is sent when the camera centre cannot be read. The zoom is read when the callback
     * fires, not when the post runs.
     */
    private fun emitCameraIdleToFlutter(reason: Int) {
        val center = getCameraTargetPosition() ?: return
        val zoom = mapView.zoom.toDouble()
        mainHandler.post {
            runCatching {
                channel.invokeMethod(
                    "onCameraIdle",
                    mapOf(
                        "lat" to center.latitude,
                        "lng" to center.longitude,
                        "zoom" to zoom,
                        "reason" to reason,
                    ),
                )
            }.onFailure {
                Log.e(TAG, "Failed to send onCameraIdle to Flutter", it)
            }
        }
    }

    /**
     * Asks getCameraTargetPosition first and then getFocusPointPosition. Each result is accepted
     * as a LatLng or converted through extractLatLng.
     */
    private fun getCameraTargetPosition(): LatLng? {
        runCatching {
            val m = mapView.javaClass.getMethod("getCameraTargetPosition")
            val value = m.invoke(mapView)
            if (value is LatLng) return value
            // A null result from the first method returns null at once, without trying the
            // focus-point method.
            if (value == null) return null
            extractLatLng(value)?.let { return it }
        }

        runCatching {
            val m = mapView.javaClass.getMethod("getFocusPointPosition")
            val value = m.invoke(mapView)
            if (value is LatLng) return value
            if (value == null) return null
            extractLatLng(value)?.let { return it }
        }

        return null
    }

    /**
     * Converts a view-relative touch point to coordinates. It tries every overload of each listed
     * name, first on the map view and then on a projection object, and returns the first result
     * that extractLatLng accepts.
     */
    private fun resolveLatLngFromTouch(x: Double, y: Double): LatLng? {
        // Strategy 1: MapView direct screen->geo APIs
        val mapViewMethodNames = listOf(
            "screenToLatLng",
            "screenToWorld",
            "fromScreenLocation",
            "screenToMap",
            "fromScreenPoint",
            "screenToGeo",
        )
        mapViewMethodNames.forEach { methodName ->
            val methods = mapView.javaClass.methods.filter { it.name == methodName }
            methods.forEach { method ->
                runCatching {
                    // This return skips to the next overload when the argument types cannot be
                    // built or the call returns null, and an exception does the same.
                    val args = buildScreenPointArgs(method.parameterTypes, x, y) ?: return@forEach
                    val out = method.invoke(mapView, *args) ?: return@forEach
                    // This return leaves resolveLatLngFromTouch with the first coordinate that is
                    // found.
                    extractLatLng(out)?.let { return it }
                }
            }
        }

        // Strategy 2: Projection based mapping (if available)
        val projection = runCatching {
            mapView.javaClass.getMethod("getProjection").invoke(mapView)
        }.getOrNull()
        // The projection step is tried only if getProjection exists and returns non-null.
        if (projection != null) {
            val projectionMethodNames = listOf(
                "fromScreenLocation",
                "screenToLatLng",
                "screenToWorld",
                "screenToMap",
                "fromScreenPoint",
                "screenToGeo",
            )
            projectionMethodNames.forEach { methodName ->
                val methods = projection.javaClass.methods.filter { it.name == methodName }
                methods.forEach { method ->
                    runCatching {
                        val args = buildScreenPointArgs(method.parameterTypes, x, y) ?: return@forEach
                        val out = method.invoke(projection, *args) ?: return@forEach
                        extractLatLng(out)?.let { return it }
                    }
                }
            }
        }

        return null
    }

    /**
     * Builds call arguments for a screen-to-map method from the parameter types, and returns null
     * for any shape it does not handle.
     */
    private fun buildScreenPointArgs(parameterTypes: Array<Class<*>>, x: Double, y: Double): Array<Any>? {
        return when (parameterTypes.size) {
            1 -> {
                val p0 = parameterTypes[0]
                val arg = when {
                    p0 == PointF::class.java -> PointF(x.toFloat(), y.toFloat())
                    p0 == Point::class.java -> Point(x.toInt(), y.toInt())
                    else -> {
                        // Generic ScreenPos-like class
                        val ctor = p0.constructors.firstOrNull { it.parameterTypes.size >= 2 } ?: return null
                        // The first constructor parameter decides the numeric type. Doubles are
                        // passed as is, ints are truncated (120.7 becomes 120), and any other type
                        // gets floats.
                        val constructorParamType = ctor.parameterTypes[0]
                        when (constructorParamType) {
                            java.lang.Double.TYPE -> ctor.newInstance(x, y)
                            java.lang.Integer.TYPE -> ctor.newInstance(x.toInt(), y.toInt())
                            else -> ctor.newInstance(x.toFloat(), y.toFloat())
                        }
                    }
                }
                arrayOf(arg)
            }

            // A two-parameter method is used only when both parameters are float, both double or
            // both int.
            2 -> {
                val p0 = parameterTypes[0]
                val p1 = parameterTypes[1]
                when {
                    p0 == java.lang.Float.TYPE && p1 == java.lang.Float.TYPE ->
                        arrayOf(x.toFloat(), y.toFloat())
                    p0 == java.lang.Double.TYPE && p1 == java.lang.Double.TYPE ->
                        arrayOf(x, y)
                    p0 == java.lang.Integer.TYPE && p1 == java.lang.Integer.TYPE ->
                        arrayOf(x.toInt(), y.toInt())
                    else -> null
                }
            }

            else -> null
        }
    }

    /**
     * Falls back to accessors chosen by name, reading latitude from getLatitude, getY or latitude
     * and longitude from getLongitude, getX or longitude. The first method that matches any of the
     * names is used.
     */
    private fun extractLatLng(value: Any): LatLng? {
        if (value is LatLng) return value

        val latMethod = value.javaClass.methods.firstOrNull { listOf("getLatitude", "getY", "latitude").contains(it.name) }
        val lngMethod = value.javaClass.methods.firstOrNull { listOf("getLongitude", "getX", "longitude").contains(it.name) }
        val lat = (latMethod?.invoke(value) as? Number)?.toDouble()
        val lng = (lngMethod?.invoke(value) as? Number)?.toDouble()
        // Both values must be numbers, otherwise the object is treated as unreadable.
        if (lat != null && lng != null) return LatLng(lat, lng)
        return null
    }

    /**
     * Replaces every previously drawn allowed-area polygon with the new set, so an empty list
     * simply clears the map.
     */
    private fun renderAllowedPolygons(rawPolygons: List<*>) {
        renderedPolygons.forEach { mapView.removePolygon(it) }
        renderedPolygons.clear()

        rawPolygons.forEach { rawPolygon ->
            val ring = rawPolygon as? List<*> ?: return@forEach
            // Rings with fewer than three entries are skipped before parsing.
            if (ring.size < 3) return@forEach

            // Vertices that are not maps, or whose lat or lng is not a number, are dropped one by
            // one.
            val latLngs = ring.mapNotNull { vertex ->
                val map = vertex as? Map<*, *> ?: return@mapNotNull null
                val lat = (map["lat"] as? Number)?.toDouble() ?: return@mapNotNull null
                val lng = (map["lng"] as? Number)?.toDouble() ?: return@mapNotNull null
                LatLng(lat, lng)
            }

            // The ring is counted again after dropping bad vertices. Four entries with one missing
            // lng leave three and are drawn, while three entries with one bad vertex leave two and
            // are skipped.
            if (latLngs.size < 3) return@forEach
            // The vertices are copied into an ArrayList before the Polygon is created.
            val polygon = Polygon(ArrayList(latLngs), allowedAreaStyle)
            mapView.addPolygon(polygon)
            renderedPolygons.add(polygon)
        }
    }
}
