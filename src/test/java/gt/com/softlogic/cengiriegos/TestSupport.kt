package gt.com.softlogic.cengiriegos

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import backend.BackendServer
import gt.com.softlogic.cengiriegos.apis.RetrofitClientInstance
import gt.com.softlogic.cengiriegos.global.EXTRA_KEY
import gt.com.softlogic.cengiriegos.global.PAPER_AUTH
import gt.com.softlogic.cengiriegos.global.getPageTypeInfo
import gt.com.softlogic.cengiriegos.global.paperWrite

import io.paperdb.Paper

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import retrofit2.Retrofit

import java.time.Duration

/** Helpers shared by the tests: the backend stand-in, waiting for callbacks, reading what is shown. */
object TestSupport {
    const val EMAIL = "evaluador@example.com"
    const val PASSWORD = "riegos2026"

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the backend stand-in on a free port, points the app at it, grants the location permissions and
     * empties the store (Paper keeps its book between tests). Retrofit 2.9 answers on the main thread, as on a
     * device, only when java.vm.name says Dalvik (read-only on the command line): its platform is fixed at its
     * first use in the sandbox (robolectric.properties instruments retrofit2), so it is set up here.
     */
    fun startServer(): BackendServer {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        // Building a Retrofit.Builder is what fixes Retrofit's platform, so it has to happen while
        // the name reads Dalvik, and before any other Retrofit use.
        Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
        Paper.book().destroy()
        val server = BackendServer.start(0)
        System.setProperty("cengiriegos.web_url", server.url())
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION)
        return server
    }

    /** Signs in against the stand-in and stores the answer as LoginActivity does. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        val params = hashMapOf<String, Any>("grant_type" to "password", "username" to email, "password" to password)
        // body() is null on a non-2xx answer, such as 401 for a wrong password, so the !! fails
        // the test right here.
        val auth = RetrofitClientInstance.getInstance().login(params).execute().body()!!
        auth.email = email
        paperWrite(PAPER_AUTH, auth)
    }

    /** Runs the main looper until the condition holds (Retrofit answers on the main thread). */
    fun awaitMain(timeoutMs: Long = 10000, condition: () -> Boolean) {
        // The timeout is wall-clock, not looper time. idle() only runs work that is already
        // posted, and the sleep gives Retrofit's HTTP thread time to post its answer.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun goOffline() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, a save shows R.string.no_internet and sends nothing (UploadTest
        // relies on this).
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens a page's editor with the intent SREditEvaluationActivity builds. */
    fun open(key: String): ActivityController<AppCompatActivity> {
        // The !! fails for a key that has no page type.
        val i = app.getPageTypeInfo(key)!!.intent.putExtra(EXTRA_KEY, key)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<AppCompatActivity>, i).setup().also { idle() }
    }

    /** The input dialog's field, and its OK. */
    fun edit() = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editValue)
    /**
     * idle() runs the work the click posted, so the value is stored before the caller reads it.
     */
    fun ok() { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick(); idle() }

    /** Waits for the message bar over the activity and returns its text; runs the clock too, so that a bar
     * still up (even an earlier test's) leaves first. */
    fun awaitMessage(activity: Activity): String? {
        // Up to 300 rounds, each advancing 100 ms of looper clock (30 s in all) plus 20 ms of real
        // sleep (at least 6 s), so an HTTP answer can arrive. Returns null if no bar appears.
        repeat(300) { messageShown(activity)?.let { return it }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        return null
    }

    /** The text of the message bar (ChocoBar) shown over the activity, or null. */
    fun messageShown(activity: Activity): String? = findText(activity.window.decorView, com.google.android.material.R.id.snackbar_text)

    fun findText(view: View, id: Int): String? {
        if (view.id == id && view is TextView) return view.text.toString()
        // Depth-first search; the first matching view wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), id)?.let { return it }
        return null
    }
}
