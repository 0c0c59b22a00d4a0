/*
 * Base for edit screens that show rows of DataInfo, either as a flat list (mDataList) or inside
 * groups (mGroupList), binding each row's label and value to a pair of TextViews. initTitle stores
 * the key from the intent in the global gCurKey, fills the header and then calls initView.
 * setChildView gives each enabled value view a click listener that opens a text dialog, a choice
 * popup or a date picker, depending on the row's type. Each editor finds its row through
 * getDataInfo and writes the result back through setValue, which updates both the view and the
 * row's value and visibleValue.
 */
package gt.com.softlogic.cengiriegos.activities

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.dialogs.CommonInputDialog
import gt.com.softlogic.cengiriegos.global.POPUP_BRANDS
import gt.com.softlogic.cengiriegos.global.POPUP_FRAMES
import gt.com.softlogic.cengiriegos.global.POPUP_MATERIALS
import gt.com.softlogic.cengiriegos.global.POPUP_QUADRANTS
import gt.com.softlogic.cengiriegos.global.POPUP_TEXTURES
import gt.com.softlogic.cengiriegos.global.POPUP_TYPES
import gt.com.softlogic.cengiriegos.global.TYPE_DATE
import gt.com.softlogic.cengiriegos.global.TYPE_DISABLED
import gt.com.softlogic.cengiriegos.global.TYPE_INPUT
import gt.com.softlogic.cengiriegos.global.TYPE_POPUP
import gt.com.softlogic.cengiriegos.global.gCatalog
import gt.com.softlogic.cengiriegos.global.gCurKey
import gt.com.softlogic.cengiriegos.global.getDateFromString
import gt.com.softlogic.cengiriegos.global.getDateString
import gt.com.softlogic.cengiriegos.global.getPageTypeInfo
import gt.com.softlogic.cengiriegos.global.hideKeyboard
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.listeners.SaveListener
import gt.com.softlogic.cengiriegos.structures.ChoiceInfo
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.GroupInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BaseEditActivity : BaseActivity() {
    /**
     * Rows addressed with groupPosition -1; setValue changes these objects in place.
     */
    var mDataList = ArrayList<DataInfo>()
    /**
     * Grouped rows, addressed as mGroupList[groupPosition].dataList[childPosition].
     */
    var mGroupList = ArrayList<GroupInfo>()

    fun initTitle() {
        // A missing extra becomes the empty string, so gCurKey is never set to null here.
        gCurKey = intent.getStringExtra("EXTRA_KEY") ?: ""

        val pageTitle = findViewById<TextView>(R.id.page_title)
        pageTitle.text = getPageTypeInfo()?.title ?: ""

        val imbBack = findViewById<LinearLayout>(R.id.leftPanel)
        imbBack.setOnClickListener { activityFinish() }

        // Called only after gCurKey and the header have been set.
        initView()
    }

    /*
     * childPosition: 1 indicates second row(index of zero based row)
     * groupPosition: -1 indicates without group
     */
    fun setChildView(txtLabel: TextView, txtValue: TextView, childPosition: Int, groupPosition: Int = -1) {
        // On a bad index getDataInfo has already shown the message, and the views are left
        // unbound.
        val dataInfo = getDataInfo(childPosition, groupPosition)?: return

        // A label such as "Brand*" is shown in bold.
        if (dataInfo.label.endsWith("*"))
            txtLabel.typeface = Typeface.DEFAULT_BOLD
        else
            txtLabel.typeface = Typeface.DEFAULT
        
        txtLabel.text = dataInfo.label
        txtValue.text = dataInfo.visibleValue

        // Type 4 is read-only; otherwise the hundreds digit selects the editor (1xx input, 2xx choice list), 3 is a date
        if (dataInfo.type == TYPE_DISABLED) {
            // Disabled rows get no click listener.
            txtValue.isEnabled = false
        } else {
            txtValue.isEnabled = true
            // The type is read from the dataInfo captured at bind time. A type of 205 gives 205 /
            // 100 = 2, which is compared with TYPE_INPUT and TYPE_POPUP. The date branch compares
            // the whole type with TYPE_DATE, and a type that matches none of them does nothing.
            txtValue.setOnClickListener {
                if ((dataInfo.type / 100) == TYPE_INPUT) {
                    showInputDialog(childPosition, txtValue, groupPosition)
                } else if (dataInfo.type / 100 == TYPE_POPUP) {
                    showCommonPopup(childPosition, txtValue, groupPosition)
                } else if (dataInfo.type == TYPE_DATE) {
                    showDateTimePicker(childPosition, txtValue)
                }
            }
        }
    }

    /**
     * Checks the group index before the child index. Any out-of-range index shows the
     * invalid_index message and returns null, so callers only need a null check.
     */
    private fun getDataInfo(childPosition: Int, groupPosition: Int = -1): DataInfo? {
        var dataInfo: DataInfo
        if (groupPosition == -1) {
            if (childPosition < 0 || childPosition >= mDataList.size) {
                message(getString(R.string.invalid_index))
                return null
            } else {
                dataInfo = mDataList[childPosition]
            }
        } else {
            if (groupPosition < 0 || groupPosition >= mGroupList.size) {
                message(getString(R.string.invalid_index))
                return null
            } else if (childPosition < 0 || childPosition >= mGroupList[groupPosition].dataList.size) {
                message(getString(R.string.invalid_index))
                return null
            } else {
                dataInfo = mGroupList[groupPosition].dataList[childPosition]
            }
        }

        return dataInfo
    }

    /**
     * The view text is always updated, but the row is changed only when the indices are valid;
     * otherwise the row is skipped without a message. Because visibleValue defaults to value, text
     * input and dates show exactly what is stored.
     */
    private fun setValue(txtView: TextView, value: String, childPosition: Int, groupPosition: Int = -1, visibleValue: String = value) {
        txtView.text = visibleValue
        if (groupPosition == -1) {
            if (childPosition >= 0 && childPosition < mDataList.size) {
                mDataList[childPosition].value = value
                mDataList[childPosition].visibleValue = visibleValue
            }
        } else {
            if (groupPosition < 0 || groupPosition >= mGroupList.size) {
            } else if (childPosition < 0 || childPosition >= mGroupList[groupPosition].dataList.size) {

            } else {
                mGroupList[groupPosition].dataList[childPosition].value = value
                mGroupList[groupPosition].dataList[childPosition].visibleValue = visibleValue
            }
        }
    }

    private fun showInputDialog(childPosition: Int, txtView: TextView, groupPosition: Int = -1) {
        val dataInfo = getDataInfo(childPosition, groupPosition)?: return

        CommonInputDialog(this, dataInfo, object : SaveListener {
            override fun onSave(value: String) {
                // The typed text becomes both the stored value and the visible text.
                setValue(txtView, value, childPosition, groupPosition)
            }
        }).show()
    }

    private fun showCommonPopup(childPosition: Int, txtView: TextView, groupPosition: Int = -1) {
        val dataInfo = getDataInfo(childPosition, groupPosition)?: return

        var srcList = ArrayList<ChoiceInfo>()
        // A type that matches none of these branches keeps the empty list and leads to the no-data
        // message.
        when (dataInfo.type) {
            POPUP_TEXTURES -> srcList = gCatalog.textures
            POPUP_BRANDS -> srcList = gCatalog.brands
            POPUP_TYPES -> srcList = gCatalog.types
            POPUP_MATERIALS -> srcList = gCatalog.materials
            POPUP_FRAMES -> srcList = gCatalog.frames
            POPUP_QUADRANTS -> srcList = gCatalog.quadrants
        }

        if (srcList.isEmpty()) {
            message(getString(R.string.no_data_to_select))
            return
        }

        txtView.hideKeyboard()
        val popup = PopupMenu(this, txtView)

        for (item in srcList) {
            // The choice id serves as both item id and order, so the menu is sorted by id. Picking
            // id 7 named "Oak" stores "7" as value and "Oak" as visible text.
            popup.menu.add(0, item.id, item.id, item.name)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            setValue(txtView, menuItem.itemId.toString(), childPosition, groupPosition, menuItem.title.toString())
            // Returning false reports the click as not consumed.
            false
        }
        popup.show()
    }

    private fun showDateTimePicker(childPosition: Int, txtView: TextView) {
        val dataInfo = getDataInfo(childPosition)?: return

        txtView.hideKeyboard()

        // Construct SwitchDateTimePicker
        val dateTimePickerDialog = SwitchDateTimeDialogFragment.newInstance(
            dataInfo.label ,getString(R.string.ok), getString(R.string.cancel))

        dateTimePickerDialog.startAtCalendarView()

        dateTimePickerDialog.set24HoursMode(true)
        try {
            // Only the format exception is caught. It is printed, and the dialog is still shown.
            dateTimePickerDialog.setDefaultDateTime(getDateFromString(dataInfo.value))
            dateTimePickerDialog.setSimpleDateMonthAndDayFormat(SimpleDateFormat("dd MMMM", Locale.getDefault()))
        } catch (e: SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException) {
            e.printStackTrace()
        }

        // Set listener
        dateTimePickerDialog.setOnButtonClickListener(object : SwitchDateTimeDialogFragment.OnButtonClickListener {
            override fun onPositiveButtonClick(date: Date) {
                // The formatted date string is both the stored value and the visible text.
                setValue(txtView, getDateString(date), childPosition)
            }

            // Cancel leaves the row unchanged.
            override fun onNegativeButtonClick(date: Date?) {

            }
        })

        // Shown as a fragment under the tag "date_time".
        dateTimePickerDialog.show(supportFragmentManager, "date_time")
    }
}
