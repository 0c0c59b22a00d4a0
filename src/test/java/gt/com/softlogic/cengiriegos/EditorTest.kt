/*
 * Robolectric tests of the editors for each evaluation page, read back through the stored-data
 * helpers getDataList, getGroupList and paperRead. Every test first creates an evaluation by
 * clicking a system in SRSelectSystemActivity, then opens pages by key with TestSupport.open.
 * Edits reach storage when the editor is paused, so each check of stored values follows a pause.
 * The tests cover flat row editors, input filters, catalog choices and date picks, and grouped
 * editors that expand, check, add and delete. They also cover the pivot volume rows derived from
 * gauge distances and system length, and the aspersion volume grid.
 */
package gt.com.softlogic.cengiriegos

import android.app.AlertDialog
import android.os.Looper
import android.text.InputType
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import gt.com.softlogic.cengiriegos.TestSupport.app
import gt.com.softlogic.cengiriegos.TestSupport.messageShown
import gt.com.softlogic.cengiriegos.activities.SRSelectSystemActivity
import gt.com.softlogic.cengiriegos.global.*
import gt.com.softlogic.cengiriegos.models.CatalogModel
import gt.com.softlogic.cengiriegos.structures.*
import org.junit.Assert.*
import gt.com.softlogic.cengiriegos.TestSupport.edit
import gt.com.softlogic.cengiriegos.TestSupport.idle
import gt.com.softlogic.cengiriegos.TestSupport.ok
import gt.com.softlogic.cengiriegos.TestSupport.open
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /** Makes an evaluation by SRSelectSystemActivity's click: 0 Pivote, 1 Aspersion. */
    private fun newEval(pos: Int) {
        // idle lets the system list load before a row is clicked.
        val a = Robolectric.buildActivity(SRSelectSystemActivity::class.java).setup().get().also { idle() }
        // The click adds the evaluation that the later open calls edit.
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    // Returns the clicked value TextView, so the test can read what the editor wrote back into it.
    private fun tapRow(a: AppCompatActivity, pos: Int) = a.findViewById<RecyclerView>(R.id.recyclerView)
        .findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.txtValue).also { it.performClick(); idle() }

    // Confirms the latest alert dialog. This is used both for the date pick and for delete
    // confirmations.
    private fun yes() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    // Reads a stored row value by page key and row key. first throws if the row is missing.
    private fun value(key: String, k: String) = getDataList(key).first { it.key == k }.value

    @Test
    fun flatEditorEditsRowsAndStoresThemOnPause() {
        newEval(1)
        // Set after newEval, so the rain_gauges page lists these two frames, given here with the
        // higher id first.
        gCatalog = CatalogModel().apply { frames = arrayListOf(ChoiceInfo(2, "Marco 18 x 18"), ChoiceInfo(1, "Marco 12 x 12")) }
        val c = open("rain_gauges"); val a = c.get()
        // rain_gauges has seven rows: row 0 is the frame, row 5 is rows and row 6 is columns.
        assertEquals(7, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val rows = tapRow(a, 5)
        edit().setText("4"); ok()
        assertEquals("4", rows.text)
        val frame = tapRow(a, 0)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The first menu entry is the choice given second, so the popup does not keep the
        // catalog's order.
        assertEquals("Marco 12 x 12", popup.menu.getItem(0).title)
        // Menu item ids are the choice ids, so findItem(2) picks the frame whose id is 2.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(2)); idle()
        assertEquals("Marco 18 x 18", frame.text)
        c.pause()
        assertEquals("4", value("rain_gauges", "rows"))
        // The chosen id is stored rather than the name. Reopening the page shows the name again.
        assertEquals("2", value("rain_gauges", "frame_type_id"))
        assertEquals("Marco 18 x 18", tapRow(open("rain_gauges").get(), 0).text)
    }

    @Test
    fun inputKindsFiltersEmptyChoicesAndDates() {
        newEval(1)
        tapRow(open("ground_program").get(), 3) // "DPM (%)"
        // The DPM field accepts decimal numbers.
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, edit().inputType)
        "500".forEach { edit().text.append(it) }
        // Typing 5, 0, 0 leaves "50", so the third digit is refused.
        assertEquals("50", edit().text.toString())
        // Replacing the whole text with one digit is still accepted.
        edit().text.replace(0, 2, "7") // typed over the whole value
        assertEquals("7", edit().text.toString())
        tapRow(open("rain_gauges").get(), 6) // columns
        "13".forEach { edit().text.append(it) }
        // The columns field keeps only one digit: typing 1 then 3 leaves "1".
        assertEquals("1", edit().text.toString())
        tapRow(open("system").get(), 6) // model, 102
        edit().setText("ab")
        // The model field upper-cases text as it is set.
        assertEquals("AB", edit().text.toString())
        gCatalog = CatalogModel()
        val rg = open("rain_gauges").get()
        tapRow(rg, 4)
        // With an empty catalog, tapping the choice row shows no_data_to_select instead of a
        // popup.
        assertEquals(app.getString(R.string.no_data_to_select), messageShown(rg))
        val gc = open("general")
        val date = tapRow(gc.get(), 4)
        // The date row opens a SwitchDateTimeDialogFragment tagged date_time.
        assertTrue(gc.get().supportFragmentManager.findFragmentByTag("date_time") is SwitchDateTimeDialogFragment)
        yes()
        gc.pause()
        // The stored form is a four-digit year, two two-digit dash parts, a space, then hours and
        // minutes.
        assertTrue(Regex("\\d{4}(-\\d\\d){2} \\d\\d:\\d\\d").matches(date.text))
        assertEquals(value("general", "final_date"), date.text.toString())
    }

    // Converts a group index into its flat position in the expandable list.
    private fun flat(lv: ExpandableListView, g: Int) = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g))
    // idle lays the list out first. Subtracting firstVisiblePosition turns the flat position into
    // a child index.
    private fun groupView(lv: ExpandableListView, g: Int) = idle().let { lv.getChildAt(flat(lv, g) - lv.firstVisiblePosition) }
    private fun clickGroup(lv: ExpandableListView, g: Int) { lv.performItemClick(groupView(lv, g), flat(lv, g), 0); idle() }

    // Reads which drawable resource the arrow came from, to tell a checked group from an unchecked
    // one.
    private fun icon(v: View) = shadowOf(v.findViewById<ImageView>(R.id.imgArrow).drawable).createdFromResId
    private fun click(a: AppCompatActivity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    @Test
    fun groupedEditorExpandsChecksAddsAndDeletesGroups() {
        newEval(0)
        val c = open("system_pivot"); val a = c.get()
        val lv = a.findViewById<ExpandableListView>(R.id.expandableListView); val adapter = lv.expandableListAdapter
        // system_pivot starts with three groups: system, a check-box group and group 1.
        assertEquals(3, adapter.groupCount)
        clickGroup(lv, 0)
        // Group 0 starts expanded, so one click collapses it.
        assertFalse(lv.isGroupExpanded(0))
        assertEquals(R.drawable.ic_check_off, icon(groupView(lv, 1)))
        clickGroup(lv, 1)
        // Clicking the check-box group flips its flag, and the flag is shown as the check icon
        // rather than as expansion.
        assertEquals(R.drawable.ic_check_on, icon(groupView(lv, 1)))
        click(a, R.id.cardAdd)
        // Adding appends group 3, labelled Tramos 2.
        assertEquals("Tramos 2", (adapter.getGroup(3) as GroupInfo).label)
        click(a, R.id.cardDelete); yes()
        // The confirmed delete removes the added group, bringing the count back to three.
        assertEquals(3, adapter.groupCount)
        click(a, R.id.cardDelete)
        // At three groups, a further delete is refused with you_cannot_delete_more.
        assertEquals(app.getString(R.string.you_cannot_delete_more), messageShown(a))
        c.pause()
        // After the pause, three groups are stored, and group 1 keeps its check as isExpanded.
        assertTrue(getGroupList("system_pivot").let { it.size == 3 && it[1].isExpanded })
    }

    @Test
    fun sectionHeadersAndDeleteMinimumOfOtherKeys() {
        newEval(1)
        val pf = open("pressure_and_flow").get()
        val lv = pf.findViewById<ExpandableListView>(R.id.expandableListView)
        clickGroup(lv, 0)
        assertTrue(lv.isGroupExpanded(0))
        // In pressure_and_flow, group 0 expands on click and the add and delete buttons are
        // hidden.
        assertEquals(View.GONE, pf.findViewById<View>(R.id.layoutButtons).visibility)
        val ev = open("evaporation").get()
        click(ev, R.id.cardDelete)
        // A delete right after opening evaporation is refused.
        assertEquals(app.getString(R.string.you_cannot_delete_more), messageShown(ev))
    }

    // Stores a distance from origin of 10 and a gauge spacing of 5, and sets the length of the
    // first system_pivot group.
    private fun setGauges(length: String) {
        setDataList(getDataList("rain_gauges_pivot").onEach {
            if (it.key == "distance_from_origin") it.value = "10"
            if (it.key == "distance_between_gauges") it.value = "5"
        }, "rain_gauges_pivot")
        val sp = getGroupList("system_pivot")
        sp[0].dataList.first { it.key == "length" }.value = length
        setGroupList(sp, "system_pivot")
    }

    /** Groups shown by volume_pivot's editor, -1 for txtVolumePivot; then pauses it. */
    private fun volumeGroups(): Int {
        val c = open("volume_pivot")
        // A visible txtVolumePivot means there are no rows yet, which is reported as -1.
        val n = if (c.get().findViewById<View>(R.id.txtVolumePivot).visibility == View.VISIBLE) -1
            else c.get().findViewById<ExpandableListView>(R.id.expandableListView).expandableListAdapter.groupCount
        c.pause()
        return n
    }

    @Test
    fun volumePivotRowsFollowGaugeDistancesAndLength() {
        newEval(0)
        // Before any gauge data exists, the page shows txtVolumePivot.
        assertEquals(-1, volumeGroups())
        setGauges("100")
        // Worked example: with start 10, step 5 and length 100, rows sit at 10, 15 and so on up to
        // 95, because 100 is not reached. That gives (95 - 10) / 5 + 1 = 18 rows.
        assertEquals(18, volumeGroups())
        // Opening the page again still gives 18, so the stored rows are not added twice.
        assertEquals(18, volumeGroups())
        // Row 17 holds the last position, 10 + 17 × 5 = 95.
        assertEquals("95.0", getGroupList("volume_pivot")[17].dataList[0].value)
        setGauges("50")
        // With length 50 the rows are rebuilt at 10 through 45, which gives 8.
        assertEquals(8, volumeGroups())
    }

    // Follows child indexes 0, 0, row, column from the table down to the cell's txtValue.
    private fun cell(a: AppCompatActivity, r: Int, c: Int): TextView = listOf(0, 0, r, c)
        .fold(a.findViewById<View>(R.id.fancyTable)) { v, i -> (v as ViewGroup).getChildAt(i) }.findViewById(R.id.txtValue)

    @Test
    fun volumeGridTakesCellValuesAndKeepsThem() {
        newEval(1)
        assertFalse("volume" in validateData(EVAL_ASPERSION).keys) // its empty grid is stored
        // Two rows, four columns and four quadrants evaluated set the grid's shape.
        setDataList(getDataList("rain_gauges").onEach {
            when (it.key) { "rows" -> it.value = "2"; "columns" -> it.value = "4"; "quadrants_evaluated" -> it.value = "4" }
        }, "rain_gauges")
        val c = open("volume"); val a = c.get()
        // Row 0 is the header: an empty corner, then 1, 2, 1, 2 over the four columns.
        assertEquals(listOf("", "1", "2", "1", "2"), (0..4).map { cell(a, 0, it).text.toString() })
        // Column 0 holds 1 in both data rows.
        assertEquals(listOf("1", "1"), (1..2).map { cell(a, it, 0).text.toString() })
        cell(a, 2, 3).performClick(); idle()
        edit().setText("7"); ok()
        assertEquals("7", cell(a, 2, 3).text)
        c.pause()
        // The cell at row 2, column 3 is stored under the key 02_03, with two digits for each
        // index, in volume_<index>.
        assertEquals("7", paperRead("volume_$gCurIndex", HashMap<String, String>())["02_03"])
    }
}
