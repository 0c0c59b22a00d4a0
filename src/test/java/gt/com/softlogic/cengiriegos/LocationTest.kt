/*
 * Drives MainActivity's location page against a local BackendServer: each test opens the page from
 * the drawer, feeds readings through the shadowed LocationManager, presses Send and reads the
 * resulting message bar. The server is started and a sign-in stored when each test instance is
 * built, so every test begins with an auth record. The helpers shown, feed and send wrap the view
 * lookups and main-looper idling that each step needs. The tests cover the waiting text, keeping
 * only the first reading, and the upload on success, on connection failure and with no network.
 */
package gt.com.softlogic.cengiriegos

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import gt.com.softlogic.cengiriegos.TestSupport.app
import gt.com.softlogic.cengiriegos.TestSupport.awaitMain
import gt.com.softlogic.cengiriegos.TestSupport.messageShown
import gt.com.softlogic.cengiriegos.TestSupport.goOffline
import gt.com.softlogic.cengiriegos.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import gt.com.softlogic.cengiriegos.TestSupport.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * JUnit builds one instance per test, so each test gets its own server and a stored token
     * before openLocation runs; server.reports later holds what was posted.
     */
    private val server = TestSupport.startServer().also { TestSupport.signIn() }


    /** MainActivity with the location page chosen from the drawer. */
    private fun openLocation() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        // Choosing the drawer item swaps in the location fragment; idle() runs the transaction and
        // its start-up before any view is read.
        it.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_location, 0)
        idle()
    }

    private fun shown(main: MainActivity) = main.findViewById<TextView>(R.id.txtLocation).text.toString()

    private fun feed(main: MainActivity, lat: Double, lng: Double) {
        val manager = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The reading goes to listeners registered with the shadow manager; idle() then runs their
        // main-thread work so the TextView is updated before the assert.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
        idle()
    }

    private fun send(main: MainActivity): String? {
        main.findViewById<Button>(R.id.btnSend).performClick()
        return TestSupport.awaitMessage(main)
    }

    @Test
    fun locationThatComesIsShownAndSent() {
        val main = openLocation()
        assertEquals(app.getString(R.string.waiting_location), shown(main))

        feed(main, 14.6349, -90.5069)
        // The expected text uses the coordinates as fed, 14.6349 and -90.5069, passed as strings
        // into location_format.
        val first = app.getString(R.string.location_format, "14.6349", "-90.5069")
        assertEquals(first, shown(main))
        // The listener is stopped once a location has come
        feed(main, 15.0, -91.0)
        // A second reading at 15.0, -91.0 leaves the text as it was, so only the first reading
        // counts.
        assertEquals(first, shown(main))

        main.findViewById<Button>(R.id.btnSend).performClick()
        // The user leaves for another page before the answer comes
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_evaluation, 0)
        // This makes the fragment replacement happen at once, so the answer arrives after the page
        // is gone and must still reach the activity.
        main.supportFragmentManager.executePendingTransactions()
        assertEquals(app.getString(R.string.saved_successfully), TestSupport.awaitMessage(main))
        // Exactly one report reached the server, carrying the first reading's values as strings.
        assertEquals(listOf(mapOf("lat" to "14.6349", "lng" to "-90.5069")), server.reports.toList())
    }

    @Test
    fun noLocationSendsNothingFailureAndOfflineShowTheirMessages() {
        val main = openLocation()
        main.findViewById<Button>(R.id.btnSend).performClick()
        idle()
        // With no reading yet, pressing Send opens no progress dialog and shows no message.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(messageShown(main))

        feed(main, 14.6349, -90.5069)
        server.stop()
        assertTrue(send(main)!!.startsWith("Failed to connect"))

        // A new activity has its own decor view, so the earlier failure message is not read again.
        val other = openLocation()
        feed(other, 14.6349, -90.5069)
        goOffline()
        assertEquals(app.getString(R.string.no_internet), send(other))
        // Neither the failed send nor the offline send added a report.
        assertTrue(server.reports.isEmpty())
    }
}
