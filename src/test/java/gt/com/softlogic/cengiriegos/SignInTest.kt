/*
 * Covers the sign-in and main-screen flows: DispatchActivity's routing, LoginActivity's field
 * checks and stored AuthModel, and MainActivity's drawer, sync, double back-press exit and logout.
 * Before each test, setUp starts a fresh BackendServer (which also empties the Paper store),
 * grants network permissions and resets the global gCatalog; tearDown stops the server. Tests
 * store auth through TestSupport.signIn or the login screen. They then build activities with
 * Robolectric and read results from Paper, each shadow activity's started-intent queue, dialogs,
 * toasts and message bars. main() waits until the catalog fetch made at start has stored textures,
 * so later asserts see a loaded catalog.
 */
package gt.com.softlogic.cengiriegos

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import backend.BackendServer
import com.google.android.material.navigation.NavigationView
import gt.com.softlogic.cengiriegos.TestSupport.EMAIL
import gt.com.softlogic.cengiriegos.TestSupport.PASSWORD
import gt.com.softlogic.cengiriegos.TestSupport.app
import gt.com.softlogic.cengiriegos.TestSupport.awaitMain
import gt.com.softlogic.cengiriegos.TestSupport.messageShown
import gt.com.softlogic.cengiriegos.activities.*
import gt.com.softlogic.cengiriegos.fragments.*
import gt.com.softlogic.cengiriegos.global.*
import gt.com.softlogic.cengiriegos.models.AuthModel
import gt.com.softlogic.cengiriegos.models.CatalogModel
import gt.com.softlogic.cengiriegos.structures.SystemInfo

