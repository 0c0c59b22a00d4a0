package gt.com.softlogic.cengiriegos

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import gt.com.softlogic.cengiriegos.activities.DispatchActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): does the host's part under Robolectric. Starts the backend stand-in, grants the
 * manifest's permissions, creates DispatchActivity and then each activity it starts, in turn, and prints
 * the last one with the ids and texts of its visible views.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = TestSupport.startServer()
        val app = TestSupport.app
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // Granting every permission the manifest requests keeps any activity in the chain from
        // stopping on a permission request; the !! fails the run if the manifest requests none.
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)

        var activity: Activity = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        while (true) {
            // Each activity created reports the intent it started, and that one is created next;
            // the loop ends at the first activity that starts nothing.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Activity: " + activity.javaClass.simpleName)
        printViews(activity.window.decorView)
        server.stop()
    }

    private fun printViews(view: View) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown) return
        // Only ids in the app's resource package (0x7f) are printed, so ids made at run time or by
        // the platform are left out.
        if (view.id != View.NO_ID && view.id > 0x7f000000) {
            // An empty text shows the hint instead, so empty fields still say what they are.
            val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it.text.isEmpty()) " (hint \"${it.hint ?: ""}\")" else "" } ?: ""
            println("  ${view.resources.getResourceEntryName(view.id)}: ${view.javaClass.simpleName}$text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
