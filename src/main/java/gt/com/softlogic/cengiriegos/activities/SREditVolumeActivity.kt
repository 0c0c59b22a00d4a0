/*
 * Shows a rain gauge volume grid as a scrollable table with a docked header row and header column,
 * and lets the user edit each data cell through an input dialog. Each onResume reloads the grid
 * size and quadrant count from the "rain_gauges" data list, along with the saved values. Each
 * onPause writes the value map back, so edits live only in memory until the screen pauses. The
 * adapter reads mRows, mCols, mQuadrants and mValueMap directly, and the dialog callback updates
 * the map and the shown cell together.
 */
package gt.com.softlogic.cengiriegos.activities

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.dialogs.CommonInputDialog
import gt.com.softlogic.cengiriegos.global.TYPE_INPUT
import gt.com.softlogic.cengiriegos.global.gCurIndex
import gt.com.softlogic.cengiriegos.global.getDataList
import gt.com.softlogic.cengiriegos.global.paperRead
import gt.com.softlogic.cengiriegos.global.paperWrite
import gt.com.softlogic.cengiriegos.listeners.SaveListener
import gt.com.softlogic.cengiriegos.structures.DataInfo
import java.util.Locale
import kotlinx.android.synthetic.main.activity_sr_edit_volume.*
import thiha.aung.fancytable.BaseFancyTableAdapter

/**
 * Edits the rain gauge volume grid. The grid size comes from the "rain_gauges" data list, and the
 * values are stored in the evaluation's own "volume_<index>" paper entry, keyed by row and column.
 */
class SREditVolumeActivity : BaseActivity() {

    /**
     * Colors are kept as ARGB hex strings and turned into color ints with Color.parseColor each
     * time a cell is bound.
     */
    private val MAIN_BG_COLOR = "#FFF2F2F7"
    private val FANCY_HEADER_COLOR = "#FF353F4E"    // Color for row/col header cells background color
    private val WHITE_COLOR = "#FFFFFFFF"
    private val BLACK_COLOR = "#FF000000"

    private val mFancyTableAdapter = MyFancyTableAdapter()

