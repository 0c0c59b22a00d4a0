/*
 * Lists the selectable irrigation systems in a two-column grid, each with a picture loaded from
 * the app assets by list position. On start it registers for location updates, keeps the first fix
 * it receives and then stops listening. Tapping a system creates a new evaluation and makes it
 * current through gCurIndex. It then seeds the evaluation's data and group lists with a set chosen
 * by the system's type string and opens the evaluation editor after finishing this screen.
 */
package gt.com.softlogic.cengiriegos.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gt.com.softlogic.cengiriegos.ApplicationClass
import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.global.addEvalInfo
import gt.com.softlogic.cengiriegos.global.gCurIndex
import gt.com.softlogic.cengiriegos.global.generateDataList
import gt.com.softlogic.cengiriegos.global.generateGroupList
import gt.com.softlogic.cengiriegos.global.gotoActivity
import gt.com.softlogic.cengiriegos.global.paperWrite
import gt.com.softlogic.cengiriegos.global.setDataList
import gt.com.softlogic.cengiriegos.global.setGroupList
import gt.com.softlogic.cengiriegos.global.showImage
import gt.com.softlogic.cengiriegos.structures.SystemInfo
import java.util.Locale
import kotlinx.android.synthetic.main.activity_sr_select_system.*

class SRSelectSystemActivity : BaseActivity(), ApplicationClass.ListenFromActivity {

    // The order of this list decides both the grid order and which asset image each entry gets.
    private val mSystemList = ArrayList<SystemInfo>()
    // Stays null until the first fix arrives, so a tap before then passes null to addEvalInfo.
    private var mLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sr_select_system)
        initView()
    }

    override fun initView() {
        // Start location listener
        ApplicationClass.getInstance().startLocationListener(this)
        // Registering as delegate is what routes location fixes to refreshLocation.
        ApplicationClass.setDelegate(this)

        layoutTitle.setOnClickListener { activityFinish() }

        mSystemList.add(SystemInfo(4, "Pivote", "Pivote Central"))
        mSystemList.add(SystemInfo(5, "Aspersion", "Miniaspersión"))
        mSystemList.add(SystemInfo(3, "Aspersion", "Aspersión cañon"))
        mSystemList.add(SystemInfo(9, "Aspersion", "Midiaspersión"))
        mSystemList.add(SystemInfo(7, "Pivote", "Avance frontal"))

        // Two columns, so the five systems fill three rows with the last row holding one entry.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = MyAdapter()
    }

    // Returns null if the asset is missing or cannot be decoded, and the holder then keeps
    // whatever image it showed before. The stream is closed after decoding.
    private fun getEvalBitmap(index : Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Position 1 yields "evaluation/01.jpg". Locale.ENGLISH keeps the digits ASCII.
            val fileName = String.format(Locale.ENGLISH, "evaluation/%02d.jpg", index)
            assets.open(fileName).use { stream -> bitmap = BitmapFactory.decodeStream(stream) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    override fun activityFinish() {
        finish()
    }

    override fun refreshLocation(location: Location) {
        // Only the first fix is kept, since the listener is stopped as soon as one arrives.
        mLocation = location
        ApplicationClass.getInstance().stopLocationListener()
    }


     inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return mSystemList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_sr_system, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val systemInfo = mSystemList[position]
            holder.txtName.text = systemInfo.name
            // The image is picked by adapter position, not by the number stored in SystemInfo.
            getEvalBitmap(position)?.let { bitmap -> this@SRSelectSystemActivity.showImage(holder.imgPhoto, bitmap) }
            holder.layoutHolder.setOnClickListener {
                val evalInfo = addEvalInfo(systemInfo, mLocation)
                // gCurIndex must be set before the lists below are stored, because at least the
                // volume entry is keyed by it.
                gCurIndex = evalInfo.index
                // These lists are seeded for every system type, and the type-specific ones follow.
                setDataList(generateDataList("general"), "general")
                setDataList(generateDataList("ground_program"), "ground_program")
                setDataList(generateDataList("pump"), "pump")
                setGroupList(generateGroupList("ground_characteristics"), "ground_characteristics")
                setGroupList(generateGroupList("evaporation"), "evaporation")
                setGroupList(generateGroupList("meteorological"), "meteorological")
                // Any type other than "Pivote" goes to the sprinkler branch. It uses the plain
                // system, rain gauge and pressure lists and an empty volume grid of its own.
                if (evalInfo.type == "Pivote") {
                    setGroupList(generateGroupList("system_pivot"), "system_pivot")
                    setDataList(generateDataList("rain_gauges_pivot"), "rain_gauges_pivot")
                    setGroupList(generateGroupList("pressure_and_flow_pivot"), "pressure_and_flow_pivot")
                    setGroupList(generateGroupList("linear_speed"), "linear_speed")
                    setGroupList(generateGroupList("percentage_speed"), "percentage_speed")
                    setGroupList(generateGroupList("volume_pivot"), "volume_pivot")
                } else {
                    setDataList(generateDataList("system"), "system")
                    setDataList(generateDataList("rain_gauges"), "rain_gauges")
                    setGroupList(generateGroupList("pressure_and_flow"), "pressure_and_flow")
                    // This is the same "volume_<index>" key that SREditVolumeActivity reads and
                    // writes, so its grid opens with every cell blank.
                    paperWrite("volume_$gCurIndex", HashMap<String, String>())
                }

                // Finishing first keeps this screen off the back stack, so Back from the editor
                // does not return to the system selection.
                finish()
                // The new evaluation's index is passed to the editor as EXTRA_INDEX.
                this@SRSelectSystemActivity.gotoActivity(SREditEvaluationActivity::class.java,
                    "EXTRA_INDEX" to evalInfo.index
                )
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            val layoutHolder = view.findViewById<LinearLayout>(R.id.layoutHolder)
            val txtName = view.findViewById<TextView>(R.id.txtName)
            val imgPhoto = view.findViewById<ImageView>(R.id.imgPhoto)
        }
    }

}
