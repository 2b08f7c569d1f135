// Stand-in for the Flutter engine, which runs no Dart here. It keeps the plug-ins, the channel
// handlers and the platform views; whoever plays the Dart side calls in through dartExecutor and
// hears the app's calls through DartExecutor.dartListener.
package io.flutter.embedding.engine

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(activity: Activity) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(activity)
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(dartExecutor, platformViewsController.registry))

    /** Detaches every plug-in and disposes every platform view. */
    fun destroy() {
        plugins.removeAll()
        platformViewsController.disposeAll()
    }
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = mutableListOf<FlutterPlugin>()

    /**
     * A plug-in added twice is attached twice here; Flutter's engine skips a plug-in whose class
     * is already added.
     */
    fun add(plugin: FlutterPlugin) {
        attached.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}

class DartExecutor : BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: hears every call that the app sends on a channel. */
    var dartListener: ((channel: String, call: MethodCall) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }

    /** Dart's invokeMethod; a channel that nobody handles answers notImplemented, as Flutter does. */
    fun invokeFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}

class PlatformViewsController(private val activity: Activity) {
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private val views = mutableListOf<PlatformView>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewType, factory) == null
    }

    /**
     * What Dart's AndroidView asks for: the factory of [viewType] makes the view with the next id,
     * counted from 0, and it is shown full size in the activity.
     */
    fun createView(viewType: String, creationParams: Any?): PlatformView {
        val factory = factories[viewType] ?: throw IllegalStateException("No factory for view type $viewType")
        // Ids here count the views held, so they restart at 0 after disposeAll; in Flutter the
        // Dart side chooses the id.
        val platformView = factory.create(activity, views.size, creationParams)
        views.add(platformView)
        // Flutter composes platform views into its FlutterView; here each one is added over the
        // activity's content.
        activity.addContentView(
            platformView.getView(),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        return platformView
    }

    fun disposeAll() {
        views.forEach {
            val view = it.getView()
            (view.parent as? ViewGroup)?.removeView(view)
            it.dispose()
        }
        Log.i("FlutterEngine", "Disposed ${views.size} platform view(s)")
        views.clear()
    }
}
