/*
 * Routes the app with no layout of its own. It checks four runtime permissions; when all are
 * granted it goes on at once, otherwise it requests them and routing waits for
 * onRequestPermissionsResult. Routing sends an empty token to LoginActivity and any other token to
 * MainActivity, both through gotoActivityClear.
 */
package gt.com.softlogic.cengiriegos.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.global.REQUEST_LOCATION_PERMISSION
import gt.com.softlogic.cengiriegos.global.gotoActivityClear
import gt.com.softlogic.cengiriegos.global.showToast
import gt.com.softlogic.cengiriegos.global.getToken

class DispatchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    override fun initView() {
        if (checkPermissions()) {
            gotoNextActivity()
        }
    }

    private fun gotoNextActivity() {
        if (getToken().isEmpty())
            gotoActivityClear(LoginActivity::class.java)
        else
        gotoActivityClear(MainActivity::class.java)
    }

    private fun checkPermissions(): Boolean {
        // Before API 23 permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        } else {
            var allSet = true
            val permissions = arrayOf(
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)

            // The loop checks all four without stopping early, so one request covers every missing
            // permission.
            for (i in permissions.indices) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                    allSet = false
            }
            if (!allSet) {
                // The request code is matched in onRequestPermissionsResult.
                requestPermissions(permissions, REQUEST_LOCATION_PERMISSION)
            }
            return allSet
        }
    }

    override fun activityFinish() {
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_LOCATION_PERMISSION -> {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // all are granted; e.g. [0, -1, 0, 0] sums to -1.
                var allEnabled = 0
                for (i in grantResults)
                    allEnabled += i
                // Empty results, as when the request is interrupted, count as not granted.
                if (grantResults.isEmpty() || allEnabled != 0) {
                    showToast(getString(R.string.not_allowed_all_permissions))
                }
                // Routing goes on whether or not the permissions were granted.
                gotoNextActivity()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }
}
