/*
 * Base class for the app tests. newProcess resets every global before each test, launch builds
 * MainActivity through its lifecycle, and the helpers drive it as a user would, through menu
 * clicks, dialog fields and row clicks. Time moves through tick, which advances the main looper's
 * clock and then sleeps briefly so the real connection threads can answer; waitUntil repeats ticks
 * until a condition holds. BoincClient runs a real client process through a shell script on free
 * local ports, and every client is stopped after the test.
 */
package com.talnelix.boinctasks

import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.boinc.common.ColorAll
import com.talnelix.boinctasks.boinc.common.SelectedRow
import com.talnelix.boinctasks.boinc.common.Setup
import com.talnelix.boinctasks.boinc.common.TableSorting
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.boinc.computers.ComputersCombined
import com.talnelix.boinctasks.boinc.computers.gComputerSelected
import com.talnelix.boinctasks.boinc.computers.gComputersCombined
import com.talnelix.boinctasks.boinc.header.TableState
import com.talnelix.boinctasks.boinc.header.gMessagesSelected
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.boinc.messages.MessagesCombined
import com.talnelix.boinctasks.boinc.messages.gMessageSelectedComputer
import com.talnelix.boinctasks.boinc.messages.gMessagesCombined
import com.talnelix.boinctasks.boinc.projects.ProjectsCombined
import com.talnelix.boinctasks.boinc.projects.gProjectSelected
import com.talnelix.boinctasks.boinc.projects.gProjectsCombined
import com.talnelix.boinctasks.boinc.results.ResultsCombined
import com.talnelix.boinctasks.boinc.results.gResultsCombined
import com.talnelix.boinctasks.boinc.results.gResultsSelected
import com.talnelix.boinctasks.boinc.transfers.TransfersCombined
import com.talnelix.boinctasks.boinc.transfers.gTransferSelected
import com.talnelix.boinctasks.boinc.transfers.gTransfersCombined
import com.talnelix.boinctasks.connection.AllExternalConnections
import com.talnelix.boinctasks.connection.ConnectionThread
import com.talnelix.boinctasks.connection.gComputerScanArray
import com.talnelix.boinctasks.connection.gComputerScanBusy
import com.talnelix.boinctasks.connection.gComputerScanReady
import com.talnelix.boinctasks.connection.gConnectionLocal
import com.talnelix.boinctasks.connection.gConnectionThreads
import com.talnelix.boinctasks.helper.gLoggingFile
import com.talnelix.boinctasks.stubs.CompanionApp
import com.talnelix.boinctasks.stubs.tableRows
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

