/*
 * Opens Paper storage at startup and loads the stored catalog into the global gCatalog, passing a
 * new CatalogModel as the default to paperRead. It also owns one location listener.
 * startLocationListener registers it on each enabled GPS or network provider. Every location it
 * receives goes to whichever ListenFromActivity was last passed to setDelegate, which the
 * companion holds. stopLocationListener unregisters that same listener instance.
 */
package gt.com.softlogic.cengiriegos

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

import gt.com.softlogic.cengiriegos.global.PAPER_CATALOG
import gt.com.softlogic.cengiriegos.global.gCatalog
import gt.com.softlogic.cengiriegos.global.paperRead
import gt.com.softlogic.cengiriegos.models.CatalogModel

import io.paperdb.Paper

/**
 * Opens the local store, restores the stored catalog and hands location updates to the current
 * delegate.
 */
class ApplicationClass : Application() {

    /**
     * Receives each location update. Only one delegate is held at a time, so setting a new one
     * replaces the old.
     */
    interface ListenFromActivity {
        fun refreshLocation(location: Location)
    }

    private var mLocationManager: LocationManager? = null
    /**
     * An update that arrives with no delegate set is dropped. A single instance is kept so that
     * removeUpdates can unregister exactly what was registered.
     */
    private val mLocationListener = LocationListener { location -> mDelegate?.refreshLocation(location) }

    override fun onCreate() {
        super.onCreate()
        // getInstance depends on this line. Because mInstance is lateinit, reading it earlier
        // throws.
        mInstance = this
        // Paper has to be initialized before paperRead on the next line reads the catalog.
        Paper.init(this)
        gCatalog = paperRead(PAPER_CATALOG, CatalogModel())
    }

    // The permissions are asked for in DispatchActivity; without them no update comes.
    @SuppressLint("MissingPermission")
    fun startLocationListener(context: Context) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        mLocationManager = locationManager
        try {
            // When both providers are enabled, the listener is registered on each. With a zero
            // interval and zero distance, every update is passed on.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 0L, 0f, mLocationListener)
            }
        } catch (e: SecurityException) {
            // The exception ends the loop, so a provider after the one that threw is not
            // registered.
            e.printStackTrace()
        }
    }

    fun stopLocationListener() {
        // Does nothing if startLocationListener was never called.
        mLocationManager?.removeUpdates(mLocationListener)
    }

    companion object {
        private lateinit var mInstance: ApplicationClass
        private var mDelegate: ListenFromActivity? = null

        fun getInstance(): ApplicationClass = mInstance

        fun setDelegate(delegate: ListenFromActivity) {
            mDelegate = delegate
        }
    }
}
