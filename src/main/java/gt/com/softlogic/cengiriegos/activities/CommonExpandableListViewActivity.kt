/*
 * Edits the groups of data rows for the section named by gCurKey, shown in an ExpandableListView.
 * Each onResume runs initialize, which reloads mGroupList through generateGroupList, and onPause
 * hands mGroupList back through setGroupList. For five keys it wires add and delete buttons that
 * change the end of the list. For "volume_pivot", the group count comes from two gauge distances
 * and the pivot length, and a text view replaces the list while any of them is not positive. The
 * adapter reads mGroupList live and records each group's expanded state, which
 * refreshExpandableList uses to restore expansion after changes.
 */
package gt.com.softlogic.cengiriegos.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.global.INPUT_NUMBER
import gt.com.softlogic.cengiriegos.global.TYPE_DISABLED
import gt.com.softlogic.cengiriegos.global.gCurKey
import gt.com.softlogic.cengiriegos.global.generateDataList
import gt.com.softlogic.cengiriegos.global.getDataList
import gt.com.softlogic.cengiriegos.global.getGroupList
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.global.setGroupList
import gt.com.softlogic.cengiriegos.global.showConfirmDialog
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.GroupInfo

import java.util.Locale

class CommonExpandableListViewActivity : BaseEditActivity() {
    /**
     * As an inner class the adapter reads mGroupList at call time, so replacing the list only
     * needs notifyDataSetChanged.
     */
    private val mExpandableListAdapter = MyExpandableListAdapter()
    /**
     * These three inputs are used only for "volume_pivot"; 0 means blank or unset, and any 0 keeps
     * the list hidden.
     */
    private var mDistanceFromOrigin = 0f
    private var mDistanceBetweenGauges = 0f
    private var mLength = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_expandablelist)
        initTitle()
    }

    override fun onResume() {
        super.onResume()
        // Running on every resume reloads the lists after another screen may have changed them.
        initialize()
    }

    override fun onPause() {
        super.onPause()
        setGroupList(mGroupList)
    }

    override fun initView() {
        findViewById<ExpandableListView>(R.id.expandableListView).setAdapter(mExpandableListAdapter)
        // Returning true consumes the click, so groups keyed "section_…" never expand or collapse
        // and act as headers.
        findViewById<ExpandableListView>(R.id.expandableListView).setOnGroupClickListener { _, _, groupPosition, _ -> mGroupList[groupPosition].key.startsWith("section_") }
    }

    private fun initialize() {
        if (gCurKey == "volume_pivot") {
            val list = getDataList("rain_gauges_pivot")
            for (info in list) {
                if (info.key == "distance_from_origin")
                    // A blank value becomes 0; any other text that is not a number makes toFloat
                    // throw NumberFormatException.
                    mDistanceFromOrigin = if (info.value.isEmpty()) 0f else info.value.toFloat()
                else if (info.key == "distance_between_gauges")
                    mDistanceBetweenGauges = if (info.value.isEmpty()) 0f else info.value.toFloat()
            }

            // Only the first group of "system_pivot" is searched, and the first "length" entry
            // wins.
            val arrCP = getGroupList("system_pivot")
            if (arrCP.size > 0) {
                for (info in arrCP[0].dataList)
                    if (info.key == "length") {
                        mLength = if (info.value.isEmpty()) 0f else info.value.toFloat()
                        break
                    }
            }
        }

        if (gCurKey == "system_pivot" ||
                gCurKey == "evaporation" ||
                gCurKey == "meteorological" ||
                gCurKey == "linear_speed" ||
                gCurKey == "percentage_speed") {
            val label = when (gCurKey) {
                "system_pivot" -> "Tramos"
                "meteorological" -> "Lecturas"
                "percentage_speed" -> "Velocidad porcentual"
                "evaporation" -> "Pérdidas por evaporación"
                "linear_speed" -> "Velocidad lineal"
                else -> ""
            }

            findViewById<LinearLayout>(R.id.layoutButtons).visibility = View.VISIBLE

            findViewById<CardView>(R.id.cardAdd).setOnClickListener {
                // For "system_pivot" with 3 groups the new group is "Tramos 2"; for other keys
                // with 2 groups it is numbered 3, e.g. "Lecturas 3".
                val idx = if (gCurKey == "system_pivot") mGroupList.size - 1 else mGroupList.size + 1
                mGroupList.add(GroupInfo(idx.toString(), String.format(Locale.ENGLISH, "%s %d", label, idx), makeDataList()))
                refreshExpandableList()
            }
            findViewById<CardView>(R.id.cardDelete).setOnClickListener {
                // At least 3 groups are kept for "system_pivot" and 1 otherwise; e.g. 5 groups of
                // "system_pivot" prompts for "Tramos 3".
                val minSize = if (gCurKey == "system_pivot") 3 else 1
                if (mGroupList.size > minSize) {
                    val msg = String.format(Locale.getDefault(),
                            "¿Seguro que quieres eliminar %s %d?",
                            label,
                            mGroupList.size - minSize + 1)

                    // Only the last group is removed, and only after the user confirms.
                    showConfirmDialog(msg) { _, _ ->
                        mGroupList.removeAt(mGroupList.size - 1)
                        refreshExpandableList()
                    }
                } else {
                    message(getString(R.string.you_cannot_delete_more))
                }
            }
        }

        generateGroupList()
    }

    private fun refreshExpandableList() {
        // Hides the placeholder that generateGroupList shows when the "volume_pivot" inputs are
        // missing.
        findViewById<TextView>(R.id.txtVolumePivot).visibility = View.GONE
        findViewById<ExpandableListView>(R.id.expandableListView).visibility = View.VISIBLE
        mExpandableListAdapter.notifyDataSetChanged()

        // With an empty list 0..-1 is an empty range, so nothing runs.
        for (i in 0..(mGroupList.size-1)) {
            if (mGroupList[i].isExpanded)
                findViewById<ExpandableListView>(R.id.expandableListView).expandGroup(i)
            else
                findViewById<ExpandableListView>(R.id.expandableListView).collapseGroup(i)
        }
    }

    private fun generateGroupList() {
        mGroupList = getGroupList()

        if (gCurKey == "volume_pivot") {

            if (mDistanceFromOrigin > 0 && mDistanceBetweenGauges > 0 && mLength > 0) {
                // The quotient is truncated toward zero; e.g. length 400, origin 10, spacing 20
                // gives 390 / 20 = 19.5, so 19 groups.
                val listSize = ((mLength - mDistanceFromOrigin) / mDistanceBetweenGauges).toInt()
                when {
                    // Removes groups from the end down to index listSize, leaving listSize.
                    mGroupList.size > listSize -> for (i in mGroupList.size-1 downTo listSize)
                        mGroupList.removeAt(i)
                    // Adds groups until size is listSize; each label is its index + 1.
                    mGroupList.size < listSize -> for (i in mGroupList.size until listSize)
                        // makeDataList runs before add, so the new group's distance uses size i;
                        // new groups start collapsed.
                        mGroupList.add(GroupInfo((i+1).toString(), "Volúmen recogido por pluviómetros " + (i+1), makeDataList(), false))
                }

                refreshExpandableList()
            } else {
                // Any zero input shows txtVolumePivot instead of the list.
                findViewById<ExpandableListView>(R.id.expandableListView).visibility = View.GONE
                findViewById<TextView>(R.id.txtVolumePivot).visibility = View.VISIBLE
            }
        } else {
            refreshExpandableList()
        }
    }

    private fun makeDataList(): ArrayList<DataInfo> {
        val arr = if (gCurKey == "volume_pivot") {
            // The distance comes from the current group count, so groups built before each add get
            // origin + spacing × index.
            val distance = getVolumePivotDistance()
            val ret = ArrayList<DataInfo>()
            ret.add(DataInfo(TYPE_DISABLED, "distance", "Distancia", distance))
            ret.add(DataInfo(INPUT_NUMBER, "volume", " Vol (mm)"))
            ret.add(DataInfo(INPUT_NUMBER, "tower", "Torre"))
            ret
        } else {
            // Every key other than "volume_pivot" takes its rows from generateDataList.
            generateDataList()
        }

        return arr
    }

    private fun getVolumePivotDistance(): String {
        var ret = 0f
        // E.g. origin 10, spacing 20 and 2 groups give "50.0"; zero spacing gives "0.0".
        if (mDistanceBetweenGauges != 0f)
            ret = mDistanceFromOrigin + (mDistanceBetweenGauges * mGroupList.size)
        return ret.toString()
    }

    override fun activityFinish() {
        finish()
    }

    inner class MyExpandableListAdapter : BaseExpandableListAdapter() {
        override fun getGroup(groupPosition: Int): GroupInfo {
            return mGroupList[groupPosition]
        }

        override fun getGroupCount(): Int {
            return mGroupList.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * A recycled convertView is reused, so every property below is reset on each bind.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, viewGroup: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(viewGroup.context).inflate(R.layout.row_group, viewGroup, false)

            val group = getGroup(groupPosition)

            val viewDivider = row.findViewById<View>(R.id.viewDivider)
            val layoutGroup = row.findViewById<LinearLayout>(R.id.layoutGroup)
            val imgArrow = row.findViewById<ImageView>(R.id.imgArrow)
            val txtLabel = row.findViewById<TextView>(R.id.txtLabel)

            // Resetting first stops a recycled header row from leaving a disabled layout or hidden
            // arrow on a normal group.
            layoutGroup.isEnabled = true
            txtLabel.text = group.label
            imgArrow.visibility = View.VISIBLE
            viewDivider.visibility = View.VISIBLE
            imgArrow.setImageResource(if (isExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)

            // Header groups lose their arrow, "CHECK_BOX" shows check icons for the expanded
            // state, and "f1" and "f2" hide the divider.
            if (group.key.startsWith("section_")) {
                layoutGroup.isEnabled = false
                imgArrow.visibility = View.GONE
            } else if (group.key == "CHECK_BOX") {
                imgArrow.setImageResource(if (isExpanded) R.drawable.ic_check_on else R.drawable.ic_check_off)
            } else if (group.key == "f1" || group.key == "f2" || group.key == "f1") {
                viewDivider.visibility = View.GONE
            }

            // Records the state the list shows so refreshExpandableList can reapply it after data
            // changes.
            mGroupList[groupPosition].isExpanded = isExpanded
            return row
        }

        override fun hasStableIds(): Boolean {
            // Ids are positions, so they change when groups are added or removed.
            return false
        }

        override fun getChild(groupPosition: Int, childPosition: Int): DataInfo {
            return mGroupList[groupPosition].dataList[childPosition]
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return mGroupList[groupPosition].dataList.size
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, viewGroup: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(viewGroup.context).inflate(R.layout.row_sr_data, viewGroup, false)

            // Both positions are passed, unlike the flat list, which passes only one.
            setChildView(row.findViewById(R.id.txtLabel), row.findViewById(R.id.txtValue), childPosition, groupPosition)

            return row
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

}