import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import gt.com.softlogic.cengiriegos.TestSupport.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Assigned in setUp before every test and stopped in tearDown.
     */
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = TestSupport.startServer()
        shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE)
        // gCatalog is global and outlives a test, so it is reset to an empty model to keep one
        // test's catalog out of the next.
        gCatalog = CatalogModel()
    }
    @After fun tearDown() = server.stop()

    private fun str(id: Int) = app.getString(id)
    /**
     * Null when nothing is stored, either before sign-in or after logout has cleared it.
     */
    private fun auth(): AuthModel? = paperRead<AuthModel?>(PAPER_AUTH, null)

    private fun shown(a: Activity) = TestSupport.awaitMessage(a)

    private fun assertOpened(activity: Activity, target: Class<*>) {
        // nextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // next one, or null.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(target.name, next.component!!.className)
        val cleared = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking keeps only the two bits, so other flags on the intent do not fail the check;
        // both bits must be set.
        assertEquals(cleared, next.flags and cleared)
    }

    private fun login(email: String, password: String): LoginActivity {
        // setup() runs create, start and resume before the fields are filled; idle() runs posted
        // work only, so callers that need the network answer wait for it separately.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editEmail).setText(email)
        login.findViewById<EditText>(R.id.editPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idle()
        return login
    }

    private fun main(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Textures in the stored catalog show that the fetch made at start has finished and been
        // saved.
        awaitMain { paperRead(PAPER_CATALOG, CatalogModel()).textures.isNotEmpty() }
        return main
    }

    private fun nav(main: MainActivity, id: Int) =
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navigationView).menu.findItem(id))

    @Test fun dispatchRoutesByTokenAndPermissions() {
        var dispatch = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        // With no stored token, dispatch sends the user to LoginActivity.
        assertOpened(dispatch, LoginActivity::class.java)
        TestSupport.signIn()
        dispatch = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        assertOpened(dispatch, MainActivity::class.java)

        // With fine location denied, DispatchActivity asks for permissions before it opens
        // anything.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        dispatch = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dispatch).nextStartedActivity.action)
        // The permission request was the only start; the next screen waits for the result
        // callback.
        assertNull(shadowOf(dispatch).nextStartedActivity) // waits for the answer
        val request = shadowOf(dispatch).lastRequestedPermission
        dispatch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (request.requestedPermissions[it] == ACCESS_FINE_LOCATION) -1 else 0 })
        assertEquals(str(R.string.not_allowed_all_permissions), ShadowToast.getTextOfLatestToast())
        // A partial grant still opens MainActivity, after the toast.
        assertOpened(dispatch, MainActivity::class.java)
    }

    @Test fun signInStoresAuthAndOpensMain() {
        val logged = StringBuilder() // what OkHttp writes to the log
        // A java.util.logging handler that collects every record's message from OkHttp's client
        // logger while sign-in runs.
        val log = object : Handler() { override fun publish(r: LogRecord) { logged.append(r.message) }; override fun flush() {}; override fun close() {} }
        val okLog = Logger.getLogger("okhttp3.OkHttpClient").apply { addHandler(log) }
        val login = login(EMAIL, PASSWORD)
        // The answer comes on the main looper, so this idles until LoginActivity has queued its
        // next activity; peek leaves it in place for assertOpened.
        awaitMain { shadowOf(login).peekNextStartedActivity() != null }
        okLog.removeHandler(log)
        assertEquals(EMAIL, auth()!!.email)
        assertNotEquals("", auth()!!.access_token)
        assertOpened(login, MainActivity::class.java)
        assertTrue(logged.contains("/oauth/token"))
        // The log names the token endpoint but holds neither the password nor the returned token.
        assertFalse(logged.contains(PASSWORD) || logged.contains(auth()!!.access_token))
    }

    @Test fun signInRefusesEmptyFieldsOfflineAndWrongPassword() {
        // Each triple leaves one field empty and names the field that must carry the required
        // error; no dialog opens and no activity starts.
        for ((email, password, field) in listOf(Triple("", PASSWORD, R.id.editEmail), Triple(EMAIL, "", R.id.editPassword))) {
            val login = login(email, password)
            assertEquals(str(R.string.field_required), login.findViewById<EditText>(field).error?.toString())
            assertNull(ShadowDialog.getLatestDialog())
            assertNull(shadowOf(login).nextStartedActivity)
        }
        val wrong = login(EMAIL, "mala")
        // A wrong password shows the server's message in the bar and stores no auth.
        assertEquals("Usuario o contraseña incorrectos.", shown(wrong))
        assertNull(auth())
        assertNull(shadowOf(wrong).nextStartedActivity)

        TestSupport.goOffline()
        assertEquals(str(R.string.no_internet), shown(login(EMAIL, PASSWORD)))
    }

    @Test fun mainDrawerShowsUserFragmentsAndCatalog() {
        TestSupport.signIn()
        val main = main()
        assertNull(ShadowDialog.getLatestDialog()) // the start's catalog fetch is silent
        // The catalog from the server holds three textures.
        assertEquals(3, gCatalog.textures.size)
        val menu = main.findViewById<NavigationView>(R.id.navigationView)
        assertEquals(EMAIL, menu.getHeaderView(0).findViewById<TextView>(R.id.txtNavEmail).text.toString())
        // The default user sees all three module groups.
        for (group in listOf(R.id.menu_1, R.id.menu_2, R.id.menu_3)) assertTrue(menu.menu.findItem(group).isVisible)
        for ((item, title, fragment) in listOf(Triple(R.id.nav_evaluation, R.string.menu_evaluation, SREvaluationFragment::class.java),
                Triple(R.id.nav_location, R.string.menu_location, IVLocationFragment::class.java),
                Triple(R.id.nav_applications, R.string.menu_applications, AAAplicationsFragment::class.java))) {
            nav(main, item)
            idle()
            // Each item puts its own fragment in fragmentContainer and sets the action bar title.
            assertTrue(fragment.isInstance(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)))
            assertEquals(str(title), main.supportActionBar!!.title)
        }

        main.onBackPressed()
        assertEquals(str(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The app times presses by the wall clock, so the looper clock cannot stand in here; after
        // 3100 ms the next press counts as a first press again, and only the press after it
        // finishes.
        Thread.sleep(3100) // the app reads the wall clock
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test fun drawerHidesModulesTheUserLacks() {
        // Signs in as a second user whose modules allow only the third group.
        TestSupport.signIn("piloto@example.com", "aereo2026")
        val menu = main().findViewById<NavigationView>(R.id.navigationView).menu
        assertFalse(menu.findItem(R.id.menu_1).isVisible)
        assertFalse(menu.findItem(R.id.menu_2).isVisible)
        assertTrue(menu.findItem(R.id.menu_3).isVisible)
    }

    @Test fun syncFetchesCatalogWithProgressOrSaysOffline() {
        TestSupport.signIn()
        val main = main()
        // Emptying gCatalog makes the sync's result show in the texture count.
        gCatalog = CatalogModel()
        nav(main, R.id.nav_sync)
        val hud = ShadowDialog.getLatestDialog()
        // The progress dialog is up before idling lets the answer in.
        assertTrue(hud.isShowing) // before the answer is let in
        awaitMain { gCatalog.textures.size == 3 && !hud.isShowing }

        // With the altered token the sync fails; the dialog still closes and the stored catalog
        // keeps its three textures from the earlier sync.
        paperWrite(PAPER_AUTH, auth()!!.apply { access_token = "caducado" }) // answered 401
        nav(main, R.id.nav_sync)
        awaitMain { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(3, paperRead(PAPER_CATALOG, CatalogModel()).textures.size)

        TestSupport.goOffline()
        nav(main, R.id.nav_sync)
        // Offline, the sync shows the no-internet message instead.
        assertEquals(str(R.string.no_internet), shown(main))
    }

    @Test fun logoutClearsStoreOnlyAfterConfirming() {
        TestSupport.signIn()
        // One stored evaluation, so that logout's clearing of evaluations can be checked.
        addEvalInfo(SystemInfo(1, EVAL_PIVOT, "Pivote 1"), null)
        val main = main()

        nav(main, R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertNotNull(auth())
        assertEquals(1, getEvalList().size)
        assertNull(shadowOf(main).nextStartedActivity)

        nav(main, R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertNull(auth())
        assertNull(paperRead<CatalogModel?>(PAPER_CATALOG, null))
        assertTrue(getEvalList().isEmpty())
        assertOpened(main, LoginActivity::class.java)
    }
}
