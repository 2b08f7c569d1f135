package com.solrevik.app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates [NeshanInteractiveMapPlatformView] instances for the `ormazd/neshan_interactive_map`
 * platform view type.
 */
internal class NeshanInteractiveMapViewFactory(
  private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    // Make sure the map license is registered before the map view is created.
    MainActivity.registerNeshanLicenseIfNeeded(context.applicationContext)
    val creationParams = args as? Map<*, *>
    return NeshanInteractiveMapPlatformView(context, messenger, viewId, creationParams)
  }

  companion object {
    const val VIEW_TYPE = "ormazd/neshan_interactive_map"
  }
}
