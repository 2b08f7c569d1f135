/*
 * Registers the Neshan map view factory and a method channel when the plugin attaches to a Flutter
 * engine. The channel answers only getPlatformVersion, with the Android release string, and
 * reports other methods as not implemented; detaching clears the handler.
 */
package info.callavo.neshanmap_flutter

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NeshanmapFlutterPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "neshanmap_flutter")
    channel.setMethodCallHandler(this)

    // The Dart side must request its platform view under this exact view type string, or this
    // factory is never used.
    binding.platformViewRegistry.registerViewFactory(
      "info.callavo.neshanmap_flutter/neshanmap_flutter",
      NeshanMapViewFactory()
    )
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
