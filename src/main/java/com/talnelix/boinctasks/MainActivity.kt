/*
 * Runs the main screen, which shows project, task, transfer, message and computer tables for the
 * local client and for remote computers, and keeps them refreshed. A Handler loop calls timerRun
 * on each tick. When its countdown runs out, canWeRequestNewData merges the replies stored so far
 * into the shared combined tables, then sends new requests: to the local client by broadcast
 * Intent, and to remote computers through gConnections. Local replies return through
 * mBroadCastReceiver in parts. The parts are joined, parsed by the Boinc* parsers and kept on
 * gConnectionLocal until the next round merges them. Menu actions change mState, send work
 * commands, or enter and leave attach mode, which stops the timer.
 */
package com.talnelix.boinctasks

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.attach.AttachProject
import com.talnelix.boinctasks.attach.AttachTable
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.boinc.computers.ComputerScanItem
import com.talnelix.boinctasks.boinc.computers.ComputerTable
import com.talnelix.boinctasks.boinc.computers.Computers
import com.talnelix.boinctasks.boinc.computers.ComputersDialogScan
import com.talnelix.boinctasks.boinc.computers.gComputerSelected
import com.talnelix.boinctasks.boinc.computers.gComputersCombined
import com.talnelix.boinctasks.boinc.header.HeaderTable
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.boinc.messages.BoincMessages
import com.talnelix.boinctasks.boinc.messages.MessageTable
import com.talnelix.boinctasks.boinc.messages.MessagesTableItems
import com.talnelix.boinctasks.boinc.messages.gMessageSelectedComputer
import com.talnelix.boinctasks.boinc.messages.gMessagesCombined
import com.talnelix.boinctasks.boinc.projects.BoincProjects
import com.talnelix.boinctasks.boinc.projects.ProjectTable
import com.talnelix.boinctasks.boinc.projects.ProjectsTableItems
import com.talnelix.boinctasks.boinc.projects.gProjectSelected
import com.talnelix.boinctasks.boinc.projects.gProjectsCombined
import com.talnelix.boinctasks.boinc.results.BoincResults
import com.talnelix.boinctasks.boinc.results.ResultTable
import com.talnelix.boinctasks.boinc.results.ResultsTableItems
import com.talnelix.boinctasks.boinc.results.gResultsCombined
import com.talnelix.boinctasks.boinc.results.gResultsSelected
import com.talnelix.boinctasks.boinc.state.BoincState
import com.talnelix.boinctasks.boinc.transfers.BoincTransfers
import com.talnelix.boinctasks.boinc.transfers.TransferTable
import com.talnelix.boinctasks.boinc.transfers.TransfersTableItems
import com.talnelix.boinctasks.boinc.transfers.gTransfersCombined
import com.talnelix.boinctasks.connection.ComputerNetworkScan
import com.talnelix.boinctasks.connection.gComputerScanBusy
import com.talnelix.boinctasks.connection.gConnectionLocal
import com.talnelix.boinctasks.connection.gConnectionThreads
import com.talnelix.boinctasks.helper.About
import com.talnelix.boinctasks.helper.ShowAlertDialog
import com.talnelix.boinctasks.helper.getTime
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.orderAndSize.SetupOrderSizeActivity

class MainActivity : AppCompatActivity() {

    /**
     * Table adapters for the tabs. The init* methods null the message, result, project, transfer
     * and attach tables they do not use, so at most one of these is kept.
     */
    var mAttachTable: AttachTable? = null
    var mMessageTable: MessageTable? = null
    var mResultTable: ResultTable? = null
    var mProjectTable: ProjectTable? = null
    var mTransferTable: TransferTable? = null
    var mComputerTable: ComputerTable? = null

    /**
     * Shared header row. Every init* call resets it through first(), and processDataReady fills it
     * with setHeader.
     */
    var mHeaderTable: HeaderTable? = null

    private var mAttachProject: AttachProject? = null

    /**
     * Apart from the header, all these RecyclerViews are looked up from the same tab_all id in
     * onCreate. Alpha values set on them therefore act on one view, and the last assignment wins.
     */
    private lateinit var mRvHeader: RecyclerView
    lateinit var mRvAttach: RecyclerView
    private lateinit var mRvComputers: RecyclerView
    private lateinit var mRvMessages: RecyclerView
    private lateinit var mRvResults: RecyclerView
    private lateinit var mRvProjects: RecyclerView
    private lateinit var mRvTransfers: RecyclerView

    private lateinit var mProgressBar: ProgressBar
    private lateinit var mTextDebugView: TextView
    private lateinit var mTextScanProgressView: TextView
    lateinit var mTextStatusView: TextView
    lateinit var mComputers: Computers

    /**
     * Debug options persisted in shared preferences. mbDebugLogShow makes timerRun append the
     * debug log to the status text, and mbDebugLogToFile is passed to xLog.start.
     */
    private var mbDebugLogShow: Boolean = false
    private var mbDebugLogToFile: Boolean = false
    /**
     * onResume checks this flag, resets gTableState, clears the flag and rebuilds the current tab.
     */
    var mbOrderAndSizeChanged: Boolean = false // when the user changed order or size

    /**
     * Kept so that the busy dialog can stop a running scan through stopScan.
     */
    private var mNetworkScan: ComputerNetworkScan? = null

    /**
     * Id of the last command sent without a signature; sendToBoincForBoincTasks fills it with
     * getTime().
     */
    private var mSendId = ""
    /**
     * State number of the outstanding local request. It returns to TAB_STATE_NONE once the last
     * part of its reply has been handled, and mSendRequestPrevious keeps the value seen when a
     * reply last finished.
     */
    private var mSendRequest: Int = TAB_STATE_NONE
    private var mSendRequestPrevious: Int = TAB_STATE_NONE

    /**
     * Reset to 0 each time requestNewDataLocal runs.
     */
    private var mSendRequestTimeout = 0

    /**
     * Collects reply parts until the part with index -1 arrives. All reply ids share this one
     * buffer, so one reply's parts must all arrive before the next reply's parts start.
     */
    private var mReplyCombinedData = ""
    /**
     * Base title of the action bar; timerRun appends the countdown dots or a '>' to it.
     */
    private lateinit var mActionBarTitle: String
    /**
     * Last status line built from the info extras of a broadcast; timerRun shows it when
     * mbShowStatus is set.
     */
    private var mStatus = ""

