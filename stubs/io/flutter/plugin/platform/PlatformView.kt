// Stand-in for Flutter's io.flutter.plugin.platform types that plug-ins implement or call.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View

    fun dispose()
}

/** The codec is the one Flutter would decode creation params with; this stand-in hands them on as they are. */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    /** False when [viewType] already has a factory. */
    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean
}
