package gt.com.softlogic.cengiriegos.global

import android.content.Context

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.listeners.ApiListener
import gt.com.softlogic.cengiriegos.models.CatalogModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Loads the catalog from the server, keeps it in memory and persists it; UI feedback only when a listener is given
fun Context.getCatalogTask(listener: ApiListener?) {
    // Offline with no listener is a silent no-op; cached data and the stored copy stay as they
    // were.
    if (!isInternetConnected()) {
        // Only callers that asked for feedback get the offline message and a false completion.
        listener?.let {
            message(getString(R.string.no_internet), "Info")
            it.onComplete(false)
        }
        return
    }
    // The spinner is shown only with a listener, matching the hide calls below.
    listener?.let { showProgressDialog() }
    RetrofitClientInstance.getInstance().getCatalogs().enqueue(object : Callback<CatalogModel> {
        override fun onResponse(call: Call<CatalogModel>?, response: Response<CatalogModel>?) {
            // A failed status or empty body is treated the same as no catalog.
            val catalog = if (response?.body() != null && response.isSuccessful) response.body() else null
            // A bad response leaves both gCatalog and the stored copy as they were.
            catalog?.let { gCatalog = it; paperWrite("PAPER_CATALOG", it) }
            // onComplete reports whether the catalog was replaced.
            listener?.let {
                hideProgressDialog()
                it.onComplete(catalog != null)
            }
        }

        // Network failure leaves both gCatalog and the stored copy untouched.
        override fun onFailure(call: Call<CatalogModel>?, t: Throwable?) {
            listener?.let {
                hideProgressDialog()
                message(t?.localizedMessage ?: getString(R.string.unexpected_server_error))
                it.onComplete(false)
            }
        }
    })
}