    /**
     * The table is shown only when both of these are above 0, and the adapter adds one header row
     * and one header column to them.
     */
    private var mRows: Int = 0
    private var mCols: Int = 0
    /**
     * Only the value 4 changes the layout: it restarts the row labels after the middle row and
     * draws a horizontal divider there.
     */
    private var mQuadrants: Int = 0
    /**
     * Cell values keyed by getKey(row, column). The stored map replaces this whole map on each
     * resume.
     */
    private var mValueMap: HashMap<String, String> = HashMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sr_edit_volume)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes the grid follow the current rain gauge settings each
        // time the screen comes back to the foreground.
        initialize()
    }

    override fun onPause() {
        super.onPause()
        // Edits stay only in mValueMap until this point, so this write is what stores them under
        // the current evaluation's key.
        paperWrite("volume_$gCurIndex", mValueMap)
    }

    override fun initView() {
        layoutTitle.setOnClickListener { activityFinish() }
        fancyTable.setAdapter(mFancyTableAdapter)
    }

    private fun initialize() {
        // An empty value counts as 0, and keys other than the three listed are ignored.
        for (dataInfo in getDataList("rain_gauges")) {
            when (dataInfo.key) {
                "quadrants_evaluated" -> mQuadrants = if(dataInfo.value.isEmpty()) 0 else dataInfo.value.toInt()
                "rows" -> mRows = if(dataInfo.value.isEmpty()) 0 else dataInfo.value.toInt()
                "columns" -> mCols = if(dataInfo.value.isEmpty()) 0 else dataInfo.value.toInt()
            }
        }
        // If nothing was stored yet, an empty map is used and every cell shows blank.
        mValueMap = paperRead("volume_$gCurIndex", HashMap())

        // With either dimension at 0, the table is hidden and the txtVolume message is shown
        // instead.
        if (mRows > 0 && mCols > 0) {
            txtVolume.visibility = View.GONE
            fancyTable.visibility = View.VISIBLE
            mFancyTableAdapter.notifyDataSetChanged()
        } else {
            txtVolume.visibility = View.VISIBLE
            fancyTable.visibility = View.GONE
        }
    }

    private fun getKey(row: Int, column: Int): String {
        // Zero-padded to two digits, so row 3, column 12 gives "03_12". Locale.ENGLISH keeps the
        // digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "%02d_%02d", row, column)
    }

    private fun showInputDialog(row: Int, column: Int, txtView: TextView) {
        val key = getKey(row, column)
        // The dialog starts with the stored value, or with an empty string for a cell never
        // edited.
        val dataInfo = DataInfo(TYPE_INPUT, key, "", mValueMap.getOrElse(key) { "" })
        CommonInputDialog(this, dataInfo, object : SaveListener {
            override fun onSave(value: String) {
                // Setting both the map and the bound TextView avoids refreshing the whole table.
                // The value reaches storage only on the next onPause.
                mValueMap[key] = value
                txtView.text = value
            }
        }).show()
    }

    override fun activityFinish() {
        finish()
    }


    /**
     * Index 0 in each direction is a header. Data cells run from 1 to mRows and 1 to mCols,
     * matching the keys built in showInputDialog.
     */
    inner class MyFancyTableAdapter : BaseFancyTableAdapter() {
        override fun getRowCount(): Int {
            return mRows + 1
        }

        override fun getColumnCount(): Int {
            return mCols + 1
        }

        override fun getView(row: Int, column: Int, cell_view: View?, parent: ViewGroup): View {
            val convertView = cell_view ?: LayoutInflater.from(parent.context).inflate(R.layout.row_fancy, parent, false)

            val txtValue = convertView.findViewById<TextView>(R.id.txtValue)
            // The middle index splits the grid into halves. For example, mRows = 6 gives rowCount
            // 7 and midRows 3, so with four quadrants rows 4, 5 and 6 are labelled 1, 2 and 3 and
            // the divider falls under row 3.
            val midRows = rowCount / 2
            val midCols = columnCount / 2

            var bgColor = WHITE_COLOR
            var divBottomColor = MAIN_BG_COLOR
            var divEndColor = MAIN_BG_COLOR
            var textColor = BLACK_COLOR
            var value = ""

            if (row == 0 && column == 0) {
                bgColor = MAIN_BG_COLOR
            } else if (row == 0 || column == 0) {
                bgColor = FANCY_HEADER_COLOR
                textColor = WHITE_COLOR
                divBottomColor = FANCY_HEADER_COLOR
                divEndColor = FANCY_HEADER_COLOR
                // A recycled data view must not keep its old listener.
                txtValue.setOnClickListener(null)

                // Column labels restart after the middle whatever the quadrant count: mCols = 6
                // gives midCols 3, so columns 4 to 6 read 1 to 3.
                if (row == 0) {
                    // Column
                    value = if(column > midCols) "${column - midCols}" else "$column"
                } else {
                    // Rows
                    value = if(mQuadrants == 4 && row > midRows) "${row - midRows}" else "$row"
                }
            } else {
                // Cells
                value = mValueMap.getOrElse(getKey(row, column)) { "" }
                // The listener is reset on every bind because views are recycled.
                txtValue.setOnClickListener { showInputDialog(row, column, txtValue) }
            }

            // The middle row gets a header-colored bottom divider to mark the split between
            // halves, except in the header column, which keeps the background color.
            if (mQuadrants == 4 && row == midRows) {
                divBottomColor = if (column == 0) MAIN_BG_COLOR else FANCY_HEADER_COLOR
            }
            // Likewise, the middle column gets a header-colored end divider, except in the header
            // row.
            if (column == midCols) {
                divEndColor = if (row == 0) MAIN_BG_COLOR else FANCY_HEADER_COLOR
            }

            // Every color is set on each bind because a recycled view may still carry a header or
            // divider color from another cell.
            convertView.findViewById<View>(R.id.viewCellBackgound).setBackgroundColor(Color.parseColor(bgColor))
            convertView.findViewById<View>(R.id.viewDividerBottom).setBackgroundColor(Color.parseColor(divBottomColor))
            convertView.findViewById<View>(R.id.viewDividerEnd).setBackgroundColor(Color.parseColor(divEndColor))
            txtValue.setTextColor(Color.parseColor(textColor))
            txtValue.text = value

            return convertView
        }

        override fun getWidth(position: Int): Int {
            // The header column is narrower than the data columns.
            return resources.getDimensionPixelSize(if(position == 0) R.dimen._35sdp else R.dimen._60sdp)
        }

        override fun getHeight(position: Int): Int {
            return resources.getDimensionPixelSize(R.dimen._35sdp)
        }

        override fun getDockedColumnCount(): Int {
            // Docking one row and one column keeps the headers visible while the data scrolls.
            return 1
        }

        override fun getDockedRowCount(): Int {
            return 1
        }

        override fun getItemViewType(row: Int, column: Int): Int {
            // With a single view type, any recycled view may serve any cell, which is why the
            // click listener is set or cleared on every bind.
            return 0
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun isColumnShadowShown(): Boolean {
            return true
        }

        override fun isRowOneColumn(position: Int): Boolean {
            return false
        }

        override fun isRowShadowShown(): Boolean {
            return true
        }
    }

}
