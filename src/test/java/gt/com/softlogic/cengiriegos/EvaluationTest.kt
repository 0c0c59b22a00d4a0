/*
 * Robolectric tests of evaluation creation, the evaluation's page list, the saved evaluations
 * list, validateData and the generated page shapes. A server is started for each test and stopped
 * after it. The tall screen qualifier gives the RecyclerViews room to lay out every row that
 * rows() reads as children. all holds the section keys in three parts: five shared keys, three for
 * aspersion systems and six for pivot systems. Aspersion also needs volume, and both page lists
 * include meteorological. fill stores a value set that makes every key pass validateData, and the
 * tests then undo one page at a time.
 */
package gt.com.softlogic.cengiriegos

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.location.*
import android.os.*
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import gt.com.softlogic.cengiriegos.TestSupport.app
import gt.com.softlogic.cengiriegos.activities.*
import gt.com.softlogic.cengiriegos.global.*
import gt.com.softlogic.cengiriegos.structures.*
import io.paperdb.Paper
import gt.com.softlogic.cengiriegos.TestSupport.idle
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EvaluationTest {
    private val server = TestSupport.startServer()
    // 0..4 common, 5..7 non-pivot, 8..13 pivot sections
    private val all = listOf("general", "ground_program", "ground_characteristics", "pump", "evaporation", "system", "rain_gauges",
        "pressure_and_flow", "system_pivot", "rain_gauges_pivot", "linear_speed", "percentage_speed", "pressure_and_flow_pivot", "volume_pivot")

    /**
     * Stops the server after each test.
     */
    @After fun stop() = server.stop()

    private fun rows(v: View) = v.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.btn(id: Int) = findViewById<View>(id)

    /** Every section stored and complete. */
    private fun fill(index: Long) {
        // The helpers write into the evaluation given by gCurIndex, so it is set first.
        gCurIndex = index
        for (k in all) {
            // A final_date and a net_irrigation value in each section is enough to pass, as
            // validateDataPerType shows after fill.
            setDataList(arrayListOf(DataInfo(1, "final_date", "", "x"), DataInfo(1, "net_irrigation", "", "5")), k)
            setGroupList(arrayListOf(GroupInfo("1", "")), k)
        }
    }

    @Test
    fun newEvaluationFromSystemPick() {
        val lm = app.getSystemService(LocationManager::class.java)
        // With GPS enabled, startLocationListener registers on it, and the simulated location
        // supplies lat and lng.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val a = Robolectric.buildActivity(SRSelectSystemActivity::class.java).setup().get()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 14.5; longitude = -90.5 })
        idle()
        val r = rows(a.window.decorView)
        assertEquals(listOf("Pivote Central", "Miniaspersión", "Aspersión cañon", "Midiaspersión", "Avance frontal"), r.map { it.text(R.id.txtName) })
        // Waits until every photo has been replaced by a TransitionDrawable, meaning each image
        // load has finished.
        TestSupport.awaitMain { r.all { it.findViewById<ImageView>(R.id.imgPhoto).drawable is TransitionDrawable } }
        r[0].performClick()
        val e = getEvalList().single()
        // Clicking the first system stores one evaluation with that system's type and name and the
        // simulated coordinates.
        assertEquals(listOf("Pivote", "Pivote Central", 14.5, -90.5), listOf(e.type, e.name, e.lat, e.lng))
        // A new evaluation still lacks only general and ground_program.
        assertEquals(setOf("general", "ground_program"), validateData(e.type, e.index).keys)
        val next = shadowOf(a).nextStartedActivity
        // The editor is opened with the new evaluation's index as EXTRA_INDEX.
        assertEquals(SREditEvaluationActivity::class.java.name to e.index, next.component!!.className to next.getLongExtra(EXTRA_INDEX, 0))
    }

    @Test
    fun evaluationPages() {
        for (sys in listOf(SystemInfo(4, EVAL_PIVOT, "P"), SystemInfo(5, EVAL_ASPERSION, "A"))) {
            val e = addEvalInfo(sys, null)
            fill(e.index)
            // An empty volume map is enough for volume to pass for aspersion.
            paperWrite("volume_${e.index}", HashMap<String, String>())
            // general is reset to its generated defaults, which makes it the only page that fails.
            setDataList(generateDataList("general"), "general")
            val a = Robolectric.buildActivity(SREditEvaluationActivity::class.java, Intent().putExtra(EXTRA_INDEX, e.index)).setup().get()
            val r = rows(a.window.decorView)
            val keys = r.map { row ->
                row.performClick()
                // Each row opens a page whose EXTRA_KEY has to match the title and screen given by
                // getPageTypeInfo.
                val next = shadowOf(a).nextStartedActivity
                val key = next.getStringExtra(EXTRA_KEY)!!
                val page = a.getPageTypeInfo(key)!!
                assertEquals(page.title to page.intent.component, row.text(R.id.txtName) to next.component)
                key
            }
            // Pivot has the last six keys. Aspersion has the three middle keys plus volume.
            val own = if (sys.type == EVAL_PIVOT) all.drop(8) else all.subList(5, 8) + "volume"
            assertEquals((all.take(5) + "meteorological" + own).sorted(), keys.sorted())
            // Only the failing general row shows btnRequired.
            assertEquals(keys.map { if (it == "general") View.VISIBLE else View.GONE }, r.map { it.btn(R.id.btnRequired).visibility })
            // Tapping the required mark shows that page's validation message.
            r[0].btn(R.id.btnRequired).performClick()
            idle()
            assertEquals("Todas las fechas finales son requeridas.", TestSupport.messageShown(a))
        }
    }

    @Test
    fun evaluationListShowsChecksAndDeletes() {
        TestSupport.signIn()
        val ok = addEvalInfo(SystemInfo(5, EVAL_ASPERSION, "Miniaspersión"), null)
        fill(ok.index)
        paperWrite("volume_${ok.index}", HashMap<String, String>())
        // Creates the two evaluations a second apart. The list below expects the complete one
        // first.
        SystemClock.sleep(1000)
        // No data is stored for this one, so validateData reports every pivot key for it.
        val bad = addEvalInfo(SystemInfo(4, EVAL_PIVOT, "Pivote Central"), null)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_evaluation))
        idle()
        val root = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
        val save = root.btn(R.id.cardSave)
        var r = rows(root)
        assertEquals(listOf(ok.initial_date, "Miniaspersión", bad.initial_date, "Pivote Central"),
            r.flatMap { listOf(it.text(R.id.txtInitialDate), it.text(R.id.txtName)) })
        // cardSave stays hidden while the incomplete evaluation is listed.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.GONE), r.map { it.btn(R.id.btnRequired).visibility } + save.visibility)
        r[1].btn(R.id.btnRequired).performClick()
        idle()
        // The message lists every validateData value for the incomplete evaluation, one per line,
        // compared without regard to order.
        assertEquals(validateData(EVAL_PIVOT, bad.index).values.sorted(), TestSupport.messageShown(a)!!.split("\n").sorted())
        // Deletes row 1, then row 0. cardSave shows once only the complete evaluation remains and
        // hides again when the list is empty.
        for ((n, shown) in listOf(1 to View.VISIBLE, 0 to View.GONE)) {
            r[n].btn(R.id.btnDelete).performClick()
            idle()
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // The delete confirmation uses the logout_confirm text.
            assertEquals(a.getString(R.string.logout_confirm), shadowOf(d).message)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            r = rows(root)
            // take(n) gives the complete evaluation's index after the first delete and an empty
            // list after the second.
            assertEquals(listOf(ok.index).take(n), getEvalList().map { it.index })
            assertEquals(n to shown, r.size to save.visibility)
        }
    }

    @Test
    fun validateDataPerType() {
        val common = all.take(5)
        // Index 8 has no stored data, so every key fails: the shared and pivot keys, or the shared
        // keys, aspersion keys and volume.
        assertEquals((common + all.drop(8)).toSet(), validateData(EVAL_PIVOT, 8).keys)
        assertEquals((common + all.subList(5, 8) + "volume").toSet(), validateData(EVAL_ASPERSION, 8).keys)
        fill(7)
        assertEquals(setOf<String>(), validateData(EVAL_PIVOT, 7).keys)
        // After fill, only volume fails for aspersion, until volume_7 is written.
        assertEquals(setOf("volume"), validateData(EVAL_ASPERSION, 7).keys)
        paperWrite("volume_7", HashMap<String, String>())
        assertEquals(setOf<String>(), validateData(EVAL_ASPERSION, 7).keys)
        setDataList(generateDataList("general"), "general")
        setDataList(generateDataList("ground_program"), "ground_program")
        // Restoring a page to its generated defaults makes it fail again.
        assertEquals(setOf("general", "ground_program"), validateData(EVAL_ASPERSION, 7).keys)
    }

    @Test
    fun generatedPageShapes() {
        val pf = generateGroupList("pressure_and_flow")
        assertEquals(listOf("section_1", "section_2"), pf.map { it.key })
        // Each row key ends in its section number, as in initial_pressure_2 for section 2.
        assertEquals(listOf("initial_pressure_2", "final_pressure_2", "initial_flow_2", "final_flow_2"), pf[1].dataList.map { it.key })
        val pfp = generateGroupList("pressure_and_flow_pivot")
        // Three sections, each followed by f1, f2 and f3, make twelve groups.
        assertEquals(listOf("section_1", "section_2", "final_section").flatMap { listOf(it, "f1", "f2", "f3") }, pfp.map { it.key })
        assertEquals(List(12) { 2 }, pfp.map { it.dataList.size })
        // Only the section groups start expanded.
        assertEquals(List(3) { listOf(true, false, false, false) }.flatten(), pfp.map { it.isExpanded })
        // system_pivot starts with system and group 1 expanded, and the check-box group unchecked.
        assertEquals(listOf("system" to true, CHECK_BOX to false, "1" to true), generateGroupList("system_pivot").map { it.key to it.isExpanded })
        assertEquals(listOf("g20", "g40", "g60"), generateGroupList("ground_characteristics").map { it.key })
    }

    @Test
    fun generalPageCarriesInitialDate() {
        val e = addEvalInfo(SystemInfo(5, EVAL_ASPERSION, "A"), null)
        gCurIndex = e.index
        val list = generateDataList("general")
        val date = list.single { it.key == "initial_date" }
        // The general page's initial_date row is prefilled from the evaluation.
        assertEquals(e.initial_date, date.value)
        date.value = "2026-02-03 08:00"
        setDataList(list, "pump")
        // Storing the list under another key leaves the evaluation's date unchanged.
        assertEquals(e.initial_date, getEvalInfo()!!.initial_date)
        setDataList(list, "general")
        // Only storing under general copies initial_date back to the evaluation.
        assertEquals("2026-02-03 08:00", getEvalInfo()!!.initial_date)
    }
}
