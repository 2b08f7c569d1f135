// Stand-in for the CARTO SDK's licence listener.
package com.carto.components

abstract class LicenseManagerListener {
    abstract fun onLicenseUpdated(updatedLicense: String?)
}
