/*
 * Registers the map license at application start, logs whether it was accepted, and catches any
 * throwable so startup goes on.
 */
package com.solrevik.app

import android.app.Application
import android.util.Log

class OrmazdApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    try {
      Log.e("OrmazdApp", "OrmazdApplication.onCreate() running")
      val ok = MainActivity.registerNeshanLicenseIfNeeded(applicationContext)
      Log.e("OrmazdApp", "Neshan registerLicense accepted = $ok")
    } catch (t: Throwable) {
      Log.e("OrmazdApp", "Early Neshan license registration failed", t)
    }
  }
}
