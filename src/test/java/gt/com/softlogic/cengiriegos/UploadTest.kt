/*
 * Checks that SREvaluationFragment's save card uploads every stored evaluation, and what happens
 * when uploading fails. newEval builds an evaluation as the selection and editor screens would: it
 * registers the system, sets gCurIndex, then writes each page's data and group lists under that
 * index, so the page writes must follow addEvalInfo. hostEvaluations opens MainActivity on the
 * evaluations page. The tests click the save card, read the JSON bodies the server received
 * through the path helper at, and check the stored list and the card's visibility afterwards. The
 * error test points the app first at a local HttpServer answering 422, then at a port with no
 * listener, then goes offline.
 */
package gt.com.softlogic.cengiriegos

import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.android.material.navigation.NavigationView
import com.sun.net.httpserver.HttpServer
import gt.com.softlogic.cengiriegos.TestSupport.awaitMain
import gt.com.softlogic.cengiriegos.activities.MainActivity
import gt.com.softlogic.cengiriegos.global.*
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.SystemInfo
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Upload of stored evaluations from SREvaluationFragment's save card. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * A getter, so each use reads the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Every field's value is its own key unless given. */
    private fun filled(list: ArrayList<DataInfo>, vararg v: Pair<String, String>) = list.onEach { it.value = v.toMap()[it.key] ?: it.key }
    /**
     * Fills the fields of generateDataList(key) and stores them under key; for example
     * data("pump") leaves rpm's value as "rpm", which the upload test expects at pump.rpm.
     */
    private fun data(key: String, vararg v: Pair<String, String>) = setDataList(filled(generateDataList(key), *v), key)
    /**
     * Every group's fields get their own key as value, so the expected JSON values equal the field
     * names.
     */
    private fun groups(key: String) = generateGroupList(key).onEach { filled(it.dataList) }

    /** Creates and completes an evaluation as SRSelectSystemActivity and the editors store it. */
    private fun newEval(system: SystemInfo, volume: HashMap<String, String> = hashMapOf("01_01" to "4", "01_03" to "5", "02_03" to "9")) {
        // Moving the clock by a second gives each evaluation its own index even when they are
        // created back to back.
        looper.idleFor(Duration.ofSeconds(1)) // the index is the creation time
        // The fixed location becomes the upload's lat 14.5 and lng -90.75, with altitude 0.
        gCurIndex = addEvalInfo(system, Location("gps").apply { latitude = 14.5; longitude = -90.75 }).index
        data("general", "initial_date" to "2026-03-02 07:00", "final_date" to "2026-03-02 09:00")
        data("ground_program", "net_irrigation" to "12"); data("pump")
        for (k in listOf("ground_characteristics", "evaporation", "meteorological")) setGroupList(groups(k), k)
        if (system.type == EVAL_PIVOT) {
            // Expanding group 1 turns the cannon on, and the pivot upload then expects
            // system.canon "true".
            setGroupList(groups("system_pivot").also { it[1].isExpanded = true }, "system_pivot") // cannon ticked
            data("rain_gauges_pivot")
            for (k in listOf("pressure_and_flow_pivot", "linear_speed", "percentage_speed", "volume_pivot")) setGroupList(groups(k), k)
        } else {
            // Two rows and three columns give six volume slots.
            data("system"); data("rain_gauges", "rows" to "2", "columns" to "3")
            setGroupList(groups("pressure_and_flow"), "pressure_and_flow")
            // Keys are row_column, and each maps to slot (row-1)*3+(column-1): 01_01 to 0, 01_03
            // to 2 and 02_03 to 5, giving ["4","","5","","","9"].
            paperWrite("volume_$gCurIndex", volume)
        }
    }

    /** Types a pressure into "Presión inicial (PSI)" of "Tramo 1/3" on the pivot's "Presión y caudal" page. */
    private fun enterPivotPressure(value: String) {
        // Opens the editor with the intent the app builds; child 1 of the list is the row that the
        // assert reads back as group 0's first field.
        val c = TestSupport.open(KEY_PRESSURE_AND_FLOW_PIVOT)
        c.get().findViewById<ExpandableListView>(R.id.expandableListView).getChildAt(1).findViewById<View>(R.id.txtValue).performClick()
        looper.idle()
        TestSupport.edit().setText(value)
        TestSupport.ok()
        // After the editor is paused, the typed value is read back from the store.
        c.pause()
        assertEquals(value, getGroupList(KEY_PRESSURE_AND_FLOW_PIVOT)[0].dataList[0].value)
    }

    /** MainActivity with the evaluations module picked from the drawer. */
    private fun hostEvaluations(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_evaluation, 0)
        looper.idle()
        return activity
    }

    /**
     * Walks a dotted path: numeric parts index arrays and others name object members, and any
     * missing step gives null. Primitives come back as strings and anything else as JSON text;
     * "evaporation.0.final_volume", for example, reads member final_volume of the first array
     * item.
     */
    private fun at(e: JsonElement, path: String): String? = path.split(".")
        .fold(e as JsonElement?) { j, k -> if (j == null) null else if (j.isJsonArray) j.asJsonArray[k.toInt()] else j.asJsonObject[k] }
        ?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    /** Texts of all message bars shown, an earlier one may still be there. */
    private fun shown(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString())

    @Test
    fun saveUploadsPivotAndSprinklerEvaluationsAndClearsThem() {
        val server = TestSupport.startServer()
        TestSupport.signIn()
        newEval(SystemInfo(4, EVAL_PIVOT, "Pivote Central"))
        enterPivotPressure("31.5")
        newEval(SystemInfo(5, EVAL_ASPERSION, "Miniaspersión"))
        newEval(SystemInfo(3, EVAL_ASPERSION, "Aspersión cañon"), hashMapOf("02_01" to "6"))
        val activity = hostEvaluations()
        val cardSave = activity.findViewById<View>(R.id.cardSave)
        // The card shows while stored evaluations exist.
        assertEquals(View.VISIBLE, cardSave.visibility)

        cardSave.performClick()
        // The user leaves for another page before the answer comes
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_location, 0)
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(activity.getString(R.string.saved_successfully), TestSupport.awaitMessage(activity))
        assertEquals(3, server.evaluations.size)
        // The server kept the three bodies in the order the evaluations were created.
        val (pivot, sprinkler, cannon) = server.evaluations
        mapOf("system_type_id" to "4", "lat" to "14.5", "lng" to "-90.75", "altitude" to "0",
            "initial_date" to "2026-03-02 07:00", "final_date" to "2026-03-02 09:00", "lot" to "lot",
            "ground_characteristics.g60.laa" to "laa", "ground_program.net_irrigation" to "12",
            "pump.rpm" to "rpm", "evaporation.0.final_volume" to "final_volume", "meteorological.interval" to "",
            "meteorological.readings.0.humidity" to "humidity", "system.length" to "length", "system.canon" to "true",
            "system.canon_details.range" to "range", "system.sections.0.sprinklers" to "sprinklers",
            "rain_gauges.distance_between_gauges" to "distance_between_gauges", "speed.linear_speed.0.time" to "time",
            "speed.percentage_speed.0.stopped" to "stopped", "pressure_and_flow.section_2.initial_pressure" to "initial_pressure",
            "pressure_and_flow.section_1.initial_pressure" to "31.5",
            "pressure_and_flow.final_section.flow" to """{"f1":{"volume":"volume","time":"time"},"f2":{"volume":"volume","time":"time"},"f3":{"volume":"volume","time":"time"}}""",
            "volume.0.tower" to "tower"
        ).forEach { (path, value) -> assertEquals(path, value, at(pivot, path)) }
        // The sprinkler body has no canon member, three rain-gauge columns and the six volume
        // slots.
        mapOf("system_type_id" to "5", "initial_date" to "2026-03-02 07:00", "system.model" to "model", "system.canon" to null,
            "rain_gauges.columns" to "3", "pressure_and_flow.initial_flow_2" to "initial_flow_2",
            "pressure_and_flow.final_pressure_1" to "final_pressure_1", "volume" to """["4","","5","","","9"]"""
        ).forEach { (path, value) -> assertEquals(path, value, at(sprinkler, path)) }
        // The cannon's only reading, 02_01, lands in slot 3.
        assertEquals("""["","","","6","",""]""", at(cannon, "volume"))
        // After a full upload the store is empty and the card is hidden.
        assertEquals(0, getEvalList().size)
        assertEquals(View.GONE, cardSave.visibility)
        server.stop()
    }

    @Test
    fun errorsKeepTheEvaluationsAndOfflineSendsNothing() {
        val backend = TestSupport.startServer()
        TestSupport.signIn()
        newEval(SystemInfo(3, EVAL_ASPERSION, "Aspersión cañon"))
        val activity = hostEvaluations()
        val cardSave = activity.findViewById<View>(R.id.cardSave)
        // A server answering every upload with field errors
        var posts = 0
        // Port 0 lets the system pick a free port.
        val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        local.createContext("/api/riegos/sistemas/evaluaciones") { ex ->
            posts++
            val body = """{"errors":{"data":["El campo data es requerido."],"lat":["Latitud inválida.","Fuera de rango."]}}""".toByteArray()
            ex.sendResponseHeaders(422, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        local.start()
        val port = local.address.port
        // Points the app's uploads at the local server.
        System.setProperty("cengiriegos.web_url", "http://127.0.0.1:$port/")

        cardSave.performClick()
        // Each error message is followed by a newline, in body order: the one for data, then the
        // two for lat.
        assertEquals("El campo data es requerido.\nLatitud inválida.\nFuera de rango.\n", TestSupport.awaitMessage(activity))
        // Only one POST was made for the click.
        assertEquals(1, posts)

        local.stop(0) // nothing listens: the call fails
        cardSave.performClick()
        // The connection error names the host and port; awaitMain idles until the failure's
        // message bar appears.
        awaitMain { shown(activity.window.decorView).any { it.contains("127.0.0.1:$port") } }
        // The evaluation is kept after both failures.
        assertEquals(1, getEvalList().size)

        System.setProperty("cengiriegos.web_url", backend.url())
        TestSupport.goOffline()
        cardSave.performClick()
        looper.idle()
        // Offline, the fragment shows a toast rather than a bar, and nothing reaches the backend.
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(0, backend.evaluations.size)
        backend.stop()
    }
}
