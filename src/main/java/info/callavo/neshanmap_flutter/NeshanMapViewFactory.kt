/*
 * Creates one NeshanMapPlatformView per Flutter platform view, passing along an optional style
 * string taken from the creation arguments.
 */
package info.callavo.neshanmap_flutter

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class NeshanMapViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        // Non-map arguments, or a missing or non-string style entry, yield null, which the view
        // resolves to its default style.
        val style = params?.get("style") as? String
        return NeshanMapPlatformView(context, style)
    }
}