    /**
     * Persisted toggles, read in onCreate before super.onCreate so that the landscape lock is
     * applied before the layout is built.
     */
    var mbLockScreen = true
    private var mbShowStatus = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate to apply to this activity's views.
        setTheme(R.style.Theme_BoincTasks)
        // The preferences object is global and created only once, so a recreated activity reuses
        // it.
        if (gSharedPreferences == null) {
            gSharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_group), Context.MODE_PRIVATE)
        }
        // If a read fails, both toggles keep their default of true.
        try {
            mbLockScreen = gSharedPreferences!!.getBoolean(getString(R.string.shared_preferences_lock_screen), true)
            mbShowStatus = gSharedPreferences!!.getBoolean(getString(R.string.shared_preferences_show_status), true)
        } catch (_: Exception) {
        }
        if (mbLockScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Published globally so other classes can call back into this activity; endAttach, for
        // example, reaches spinner through it.
        theApp = this
        mSendRequest = TAB_STATE_NONE
        try {
            mActionBarTitle = "(1.4) ${getString(R.string.app_name)}"
            supportActionBar?.setTitle(mActionBarTitle)
            // xLog.start receives mbDebugLogToFile while it is still false, because the preference
            // is read further down. File logging is switched on later, when checkPermissionStorage
            // calls setDebugMenuItem.
            xLog.start(this, mbDebugLogToFile)
            xLog.v("Start BoincTasks: V: 1.4 (4)")

            gTableSorting.restore() // restore sorting before the headers are set
            // Fills gDisplayWidth and gDisplayPixelDensity before any table is laid out.
            getDisplayWidth()

            // Only the header has its own view; every tab RecyclerView below is the same tab_all
            // view.
            mRvHeader = findViewById(R.id.header_all)
            mRvMessages = findViewById(R.id.tab_all)
            mRvResults = findViewById(R.id.tab_all)
            mRvProjects = findViewById(R.id.tab_all)
            mRvTransfers = findViewById(R.id.tab_all)
            mRvComputers = findViewById(R.id.tab_all)
            mRvAttach = findViewById(R.id.tab_all)

            // The progress bar, debug text, scan progress and status lines all start hidden.
            // spinner, timerRun, requestNewDataLocal and beginAttach show them when needed.
            mProgressBar = findViewById(R.id.progress_Bar)
            mProgressBar.visibility = View.GONE

            mTextDebugView = findViewById(R.id.TextViewDebugLog)
            mTextDebugView.visibility = View.GONE

            mTextScanProgressView = findViewById(R.id.TextViewProgressLog)
            mTextScanProgressView.visibility = View.GONE

            mTextStatusView = findViewById(R.id.TextViewStatus)
            mTextStatusView.visibility = View.GONE

            mbDebugLogToFile = gSharedPreferences!!.getBoolean(getString(R.string.shared_preferences_debug_log_file), false)
            mbDebugLogShow = gSharedPreferences!!.getBoolean(getString(R.string.shared_preferences_debug_log_show), false)

            // Loads the saved computer list; canWeRequestNewData looks in it for a selected
            // Localhost entry.
            mComputers = Computers()
            mComputers.getComputerListFromShared()

            // The local connection starts marked connected and ready, the same state the receiver
            // sets after each reply.
            gConnectionLocal.mbConnected = true
            gConnectionLocal.mbReady = true
            mHeaderTable = HeaderTable()
            // Shows the RecyclerView for the current mState.
            tabVisible()

            // Replies from the local client arrive as broadcasts with this action. onDestroy
            // unregisters the receiver again.
            val filter = IntentFilter()
            filter.addAction(gBcId.idAppFromBoincForBoincTasks) // only this Intent shall be received
            registerReceiver(mBroadCastReceiver, filter)

            // If file logging was on in the last run, the storage permission is checked again.
            // When it is already granted, this restarts xLog with file output.
            if (mbDebugLogToFile) {
                checkPermissionStorage()
            }
            gColorAll.getTaskColors()
            gSetup.getSetup() // force a read here

        } catch (e: Exception) {
            xLog.e("MainActivity:onCreate:$e")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change such as a rotation can change the width, so the width is measured
        // again and the next tick refreshes at once.
        getDisplayWidth()
        timerFast()
    }

    override fun onPause() {
        // Stops the refresh loop while the screen is hidden; onResume starts it again.
        stopTimer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // The table state is reset and the tab is rebuilt so that the changed order and sizes
            // are used.
            if (mbOrderAndSizeChanged) {
                gTableState.reset()
                mbOrderAndSizeChanged = false
                switchState()
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:onResume:$e")
        }
        // startTimer returns at once if the loop already runs, so repeated resumes never post the
        // runnable twice.
        startTimer()
    }

    // Determine the pixel density and the display width in pixels
    // Returns true when the width changed
    private fun getDisplayWidth(): Boolean {
        // Returns true when the measured width differs from the stored gDisplayWidth; the new
        // width is stored either way.
        var bChanged = false
        try {
            val displayMetrics = DisplayMetrics()
            var displayWidth = 0
            // API 30 and later read the real metrics of the activity's display; older versions use
            // the window manager's default display. Both paths fill the same two globals.
            if (Build.VERSION.SDK_INT >= 30) {
                this.display?.getRealMetrics(displayMetrics)
                displayWidth = displayMetrics.widthPixels
                gDisplayPixelDensity = displayMetrics.density
            }
            else {
                val windowManager = this.windowManager
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                displayWidth = displayMetrics.widthPixels
                gDisplayPixelDensity = displayMetrics.density
            }
            // If no display is available, the width stays 0 and that 0 is stored.
            bChanged = displayWidth != gDisplayWidth
            gDisplayWidth = displayWidth
        } catch (e: Exception) {
            xLog.e("MainActivity:getDisplayWidth:$e")
        }
        return bChanged
    }

    private fun settingsColor() {
        // The timer is stopped before another screen opens; onResume restarts it when the user
        // comes back.
        stopTimer()
        val intent = Intent(this, PreferenceColorActivity::class.java)
        startActivity(intent)
    }

    private fun setup() {
        // Same pattern as settingsColor: the refresh is paused until onResume.
        stopTimer()
        val intent = Intent(this, SetupActivity::class.java)
        startActivity(intent)
    }

    private fun setupOrderSize() {
        // If mbOrderAndSizeChanged is true when this screen returns, onResume rebuilds the tab.
        stopTimer()
        val intent =  Intent(this, SetupOrderSizeActivity::class.java)
        startActivity(intent)
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBroadCastReceiver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back asks for confirmation first. Only exitOk, called back by the dialog, runs the
        // default back handling that closes the activity.
        ShowAlertDialog.showDialog(this, ::exitOk,getString(R.string.exitTitle), getString(R.string.exitMessage), bShowCancel = true, bShowOk = true)
    }

    private fun exitOk(i: Int): Int {
        // Dialog callback; it returns its argument unchanged, because the dialog helper's
        // callbacks take and return an Int.
        super.onBackPressed()
        return i
    }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs again after every invalidateOptionsMenu. Attach mode gets its own menu. Otherwise
        // the main menu is adjusted to the current tab: the selected tab gets its highlighted
        // icon, and each action submenu is shown only on the tab it belongs to.
        if (mState == gState.stateAttach) {
            this.menuInflater.inflate(R.menu.attach, menu)
        } else {
            this.menuInflater.inflate(R.menu.main, menu)
            // Items are matched by id, so their order in the menu resource does not matter.
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                when (menuItem.itemId) {
                    R.id.menu_tab_computers -> {
                        if (mState == gState.stateComputers) {
                            menuItem.icon =
                                ContextCompat.getDrawable(this, R.drawable.ic_sel_computer)
                        }
                    }
                    R.id.menu_tab_messages -> {
                        if (mState == gState.stateMessages) {
                            menuItem.icon =
                                ContextCompat.getDrawable(this, R.drawable.ic_sel_messages)
                        }
                    }
                    R.id.menu_tab_tasks -> {
                        if (mState == gState.stateTasks) {
                            menuItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_sel_tasks)
                        }
                    }
                    R.id.menu_tab_projects -> {
                        if (mState == gState.stateProjects) {
                            menuItem.icon =
                                ContextCompat.getDrawable(this, R.drawable.ic_sel_projects)
                        }
                    }
                    R.id.menu_tab_transfers -> {
                        if (mState == gState.stateTransfers) {
                            menuItem.icon =
                                ContextCompat.getDrawable(this, R.drawable.ic_sel_transfer)
                        }
                    }
                    R.id.menu_working_project -> {
                        // menuWorkingProject enables the entries only when projects are selected;
                        // the whole group is shown only on the projects tab.
                        if (menuItem.hasSubMenu()) { // project work
                            menuWorkingProject(menuItem)
                            menuItem.isEnabled = mState == gState.stateProjects
                            menuItem.isVisible = mState == gState.stateProjects
                        }
                    }

                    R.id.menu_item_lock_screen -> {
                        menuItem.isChecked = mbLockScreen
                    }

                    R.id.menu_item_show_status -> {
                        menuItem.isChecked = mbShowStatus
                    }

                    R.id.menu_working -> {
                        if (menuItem.hasSubMenu()) { // task work
                            // Task actions appear only on the tasks tab, and only while at least
                            // one task is selected.
                            if (mState == gState.stateTasks && gResultsSelected.size() > 0) {
                                menuItem.isEnabled = true
                                menuItem.isVisible = true
                            } else {
                                menuItem.isEnabled = false
                                menuItem.isVisible = false
                            }
                        }
                    }
                    R.id.menu_computer_action -> {
                        if (menuItem.hasSubMenu()) { // computer work
                            if (mState == gState.stateComputers) {
                                menuComputer(menuItem)
                                menuItem.isEnabled = true
                                menuItem.isVisible = true
                            } else {
                                menuItem.isEnabled = false
                                menuItem.isVisible = false
                            }
                        }
                    }
                    R.id.menu_group_debug -> {
                        menuDebug(menuItem)
                    }
                    R.id.menu_message_action -> { // computer submenu
                        // One entry per computer from gMessagesCombined is added each time the
                        // menu is built, using the id that menuMatch later maps back to a name.
                        // The selected computer is checked and prefixed with '>'.
                        if (mState == gState.stateMessages) {
                            val menuList = gMessagesCombined.menuGetList()
                            for (computers in menuList) {
                                val mItem = menuItem.subMenu!!.add(0, computers.id, 0, computers.computer)
                                if (computers.computer == gMessageSelectedComputer) {
                                    mItem.isChecked = true
                                    mItem.title = "> $gMessageSelectedComputer"
                                }
                            }
                            menuItem.isEnabled = true
                            menuItem.isVisible = true
                        }
                        else {
                            menuItem.isEnabled = false
                            menuItem.isVisible = false
                        }
                    }
                }
            }
        }
        return true
    }

    private fun menuComputer(menuItem: MenuItem) {
        // Add is always possible; edit, remove, select and attach need at least one selected
        // computer.
        var enabled = gComputerSelected.size() > 0
        val subMenu = menuItem.subMenu
        for (i in 0 until subMenu!!.size()) {
            val subMenuItem = subMenu.getItem(i)
            when (subMenuItem.itemId) {
                R.id.menu_computer_add -> {
                    subMenuItem.isEnabled = true
                }
                R.id.menu_computer_edit -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_computer_remove -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_computer_select -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_project_attach -> {
                    subMenuItem.isEnabled = enabled
                }
            }
        }
    }

    private fun menuWorkingProject(menuItem: MenuItem) { // work project submenu
        // Every project action, detach included, needs at least one selected project.
        val enabled = gProjectSelected.size() > 0
        val subMenu = menuItem.subMenu
        for (i in 0 until subMenu!!.size()) {
            val subMenuItem = subMenu.getItem(i)
            when (subMenuItem.itemId) {
                R.id.menu_project_working_allow_new -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_project_working_no_new -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_project_working_resume -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_project_working_suspend -> {
                    subMenuItem.isEnabled = enabled
                }
                R.id.menu_project_detach -> {
                    subMenuItem.isEnabled = enabled
                }
            }
        }
    }

    private fun menuDebug(menuItem: MenuItem) {
        // The check marks mirror the two debug flags.
        val subMenu = menuItem.subMenu
        for (i in 0 until subMenu!!.size()) {
            val subMenuItem = subMenu.getItem(i)
            when (subMenuItem.itemId) {
                R.id.menu_item_debug_log_file -> {
                    subMenuItem.isChecked = mbDebugLogToFile
                }
                R.id.menu_item_debug_log_show -> {
                    subMenuItem.isChecked = mbDebugLogShow
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every path returns true; failures are logged, not rethrown.
        val itemId = item.itemId
        try {
            when (itemId) {
                R.id.menu_attach_cancel -> {
                    endAttach()
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_projects -> {
                    // Changing mState and then calling switchState rebuilds the table and forces a
                    // refresh. invalidateOptionsMenu redraws the tab icons.
                    mState = gState.stateProjects
                    switchState()
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_tasks -> {
                    mState = gState.stateTasks
                    switchState()
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_messages -> {
                    mState = gState.stateMessages
                    switchState()
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_transfers -> {
                    mState = gState.stateTransfers
                    switchState()
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_computers -> {
                    mState = gState.stateComputers
                    switchState()
                    invalidateOptionsMenu()
                    processComputers() // refresh the list of computers
                }
                R.id.menu_item_color_all -> {
                    settingsColor()
                }
                R.id.menu_project_attach -> {
                    attachProject()
                }
                R.id.menu_working_resume -> {
                    workResume()
                }
                R.id.menu_working_suspend -> {
                    workSuspend()
                }
                R.id.menu_working_allow_new -> {
                    workAllowNew()
                }
                R.id.menu_working_no_new -> {
                    workNoNew()
                }
                R.id.menu_project_working_resume -> {
                    workProjectResume()
                }
                R.id.menu_project_working_suspend -> {
                    workProjectSuspend()
                }
                R.id.menu_project_working_allow_new -> {
                    workProjectAllowNew()
                }
                R.id.menu_project_working_no_new -> {
                    workProjectNoNew()
                }
                R.id.menu_project_detach -> {
                    detachProject()
                }
                R.id.menu_item_setup -> {
                    setup()
                }
                R.id.menu_item_setup_order_size -> {
                    setupOrderSize()
                }
                R.id.menu_item_lock_screen -> {
                    // The toggle is saved with apply and takes effect at once through the
                    // requested orientation; UNSPECIFIED leaves the choice to the system.
                    mbLockScreen = !mbLockScreen
                    var editor = gSharedPreferences!!.edit()
                    editor.putBoolean(getString(R.string.shared_preferences_lock_screen), mbLockScreen).apply()
                    invalidateOptionsMenu()
                    if (mbLockScreen) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }

                R.id.menu_item_show_status -> {
                    // Only the flag and its check mark change here, and timerRun reads the flag
                    // the next time it builds the status text. The orientation is applied again
                    // from mbLockScreen, which this toggle leaves unchanged.
                    mbShowStatus = !mbShowStatus
                    val editor = gSharedPreferences!!.edit()
                    editor.putBoolean(getString(R.string.shared_preferences_show_status), mbShowStatus).apply()
                    invalidateOptionsMenu()
                    if (mbLockScreen) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }

                R.id.menu_item_about -> {
                    val about = About()
                    about.showAbout(this)
                }
                R.id.menu_item_debug_log_file -> {
                    // Turning file logging off only saves false. Turning it on goes through the
                    // storage permission first, and setDebugMenuItem then saves true and restarts
                    // xLog.
                    if (mbDebugLogToFile) { // turn off
                        mbDebugLogToFile = false
                        gSharedPreferences!!.edit().putBoolean(getString(R.string.shared_preferences_debug_log_file), mbDebugLogToFile).apply()
                    } else { // ask for file access, turn on
                        // mPermissionAccessStorage is set only when checkPermissionStorage finds
                        // the permission already granted.
                        if (!mPermissionAccessStorage) {
                            checkPermissionStorage()
                        } else {
                            setDebugMenuItem(true)
                        }
                    }
                    invalidateOptionsMenu()
                }
                R.id.menu_item_debug_log_show -> {
                    mbDebugLogShow = !mbDebugLogShow
                    gSharedPreferences!!.edit().putBoolean(getString(R.string.shared_preferences_debug_log_show), mbDebugLogShow).apply()
                    invalidateOptionsMenu()
                }
                R.id.menu_computer_add -> {
                    mComputers.add()
                }
                R.id.menu_computer_edit -> {
                    val computersSelected = gComputerSelected.size()
                    // Editing works on exactly one selected computer; with none or several
                    // selected, a message is shown instead.
                    if (computersSelected == 1) {
                        mComputers.edit()
                    }
                    else {
                        ShowAlertDialog.showDialog(this, ::dummy, getString(R.string.dialogAddComputerEditTitle), getString(R.string.dialogAddComputerEdit1))
                    }
                }
                R.id.menu_computer_remove -> {
                    if (mComputers.delete()) {
                        ShowAlertDialog.showDialog(this, ::dummy, getString(R.string.dialogRemoveComputerFailed), getString(R.string.dialogRemoveComputerMsg))
                    }
                }
                R.id.menu_computer_select -> {
                    mComputers.select()
                    // A counter of 1000 makes timeToUpdate negative on the next tick, so the new
                    // selection is fetched at once. With a rate of 4 on the tasks tab, for
                    // example, the next tick gives 4 - 1001 = -997.
                    mRequestTimer = 1000
                }
                R.id.menu_computer_scan -> {
                    // Only one scan runs at a time. While a scan is busy the user is offered
                    // stopScan; otherwise a dialog asks for the scan settings and calls
                    // startComputerScan.
                    if (gComputerScanBusy) {
                        ShowAlertDialog.showDialog(
                            this,
                            ::stopScan,
                            getString(R.string.dialogScanComputerBusyTitle),
                            getString(R.string.dialogScanComputerBusyMsg),
                            bShowCancel = true, bShowOk = true
                        )
                    } else {
                        val computerScan = ComputersDialogScan()
                        computerScan.showDialog(
                            this,
                            ::startComputerScan,
                            getString(R.string.dialogScanComputersTitle)
                        )
                    }
                }
            }

            // a computer selected in the messages submenu
            val selectedComputer = gMessagesCombined.menuMatch(itemId)
            // This runs for every item id, and an empty result means no computer entry matched.
            // invalidateOptionsMenu only schedules the rebuild, so the rebuilt menu still sees the
            // value assigned next.
            if (selectedComputer != gMessageSelectedComputer && selectedComputer.isNotEmpty()) {
                invalidateOptionsMenu()
                gMessageSelectedComputer = selectedComputer
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:onOptionsItemSelected:$e")
        }
        return true
    }

    private fun startComputerScan(item: ComputerScanItem): ComputerScanItem? {
        // Returns the item after starting the scan, and also after the invalid-port message when
        // port is 0 or less. It returns null only when an exception is caught.
        try {
            mNetworkScan = ComputerNetworkScan()
            if (item.port > 0) {
                mNetworkScan!!.scan(this, item.port)
            } else {
                ShowAlertDialog.showDialog(this, ::dummy, getString(R.string.dialogScanComputerPortInvalidTitle), getString(R.string.dialogScanComputerPortInvalidMsg))
            }
            return item
        } catch (e: Exception) {
            xLog.e("MainActivity:startComputerScan:$e")
        }
        return null
    }

    private fun stopScan(i: Int): Int {
        try {
            // Stops the scan kept in mNetworkScan; before the first scan there is nothing to stop
            // and the call does nothing.
            mNetworkScan?.stopScan()
        } catch (e: Exception) {
            xLog.e("MainActivity:stopScan:$e")
        }
        return i
    }

    private val mBroadCastReceiver = object : BroadcastReceiver() {
        // Handles what the local client broadcasts back: status info lines and data replies. A
        // data reply comes in parts, each with an id, a hash and an index. Parts are appended
        // until index -1 arrives, and then the joined text is routed by id.
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                if ("${intent!!.action}" == gBcId.idAppFromBoincForBoincTasks) {
                    // Info extras build the status line. For example, info 'Running', charging
                    // 'yes', battery '80' and temperature '31' give 'Running, Charging, Battery:
                    // 80 %, Temperature: 31 °C'. When not charging, the slot stays empty:
                    // 'Running, , Battery: ...'.
                    if (intent.hasExtra(gBcId.idAppExchangeReplyInfo)) {
                        try {
                            var info = intent.getStringExtra(gBcId.idAppExchangeReplyInfo)!!
                            val charging = intent.getStringExtra(gBcId.idAppExchangeCharging)!!
                            val battery = intent.getStringExtra(gBcId.idAppExchangeBattery)!!
                            val temperature = intent.getStringExtra(gBcId.idAppExchangeTemperature)!!
                            info += ", ${if (charging == "yes") "Charging" else ""}, Battery: $battery %, Temperature: $temperature °C"
                            mStatus = info
                        } catch (e: Exception) {
                            xLog.e("MainActivity:onReceive0:$e")
                        }
                    }
                    if (intent.hasExtra(gBcId.idAppExchangeReply)) {
                        try {
                            // A missing id, hash or index ends handling of this part, and the part
                            // is not added to the buffer.
                            val id = intent.getStringExtra(gBcId.idAppExchangeId) ?: return
                            // Parts of work replies are never buffered.
                            if (id != gBcId.idAppExchangeSignatureWork) { // ignore responses on work
                                val hash = intent.getStringExtra(gBcId.idAppExchangeHash) ?: return
                                if (hash != mBoincHash) {
                                    mBoincHash = hash
                                }
                                val idx = intent.getStringExtra(gBcId.idAppExchangeIdx) ?: return
                                val data = intent.getStringExtra(gBcId.idAppExchangeReply)
                                mReplyCombinedData = mReplyCombinedData + data
                                if (idx == "-1") { // last part of the reply
                                    // mSendRequestPrevious records the request whose reply
                                    // finished last.
                                    if (mSendRequest != mSendRequestPrevious) {
                                        mSendRequestPrevious = mSendRequest
                                    }
                                    val combinedData = mReplyCombinedData
                                    // The buffer is emptied before routing, so an exception in a
                                    // handler leaves no old parts for the next reply.
                                    mReplyCombinedData = ""
                                    // Attach and detach replies go to mAttachProject and return at
                                    // once, leaving mSendRequest and the ready flag untouched.
                                    when (id) {
                                        gBcId.idAppExchangeSignatureGetProjectList -> { // list of projects to attach
                                            mAttachProject!!.attachGotList(combinedData)
                                            return
                                        }
                                        gBcId.idAppExchangeSignatureAccountLookup -> { // account lookup reply
                                            mAttachProject!!.attachLookup(combinedData)
                                            return
                                        }
                                        gBcId.idAppExchangeSignatureAccountLookupPoll -> { // account lookup poll reply
                                            mAttachProject!!.attachLookupPoll(combinedData)
                                            return
                                        }
                                        gBcId.idAppExchangeSignatureAttachProject -> { // attach project reply
                                            mAttachProject!!.attachProjectReply(combinedData)
                                            return
                                        }
                                        gBcId.idAppExchangeSignatureAttachPoll -> { // attach poll reply
                                            mAttachProject!!.attachPoll(combinedData)
                                            return
                                        }
                                        gBcId.idAppExchangeSignatureDetachProject -> { // detach project
                                            mAttachProject!!.detachProject(combinedData)
                                            return
                                        }
                                        else -> {
                                            // The remaining ids are state numbers sent by the Int
                                            // overload of sendToBoincForBoincTasks. An id that is
                                            // not a number becomes TAB_STATE_NONE.
                                            var sendRequest: Int
                                            try {
                                                sendRequest = Integer.parseInt(id)
                                            } catch (e: Exception) {
                                                sendRequest = TAB_STATE_NONE
                                            }
                                            when (sendRequest) {
                                                gState.stateStatus -> {
                                                    // A state reply updates the local BoincState; the
                                                    // tasks branch below needs that state for
                                                    // processResults.
                                                    gConnectionLocal.mState?.processState(combinedData)
                                                    mSendRequest = TAB_STATE_NONE // allow other 'requests' during the timer run
                                                    gConnectionLocal.mbConnected = true
                                                }
                                                gState.stateProjects -> {
                                                    // Each table reply is parsed into table items and
                                                    // stored on gConnectionLocal, replacing the null
                                                    // that requestNewDataLocalTable left there.
                                                    // processDataReady merges it in the next round, and
                                                    // setting mbReady marks the local side as done.
                                                    var projectsTableItems: ProjectsTableItems? = null
                                                    val projects = gConnectionLocal.mProjects
                                                    if (projects != null) {
                                                        projectsTableItems = projects.processProjects(combinedData, "Localhost")
                                                    }
                                                    // Store the processed data in the Local global variable
                                                    gConnectionLocal.projectsTableItems = projectsTableItems
                                                    mSendRequest = TAB_STATE_NONE
                                                    gConnectionLocal.mbReady = true
                                                    gConnectionLocal.mbConnected = true
                                                }
                                                gState.stateTasks -> {
                                                    var resultsTableItems: ResultsTableItems? = null
                                                    val results = gConnectionLocal.mResults
                                                    if (results != null) {
                                                        resultsTableItems = results.processResults(gConnectionLocal.mState!!, combinedData, "Localhost")
                                                    }
                                                    // Store the processed data in the Local global variable
                                                    gConnectionLocal.resultsTableItems = resultsTableItems
                                                    mSendRequest = TAB_STATE_NONE
                                                    gConnectionLocal.mbReady = true
                                                    gConnectionLocal.mbConnected = true
                                                }
                                                gState.stateTransfers -> {
                                                    var transfersTableItems: TransfersTableItems? = null
                                                    val transfers = gConnectionLocal.mTransfers
                                                    if (transfers != null) {
                                                        transfersTableItems = transfers.processTransfers(combinedData, "Localhost")
                                                    }
                                                    // Store the processed data in the Local global variable
                                                    gConnectionLocal.transfersTableItems = transfersTableItems
                                                    mSendRequest = TAB_STATE_NONE
                                                    gConnectionLocal.mbReady = true
                                                    gConnectionLocal.mbConnected = true
                                                }
                                                gState.stateMessages -> {
                                                    var messagesTableItems: MessagesTableItems? = null
                                                    // Unlike the other branches, a missing parser throws
                                                    // here; the catch below still sets mbReady.
                                                    val messages = gConnectionLocal.mMessages!!
                                                    messagesTableItems = messages.processMessages(combinedData, "Localhost")
                                                    // Store the processed data in the Local global variable
                                                    gConnectionLocal.messagesTableItems = messagesTableItems
                                                    mSendRequest = TAB_STATE_NONE
                                                    gConnectionLocal.mbReady = true
                                                    gConnectionLocal.mbConnected = true
                                                }
                                                gState.stateComputers -> {
                                                    // The reply to the computers tab request is not
                                                    // parsed; it only marks the local connection ready
                                                    // and connected.
                                                    mSendRequest = TAB_STATE_NONE
                                                    gConnectionLocal.mbReady = true
                                                    gConnectionLocal.mbConnected = true
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            xLog.e( "MainActivity:onReceive1:$e")
                            gConnectionLocal.mbReady = true // last hope to reset
                        }
                    }
                }
            } catch (e: Exception) {
                xLog.e("MainActivity:onReceive2:$e")
                gConnectionLocal.mbReady = true // last hope to reset
            }
        }
    }

    // Combine the local and the external data of the current tab
    private fun processDataReady() {
        // Rebuilds the visible table from the replies stored so far. The combined list is started
        // with first(), then the local items and those of every connected remote computer are
        // added, the header is set, and finish() completes the list for the state. The computers
        // tab is built by processComputers instead.
        try {
            when (mState) {
                gState.stateProjects -> {
                    initAll(gState.stateProjects)
                    gProjectsCombined.first()
                    val projectsTableItems = gConnectionLocal.projectsTableItems
                    gProjectsCombined.add(projectsTableItems)
                    for (connection in gConnectionThreads) {
                        if (connection.mbConnected) {
                            gProjectsCombined.add(connection.projectsTableItems)
                        }
                    }
                    mHeaderTable?.setHeader(gState.stateProjects)
                    gProjectsCombined.finish(gState.stateProjects)
                }
                gState.stateTasks -> {
                    initAll(gState.stateTasks)
                    gResultsCombined.first()
                    val resultsTableItems = gConnectionLocal.resultsTableItems
                    gResultsCombined.add(resultsTableItems)
                    for (connection in gConnectionThreads) {
                        if (connection.mbConnected) {
                            gResultsCombined.add(connection.resultsTableItems)
                        }
                    }
                    mHeaderTable?.setHeader(gState.stateTasks)
                    gResultsCombined.finish(gState.stateTasks)
                }
                gState.stateTransfers -> {
                    initAll(gState.stateTransfers)
                    gTransfersCombined.first()
                    val transfersTableItems = gConnectionLocal.transfersTableItems
                    gTransfersCombined.add(transfersTableItems)
                    for (connection in gConnectionThreads) {
                        if (connection.mbConnected) {
                            gTransfersCombined.add(connection.transfersTableItems)
                        }
                    }
                    mHeaderTable?.setHeader(gState.stateTransfers)
                    gTransfersCombined.finish(gState.stateTransfers)
                }
                gState.stateMessages -> {
                    initMessages()
                    gMessagesCombined.first()
                    val messagesTableItems = gConnectionLocal.messagesTableItems
                    // Messages are added together with their computer name, so gMessagesCombined
                    // can tell the sources apart.
                    gMessagesCombined.add(messagesTableItems, "Localhost")
                    for (connection in gConnectionThreads) {
                        if (connection.mbConnected) {
                            gMessagesCombined.add(connection.messagesTableItems, connection.computer)
                        }
                    }
                    mHeaderTable?.setHeader(gState.stateMessages)
                    gMessagesCombined.finish(gState.stateMessages)
                }
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:processDataReady:$e")
        }
    }

    private fun initAll(sendRequest: Int) {
        // Maps a state number to its table setup; any other value does nothing.
        when (sendRequest) {
            gState.stateMessages -> initMessages()
            gState.stateTasks -> initResults()
            gState.stateTransfers -> initTransfers()
            gState.stateProjects -> initProjects()
            gState.stateComputers -> initComputers()
        }
    }

    private fun initMessages() {
        // The header is reset on every call, but the table object is created and attached only
        // when it is missing, so refreshes of the same tab reuse it. The other tab tables are
        // dropped, so switching back to one of them creates a new one.
        mHeaderTable!!.first(this, mRvHeader, gState.stateMessages)
        if (mMessageTable == null) {
            mMessageTable = MessageTable()
            mMessageTable!!.first(this, mRvMessages)
        }
        mAttachTable = null
        mResultTable = null
        mProjectTable = null
        mTransferTable = null
    }
    private fun initResults() {
        mHeaderTable!!.first(this, mRvHeader, gState.stateTasks)
        if (mResultTable == null) {
            mResultTable = ResultTable()
            mResultTable!!.first(this, mRvResults)
        }
        mAttachTable = null
        mMessageTable = null
        mProjectTable = null
        mTransferTable = null
    }
    private fun initTransfers() {
        mHeaderTable!!.first(this, mRvHeader, gState.stateTransfers)
        if (mTransferTable == null) {
            mTransferTable = TransferTable()
            mTransferTable!!.first(this, mRvTransfers)
        }
        mAttachTable = null
        mMessageTable = null
        mResultTable = null
        mProjectTable = null
    }
    private fun initProjects() {
        mHeaderTable!!.first(this, mRvHeader, gState.stateProjects)
        if (mProjectTable == null) {
            mProjectTable = ProjectTable()
            mProjectTable!!.first(this, mRvProjects)
        }
        mAttachTable = null
        mMessageTable = null
        mResultTable = null
        mTransferTable = null
    }
    private fun initComputers() {
        // Unlike the others, the computer table is recreated on every call, and processComputers
        // calls this on every refresh of the computers tab.
        mHeaderTable!!.first(this, mRvHeader, gState.stateComputers)
        mComputerTable = ComputerTable()
        mComputerTable!!.first(this, mRvComputers)
        mAttachTable = null
        mMessageTable = null
        mResultTable = null
        mProjectTable = null
        mTransferTable = null
    }

    private fun processComputers() { // refresh list of computers
        // Builds the computer list from mComputers alone; it needs no reply from the client.
        initAll(gState.stateComputers)
        gComputersCombined.first()
        val computersTableItems = mComputers.processComputers()
        gComputersCombined.add(computersTableItems)
        mHeaderTable?.setHeader(gState.stateComputers)
        gComputersCombined.finish(gState.stateComputers)
    }

    private fun canWeRequestNewData(): Boolean {
        // Called when the countdown runs out. If gConnections.allReady() is false it returns
        // false, and because timerRun then keeps the countdown expired, the next tick tries again.
        // Otherwise it first shows what the last round produced and then starts the next round.
        // The displayed data therefore always comes from the previous round's replies.
        var bReady = true
        if (!gConnections.allReady()) {
            bReady = false
        } else {
            // The local flag is cleared before the request; the receiver sets it again when the
            // reply has been handled.
            gConnectionLocal.mbReady = false
            processDataReady()
            gConnections.requestNewDataExtern(mState)
            var bLocal = false
            // Localhost counts only when an entry has exactly that name and its selected field is
            // the string 'true'.
            for (computer in mComputers.mComputerArray) {
                if (computer.computer == "Localhost") {
                    if (computer.selected == "true") {
                        bLocal = true
                    }
                }
            }
            if (bLocal) {
                requestNewDataLocalTable()
            } else {
                // when not active the local connection still has to be marked ready
                gConnectionLocal.mbReady = true
                // When Localhost is not selected, the local side is marked ready at once but not
                // connected.
                gConnectionLocal.mbConnected = false
                gConnectionLocal.clearTables()
            }
        }
        // This runs on every expired tick, ready or not, so state checks and the computers tab
        // keep working while remote computers are still busy.
        requestNewDataLocal()
        return bReady
    }
    private fun requestNewDataLocal() {
        try {
            // Asks for a new client state only when BoincState.needsUpdate says so, and sends it
            // with the stateStatus signature. On the computers tab it also shows the scan progress
            // text, hidden when addScan returns an empty string, and rebuilds the computer list.
            mRvHeader.alpha = 1F // show this local
            mSendRequestTimeout = 0
            if (gConnectionLocal.mState == null) {
                // The state object is created empty on first use, so the first call always asks
                // needsUpdate on a fresh state.
                gConnectionLocal.mState = BoincState()
            }
            if (gConnectionLocal.mState?.needsUpdate()!!) {
                val message: String = gConnectionLocal.mState!!.getBoincStateString()
                mSendRequest = gState.stateStatus
                sendToBoincForBoincTasks(message, gState.stateStatus)
            }
            if (mState == gState.stateComputers) {
                mRvComputers.alpha = 1F // show this local
                val scan = mComputers.addScan()
                if (scan.isNotEmpty()) {
                    mTextScanProgressView.visibility = View.VISIBLE
                    mTextScanProgressView.text = scan
                }
                else
                    mTextScanProgressView.visibility = View.GONE
                processComputers() // just reprocess, do not rescan.
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:requestNewDataLocal:$e")
        }
    }

    private fun requestNewDataLocalTable() {
        // Sends the local request for the current tab. The old local items are set to null first,
        // so if no reply arrives the next merge adds null rather than outdated rows. Each parser
        // is created on first use and supplies the request text, and the state number goes out as
        // the signature so the receiver can route the reply.
        try {
            var message: String
            when (mState) {
                gState.stateProjects -> {
                    gConnectionLocal.projectsTableItems = null
                    mRvProjects.alpha = 1F // show this local
                    if (gConnectionLocal.mProjects == null) {
                        gConnectionLocal.mProjects = BoincProjects()
                    }
                    message = gConnectionLocal.mProjects!!.getBoincProjectsString()
                    mSendRequest = gState.stateProjects
                    sendToBoincForBoincTasks(message, gState.stateProjects)
                }
                gState.stateTasks -> {
                    gConnectionLocal.resultsTableItems = null
                    mRvResults.alpha = 1F // show this local
                    if (gConnectionLocal.mResults == null) {
                        gConnectionLocal.mResults = BoincResults()
                    }
                    message = gConnectionLocal.mResults!!.boincResultsString
                    mSendRequest = gState.stateTasks
                    sendToBoincForBoincTasks(message, gState.stateTasks)
                }
                gState.stateTransfers -> {
                    gConnectionLocal.transfersTableItems = null
                    mRvTransfers.alpha = 1F // show this local
                    if (gConnectionLocal.mTransfers == null) {
                        gConnectionLocal.mTransfers = BoincTransfers()
                    }
                    message = gConnectionLocal.mTransfers!!.boincTransfersString
                    mSendRequest = gState.stateTransfers
                    sendToBoincForBoincTasks(message, gState.stateTransfers)
                }
                gState.stateMessages -> {
                    gConnectionLocal.messagesTableItems = null
                    mRvMessages.alpha = 1F // show this local
                    if (gConnectionLocal.mMessages == null) {
                        gConnectionLocal.mMessages = BoincMessages()
                    }
                    message = gConnectionLocal.mMessages!!.getBoincMessagesString()
                    mSendRequest = gState.stateMessages
                    sendToBoincForBoincTasks(message, gState.stateMessages)
                }
                gState.stateComputers -> {
                    // The computers tab reuses the projects request but signs it with
                    // stateComputers, so the receiver only marks the connection ready.
                    if (gConnectionLocal.mProjects == null) {
                        gConnectionLocal.mProjects = BoincProjects()
                    }
                    message = gConnectionLocal.mProjects!!.getBoincProjectsString()
                    mSendRequest = gState.stateComputers
                    sendToBoincForBoincTasks(message, gState.stateComputers)
                }
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:requestNewDataLocalTable:$e")
        }
    }

    private fun sendToBoincForBoincTasks(command: String, signature: Int) {
        // The state number is sent as its decimal text, and the receiver turns it back into a
        // number with Integer.parseInt.
        sendToBoincForBoincTasks(command, signature.toString())
    }

    fun sendToBoincForBoincTasks(command: String, signature: String = "") {
        // Sends one command to the local client by broadcast. Without a signature, the current
        // time from getTime() becomes the id and is kept in mSendId. FLAG_INCLUDE_STOPPED_PACKAGES
        // lets the broadcast reach an app that is in the stopped state.
        try {
            val intent = Intent()
            intent.action = gBcId.idAppToBoincForBoincTasks
            var id = signature
            if (id.isEmpty()) {
                id = getTime()
                mSendId = id
            }
            intent.putExtra(gBcId.idAppExchangeId, id)
            intent.putExtra(gBcId.idAppExchangeCommand, command)
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(intent)
        } catch (e: Exception) {
            xLog.e("MainActivity:sendToBoincForBoincTasks:$e")
        }
    }
    private fun requestStatus() {
        // Sends the info command with an empty value and no id; timerRun calls this every third
        // completed refresh.
        try {
            val intent = Intent()
            intent.action = gBcId.idAppToBoincForBoincTasks
            intent.putExtra(gBcId.idAppExchangeCommandInfo, "")
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(intent)
        } catch (e: Exception) {
            xLog.e("MainActivity:requestStatus:$e")
        }
    }

    private fun workSuspend() { // tasks
        // Each work action wraps the selection in a pair of command tags. The first argument of
        // sendWork picks the selected projects (true) or the selected tasks (false).
        val command = "<suspend_result>"
        val commandEnd = "</suspend_result>"
        sendWork(false, command, commandEnd)
    }
    private fun workProjectSuspend() {
        val command = "<project_suspend>"
        val commandEnd = "</project_suspend>"
        sendWork(true, command, commandEnd)
    }
    private fun workResume() { // tasks
        val command = "<resume_result>"
        val commandEnd = "</resume_result>"
        sendWork(false, command, commandEnd)
    }
    private fun workProjectResume() {
        val command = "<project_resume>"
        val commandEnd = "</project_resume>"
        sendWork(true, command, commandEnd)
    }
    private fun workNoNew() {
        val command = "<project_nomorework>"
        val commandEnd = "</project_nomorework>"
        sendWork(false, command, commandEnd)
    }
    private fun workProjectNoNew() {
        val command = "<project_nomorework>"
        val commandEnd = "</project_nomorework>"
        sendWork(true, command, commandEnd)
    }
    private fun workAllowNew() {
        val command = "<project_allowmorework>"
        val commandEnd = "</project_allowmorework>"
        sendWork(false, command, commandEnd)
    }
    private fun workProjectAllowNew() {
        val command = "<project_allowmorework>"
        val commandEnd = "</project_allowmorework>"
        sendWork(true, command, commandEnd)
    }

    private fun sendWork(bProject: Boolean, command: String, commandEnd: String) {
        // For each selected item, the project URL comes from the local BoincState for Localhost,
        // or from gConnections for a remote computer. A task query then reads
        // '<suspend_result><project_url>URL</project_url><name>FOLLOW</name></suspend_result>',
        // where FOLLOW is the item's follow value; project queries have no name element.
        try {
            val list = if (bProject) {
                gProjectSelected.list()
            } else {
                gResultsSelected.list()
            }
            for (work in list) {
                var url = ""
                if (work.computer == "Localhost") {
                    url = gConnectionLocal.mState!!.getProjectUrl(work.project)
                }
                else {
                    url = gConnections.state(work.computer, work.project)
                }
                var follow = ""
                if (!bProject)
                    follow = "<name>${work.follow}</name>"
                val query =
                    command + "<project_url>$url</project_url>$follow" + commandEnd
                // Local work goes out by broadcast with the work signature, whose replies the
                // receiver ignores; remote work goes through gConnections.
                if (work.computer == "Localhost")
                    sendToBoincForBoincTasks(query, gBcId.idAppExchangeSignatureWork)
                else {
                    gConnections.sendWorkToComputers(work.computer, query)
                }
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:sendWork:$e")
        }
    }

    private fun detachProject() {
        // Only the first selected project is offered for detach, and an empty selection does
        // nothing.
        try {
            val list = gProjectSelected.list()
            if (list.size == 0)
                return
            ShowAlertDialog.showDialog(this, ::detachProjectOK, getString(R.string.detachProjectTitle), getString(R.string.detachProject) + list[0].project + ", on computer:" + list[0].computer, true, true)
        } catch (e: Exception) {
            xLog.e("MainActivity:detachProject:$e")
        }
    }

    private fun detachProjectOK(id: Int): Int {
        // Runs from the confirm dialog and reads the selection again, so it acts on whatever is
        // selected at that moment. A local reply carries the detach signature, which the receiver
        // passes to mAttachProject.detachProject.
        try {
            val list = gProjectSelected.list()
            if (mAttachProject == null) {
                mAttachProject = AttachProject()
            }
            val url = gConnections.getProjectUrlLocalOrExternal(list[0].computer, list[0].project)
            val detachQuery = mAttachProject!!.getDetachString(url)
            gConnections.sendWorkToLocalOrExternal(list[0].computer, detachQuery, gBcId.idAppExchangeSignatureDetachProject)
        }
        catch (e: Exception) {
            xLog.e("MainActivity:detachProject:$e")
        }
        return 1
    }

    private fun attachProject() {
        // Enters attach mode first; if AttachProject.attachProject returns false, it leaves the
        // mode again at once.
        try {
            beginAttach()
            if (!mAttachProject!!.attachProject()) {
                endAttach()
            }

        } catch (e: Exception) {
            xLog.e("MainActivity:sendWork:$e")
        }
    }
    private fun beginAttach() { // entering attach state.
        // Attach mode stops the refresh timer and switches to the attach menu through
        // invalidateOptionsMenu. It drops every tab table and hides the tab views and the header,
        // so mRvAttach, set last, stays visible.
        try {
            stopTimer()
            mTextStatusView.visibility = View.VISIBLE
            mTextStatusView.text = "Attach project"
            if (mAttachProject == null) {
                mAttachProject = AttachProject()
            }
            mState = gState.stateAttach
            invalidateOptionsMenu()
            mMessageTable = null
            mResultTable = null
            mProjectTable = null
            mTransferTable = null
            mComputerTable = null
            mRvMessages.alpha = 0F
            mRvResults.alpha = 0F
            mRvProjects.alpha = 0F
            mRvComputers.alpha = 0F
            mRvHeader.alpha = 0F
            mRvAttach.alpha = 1F
            mAttachTable = AttachTable()

        } catch (e: Exception) {
            xLog.e("MainActivity:beginAttach:$e")
        }
    }

    fun endAttach() {
        // Leaves attach mode: hides the status line and spinner, returns to the projects tab,
        // restarts the timer and rebuilds the table.
        try {
            mTextStatusView.visibility = View.GONE
            theApp.spinner(false)
            mState = gState.stateProjects
            startTimer()
            invalidateOptionsMenu()
            switchState()

        } catch (e: Exception) {
            xLog.e("MainActivity:endAttach:$e")
        }
    }

    fun attachProjectClick(name: String, url: String) {
        // Forwards a click in the attach list to mAttachProject, which beginAttach creates when
        // attach mode starts.
        try {
            mAttachProject!!.attachProjectClick(name, url)
        } catch (e: Exception) {
            xLog.e("MainActivity:attachProjectClick:$e")
        }
    }

    private fun checkPermissionStorage() {
        // If the permission is missing, the system dialog is shown with request code 1 and the
        // answer arrives in onRequestPermissionsResult. If it is already granted, file logging is
        // switched on directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            setDebugMenuItem(true)
            mPermissionAccessStorage = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A grant switches file logging on; a denial shows a message and saves logging as off.
        when (requestCode) {
            1 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setDebugMenuItem(true)
                } else {
                    ShowAlertDialog.showDialog(this, ::dummy, getString(R.string.permission_access_memory_title), getString(R.string.permission_access_memory_deny))
                    setDebugMenuItem(false)
                }
            }
        }
    }

    private fun setDebugMenuItem(bDebug: Boolean) {
        // Saves the flag with commit, which writes synchronously, then restarts xLog so the new
        // file setting takes effect and the menu check updates.
        gSharedPreferences!!.edit().putBoolean(getString(R.string.shared_preferences_debug_log_file), bDebug).commit()
        mbDebugLogToFile = bDebug
        invalidateOptionsMenu()
        xLog.start(this, mbDebugLogToFile)
        xLog.v("(setDebug) Start BoincTasks: V: 1.4 (4)")

    }
    private fun switchState() {
        // The order matters: the table for the new mState is set up and filled from stored data
        // first, then gOrder builds its list for that state, the view is shown, and the next tick
        // refreshes at once.
        try {
            processDataReady()
            gOrder!!.makeList(mState)
            tabVisible()
            timerFast()
        } catch (e: Exception) {
            xLog.e("MainActivity:switchState:$e")
        }
    }

    private fun tabVisible() {
        // All tab views are cleared and the one for mState is set back. Because they share one
        // view, it ends visible for any listed tab and hidden in attach mode or any other state.
        mRvMessages.alpha = 0F
        mRvResults.alpha = 0F
        mRvProjects.alpha = 0F
        mRvComputers.alpha = 0F
        mRvAttach.alpha = 0F
        when (mState) {
            gState.stateProjects ->
                mRvProjects.alpha = 1F
            gState.stateComputers ->
                mRvComputers.alpha = 1F
            gState.stateTasks ->
                mRvResults.alpha = 1F
            gState.stateMessages ->
                mRvMessages.alpha = 1F
            gState.stateTransfers ->
                mRvTransfers.alpha = 1F
        }
    }
    fun saveSorting(state: Int) {
        // Saves the sort order of a tab and makes the next tick refresh, so the new order shows.
        gTableSorting.save(state)
        timerFast()
    }

    fun spinner(bVisible: Boolean) {
        // GONE hides the bar and also frees its layout space.
        if (bVisible) {
            mProgressBar.visibility = View.VISIBLE
        } else {
            mProgressBar.visibility = View.GONE
        }
    }

    // automatic refresh functions

    private val timerRunnable = object : Runnable {
        override fun run() {
            // Reposts itself only while mTimerRunning is true, so stopTimer ends the loop even
            // when a run is already in progress.
            timerRun()
            if (mTimerRunning)
                mHandler.postDelayed(this, TIMER_UPDATE_500.toLong()) // call function again in 500 ms
        }
    }

    private fun startTimer() {
        // The first tick waits TIMER_UPDATE_FIRST and later ticks use TIMER_UPDATE_500. Each start
        // resets mTimerInterval and creates a new Handler on the main looper.
        try {
            if (mTimerRunning)
                return
            mTimerInterval = 0
            mHandler = Handler(Looper.getMainLooper())
            mHandler.postDelayed(timerRunnable, TIMER_UPDATE_FIRST.toLong())
            mTimerRunning = true
        } catch (e: Exception) {
            xLog.e("MainActivity:startTimer:$e")
        }
    }

    private fun timerFast() {
        // A counter of 10000 makes the next tick's timeToUpdate negative, so a refresh starts
        // then. The rate drops to MINIMUM_TIMER_RATE, and each completed refresh moves it one step
        // back toward gSetup.mRate.
        mRequestTimer = 10000
        mTimerRate = MINIMUM_TIMER_RATE
    }

    /**
     * Removing the pending callbacks and clearing the flag together stop any further tick.
     */
    private fun stopTimer() {
        mHandler.removeCallbacks(timerRunnable)
        mTimerRunning = false
    }

    private fun timerRun() {
        // One tick: the counter advances, and a refresh starts once it passes the tab's rate.
        // Example with mTimerRate 4 on the projects tab: timerRate is 12, so after a reset ticks 1
        // to 12 give timeToUpdate 11 down to 0, and tick 13 gives -1 and triggers the request.
        try {
            var timerRate = mTimerRate
            when (mState) {
                gState.stateProjects -> timerRate *= 3 // refresh projects less often
                gState.stateComputers -> timerRate *= 5 // even more
            }
            mRequestTimer++
            val timeToUpdate = timerRate - mRequestTimer
            if (mState != gState.stateAttach) {
                // The title shows one dot per remaining tick, at most 16. take throws on a
                // negative count, so negative values become 0.
                val prog = "................"
                val counter = prog.take(if (timeToUpdate < 0) 0 else timeToUpdate)
                supportActionBar?.setTitle("$mActionBarTitle $counter")
            }

            if ((timeToUpdate < 0)) {
                // When the request cannot start yet, mRequestTimer is not reset, so the next tick
                // tries again.
                if (canWeRequestNewData()) {
                    if (mState != gState.stateAttach) {
                        supportActionBar?.setTitle("$mActionBarTitle >")
                    }
                    // The rate moves by one per completed refresh toward gSetup.mRate. After
                    // timerFast, for example, it climbs from MINIMUM_TIMER_RATE one step per round
                    // until it reaches the setup value.
                    if (mTimerRate > gSetup.mRate) { // lower
                        mTimerRate--
                    }
                    if (mTimerRate < gSetup.mRate) { // increase
                        mTimerRate++
                    }
                    mRequestTimer = 0
                    mRequestStatusTimer++
                }
            }
            // Every third completed refresh, the status is requested and the text line is rebuilt
            // from the last received status plus, if enabled, the debug log. An empty result hides
            // the line.
            if (mRequestStatusTimer > 2) {
                requestStatus()
                mRequestStatusTimer = 0
                var debug = ""
                if (mbShowStatus) {
                    debug += mStatus
                }
                if (mbDebugLogShow) {
                    debug += "\n" + xLog.readDebugLog()
                }
                mTextDebugView.text = debug
                mTextDebugView.visibility = if (debug.isNotEmpty()) View.VISIBLE else View.GONE
            }
        } catch (e: Exception) {
            xLog.e("MainActivity:timerRun:$e")
        }
    }

    private fun dummy(i:Int):Int {
        // dialog callback that does nothing
        return  i
    }

}
