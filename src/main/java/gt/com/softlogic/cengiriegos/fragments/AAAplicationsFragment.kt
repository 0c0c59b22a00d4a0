/*
 * Lists aerial applications from the server in a RecyclerView and opens the edit screen for a
 * tapped row. onCreateView inflates the layout and calls commonInit, which binds the host activity
 * and runs initView to attach the adapter. Each onResume fetches the list again, so coming back
 * from the edit screen reloads it. A successful response replaces mApplicationList, and the
 * adapter reads that field on every count and bind, so swapping the list and then notifying the
 * adapter is enough to refresh the rows.
 */
package gt.com.softlogic.cengiriegos.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.activities.AAEditApplicationActivity
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.global.gotoActivity
import gt.com.softlogic.cengiriegos.global.hideProgressDialog
import gt.com.softlogic.cengiriegos.global.isInternetConnected
import gt.com.softlogic.cengiriegos.global.showProgressDialog
import gt.com.softlogic.cengiriegos.global.showToast
import gt.com.softlogic.cengiriegos.models.ApplicationModel
import gt.com.softlogic.cengiriegos.structures.ApplicationInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AAAplicationsFragment : BaseFragment()
{
    private var mApplicationList: MutableList<ApplicationInfo> = mutableListOf()
    /**
     * The inner adapter reads the outer mApplicationList directly and keeps no copy of its own.
     */
    private var mAdapter = MyAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        mRootView = inflater.inflate(R.layout.fragment_aa_applications, container, false)
        commonInit()
        return mRootView
    }

    override fun onResume()
    {
        super.onResume()
        // Fetching here rather than in onCreateView refreshes the list every time the fragment
        // comes back into view.
        getApplicationListTask()
    }

    override fun initView()
    {
        val manager = LinearLayoutManager(mContext)
        mRootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        mRootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }




    //API
    private fun getApplicationListTask()
    {
        // Without a connection the fetch returns without any message, and whatever list was shown
        // before stays on screen.
        if (!mContext.isInternetConnected()) return
        // The spinner shows only while nothing is listed yet, and later refreshes update in place.
        // Both callbacks test the same emptiness before the list changes, so they hide exactly the
        // dialog that was shown here.
        if (mApplicationList.isEmpty()) mContext.showProgressDialog()

        val call = RetrofitClientInstance.getInstance().getApplicationList()
        // On Android, Retrofit delivers enqueue callbacks on the main thread, so the callbacks can
        // update views directly.
        call.enqueue(object : Callback<ApplicationModel> {
            override fun onResponse(call: Call<ApplicationModel>, response: Response<ApplicationModel>)
            {
                if (mApplicationList.isEmpty()) mContext.hideProgressDialog()
                // An error status or an empty body leaves the current list as it is, with no
                // message.
                if (response.isSuccessful) {
                    val model = response.body()
                    model?.let {
                        mApplicationList = it.applications
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ApplicationModel>, t: Throwable)
            {
                if (mApplicationList.isEmpty()) mContext.hideProgressDialog()
                mContext.showToast(t.localizedMessage)
            }
        })
    }

    //Adapter
    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>()
    {
        override fun getItemCount(): Int { return mApplicationList.size }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        {
            val view = LayoutInflater.from(mContext).inflate(R.layout.row_aa_application, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int)
        {
            val info = mApplicationList[position]
            holder.txtDate.text = info.date
            holder.txtMill.text = info.mill
            holder.txtLots.text = info.lots

            holder.layoutRoot.setOnClickListener {
                // The row's ApplicationInfo is serialized to JSON and passed to
                // AAEditApplicationActivity under the key EXTRA_JSON.
                mContext.gotoActivity(AAEditApplicationActivity::class.java, "EXTRA_JSON" to Gson().toJson(info))
            }

            // Only the last row shows its spacer view. Holders are recycled, so every bind has to
            // set the visibility one way or the other.
            if (position == mApplicationList.size - 1) {
                holder.viewEmpty.visibility = View.VISIBLE
            } else {
                holder.viewEmpty.visibility = View.GONE
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val layoutRoot: LinearLayout = view.findViewById(R.id.layoutRoot)
            val txtDate: TextView = view.findViewById(R.id.txtDate)
            val txtMill: TextView = view.findViewById(R.id.txtMill)
            val txtLots: TextView = view.findViewById(R.id.txtLots)
            val viewEmpty: View = view.findViewById(R.id.viewEmpty)
        }
    }
}
