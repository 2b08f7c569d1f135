/*
 * Registers the Neshan/CARTO map license once per process and adds the interactive map platform
 * view to the Flutter engine. The activity runs registration before it configures the engine, then
 * registers the view factory under its view type. Registration loads the native library and reads
 * the license string. It then tries BaseMapView directly, then BaseMapView by reflection, then
 * several Neshan MapView signatures, and stops at the first one that accepts the license. A
 * volatile flag shared by every caller makes later calls return at once after a success.
 */
package com.solrevik.app

import android.content.Context
import android.util.Log
import com.carto.components.LicenseManagerListener
import com.carto.ui.BaseMapView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.lang.reflect.Method

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    // Application.onCreate registers first; this is a fallback.
    registerNeshanLicenseIfNeeded(applicationContext)
    super.configureFlutterEngine(flutterEngine)
    // The factory receives the engine's binary messenger, so each map view it creates talks to
    // Dart over that channel.
    flutterEngine.platformViewsController.registry.registerViewFactory(
      NeshanInteractiveMapViewFactory.VIEW_TYPE,
      NeshanInteractiveMapViewFactory(flutterEngine.dartExecutor.binaryMessenger),
    )
  }

  companion object {
    private const val NESHAN_TAG = "OrmazdNeshanMap"

    /**
     * Volatile makes a success recorded on one thread visible to other threads that call
     * registration later.
     */
    @Volatile
    private var licenseRegistered = false

    /** Reads and trims the bundled `res/raw/neshan` license; returns null if it cannot be read. */
    private fun readBundledNeshanLicense(context: Context): String? =
      try {
        context.resources.openRawResource(R.raw.neshan).bufferedReader().use { it.readText() }.trim()
      } catch (e: Exception) {
        Log.w(NESHAN_TAG, "Could not read bundled res/raw/neshan.licence: ${e.message}")
        null
      }

    /**
     * Boolean return types, primitive or boxed, succeed only on true. Void methods succeed because
     * invoke returns null for them. Any other return type succeeds only on null or true, so a
     * returned String such as "ok" counts as failure.
     */
    private fun licenseInvokeSucceeded(method: Method, result: Any?): Boolean {
      val rt = method.returnType
      if (rt == java.lang.Boolean.TYPE || rt == java.lang.Boolean::class.java) return result == true
      if (rt == java.lang.Void.TYPE) return true
      return result != false && (result == null || result == true)
    }

    /**
     * Registers the Neshan/CARTO map license once per process.
     * A build-time key is preferred when non-empty, otherwise the bundled `res/raw/neshan.licence`
     * is used. Each strategy tries the string as-is, then with all whitespace stripped.
     */
    fun registerNeshanLicenseIfNeeded(context: Context): Boolean {
      // Once any strategy has succeeded, later calls skip the native load, the class lookups and
      // the license read.
      if (licenseRegistered) return true
      Log.e(NESHAN_TAG, "▶ registerNeshanLicenseIfNeeded() called")
      try {
        // A failed load is only logged; the strategies below still run and report their own
        // errors.
        System.loadLibrary("carto_mobile_sdk")
        Log.e(NESHAN_TAG, "carto_mobile_sdk native library loaded explicitly")
      } catch (e: Throwable) {
        Log.e(NESHAN_TAG, "Failed to load carto_mobile_sdk: ${e.message}")
      }
      try {
        // Looking up both classes forces their initialization early; a failure is logged and
        // ignored.
        Class.forName("com.carto.ui.BaseMapView")
        Class.forName("org.neshan.mapsdk.MapView")
      } catch (e: Throwable) {
        Log.e(NESHAN_TAG, "Class init failed: ${e.message}")
      }
      // No build-time license key in this build, so the bundled raw license is used.
      val fromBuild = "".trim()
      val raw = readBundledNeshanLicense(context)?.trim().orEmpty()
      // With fromBuild empty, the bundled raw text is chosen and the log reports "raw" as the
      // source.
      val licenseString = if (fromBuild.isNotEmpty()) fromBuild else raw
      val source = if (fromBuild.isNotEmpty()) "BuildConfig" else "raw"
      Log.e(NESHAN_TAG, "License string length: ${licenseString.length} (from $source)")
      // Returning false here leaves the flag unset, so the next caller reads the license again.
      if (licenseString.isEmpty()) {
        Log.e(
          NESHAN_TAG,
          "License string is EMPTY – cannot register. Check res/raw/neshan.licence and local.properties.",
        )
        return false
      }
      // ── Strategy 1: direct call to BaseMapView.registerLicense ──
      try {
        val listener =
          object : LicenseManagerListener() {
            override fun onLicenseUpdated(updatedLicense: String?) {
              Log.e(NESHAN_TAG, "LicenseManagerListener.onLicenseUpdated len=${updatedLicense?.length ?: 0}")
            }
          }
        // This strips every whitespace character, so a license wrapped over several lines becomes
        // a single line; the as-is form is tried first.
        val noWs = Regex("\\s").replace(licenseString, "")
        val variants =
          listOf(
            "raw_asIs" to licenseString,
            "raw_noWhitespace" to noWs,
          )
        for ((tag, payload) in variants) {
          // The first variant that returns true sets the flag; if both return false, control moves
          // on to the reflection strategy.
          val result = BaseMapView.registerLicense(payload, listener)
          Log.e(NESHAN_TAG, "▶ Direct BaseMapView.registerLicense[$tag] len=${payload.length} -> $result")
          if (result) {
            licenseRegistered = true
            return true
          }
        }
      } catch (e: Throwable) {
        // Any throwable, including a missing class or method, is logged and control falls through
        // to reflection.
        Log.e(NESHAN_TAG, "Direct BaseMapView.registerLicense threw: ${e::class.simpleName} ${e.message}")
      }
      // ── Strategy 2: reflection fallback ──
      try {
        val baseMapView = Class.forName("com.carto.ui.BaseMapView")
        // This takes the first declared two-argument registerLicense that has a String first and a
        // non-Context second parameter. Declared methods come in no guaranteed order.
        val method = baseMapView.declaredMethods.firstOrNull {
          it.name == "registerLicense" &&
            it.parameterTypes.size == 2 &&
            it.parameterTypes[0] == String::class.java &&
            it.parameterTypes[1] != Context::class.java
        }
        if (method != null && licenseString.isNotEmpty()) {
          method.isAccessible = true
          val licenseListener = object : com.carto.components.LicenseManagerListener() {
            override fun onLicenseUpdated(updatedLicense: String?) {
              Log.e(NESHAN_TAG, "LicenseManagerListener.onLicenseUpdated len=${updatedLicense?.length ?: 0}")
            }
          }
          val noWs = licenseString.replace(Regex("\\s"), "")
          val variants = listOf("raw_asIs" to licenseString, "raw_noWhitespace" to noWs)
          for ((tag, payload) in variants) {
            try {
              // The null receiver treats the method as static. A non-Boolean result casts to null
              // and counts as rejection.
              val result = method.invoke(null, payload, licenseListener)
              val ok = result as? Boolean
              Log.e(NESHAN_TAG, "★ BaseMapView[$tag] len=${payload.length} -> $ok")
              if (ok == true) {
                licenseRegistered = true
                return true
              }
            } catch (e: Throwable) {
              // Reflection wraps errors thrown by the callee in InvocationTargetException, so the
              // underlying cause is logged.
              val c = e.cause ?: e
              Log.e(NESHAN_TAG, "★ BaseMapView[$tag] threw ${c.javaClass.name}: ${c.message}")
            }
          }
        }
      } catch (e: Throwable) {
        Log.e(NESHAN_TAG, "BaseMapView attempt failed: ${e::class.simpleName} ${e.message}")
      }
      val mapClass: Class<*>? =
        try {
          Class.forName("org.neshan.mapsdk.MapView")
        } catch (_: Throwable) {
          null
        }
      if (mapClass != null && licenseString.isNotEmpty()) {
        // getMethod finds only public methods, including inherited ones. Signatures are tried in
        // order, and a missing one simply moves on to the next.
        for (sig in listOf(arrayOf(String::class.java, Context::class.java), arrayOf(Context::class.java, String::class.java), arrayOf(String::class.java))) {
          try {
            val m = mapClass.getMethod("registerLicense", *sig)
            val args: Array<Any?> = when {
              // The single-parameter form gets only the license string; the two-parameter forms
              // get their arguments in declared order.
              sig.size != 2 -> arrayOf(licenseString)
              sig[0] == String::class.java -> arrayOf(licenseString, context)
              else -> arrayOf(context, licenseString)
            }
            val r = m.invoke(null, *args)
            if (licenseInvokeSucceeded(m, r)) {
              licenseRegistered = true
              Log.i(NESHAN_TAG, "Neshan MapView.registerLicense(${sig.joinToString { it.simpleName }}) -> $r")
              return true
            }
            Log.w(NESHAN_TAG, "Neshan MapView.registerLicense(${sig.joinToString { it.simpleName }}) rejected: $r")
          } catch (_: NoSuchMethodException) {
            // try the next signature
          } catch (t: Throwable) {
            Log.w(NESHAN_TAG, "Neshan MapView.registerLicense threw: ${t::class.simpleName} ${t.message}")
          }
        }
        // This second pass passes the raw resource id instead of the string. The primitive int and
        // boxed Integer forms are separate signatures to reflection, so both are tried.
        val rid = R.raw.neshan
        for (sig in listOf(
          arrayOf(Context::class.java, Int::class.javaPrimitiveType!!),
          arrayOf(Context::class.java, Int::class.javaObjectType!!),
          arrayOf(Int::class.javaPrimitiveType!!),
        )) {
          try {
            val m = mapClass.getMethod("registerLicense", *sig)
            val args: Array<Any?> = when {
              sig.size == 2 -> arrayOf(context, rid)
              else -> arrayOf(rid)
            }
            val r = m.invoke(null, *args)
            if (licenseInvokeSucceeded(m, r)) {
              licenseRegistered = true
              Log.i(NESHAN_TAG, "Neshan MapView.registerLicense(raw) -> $r")
              return true
            }
          } catch (_: NoSuchMethodException) {
          } catch (t: Throwable) {
            Log.w(NESHAN_TAG, "Neshan MapView raw registerLicense threw: ${t.message}")
          }
        }
      }
      // Reached only when every strategy failed; the flag stays false, so a later call retries all
      // of them.
      Log.e(NESHAN_TAG, "Neshan map license not accepted (BaseMapView=false or Neshan MapView failed). Check panel: Map API Android key, package com.solrevik.app, release+debug SHA1.")
      return false
    }
  }
}