/**
 * Runs MainActivity under Robolectric. The app keeps its state in top-level globals, which outlive
 * one test in Robolectric's sandbox, so each test starts them anew, as a new process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Every client started by startClient is listed here, so stopClients stops it even when a test
     * fails.
     */
    private val clients = ArrayList<BoincClient>()

    @Before
    fun newProcess() {
        ShadowLog.stream = System.out // the app's log goes to the test's output file
        // There are no preferences until MainActivity sets them, so settings from an earlier test
        // cannot leak in.
        gSharedPreferences = null
        gConnections = AllExternalConnections()
        gConnectionThreads = ArrayList()
        gConnectionLocal = ConnectionThread()
        mTimerRunning = false
        mTimerRate = MINIMUM_TIMER_RATE
        mRequestTimer = 1000
        mRequestStatusTimer = 0
        // Each process starts on the tasks tab.
        mState = TAB_STATE_TASKS
        mPermissionAccessStorage = false
        gLoggingFile = null
        gComputerScanBusy = false
        gComputerScanReady = false
        gComputerScanArray.clear()
        gOrder = null
        gTableState = TableState()
        gTableSorting = TableSorting()
        gSetup = Setup()
        gColorAll = ColorAll()
        gResultsCombined = ResultsCombined()
        gProjectsCombined = ProjectsCombined()
        gTransfersCombined = TransfersCombined()
        gMessagesCombined = MessagesCombined()
        gComputersCombined = ComputersCombined()
        gResultsSelected = SelectedRow()
        gProjectSelected = SelectedRow()
        gTransferSelected = SelectedRow()
        gMessagesSelected = SelectedRow()
        gComputerSelected = SelectedRow()
        gMessageSelectedComputer = "Localhost"
    }

    @After
    fun stopClients() {
        // Stops each client process and deletes its data dir.
        clients.forEach { it.stop() }
    }

    fun launch(): MainActivity {
        // setup runs create, start and resume and makes the activity visible, so the menu and
        // tables exist when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Closes the app and starts it again, as a new process on the same device. */
    fun restart(): MainActivity {
        // The preferences object is kept across newProcess, which nulls it, so saved settings such
        // as sorting survive the restart as stored preferences would.
        controller.pause().stop().destroy()
        val preferences = gSharedPreferences
        newProcess()
        gSharedPreferences = preferences
        return launch()
    }

    fun startClient(password: String = "secret") = BoincClient(password).also { clients += it }

    /** Starts a client as the device's own, with the companion-app stand-in, then the app. */
    fun launchWithLocalClient(): BoincClient {
        val client = startClient()
        // Registered before launch, so it is in place before MainActivity is created.
        CompanionApp(client.port, client.password).register(RuntimeEnvironment.getApplication())
        launch()
        return client
    }

    /** Lets the refresh timer run for this many ticks of 500 ms. */
    fun tick(ticks: Int = 1) {
        repeat(ticks) {
            // idleFor advances only the main looper's virtual clock, running the refresh timer's
            // due tasks. The connection threads run in real time, which is why a real sleep
            // follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20) // room for the GUI RPC threads
        }
    }

    /** Ticks until the condition holds; fails after about a minute of real time. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is in real time. With at least 20 ms of sleep per tick, at most about 3000
        // ticks run.
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            // The message is built only on failure. It shows the tab, the row count, the rows, the
            // app's threads whose names start with bt_, and whether the timer is running.
            check(System.currentTimeMillis() < end) {
                val table = activity.findViewById<RecyclerView>(R.id.tab_all)
                "timed out waiting for $what; tab $mState, ${table.adapter?.itemCount} rows, showing ${rows()}; " +
                    "threads ${Thread.getAllStackTraces().keys.map { it.name }.filter { it.startsWith("bt_") }}, timer $mTimerRunning"
            }
            tick()
        }
    }

    fun menu(id: Int) {
        // clickMenuItem goes through the activity's options menu handling, and the tick that
        // follows lets its effects run.
        shadowOf(activity).clickMenuItem(id)
        tick()
    }

    /**
     * Each row is the list of its cell texts, as tableRows reads them from the RecyclerView.
     */
    fun rows(): List<List<String>> = tableRows(activity.findViewById<RecyclerView>(R.id.tab_all))
    /**
     * The header is the first row of the header RecyclerView. With no header rows, this gives an
     * empty list.
     */
    fun header(): List<String> = tableRows(activity.findViewById<RecyclerView>(R.id.header_all)).firstOrNull() ?: listOf()
    /**
     * Matches a row where some cell equals text exactly, so a partial text finds nothing.
     */
    fun row(text: String): List<String>? = rows().firstOrNull { row -> row.any { it == text } }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Fills the fields of the latest dialog and presses OK. */
    fun fillDialog(vararg fields: Pair<Int, String>) {
        // Fails with ClassCastException if the latest dialog is not an AlertDialog, and with
        // NullPointerException if a field id is not in it.
        val dialog = latestDialog() as AlertDialog
        for ((id, text) in fields) dialog.findViewById<EditText>(id)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        tick()
    }

    /** Selects the row showing text by clicking it. */
    fun click(text: String) {
        val table = activity.findViewById<RecyclerView>(R.id.tab_all)
        // The row's index in rows() is used as the child index, so the row must be among the
        // table's laid-out children.
        val index = rows().indexOfFirst { row -> row.any { it == text } }
        check(index >= 0) { "no row $text in ${rows()}" }
        table.getChildAt(index).performClick()
        tick()
    }

    /** Adds a remote computer through the computers tab's add dialog, as a user does. */
    fun addComputer(name: String, port: Int, password: String, ip: String = "127.0.0.1") {
        menu(R.id.menu_tab_computers)
        menu(R.id.menu_computer_add)
        fillDialog(
            R.id.dialogAddComputerComputer to name, R.id.dialogAddComputerIp to ip,
            R.id.dialogAddComputerPort to port.toString(), R.id.dialogAddComputerPassword to password
        )
        // Returns only once the new computer shows as a row, or fails at the waitUntil deadline.
        waitUntil("computer $name") { row(name) != null }
    }
}

/**
 * Debian's BOINC client with the test data of stubs/boinc-client.sh, in a data dir of its own, on
 * free ports of 127.0.0.1.
 */
class BoincClient(val password: String) {
    /**
     * Each client gets its own temporary data dir, which stop deletes.
     */
    val dir: File = Files.createTempDirectory("boinc").toFile()
    /**
     * freePort gets an unused port from the OS by binding port 0, then releases it for the client
     * to use.
     */
    val port = freePort()
    val projectPort = freePort()
    val alphaUrl = "http://127.0.0.1:$projectPort/alpha/"

    init {
        // The script gets the data dir, the GUI RPC port, the password and the project port. A
        // non-zero exit fails the test with IllegalStateException.
        check(script("start", dir.path, port.toString(), password, projectPort.toString()) == 0) { "BOINC client did not start" }
    }

    fun stop() {
        // The stop script's exit code is ignored, and the data dir is deleted afterwards either
        // way.
        script("stop", dir.path)
        dir.deleteRecursively()
    }

    /**
     * Runs the script with bash and inherited output, so its output appears in the test's output,
     * then waits for and returns its exit code.
     */
    private fun script(vararg args: String) =
        ProcessBuilder("bash", "stubs/boinc-client.sh", *args).inheritIO().start().waitFor()

    private fun freePort() = ServerSocket(0).use { it.localPort }
}
