package gt.com.softlogic.cengiriegos.activities

import androidx.appcompat.app.AppCompatActivity

import com.kaopiz.kprogresshud.KProgressHUD

/**
 * Base of every screen: the progress dialog lives here, and the back key goes through
 * activityFinish.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Null until the first showProgressDialog call, which creates the HUD and keeps it for reuse.
     */
    var mKProgressHUD: KProgressHUD? = null

    abstract fun initView()

    abstract fun activityFinish()

    override fun onBackPressed() {
        activityFinish()
    }
}
