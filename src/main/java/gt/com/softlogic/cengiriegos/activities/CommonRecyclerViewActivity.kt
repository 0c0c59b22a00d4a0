/*
 * Shows the flat row list of the current section in a RecyclerView. Each onResume reloads
 * mDataList from getDataList and redraws, and onPause writes it back through setDataList, so edits
 * made here or elsewhere carry over between screens.
 */
package gt.com.softlogic.cengiriegos.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.global.getDataList
import gt.com.softlogic.cengiriegos.global.setDataList

class CommonRecyclerViewActivity : BaseEditActivity() {
    private val mRecyclerViewAdapter = MyRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_recyclerview)
        initTitle()
    }

    override fun onResume() {
        super.onResume()
        initialize()
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause lets the next screen's getDataList see these edits.
        setDataList(mDataList)
    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mRecyclerViewAdapter
    }

    private fun initialize() {
        // The adapter reads mDataList live, so swapping the list and notifying is enough.
        mDataList = getDataList()
        mRecyclerViewAdapter.notifyDataSetChanged()
    }

    override fun activityFinish() {
        finish()
    }

    inner class MyRecyclerViewAdapter : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return mDataList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_sr_data, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Only the row position is passed, since this list has no groups.
            setChildView(holder.txtLabel, holder.txtValue, position)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtLabel: TextView = view.findViewById(R.id.txtLabel)
            val txtValue: TextView = view.findViewById(R.id.txtValue)
        }
    }

}
