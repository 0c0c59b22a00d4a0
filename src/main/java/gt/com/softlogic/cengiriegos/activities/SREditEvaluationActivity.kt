/*
 * Lists the pages of one evaluation and opens each page's editor on tap. initView loads the
 * evaluation through the index passed in the launching intent. It then picks the page keys for a
 * pivot or a non-pivot system and hands them to the inner adapter. Each key is both the lookup for
 * the row's title and editor intent and the key into the validation map. onResume rebuilds that
 * map and refreshes the list, so the warning buttons reflect edits made in the page screens.
 */
package gt.com.softlogic.cengiriegos.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.global.gCurIndex
import gt.com.softlogic.cengiriegos.global.gEvalInfo
import gt.com.softlogic.cengiriegos.global.getEvalInfo
import gt.com.softlogic.cengiriegos.global.getPageTypeInfo
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.global.validateData

class SREditEvaluationActivity: BaseActivity() {

    /**
     * Page keys in display order; filled once in initView.
     */
    private val mTypeList = arrayListOf<String>()
    private val mAdapter = MyAdapter()
    /**
     * Replaced whole on each refresh rather than mutated; rows read it by page key during binding.
     */
    private var mRequiredMap = hashMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sr_edit_evaluation)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs after every return from a page editor, so warnings appear or clear without
        // restarting. On first start it repeats the computation already done in initView.
        setRequiredMap()
        mAdapter.notifyDataSetChanged()
    }

    override fun initView() {
        // Held in the global gCurIndex rather than a field; it is 0 when the extra is missing.
        gCurIndex = intent.getLongExtra("EXTRA_INDEX", 0)

        // With no evaluation the activity finishes, and the return leaves initView before any list
        // or adapter is set up.
        gEvalInfo = getEvalInfo() ?: run { finish(); return }
        findViewById<TextView>(R.id.txtTitle).text = gEvalInfo?.name
        findViewById<LinearLayout>(R.id.layoutTitle).setOnClickListener { activityFinish() }

        // Only the exact string "Pivote" selects the 12-key pivot list. Any other type, including
        // null, gets the 10-key list, which has plain system, rain_gauges, pressure_and_flow and
        // volume and no speed pages.
        if(gEvalInfo?.type == "Pivote") {
            mTypeList.add("general")
            mTypeList.add("ground_characteristics")
            mTypeList.add("ground_program")
            mTypeList.add("system_pivot")
            mTypeList.add("pump")
            mTypeList.add("rain_gauges_pivot")
            mTypeList.add("pressure_and_flow_pivot")
            mTypeList.add("evaporation")
            mTypeList.add("meteorological")
            mTypeList.add("linear_speed")
            mTypeList.add("percentage_speed")
            mTypeList.add("volume_pivot")

        } else {
            mTypeList.add("general")
            mTypeList.add("ground_characteristics")
            mTypeList.add("ground_program")
            mTypeList.add("system")
            mTypeList.add("pump")
            mTypeList.add("rain_gauges")
            mTypeList.add("pressure_and_flow")
            mTypeList.add("evaporation")
            mTypeList.add("meteorological")
            mTypeList.add("volume")

        }

        setRequiredMap()

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

    }

    // Validation messages per page type; blank means the page is complete
    private fun setRequiredMap() {
        mRequiredMap = validateData()

    }

    override fun activityFinish() {
        finish()
    }

    inner class MyAdapter: RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return mTypeList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_sr_eval_type, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val id = mTypeList[position]
            // A key without page info yields a blank title and a row whose tap does nothing.
            val item = this@SREditEvaluationActivity.getPageTypeInfo(id)
            holder.txtName.text = item?.title ?: ""
            holder.layoutHolder.setOnClickListener { _ ->
                item?.let {
                    val intent = it.intent
                    // The opened editor receives the page key as EXTRA_KEY.
                    intent.putExtra("EXTRA_KEY", id)
                    startActivity(intent)
                }
            }

            val validateMessage = mRequiredMap[id]
            // Both branches set visibility because ViewHolders are reused. Otherwise a row bound
            // with a warning would keep its button when rebound to a complete page.
            if(validateMessage.isNullOrBlank()) {
                holder.btnRequired.visibility = View.GONE

            } else {
                holder.btnRequired.visibility = View.VISIBLE
                holder.btnRequired.setOnClickListener { this@SREditEvaluationActivity.message(validateMessage) }

            }

        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val layoutHolder = view.findViewById<View>(R.id.layoutHolder)
            val txtName = view.findViewById<TextView>(R.id.txtName)
            val btnRequired = view.findViewById<AppCompatImageButton>(R.id.btnRequired)

        }

    }

}
