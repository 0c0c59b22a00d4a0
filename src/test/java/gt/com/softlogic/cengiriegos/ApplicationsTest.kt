/*
 * Robolectric tests of the aerial applications flow, run against a server started through
 * TestSupport, with a user signed in as the class is built. openList opens MainActivity on the
 * applications page and waits for three rows. rows turns each laid-out row into date|mill|lots
 * text. One test checks that the list reloads on resume, toasts a connection failure and makes no
 * request offline. The others open AAEditApplicationActivity from a list click or a hand-built
 * intent, change readings through the value editor, and check what the server stored or which
 * message was shown.
 */
package gt.com.softlogic.cengiriegos

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import gt.com.softlogic.cengiriegos.TestSupport.app
import gt.com.softlogic.cengiriegos.TestSupport.awaitMain
import gt.com.softlogic.cengiriegos.TestSupport.messageShown
import gt.com.softlogic.cengiriegos.TestSupport.goOffline
import gt.com.softlogic.cengiriegos.activities.AAEditApplicationActivity
import gt.com.softlogic.cengiriegos.activities.MainActivity
import gt.com.softlogic.cengiriegos.structures.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import gt.com.softlogic.cengiriegos.TestSupport.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApplicationsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and
     * sign-in.
     */
    private val server = TestSupport.startServer().also { TestSupport.signIn("piloto@example.com", "aereo2026") }


    /**
     * Reads only the children currently laid out, which is all three rows here.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i -> list.getChildAt(i).let { v ->
        listOf(R.id.txtDate, R.id.txtMill, R.id.txtLots).joinToString("|") { v.findViewById<TextView>(it).text } } }

    /** MainActivity with the applications page chosen from the drawer, once the stand-in's list is shown. */
    private fun openList() = Robolectric.buildActivity(MainActivity::class.java).setup().also { main ->
        main.get().findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_applications, 0)
        // The wait ends once the three listed applications have been bound.
        awaitMain { main.get().findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 3 }
    }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recyclerView)

    private fun edit(intent: Intent) = Robolectric.buildActivity(AAEditApplicationActivity::class.java, intent).setup().get()

    private fun setReading(a: AAEditApplicationActivity, row: Int, text: String) {
        // Tapping a value row opens its editor. TestSupport.edit and ok then fill in and confirm
        // the text, as a user would.
        a.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(row).findViewById<TextView>(R.id.txtValue).performClick()
        TestSupport.edit().setText(text)
        TestSupport.ok()
    }

    private fun save(a: AAEditApplicationActivity): String? {
        a.findViewById<TextView>(R.id.btnSave).performClick()
        // Returns the message shown after the save callback, as TestSupport.awaitMessage waits for
        // it.
        return TestSupport.awaitMessage(a)
    }

    @Test
    fun listShowsServerRowsReloadsOnResumeToastsFailureKeepsThemOffline() {
        val main = openList()
        assertEquals(listOf("2026-12-01|Ingenio La Unión|L-101, L-102", "2026-12-02|Ingenio Santa Ana|L-205",
            "2026-12-03|Ingenio Pantaleón|L-310, L-311, L-312"), rows(list(main.get())))

        // Reloaded on each resume
        server.applications[1].asJsonObject.addProperty("mill", "Ingenio Magdalena")
        // Pausing and then resuming triggers the reload, so row 1 has to pick up the changed mill.
        main.pause().resume()
        awaitMain { rows(list(main.get()))[1] == "2026-12-02|Ingenio Magdalena|L-205" }

        // A failure shows its message as a toast and keeps the list
        server.stop()
        main.pause().resume()
        // The callback runs after resume returns, so the test waits for the toast.
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"))
        assertEquals("2026-12-02|Ingenio Magdalena|L-205", rows(list(main.get()))[1])

        // Offline: no request (no toast), the last list stays
        ShadowToast.reset()
        goOffline()
        main.pause().resume()
        // idle drains the main looper, so any callback would already have run before the null
        // check.
        idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(3, rows(list(main.get())).size)
    }

    @Test
    fun editFromTheListSendsTheNewReadingsForThatId() {
        val main = openList()
        // Row 1 is the second application. The intent it starts is reused to build the editor.
        list(main.get()).getChildAt(1).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        val a = edit(intent)
        assertEquals("2026-12-02 Ingenio Santa Ana L-205", a.findViewById<TextView>(R.id.page_title).text.toString())

        setReading(a, 0, "12")   // initial wind speed
        setReading(a, 1, "7")    // initial wind direction id
        setReading(a, 3, "")     // initial humidity: empty counts as 0
        // The save is awaited until its message appears, so the server's copy is final when it is
        // read below.
        assertEquals(app.getString(R.string.saved_successfully), save(a))

        val saved = server.applications[1].asJsonObject
        assertEquals(12, saved["initial_wind_speed"].asInt)
        // The server keeps the direction under initial_wind_direction_id, the same name the editor
        // prefilled from.
        assertEquals(7, saved["initial_wind_direction_id"].asInt)
        assertEquals(0, saved["initial_humidity"].asInt)
        // Untouched readings are sent as prefilled
        assertEquals(25, saved["initial_temperature"].asInt)
        assertEquals(4, saved["final_wind_direction_id"].asInt)
        assertEquals(66, saved["final_humidity"].asInt)
        // Application 0 still has its speed of 8, so only the edited id changed.
        assertEquals(8, server.applications[0].asJsonObject["initial_wind_speed"].asInt)

        // Back goes through activityFinish, which finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun editErrorPaths() {
        // This intent has no EXTRA_JSON, so onCreate finishes the activity. Calling create alone
        // is enough to see that.
        val missing = Intent(app, AAEditApplicationActivity::class.java)
        // Id 99 is not among the server's applications, so saving it gets an unsuccessful answer.
        val unknown = Intent(missing).putExtra("EXTRA_JSON", Gson().toJson(ApplicationInfo().apply { id = 99 }))
        assertTrue(Robolectric.buildActivity(AAEditApplicationActivity::class.java, missing).create().get().isFinishing)

        // An unsuccessful answer shows the server's message
        assertEquals("Aplicación no encontrada.", save(edit(unknown)))

        // A failure shows its message
        server.stop()
        assertTrue(save(edit(unknown))!!.startsWith("Failed to connect"))

        // Offline, saveTask stops before any request, so the stopped server plays no part.
        goOffline()
        assertEquals(app.getString(R.string.no_internet), save(edit(unknown)))
    }
}
