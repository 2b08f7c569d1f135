/*
 * Plays the Dart side against the app. Each test builds MainActivity, invokes the engine's channel
 * handlers, creates platform views and sends touches, while toDart records what the app sends
 * back. call and createView drain the main looper before returning, so posted replies, camera
 * reports and tap fallbacks land before the assertions. Expected points come from
 * MapView.screenToWorld, the projection the map itself uses, so no fixed view size is assumed.
 */
package com.solrevik.app

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.neshan.common.model.LatLng
import org.neshan.common.model.ScreenPos
import org.neshan.mapsdk.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Each job of jobs.md, then the rules they rest on, through the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * setup() runs onCreate, where the engine is made, so the !! holds; JUnit builds a new
     * instance per test, so no activity or engine is shared between tests.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = controller.get().flutterEngine!!
    /**
     * Every app-to-Dart call as method to arguments, on any channel; tests compare the list whole,
     * so order and count matter.
     */
    private val toDart = mutableListOf<Pair<String, Any?>>()
    /**
     * Tests using this channel create their map as the first view, and PlatformViewsController
     * numbers views from 0.
     */
    private val mapChannel = "ormazd/neshan_map_0"
    private val pluginViewType = "info.callavo.neshanmap_flutter/neshanmap_flutter"

    init {
        engine.dartExecutor.dartListener = { _, call -> toDart.add(call.method to call.arguments) }
    }

    /**
     * Runs all queued main-looper tasks, advancing the looper clock through delayed ones too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()

    /**
     * A null success reads "success null", an error keeps only its code, and "no reply" remains if
     * nothing answered before the drain.
     */
    private fun call(channel: String, method: String, args: Any? = null): String {
        var reply = "no reply"
        engine.dartExecutor.invokeFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        idle()
        return reply
    }

    private fun createView(viewType: String, params: Map<String, Any?>?): View =
        engine.platformViewsController.createView(viewType, params).getView().also { idle() }

    /**
     * Clearing after createView's drain drops whatever creation sent toward Dart, such as a report
     * for the start camera, so toDart holds only the test's own traffic.
     */
    private fun createMap(params: Map<String, Any?>? = mapOf("initialLat" to 35.7, "initialLng" to 51.4, "initialZoom" to 14.0)) =
        (createView(NeshanInteractiveMapViewFactory.VIEW_TYPE, params) as MapView).also { toDart.clear() }

    private fun tapSent(map: MapView, x: Float, y: Float): Pair<String, Any?> {
        val at = map.screenToWorld(ScreenPos(x, y))
        return "onMapTap" to mapOf("lat" to at.latitude, "lng" to at.longitude)
    }

    @Test
    fun appStartTriesEveryLicenceStrategyAndKeepsStarting() {
        assertTrue(RuntimeEnvironment.getApplication() is OrmazdApplication)
        val logs = ShadowLog.getLogsForTag("OrmazdNeshanMap").map { it.msg }
        // BaseMapView.registerLicense here always returns false, so every strategy must log a
        // false result, and the app must log the refusal yet still start.
        for (tried in listOf("Direct BaseMapView.registerLicense[raw_asIs]", "Direct BaseMapView.registerLicense[raw_noWhitespace]",
            "★ BaseMapView[raw_asIs]", "★ BaseMapView[raw_noWhitespace]")) {
            assertTrue(tried, logs.any { it.contains(tried) && it.endsWith("false") })
        }
        assertTrue(ShadowLog.getLogsForTag("OrmazdApp").any { it.msg == "Neshan registerLicense accepted = false" })
    }

    @Test
    fun mainActivityAttachesThePluginAndRegistersTheMapViewType() {
        // An unhandled channel would reply notImplemented and createView throws for an
        // unregistered type, so these two checks show both registrations happened.
        assertEquals("success Android 15", call("neshanmap_flutter", "getPlatformVersion"))
        assertTrue(engine.platformViewsController.createView(NeshanInteractiveMapViewFactory.VIEW_TYPE, null).getView() is MapView)
    }

    @Test
    fun interactiveMapStartsAtItsParamsOrDefaultsAndHidesBranding() {
        // initialZoom is an Int here but a Double in createMap; both must give zoom 14.
        val params = mapOf("style" to "night", "initialLat" to 35.7, "initialLng" to 51.4, "initialZoom" to 14)
        val map = engine.platformViewsController.createView(NeshanInteractiveMapViewFactory.VIEW_TYPE, params).getView() as MapView
        // Added after the map is created, the logo must still end up hidden once the looper runs.
        val logo = View(map.context).apply { tag = "neshan_logo" }
        map.addView(logo)
        idle()
        assertEquals(View.GONE, logo.visibility)
        assertEquals(2, map.getMapStyle())
        assertEquals(LatLng(35.7, 51.4), map.getCameraTargetPosition())
        assertEquals(14f, map.zoom)
        assertEquals(LatLng(35.7, 51.4), map.markers.single().latLng)
        assertEquals("success YOUR_NESHAN_SERVICE_API_KEY", call(mapChannel, "getServiceApiKey"))

        val plain = createMap(null)
        assertEquals(3, plain.getMapStyle())
        assertEquals(LatLng(35.6892, 51.3890), plain.getCameraTargetPosition())
        assertEquals(12f, plain.zoom)
    }

    @Test
    fun channelCallsMoveTheCameraAndMarker() {
        val map = createMap()
        // markers.single() fails on two markers, so each call must move the one marker rather than
        // add another.
        assertEquals("success null", call(mapChannel, "moveCamera", mapOf("lat" to 35.75, "lng" to 51.45, "zoom" to 15.0)))
        assertEquals(LatLng(35.75, 51.45), map.getCameraTargetPosition())
        assertEquals(15f, map.zoom)
        assertEquals(LatLng(35.75, 51.45), map.markers.single().latLng)
        call(mapChannel, "jumpCameraInstant", mapOf("lat" to 35.6, "lng" to 51.3))
        assertEquals(LatLng(35.6, 51.3), map.getCameraTargetPosition())
        assertEquals(15f, map.zoom)
        call(mapChannel, "setSelectedPoint", mapOf("lat" to 35.5, "lng" to 51.2))
        assertEquals(LatLng(35.5, 51.2), map.markers.single().latLng)
        assertEquals(LatLng(35.6, 51.3), map.getCameraTargetPosition())
        call(mapChannel, "moveCameraAnimated", mapOf("lat" to 35.8, "lng" to 51.5, "durationSec" to 0.2))
        assertEquals(LatLng(35.8, 51.5), map.getCameraTargetPosition())
        call(mapChannel, "fitCameraBounds", mapOf("minLat" to 35.6, "minLng" to 51.3, "maxLat" to 35.8, "maxLng" to 51.5))
        assertEquals(35.7, map.getCameraTargetPosition().latitude, 1e-9)
        assertEquals(51.4, map.getCameraTargetPosition().longitude, 1e-9)
        // The whole bounds show: the view's corners lie outside them.
        assertTrue(map.screenToWorld(ScreenPos(0f, 0f)).longitude <= 51.3 + 1e-6)
        // A pixel spans 360/(256·2^zoom) degrees, so the bottom corner lies height/2 such pixels
        // south of 35.7; reaching 35.6 needs a zoom no larger than the fit allows.
        assertTrue(map.screenToWorld(ScreenPos(map.width.toFloat(), map.height.toFloat())).latitude <= 35.6)
        assertEquals("notImplemented", call(mapChannel, "rotate"))
    }

    @Test
    fun tapMovesTheMarkerAndTellsDartOnce() {
        val map = createMap()
        touch(map, 100f, 200f)
        idle()
        // Exactly one message: the raw-touch fallback must not also report a tap that the map
        // already clicked.
        assertEquals(listOf(tapSent(map, 100f, 200f)), toDart)
        assertEquals(map.screenToWorld(ScreenPos(100f, 200f)), map.markers.single().latLng)
    }

    @Test
    fun finishedCameraMoveTellsDart() {
        createMap()
        // MapView.cameraChanged cancels a pending report before posting a new one, so camera
        // changes made within one call yield a single onCameraIdle; reason 1 is REASON_API.
        call(mapChannel, "moveCamera", mapOf("lat" to 35.75, "lng" to 51.45, "zoom" to 15.0))
        assertEquals(listOf("onCameraIdle" to mapOf("lat" to 35.75, "lng" to 51.45, "zoom" to 15.0, "reason" to MapView.REASON_API)), toDart)
    }

    @Test
    fun endingTheEngineDetachesTheMapChannelAndThePlugin() {
        createMap()
        assertEquals("notImplemented", call("neshanmap_flutter", "getBatteryLevel"))
        controller.pause().stop().destroy()
        // Handlers that answered before now give notImplemented, which DartExecutor returns only
        // for a channel with no handler, so both were cleared.
        assertEquals("notImplemented", call(mapChannel, "getServiceApiKey"))
        assertEquals("notImplemented", call("neshanmap_flutter", "getPlatformVersion"))
    }

    @Test
    fun pluginMapViewFillsItsContainerAndDisposeEmptiesIt() {
        val container = createView(pluginViewType, mapOf("style" to "night")) as FrameLayout
        val map = container.getChildAt(0) as MapView
        assertEquals(2, map.getMapStyle())
        // Equal, nonzero sizes show a layout pass ran and that the map fills its container.
        assertTrue(map.width > 0 && map.width == container.width && map.height == container.height)
        controller.pause().stop().destroy()
        assertEquals(0, container.childCount)
    }

    @Test
    fun styleNamesResolveByTheirTables() {
        for ((name, style) in listOf("night" to 2, " Dark" to 2, "standardnight" to 2, "NESHAN" to 1, "day" to 3)) {
            assertEquals(name, style, createMap(mapOf("style" to name)).getMapStyle())
        }
        // The plug-in view's table: a padded name still resolves, the six names from yek to six
        // give 4 to 9 in list order, satellite gives 1, and empty or null give 3.
        for ((name, style) in listOf(" Night " to 2, "light" to 3, "yek" to 4, "two" to 5, "style3" to 6, "chahar" to 7,
            "panj" to 8, "six" to 9, "standardday" to 3, "" to 3, null to 3, "satellite" to 1)) {
            val container = createView(pluginViewType, mapOf("style" to name)) as FrameLayout
            assertEquals("$name", style, (container.getChildAt(0) as MapView).getMapStyle())
        }
    }

    @Test
    fun missingArgumentsAnswerInvalidArgs() {
        createMap()
        // Each call lacks one required key or has the wrong shape: no arguments at all, or a map
        // where setAllowedPolygons wants the list itself.
        for ((method, args) in listOf(
            "moveCamera" to mapOf("lat" to 35.7),
            "jumpCameraInstant" to mapOf("lng" to 51.4),
            "setSelectedPoint" to null,
            "moveCameraAnimated" to mapOf("lat" to 35.7),
            "fitCameraBounds" to mapOf("minLat" to 35.6, "minLng" to 51.3, "maxLat" to 35.8),
            "setAllowedPolygons" to mapOf("polygons" to emptyList<Any>()),
        )) {
            assertEquals(method, "error invalid_args", call(mapChannel, method, args))
        }
    }

    @Test
    fun polygonsNeedThreeUsableVerticesAndAnEmptyListClearsThem() {
        val map = createMap()
        fun v(lat: Any?, lng: Any?) = mapOf("lat" to lat, "lng" to lng)
        // Only the first ring survives: the second has two vertices, the third keeps two once the
        // non-numeric lat and the null lng are dropped, and a string is no ring.
        call(mapChannel, "setAllowedPolygons", listOf(
            listOf(v(35.7, 51.4), v(35.8, 51.4), v(35.8, 51.5)),
            listOf(v(35.7, 51.4), v(35.8, 51.4)),
            listOf(v(35.7, 51.4), v("x", 51.4), v(35.8, null), v(35.8, 51.5)),
            "not a ring",
        ))
        assertEquals(listOf(LatLng(35.7, 51.4), LatLng(35.8, 51.4), LatLng(35.8, 51.5)), map.polygons.single().latLngs)
        // An empty list clears the polygons, where the wrapped list answered invalid_args.
        call(mapChannel, "setAllowedPolygons", emptyList<Any>())
        assertEquals(0, map.polygons.size)
    }

    @Test
    fun repeatedTapIsDroppedWithin300Ms() {
        val map = createMap()
        touch(map, 100f, 200f)
        touch(map, 100f, 200f)
        idle()
        assertEquals(1, toDart.size)
        // Thread.sleep moves the wall clock, not the looper clock that idleFor advances; 310 ms
        // passes the 300 ms window.
        Thread.sleep(310)
        touch(map, 100f, 200f)
        idle()
        assertEquals(2, toDart.size)
    }

    @Test
    fun rawTouchReportsQuickTapsThatTheMapLeavesSilent() {
        val map = createMap()
        // Held past the long-press time, the map's click stays silent; the fallback reports it 120 ms on.
        touch(map, 100f, 200f, heldMs = 500)
        // The 120 ms count starts at the up event, which touch sends after the 500 ms hold: at 119
        // ms nothing has been sent, and one more millisecond fires the fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119))
        assertEquals(emptyList<Any>(), toDart)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(tapSent(map, 100f, 200f)), toDart)
        assertEquals(map.screenToWorld(ScreenPos(100f, 200f)), map.markers.single().latLng)
        // Too slow, or moved too far, is no tap.
        touch(map, 50f, 50f, heldMs = 700)
        // touch moves only x, so this touch is released 25 px to the right of where it went down.
        touch(map, 150f, 150f, movedPx = 25f)
        // Draining first lets any pending fallback fire, so a late report would still be counted.
        idle()
        assertEquals(1, toDart.size)
    }
}
