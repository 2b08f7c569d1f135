// Stand-in for the CARTO SDK's licence check: no licence server can be reached from here, so
// every licence is refused.
package com.carto.ui

import com.carto.components.LicenseManagerListener

class BaseMapView private constructor() {
    companion object {
        /**
         * The key and listener are ignored here; CARTO's registerLicense checks the key.
         */
        @JvmStatic
        fun registerLicense(licenseKey: String, listener: LicenseManagerListener): Boolean = false
    }
}
