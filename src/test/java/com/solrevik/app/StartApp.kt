/*
 * Replays a steps file as the Dart side against the app, printing each step, each reply, every
 * call the app sends toward Dart and, after the looper is drained, the state of the map in the
 * last created view. Finishing and destroying the activity at the end ends the engine.
 */
package com.solrevik.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.neshan.mapsdk.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start, outside the test suite: Robolectric starts the app from its manifest and launches
 * MainActivity, then this plays the Dart side from the steps file named by -Dsteps, one a line:
 *   view <viewType> <JSON creation params>
 *   call <channel> <method> [<JSON arguments>]
 *   tap <x> <y> [<ms held, 50 if left out>]   (on the last view created)
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // error() throws IllegalStateException, so the run stops at once when -Dsteps is missing.
        val steps = File(System.getProperty("steps") ?: error("name a steps file with -Dsteps=<file>"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("app started: ${controller.get().application.javaClass.name}, ${controller.get().javaClass.name}")
        val engine = controller.get().flutterEngine!!
        engine.dartExecutor.dartListener = { channel, call ->
            println("  app -> Dart: $channel ${call.method} ${call.arguments}")
        }
        var lastView: View? = null
        for (line in steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // limit 4 keeps a call's JSON arguments whole, spaces included, as the last piece.
            val words = line.split(Regex("\\s+"), limit = 4)
            // A tap before any view step fails on lastView!!; the default hold of 50 ms matches
            // touch's own default.
            when (words[0]) {
                "view" -> {
                    // A view's JSON is the third piece, so the line is re-split with limit 3: view
                    // t {"a": 1} keeps {"a": 1} whole, where limit 4 would cut it at its space.
                    val params = line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let(::parseJson)
                    lastView = engine.platformViewsController.createView(words[1], params).getView()
                    println("  view created")
                }
                "call" -> engine.dartExecutor.invokeFromDart(
                    words[1],
                    MethodCall(words[2], words.getOrNull(3)?.let(::parseJson)),
                    PrintingResult,
                )
                "tap" -> touch(lastView!!, words[1].toFloat(), words[2].toFloat(), words.getOrNull(3)?.toLong() ?: 50L)
                else -> println("  unknown step")
            }
            // Draining after every step lets camera reports and tap fallbacks print before the map
            // summary.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            findMap(lastView)?.let { map ->
                println(
                    "  map: style=${map.getMapStyle()} camera=${map.getCameraTargetPosition()} zoom=${map.zoom} " +
                        "marker=${map.markers.lastOrNull()?.latLng} polygons=${map.polygons.size}",
                )
            }
        }
        controller.get().finish()
        // destroy reaches FlutterActivity.onDestroy, which destroys the engine, so plug-ins detach
        // and views are disposed.
        controller.pause().stop().destroy()
        println("activity finished: views disposed, plug-in detached")
    }

    private object PrintingResult : MethodChannel.Result {
        override fun success(result: Any?) = println("  reply: success $result")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("  reply: error $errorCode $errorMessage")

        override fun notImplemented() = println("  reply: not implemented")
    }

    /**
     * Searches depth-first and takes the first MapView in child order, so the plug-in's
     * FrameLayout resolves to the map inside it.
     */
    private fun findMap(view: View?): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { findMap(group.getChildAt(it)) }
        }

    /** Objects arrive as Maps and arrays as Lists; numbers with a decimal point as Doubles. */
    private fun parseJson(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    /**
     * Recursion turns nested JSON into Kotlin maps and lists; JSONObject.NULL becomes null, and
     * strings, booleans and numbers pass through as they are.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

/** Touch down at (x, y), held [heldMs], up at (x + [movedPx], y); the looper is left for the caller. */
internal fun touch(view: View, x: Float, y: Float, heldMs: Long = 50, movedPx: Float = 0f) {
    // Down and up share downAt as their down time, so the up's eventTime minus downTime is exactly
    // heldMs, the hold that MapView.onTouchEvent measures; under Robolectric, uptimeMillis follows
    // the looper clock that idleFor advances.
    val downAt = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMs))
    // The distance moved is exactly movedPx, since y is unchanged.
    view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + heldMs, MotionEvent.ACTION_UP, x + movedPx, y, 0))
}
