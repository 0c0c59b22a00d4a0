/*
 * Parses one ApplicationInfo from the launching intent and titles the screen with its date, mill
 * and lots. It then fills the inherited mDataList with eight numeric readings. The inner adapter
 * hands each row's label and value views, with the row position, to the inherited setChildView. On
 * save, every row's text is turned into an Int by key, copied into a SyncInfo and posted with
 * saveApplication under the application's id. A progress dialog covers the call. The outcome is
 * shown through message or doRetrofitNotSuccessful, and nothing is sent while offline.
 */
package gt.com.softlogic.cengiriegos.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.global.INPUT_NUMBER
import gt.com.softlogic.cengiriegos.global.doRetrofitNotSuccessful
import gt.com.softlogic.cengiriegos.global.hideProgressDialog
import gt.com.softlogic.cengiriegos.global.isInternetConnected
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.global.parseJsonObject
import gt.com.softlogic.cengiriegos.global.showProgressDialog
import gt.com.softlogic.cengiriegos.structures.ApplicationInfo
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.SyncInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Edits the readings of one aerial application, handed over as JSON under EXTRA_JSON, and sends
 * them to the server.
 */
class AAEditApplicationActivity : BaseEditActivity() {
    /**
     * Set in onCreate before any view is built. Both initView and saveTask read it.
     */
    private lateinit var mInfo: ApplicationInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a parsable application in the intent, the activity finishes before a layout is
        // set. The return stops initView from reading the unset mInfo.
        mInfo = parseJsonObject(intent, ApplicationInfo::class.java) ?: run { finish(); return }
        setContentView(R.layout.activity_aa_edit_application)
        initView()
    }

    override fun initView() {
        findViewById<TextView>(R.id.page_title).text = "${mInfo.date} ${mInfo.mill} ${mInfo.lots}"
        // The left panel acts like the back key.
        findViewById<LinearLayout>(R.id.leftPanel).setOnClickListener { activityFinish() }

        // Wind directions are entered as their ids, like the meteorological page's wind_direction.
        mDataList = arrayListOf(
            DataInfo(INPUT_NUMBER, "initial_wind_speed", "Vel. viento inicial (km/h)", mInfo.initial_wind_speed.toString()),
            DataInfo(INPUT_NUMBER, "initial_wind_direction", "Dirección del viento inicial", mInfo.initial_wind_direction_id.toString()),
            DataInfo(INPUT_NUMBER, "initial_temperature", "Temperatura inicial (°C)", mInfo.initial_temperature.toString()),
            DataInfo(INPUT_NUMBER, "initial_humidity", "Humedad relativa inicial (%)", mInfo.initial_humidity.toString()),
            DataInfo(INPUT_NUMBER, "final_wind_speed", "Vel. viento final (km/h)", mInfo.final_wind_speed.toString()),
            DataInfo(INPUT_NUMBER, "final_wind_direction", "Dirección del viento final", mInfo.final_wind_direction_id.toString()),
            DataInfo(INPUT_NUMBER, "final_temperature", "Temperatura final (°C)", mInfo.final_temperature.toString()),
            DataInfo(INPUT_NUMBER, "final_humidity", "Humedad relativa final (%)", mInfo.final_humidity.toString()))

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = MyRecyclerViewAdapter()
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveTask() }
    }

    private fun saveTask() {
        // This check comes first, so no progress dialog appears while offline.
        if (!isInternetConnected()) {
            message(getString(R.string.no_internet))
            return
        }

        // An empty or unreadable value is sent as 0.
        val values = mDataList.associate { it.key to (it.value.toFloatOrNull()?.toInt() ?: 0) }
        val syncInfo = SyncInfo().apply {
            // The ?: 0 only matters if a key were missing from mDataList. Each key read here is
            // one that initView adds.
            initial_wind_speed = values["initial_wind_speed"] ?: 0
            // The edited direction id is sent as initial_wind_direction, while the prefilled value
            // came from initial_wind_direction_id.
            initial_wind_direction = values["initial_wind_direction"] ?: 0
            initial_temperature = values["initial_temperature"] ?: 0
            initial_humidity = values["initial_humidity"] ?: 0
            final_wind_speed = values["final_wind_speed"] ?: 0
            final_wind_direction = values["final_wind_direction"] ?: 0
            final_temperature = values["final_temperature"] ?: 0
            final_humidity = values["final_humidity"] ?: 0
        }

        showProgressDialog()
        // Retrofit delivers these callbacks on the main thread, where the dialog and message calls
        // touch the UI.
        RetrofitClientInstance.getInstance().saveApplication(mInfo.id, syncInfo).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                hideProgressDialog()
                // Any 2xx answer counts as saved, and the body is not read.
                if (response.isSuccessful) {
                    message(getString(R.string.saved_successfully), "Success")
                } else {
                    doRetrofitNotSuccessful(response.code(), response.message(), response.errorBody())
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                hideProgressDialog()
                // When the throwable has no localized message, the generic server error text is
                // shown instead.
                message(t.localizedMessage ?: getString(R.string.unexpected_server_error))
            }
        })
    }

    /**
     * Both the back key, through BaseActivity.onBackPressed, and the left panel end here.
     */
    override fun activityFinish() {
        finish()
    }

    inner class MyRecyclerViewAdapter : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return mDataList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_sr_data, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position indexes mDataList. Reading and editing the row is left to the inherited
            // setChildView.
            setChildView(holder.txtLabel, holder.txtValue, position)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtLabel: TextView = view.findViewById(R.id.txtLabel)
            val txtValue: TextView = view.findViewById(R.id.txtValue)
        }
    }
}
