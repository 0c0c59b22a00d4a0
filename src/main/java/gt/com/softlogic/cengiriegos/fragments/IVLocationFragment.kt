/*
 * Starts the app-wide location listener when the view is set up and registers this fragment as the
 * delegate, so ApplicationClass forwards updates to refreshLocation. The first update is stored in
 * mLocation and shown as latitude and longitude, and then the updates are stopped. The send button
 * posts that location with addReport, as lat and lng strings, behind a progress dialog. It does
 * nothing until a location exists and stops early when offline.
 */
package gt.com.softlogic.cengiriegos.fragments

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import gt.com.softlogic.cengiriegos.ApplicationClass
import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.global.doRetrofitNotSuccessful
import gt.com.softlogic.cengiriegos.global.hideProgressDialog
import gt.com.softlogic.cengiriegos.global.isInternetConnected
import gt.com.softlogic.cengiriegos.global.message
import gt.com.softlogic.cengiriegos.global.showProgressDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the device's location once one has come and sends it as a field report.
 */
class IVLocationFragment : BaseFragment(), ApplicationClass.ListenFromActivity {
    /**
     * Null until the first update arrives. While it is null, sendTask returns without any message.
     */
    private var mLocation: Location? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(R.layout.fragment_iv_location, container, false)
        commonInit()
        return mRootView
    }

    override fun initView() {
        ApplicationClass.getInstance().startLocationListener(mContext)
        ApplicationClass.setDelegate(this)
        mRootView.findViewById<Button>(R.id.btnSend).setOnClickListener { sendTask() }
    }

    // Like SRSelectSystemActivity, the first location is kept and the listener stopped.
    override fun refreshLocation(location: Location) {
        mLocation = location
        mRootView.findViewById<TextView>(R.id.txtLocation).text =
            getString(R.string.location_format, location.latitude.toString(), location.longitude.toString())
        // Once stopped, later updates no longer arrive, so the shown text and mLocation keep the
        // first location.
        ApplicationClass.getInstance().stopLocationListener()
    }

    private fun sendTask() {
        // Nothing is sent until a location has come.
        val location = mLocation ?: return
        if (!mContext.isInternetConnected()) {
            mContext.message(getString(R.string.no_internet))
            return
        }

        mContext.showProgressDialog()
        // Coordinates are sent as their Double text, for example "14.5" and "-90.5".
        val params = mapOf("lat" to location.latitude.toString(), "lng" to location.longitude.toString())
        RetrofitClientInstance.getInstance().addReport(params).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Each callback hides the dialog before showing its result.
                mContext.hideProgressDialog()
                if (response.isSuccessful) {
                    mContext.message(mContext.getString(R.string.saved_successfully), "Success")
                } else {
                    mContext.doRetrofitNotSuccessful(response.code(), response.message(), response.errorBody())
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                mContext.hideProgressDialog()
                mContext.message(t.localizedMessage ?: mContext.getString(R.string.unexpected_server_error))
            }
        })
    }
}
