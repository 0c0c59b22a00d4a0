/*
 * Lists the locally stored irrigation-system evaluations, marks the ones that fail validation, and
 * uploads all of them to the server in one JSON request. Each time the fragment resumes,
 * refreshList reloads mEvalList from getEvalList, stores each entry's joined validation errors on
 * the EvalInfo itself, and shows the save card only when every entry passed. The inner adapter
 * reads mEvalList directly, so the field must be replaced before notifyDataSetChanged runs.
 * saveTask reads each evaluation's sections by its index through getDataList, getGroupList and
 * paperRead, and shapes them differently for type "Pivote" and for any other type. An empty
 * section stops the upload before a request is made, and a successful response leads to
 * deleteAllEval and a refresh.
 */
package gt.com.softlogic.cengiriegos.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.activities.SREditEvaluationActivity
import gt.com.softlogic.cengiriegos.activities.SRSelectSystemActivity
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.global.deleteAllEval
import gt.com.softlogic.cengiriegos.global.deleteEvalInfo
import gt.com.softlogic.cengiriegos.global.doRetrofitNotSuccessful
import gt.com.softlogic.cengiriegos.global.gotoActivity
import gt.com.softlogic.cengiriegos.global.hideProgressDialog
import gt.com.softlogic.cengiriegos.global.isInternetConnected
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.global.showConfirmDialog
import gt.com.softlogic.cengiriegos.global.showProgressDialog
import gt.com.softlogic.cengiriegos.global.showToast
import gt.com.softlogic.cengiriegos.global.validateData
import gt.com.softlogic.cengiriegos.global.getDataList
import gt.com.softlogic.cengiriegos.global.getEvalList
import gt.com.softlogic.cengiriegos.global.getGroupList
import gt.com.softlogic.cengiriegos.global.paperRead
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.EvalInfo
import gt.com.softlogic.cengiriegos.structures.GroupInfo

