/*
 * Shows a dialog for editing one DataInfo value. The entry's type, label and key choose the
 * keyboard and the input filters, the current visible value is filled in, and the typed text goes
 * to the SaveListener on OK or on the keyboard's done action. onCreate must set the layout before
 * initView, because the synthetic view references look up views in the content view.
 */
package gt.com.softlogic.cengiriegos.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.AllCaps
import android.text.InputType
import android.text.Spanned
import android.view.Window
import android.view.inputmethod.EditorInfo

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.global.INPUT_NUMBER
import gt.com.softlogic.cengiriegos.global.INPUT_TEXT_CAPS
import gt.com.softlogic.cengiriegos.global.showKeyboard
import gt.com.softlogic.cengiriegos.listeners.SaveListener
import gt.com.softlogic.cengiriegos.structures.DataInfo

import kotlinx.android.synthetic.main.dialog_common_input.*

class CommonInputDialog(context: Context, private val dataInfo: DataInfo, private val listener: SaveListener) : Dialog(context)
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (window != null) window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_common_input)
        setCancelable(true)

        initView()
    }

    private fun initView()
    {
        // Type 103 is a numeric field, type 102 an upper-case text field
        if (dataInfo.type == INPUT_NUMBER) {
            editValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // A label containing % limits the value to 0..100, and the keys rows or columns limit
            // it to 0..12; other numbers get no range filter. The filter parses whole integers
            // only, so a decimal point is rejected in filtered fields even though the keyboard
            // offers one.
            if (dataInfo.label.contains("%")) {
                editValue.filters = arrayOf<InputFilter>(InputFilterMinMax(0, 100))
            } else if (dataInfo.key == "rows" || dataInfo.key == "columns") {
                editValue.filters = arrayOf<InputFilter>(InputFilterMinMax(0, 12))
            }
        } else {
            editValue.inputType = InputType.TYPE_CLASS_TEXT
            if (dataInfo.type == INPUT_TEXT_CAPS) {
                editValue.filters = arrayOf<InputFilter>(AllCaps())
            }
        }
        // Done on the keyboard saves just like OK. Returning true marks the action as handled, and
        // any other action falls back to default handling.
        editValue.setOnEditorActionListener({ _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doSave()
                true
            } else
                false
        })

        txtTitle.text = dataInfo.label
        editValue.setText(dataInfo.visibleValue)
        editValue.showKeyboard()

        btnClose.setOnClickListener { dismiss() }
        btnOK.setOnClickListener { doSave() }
    }

    private fun doSave()
    {
        // The text is passed unvalidated and may be empty.
        listener.onSave(editValue.text.toString())
        dismiss()
    }

    inner class InputFilterMinMax(private var min: Int, private var max: Int) : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int) : CharSequence {
            try {
                // Checks the text that the edit would leave. With "1" present, typing "5" gives 15.
                // Text that is not a whole integer, such as "." or "-", fails the parse and is
                // rejected.
                val input = Integer.parseInt(dest.toString().replaceRange(dstart, dend, source.subSequence(start, end)))
                // With max 12 and "1" present, typing "3" gives 13, which is out of range, so the
                // keystroke is dropped.
                if (isInRange(min, max, input)) return source
            } catch (nfe: NumberFormatException) { }
            // An empty result drops inserted text. A deletion still goes through because its
            // source is already empty, so the field can be cleared.
            return ""
        }

        private fun isInRange(a: Int, b: Int, c: Int) : Boolean {
            // Bounds may come in either order and both ends are inclusive, so (12, 0) checks the
            // same as (0, 12).
            return if (b > a) c in a..b else c in b..a
        }
    }
}
