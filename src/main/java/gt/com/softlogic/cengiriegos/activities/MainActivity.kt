/*
 * Hosts the main screen: a toolbar and a navigation drawer whose entries swap the fragment in the
 * container, start a catalog sync, or log out. setupDrawerMenu runs once from initView. It wires
 * the toolbar, drawer toggle and NavigationView, and filters the menu by the stored AuthModel's
 * modules. Drawer taps reach onNavigationItemSelected, which routes to replaceFragment or to the
 * sync and logout actions and then closes the drawer. Logout clears the stored auth and catalog
 * entries and the evaluations before moving to LoginActivity.
 */
package gt.com.softlogic.cengiriegos.activities

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.android.material.navigation.NavigationView

import gt.com.softlogic.cengiriegos.R
import gt.com.softlogic.cengiriegos.fragments.AAAplicationsFragment
import gt.com.softlogic.cengiriegos.fragments.IVLocationFragment
import gt.com.softlogic.cengiriegos.fragments.SREvaluationFragment
import gt.com.softlogic.cengiriegos.global.getCatalogTask
import gt.com.softlogic.cengiriegos.global.showConfirmDialog
import gt.com.softlogic.cengiriegos.global.showToast
import gt.com.softlogic.cengiriegos.global.gotoActivityClear
import gt.com.softlogic.cengiriegos.global.paperRead
import gt.com.softlogic.cengiriegos.global.deleteAllEval
import gt.com.softlogic.cengiriegos.listeners.ApiListener
import gt.com.softlogic.cengiriegos.models.AuthModel

import io.paperdb.Paper

class MainActivity: BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Internal codes for the three fragments replaceFragment can show; they are compared only
     * inside this class and are not menu ids.
     */
    private val FRAG_EVALUATION = 1
    private val FRAG_LOCATION = 2
    private val FRAG_APPLICATIONS = 3

    /**
     * Window in milliseconds for the double back press; mPrevBackPressed holds the time of the
     * last unconfirmed press and starts at 0.
     */
    private val BACK_PRESS_TIME_INTERVAL = 3000
    private var mPrevBackPressed: Long = 0

    private var mFragId = FRAG_EVALUATION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
    }

    override fun initView() {
        setupDrawerMenu()
        // Called with a null listener, so this startup call has no completion callback, unlike the
        // sync menu entry.
        getCatalogTask(null)
    }

    private fun setupDrawerMenu() {
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        toolBar.setTitleTextColor(Color.WHITE)
        toolBar.title = getString(R.string.app_name)
        setSupportActionBar(toolBar)

        val navController = Navigation.findNavController(this, R.id.fragmentContainer)
        Navigation.setViewNavController(findViewById<NavigationView>(R.id.navigationView), navController)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.drawerLayout), toolBar, R.string.drawer_open, R.string.drawer_close)
        // The default drawer indicator is turned off and replaced by a custom icon, which is why
        // the toolbar click listener below has to open and close the drawer itself.
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.nav_drawer_indicator)
        toggle.setToolbarNavigationClickListener {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            if(drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START)
            else
                drawerLayout.openDrawer(GravityCompat.START)
        }

        // The drawer is opened every time this screen is created.
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)

        // Stored login data is read under PAPER_AUTH with an empty AuthModel as the fallback
        // argument; its email fills the drawer header and its modulos list drives the menu
        // filtering below.
        val authModel = paperRead("PAPER_AUTH", AuthModel())
        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.txtNavEmail).text = authModel.email

        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.navigationView).setCheckedItem(R.id.nav_evaluation)

        // Show only the menu groups of the modules the user has access to
        val navMenu = findViewById<NavigationView>(R.id.navigationView).menu
        // Group number matches module number: a user whose modulos is [1, 3] sees menu_1 and
        // menu_3, while menu_2 is hidden.
        navMenu.findItem(R.id.menu_1).isVisible = authModel.modulos.contains(1)
        navMenu.findItem(R.id.menu_2).isVisible = authModel.modulos.contains(2)
        navMenu.findItem(R.id.menu_3).isVisible = authModel.modulos.contains(3)
    }

    /**
     * An unknown code leaves fragment null, so nothing is committed and the title and mFragId keep
     * their old values.
     */
    private fun replaceFragment(fragId: Int) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        var fragment: Fragment? = null
        if(fragId == FRAG_EVALUATION) {
            supportActionBar?.title = getString(R.string.menu_evaluation)
            fragment = SREvaluationFragment()

        } else if(fragId == FRAG_LOCATION) {
            supportActionBar?.title = getString(R.string.menu_location)
            fragment = IVLocationFragment()

        } else if(fragId == FRAG_APPLICATIONS) {
            supportActionBar?.title = getString(R.string.menu_applications)
            fragment = AAAplicationsFragment()

        }

        if(fragment != null) {
            mFragId = fragId
            fragmentTransaction.replace(R.id.fragmentContainer, fragment)
            fragmentTransaction.commit()
        }
    }

    // Exit only on a second back press within the interval
    override fun activityFinish() {
        // Example: a press at 10,000 ms shows the toast and records that time. A second press at
        // 12,500 gives 2,500 < 3,000 and finishes. One at 13,500 gives 3,500, so it only shows the
        // toast again and restarts the wait. The very first press always toasts because
        // mPrevBackPressed starts at 0.
        if(System.currentTimeMillis() - mPrevBackPressed < BACK_PRESS_TIME_INTERVAL) {
            finish()
        } else {
            val text = getString(R.string.press_again_to_exit)
            showToast(text)
            mPrevBackPressed = System.currentTimeMillis()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        when(id) {
            R.id.nav_evaluation -> {
                replaceFragment(FRAG_EVALUATION)
            }

            R.id.nav_location -> {
                replaceFragment(FRAG_LOCATION)
            }

            R.id.nav_applications -> {
                replaceFragment(FRAG_APPLICATIONS)
            }

            R.id.nav_sync -> {
                getCatalogTask(object: ApiListener {
                    override fun onComplete(isSuccess: Boolean) {
                    }
                })
            }

            R.id.nav_logout -> { // Cerrar Sesion
                val text = getString(R.string.logout_confirm)
                // Storage is cleared only after the user confirms; the drawer is closed below
                // whatever the answer.
                showConfirmDialog(text) { dialog, which ->
                    Paper.book().delete("PAPER_AUTH")
                    Paper.book().delete("PAPER_CATALOG")
                    deleteAllEval()
                    // Navigation comes last, so the next screen starts with the auth and catalog
                    // entries already removed.
                    gotoActivityClear(LoginActivity::class.java)
                }

            }

        }

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        // Returning true for every item, including unmatched ones, marks the tapped item as
        // selected.
        return true

    }

}