import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SREvaluationFragment : BaseFragment() {

    /**
     * The list is read once when the fragment is built and replaced on every refreshList; the
     * adapter's count and rows come from whatever this field holds at bind time.
     */
    private var mEvalList = getEvalList()

    /**
     * A single adapter instance is attached in initView and is only told to redraw by refreshList.
     */
    private val mAdapter = MyAdapter()

    /**
     * The inflated root is kept in mRootView, which initView and refreshList use for every view
     * lookup.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(R.layout.fragment_sr_evaluation, container, false)
        commonInit()

        return mRootView
    }

    /**
     * Revalidating on every resume means the rows and the save card reflect what getEvalList
     * returns after coming back from the add or edit screens.
     */
    override fun onResume() {
        super.onResume()

        refreshList()
    }

    override fun initView() {
        mRootView.findViewById<CardView>(R.id.cardAdd).setOnClickListener { mContext.gotoActivity(SRSelectSystemActivity::class.java) }
        mRootView.findViewById<CardView>(R.id.cardSave).setOnClickListener { saveTask() }

        mRootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mContext)
        mRootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    /**
     * Each entry's error text is rebuilt from validateData's map values, with blank values
     * dropped: values {"a":"X","b":"","c":"Y"} give "X\nY". A non-empty map whose values are all
     * blank still sets isOK to false but leaves the message empty, so the save card hides while
     * that row shows no required button.
     */
    private fun refreshList() {
        mEvalList = getEvalList()

        var isOK = true
        for (i in mEvalList.indices) {
            val errorMsgs = validateData(mEvalList[i].getType(), mEvalList[i].getIndex())
            if (errorMsgs.isNotEmpty()) {
                val errorMsgList = mutableListOf<String>()
                for (errorMsg in errorMsgs.values) {
                    if (errorMsg.isNotEmpty()) {
                        errorMsgList.add(errorMsg)
                    }
                }
                mEvalList[i].setRequredMessage(TextUtils.join("\n", errorMsgList))
                isOK = false
            } else {
                mEvalList[i].setRequredMessage("")
            }
        }

        mAdapter.notifyDataSetChanged()

        // Saving is offered only when there is at least one evaluation and none produced a
        // validation map.
        mRootView.findViewById<CardView>(R.id.cardSave).visibility = if (mEvalList.isEmpty() || !isOK) View.GONE else View.VISIBLE
    }

    /**
     * Turns key/value pairs into a flat object; a repeated key keeps the last value because
     * JSONObject.put overwrites.
     */
    private fun getJSONObjectFromDataList(dataList: MutableList<DataInfo>): JSONObject {
        val jsonObj = JSONObject()
        for (data in dataList) {
            jsonObj.put(data.key, data.value)
        }

        return jsonObj
    }

    /**
     * Nests each group's data under the group's key for the inclusive range start..end. Any
     * out-of-range or reversed bounds return an empty object instead of throwing: an empty list
     * gives start 0 and end -1, so the result is {}.
     */
    private fun getJSONObjectFromGroupList(groupList: MutableList<GroupInfo>, start: Int = 0, end: Int = groupList.size - 1): JSONObject {
        val jsonObj = JSONObject()

        if (start < 0 || start >= groupList.size || end < 0 || end >= groupList.size || start > end) return jsonObj

        for (i in start..end) {
            jsonObj.put(groupList[i].key, getJSONObjectFromDataList(groupList[i].dataList))
        }

        return jsonObj
    }

    /**
     * Same inclusive range as the object version, but group keys are dropped and the groups' order
     * is kept as array order.
     */
    private fun getJSONArrayFromGroupList(groupList: MutableList<GroupInfo>, start: Int = 0, end: Int = groupList.size - 1): JSONArray {
        val jsonArr = JSONArray()

        if (start < 0 || start >= groupList.size || end < 0 || end >= groupList.size || start > end) return jsonArr

        for (i in start..end) {
            jsonArr.put(getJSONObjectFromDataList(groupList[i].dataList))
        }

        return jsonArr
    }

    /**
     * Builds {"data":[...]} with one object per evaluation from a fresh getEvalList, not from
     * mEvalList, so it does not depend on the last refresh. The first empty section shows a
     * message and returns, so nothing is sent for any evaluation.
     */
    private fun saveTask() {
        if (!mContext.isInternetConnected()) {
            mContext.showToast(getString(R.string.no_internet))
            return
        }

        val jsonObjData = JSONObject()
        val jsonArrData = JSONArray()
        for (evalInfo in getEvalList()) {
            var dataList: MutableList<DataInfo>

            //=== General ===
            dataList = getDataList("general", evalInfo.getIndex())

            //====validate=====
            if (dataList.isEmpty()) {
                mContext.message("Todas las fechas finales son requeridas.")
                return
            }

            // The identity and location fields are put after the general data, so a general entry
            // with the same key is overwritten by them.
            val jsonObj = getJSONObjectFromDataList(dataList)
            jsonObj.apply {
                put("system_type_id", evalInfo.getId())
                put("lat", evalInfo.getLat())
                put("lng", evalInfo.getLng())
                put("altitude", evalInfo.getAltitude())
                put("initial_date", evalInfo.getInitial_date())
            }

            //=== Ground Characteristics ===
            var groupList = getGroupList("ground_characteristics", evalInfo.getIndex())

            //====validate=====
            if (groupList.isEmpty()) {
                mContext.message("Características del suelo son requeridas.")
                return
            }

            // Unlike evaporation and meteorological below, ground characteristics keep their group
            // keys as object keys.
            jsonObj.put("ground_characteristics", getJSONObjectFromGroupList(groupList))

            //=== Ground Program ===
            dataList = getDataList("ground_program", evalInfo.getIndex())

            //====validate=====
            if (dataList.isEmpty()) {
                mContext.message("La lámina neta requerida debe ser mayor que 0.")
                return
            }

            jsonObj.put("ground_program", getJSONObjectFromDataList(dataList))

            //=== Pump ===
            dataList = getDataList("pump", evalInfo.getIndex())

            //====validate=====
            if (dataList.isEmpty()) {
                mContext.message("Características de la bomba son requeridas.")
                return
            }

            jsonObj.put("pump", getJSONObjectFromDataList(dataList))

            //=== Evaporation ===
            groupList = getGroupList("evaporation", evalInfo.getIndex())

            //====validate=====
            if (groupList.isEmpty()) {
                mContext.message("Pérdidas por evaporación son requeridas.")
                return
            }

            // Evaporation groups go out as an array, so their group keys are discarded.
            jsonObj.put("evaporation", getJSONArrayFromGroupList(groupList))

            //=== Meteorological ===
            groupList = getGroupList("meteorological", evalInfo.getIndex())

            //====validate=====
            if (groupList.isEmpty()) {
                mContext.message("Datos meteorológicos son requeridas.")
                return
            }

            // The interval is always sent as an empty string; only the readings come from stored
            // data.
            val jsonObjMeteorological = JSONObject()
            jsonObjMeteorological.put("interval", "")
            jsonObjMeteorological.put("readings", getJSONArrayFromGroupList(groupList))

            jsonObj.put("meteorological", jsonObjMeteorological)

            //=== Evaluation - Pivote ===
            if (evalInfo.getType() == "Pivote") {
                //=== Evaluation - Pivote - System Pivot===
                groupList = getGroupList("system_pivot", evalInfo.getIndex())

                //====validate=====
                if (groupList.isEmpty()) {
                    mContext.message("Todas las caracterizaciones del sistema son requeridas.")
                    return
                }

                // The system_pivot groups are positional: group 0 holds the base fields, group 1
                // the canon (its expanded flag becomes the boolean "canon"), and groups 2 onward
                // the sections. With five groups, sections come from groups 2 to 4; with exactly
                // two, start 2 is out of range and sections is an empty array; with one, no canon
                // keys are added.
                val jsonObjSystem = getJSONObjectFromDataList(groupList[0].dataList)
                if (groupList.size > 1) {
                    jsonObjSystem.apply {
                        put("canon", groupList[1].isExpanded)
                        put("canon_details", getJSONObjectFromDataList(groupList[1].dataList))
                        put("sections", getJSONArrayFromGroupList(groupList, 2))
                    }
                }

                jsonObj.put("system", jsonObjSystem)

                //=== Evaluation - Pivote - Rain Gauges Pivot ===
                dataList = getDataList("rain_gauges_pivot", evalInfo.getIndex())

                //====validate=====
                if (dataList.isEmpty()) {
                    mContext.message("Pluviómetros son requeridas.")
                    return
                }

                jsonObj.put("rain_gauges", getJSONObjectFromDataList(dataList))

                //=== Evaluation - Pivote - Speed ===
                val groupListLinearSpeed = getGroupList("linear_speed", evalInfo.getIndex())

                //====validate=====
                if (groupListLinearSpeed.isEmpty()) {
                    mContext.message("Velocidad lineal son requeridas.")
                    return
                }

                // Both speed lists must be non-empty; either one missing aborts the whole upload.
                val groupListPercentageSpeed = getGroupList("percentage_speed", evalInfo.getIndex())

                //====validate=====
                if (groupListPercentageSpeed.isEmpty()) {
                    mContext.message("Velocidad porcentual son requeridas.")
                    return
                }

                val jsonObjSpeed = JSONObject().apply {
                    put("linear_speed", getJSONArrayFromGroupList(groupListLinearSpeed))
                    put("percentage_speed", getJSONArrayFromGroupList(groupListPercentageSpeed))
                }

                jsonObj.put("speed", jsonObjSpeed)

                //=== Evaluation - Pivote - Pressure & Flow ===
                groupList = getGroupList("pressure_and_flow_pivot", evalInfo.getIndex())

                //====validate=====
                if (groupList.isEmpty()) {
                    mContext.message("Presión y caudal son requeridas.")
                    return
                }

                // Groups are read in blocks of four: group i is a pressure entry keyed by its key,
                // and groups i+1 to i+3 become its "flow" object. With eight groups, i=0 uses 1..3
                // and i=4 uses 5..7. With six, i=4 asks for 5..7, end 7 is out of range, and its
                // flow is {}.
                val jsonObjPressureAndFlow = JSONObject()
                for (i in groupList.indices step 4) {
                    jsonObjPressureAndFlow.put(groupList[i].key, getJSONObjectFromDataList(groupList[i].dataList).apply {
                        put("flow", getJSONObjectFromGroupList(groupList, i + 1, i + 3))
                    })
                }

                jsonObj.put("pressure_and_flow", jsonObjPressureAndFlow)

                //=== Evaluation - Pivote - Volume ===
                groupList = getGroupList("volume_pivot", evalInfo.getIndex())

                //====validate=====
                if (groupList.isEmpty()) {
                    mContext.message("Volúmen recogido por pluviómetros son requeridas.")
                    return
                }

                jsonObj.put("volume", getJSONArrayFromGroupList(groupList))

            //=== Evaluation - Linear ===
            } else {
                //=== Evaluation - Linear - System ===
                dataList = getDataList("system", evalInfo.getIndex())

                //====validate=====
                if (dataList.isEmpty()) {
                    mContext.message("Todas las caracterizaciones del sistema son requeridas.")
                    return
                }

                // The linear branch sends the system as a single flat object instead of the
                // pivot's positional groups.
                jsonObj.put("system", getJSONObjectFromDataList(dataList))

                //=== Evaluation - Linear - Rain Gauges ===
                dataList = getDataList("rain_gauges", evalInfo.getIndex())

                //====validate=====
                if (dataList.isEmpty()) {
                    mContext.message("Pluviómetros son requeridas.")
                    return
                }

                // The grid size for the volume array comes from the rain gauge fields "rows" and
                // "columns". An empty value counts as 0, other keys are skipped, and a non-numeric
                // value makes toInt throw NumberFormatException.
                var rows = 0
                var columns = 0
                for (data in dataList) {
                    when (data.key) {
                        "rows" -> rows = if (data.value.isEmpty()) 0 else data.value.toInt()
                        "columns" -> columns = if (data.value.isEmpty()) 0 else data.value.toInt()
                        else -> continue
                    }
                }

                jsonObj.put("rain_gauges", getJSONObjectFromDataList(dataList))

                //=== Evaluation - Linear - Pressure & Flow ===
                groupList = getGroupList("pressure_and_flow", evalInfo.getIndex())

                //====validate=====
                if (groupList.isEmpty()) {
                    mContext.message("Presión y caudal son requeridas.")
                    return
                }

                // All pressure and flow groups are flattened into one object, so a key present in
                // several groups keeps the value from the last group.
                val jsonObjPressureAndFlow = JSONObject()
                for (i in 0..groupList.size - 1) {
                    for (data in groupList[i].dataList) {
                        jsonObjPressureAndFlow.put(data.key, data.value)
                    }
                }

                jsonObj.put("pressure_and_flow", jsonObjPressureAndFlow)

                //=== Evaluation - Linear - Volume ===
                val mapPaperRead = paperRead("volume_${evalInfo.getIndex()}", HashMap<String, String>())
                // Cells are emitted row by row, each column in turn: rows=2 and columns=3 give
                // 01_01, 01_02, 01_03, 02_01, 02_02, 02_03. If either count is 0, the array stays
                // empty.
                val jsonArrVolume = JSONArray()
                if (rows > 0) {
                    for (r in 1..rows) {
                        if (columns > 0) {
                            for (c in 1..columns) {
                                // Keys are zero-padded, so r=3 and c=12 give "03_12";
                                // Locale.ENGLISH keeps the digits ASCII whatever the device
                                // locale. A missing cell is sent as "".
                                val rc = String.format(Locale.ENGLISH, "%02d_%02d", r, c)

                                jsonArrVolume.put(mapPaperRead[rc] ?: "")
                            }
                        }
                    }
                }

                jsonObj.put("volume", jsonArrVolume)
            }

            jsonArrData.put(jsonObj)
        }

        jsonObjData.put("data", jsonArrData)

        // The dialog is shown just before the asynchronous call, and both callbacks hide it first.
        mContext.showProgressDialog()
        val params = jsonObjData.toString()
        // The whole payload is sent as one JSON body rather than as form fields.
        val body = params.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val call = RetrofitClientInstance.getInstance().saveData(body)
        call.enqueue(object: Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>?) {
                mContext.hideProgressDialog()
                // After deleteAllEval, refreshList reloads the list and recomputes the save card,
                // which stays hidden if getEvalList comes back empty.
                if (response?.isSuccessful == true) {
                    mContext.message(mContext.getString(R.string.saved_successfully), "Success")

                    deleteAllEval()
                    refreshList()
                } else {
                    // A non-2xx or null response passes its code, message and error body, each
                    // possibly null, to the shared handler.
                    mContext.doRetrofitNotSuccessful(response?.code(), response?.message(), response?.errorBody())
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable?) {
                mContext.hideProgressDialog()
                // Network or conversion failures show the throwable's message, falling back to a
                // generic server error string.
                mContext.message(t?.localizedMessage ?: mContext.getString(R.string.unexpected_server_error))
            }
        })
    }

    /**
     * Rows are bound from mEvalList as it stands at bind time, so refreshList's replacement of
     * that list is what changes them.
     */
    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return mEvalList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_sr_eval, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val evalInfo = mEvalList[position]

            holder.txtInitialDate.text = evalInfo.getInitial_date()
            holder.txtName.text = evalInfo.getName()

            // The edit screen gets the evaluation's stored index, not the adapter position, so it
            // addresses the same saved entry even after the list shifts.
            holder.layoutHolder.setOnClickListener { mContext.gotoActivity(SREditEvaluationActivity::class.java, Pair("EXTRA_INDEX", evalInfo.getIndex())) }
            // Deletion waits for the confirm dialog's positive callback, removes the entry by its
            // stored index and then refreshes the list and save card.
            holder.btnDelete.setOnClickListener {
                mContext.showConfirmDialog( getString(R.string.logout_confirm)) { _, _ ->
                    deleteEvalInfo(evalInfo.getIndex())

                    refreshList()
                }
            }

            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned whether or
            // not an entry has errors.
            if (evalInfo.getRequredMessage().isEmpty()) {
                holder.btnRequired.visibility = View.INVISIBLE
            } else {
                holder.btnRequired.visibility = View.VISIBLE
                holder.btnRequired.setOnClickListener { mContext.message(evalInfo.getRequredMessage()) }
            }
        }

        /**
         * Views are looked up once per holder and reused when the RecyclerView recycles the row.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layoutHolder = itemView.findViewById<View>(R.id.layoutHolder)
            val txtInitialDate = itemView.findViewById<TextView>(R.id.txtInitialDate)
            val txtName = itemView.findViewById<TextView>(R.id.txtName)
            val btnDelete = itemView.findViewById<AppCompatImageButton>(R.id.btnDelete)
            val btnRequired = itemView.findViewById<AppCompatImageButton>(R.id.btnRequired)
        }
    }
}
