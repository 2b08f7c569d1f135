/*
 * Attaches the single neshanmap_flutter plug-in to the given engine; an exception from
 * constructing or attaching it is logged under TAG and swallowed, so engine setup carries on.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with the engine, as Flutter generates it.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new info.callavo.neshanmap_flutter.NeshanmapFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin neshanmap_flutter, info.callavo.neshanmap_flutter.NeshanmapFlutterPlugin", e);
    }
  }
}
