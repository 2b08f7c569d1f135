package info.callavo.neshanmap_flutter

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView
import org.neshan.mapsdk.MapView

internal class NeshanMapPlatformView(
    context: Context,
    styleKey: String?
) : PlatformView {
    // Wrapper that fills its parent and hosts the map view
    private val container = FrameLayout(context)
    /**
     * Nullable so dispose can drop the reference.
     */
    private var mapView: MapView?

    init {
        val view = MapView(context)
        view.setMapStyle(resolveStyle(styleKey))
        mapView = view
        container.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    // Maps a style name from Dart to the style number passed to MapView.setMapStyle
    private fun resolveStyle(key: String?): Int {
        // Trim and lowercase so names match regardless of case or padding, e.g. " Night " gives 2;
        // null stays null.
        val normalized = key?.trim()?.lowercase()
        return when (normalized) {
            // Null or blank gives 3, the same as "day"; any unrecognized name gives 1 instead.
            null, "" -> 3
            // Day/Night aliases
            "night" -> 2
            "standard", "light", "day" -> 3
            // Numbered styles
            "style1", "yek" -> 4
            "style2", "du" -> 5
            "style3", "se" -> 6
            "style4", "chahar" -> 7
            "style5", "panj" -> 8
            "style6", "shesh" -> 9
            // English digit aliases
            "one" -> 4
            "two" -> 5
            "three" -> 6
            "four" -> 7
            "five" -> 8
            "six" -> 9
            // Further aliases mapping to day or night
            "standardnight", "dark" -> 2
            "standardday" -> 3
            else -> 1
        }
    }

    override fun getView(): View = container

    /**
     * Detaches the map from the container; getView still returns the container, now empty.
     */
    override fun dispose() {
        container.removeAllViews()
        mapView = null
    }
}
