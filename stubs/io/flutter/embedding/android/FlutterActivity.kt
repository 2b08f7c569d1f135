// Stand-in for Flutter's FlutterActivity: it makes the engine in onCreate, lets the app configure
// it, and ends it in onDestroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, this sets no FlutterView as content and runs no Dart
        // entrypoint.
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** Attaches the app's generated plug-ins, found by name as Flutter finds them. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (e: Exception) {
            Log.w("FlutterActivity", "No GeneratedPluginRegistrant: plug-ins are not attached", e)
        }
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
