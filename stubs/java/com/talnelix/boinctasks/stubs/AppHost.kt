/*
 * The Android host for the README's start command: Robolectric stands in for the device. It starts
 * the BOINC client with stubs/boinc-client.sh, launches MainActivity with the companion-app
 * stand-in registered, lets the refresh timer run, and prints what the screen shows.
 */
package com.talnelix.boinctasks.stubs

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    val dir = System.getProperty("boinc.dir")
    val port = System.getProperty("boinc.port", "31416")
    val password = System.getProperty("boinc.password", "boinctasks")
    fun script(vararg args: String) = ProcessBuilder("bash", "stubs/boinc-client.sh", *args).inheritIO().start().waitFor()
    if (script("start", dir, port, password, (port.toInt() + 1).toString()) != 0) exitProcess(1)
    val err = System.err
    System.setErr(PrintStream(OutputStream.nullOutputStream())) // Robolectric's broadcast trace
    val result = try {
        JUnitCore.runClasses(AppHost::class.java)
    } finally {
        script("stop", dir)
    }
    result.failures.forEach { err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        CompanionApp().register(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(System.getProperty("start.ticks", "20").toInt()) { // ticks of the 500 ms refresh timer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        println(screenText(activity))
    }
}

/** The title, and the header and rows of the shown tab, a line each with its cells split by " | ". */
fun screenText(activity: MainActivity): String {
    val lines = mutableListOf(activity.supportActionBar?.title.toString())
    lines += tableRows(activity.findViewById(R.id.header_all)).map { it.joinToString(" | ") }
    lines += tableRows(activity.findViewById(R.id.tab_all)).map { it.joinToString(" | ") }
    return lines.joinToString("\n")
}

/** The cells of each row that a table shows, top to bottom. */
fun tableRows(table: RecyclerView): List<List<String>> {
    return (0 until table.childCount).map { row ->
        val cells = table.getChildAt(row) as ViewGroup
        (0 until cells.childCount).mapNotNull { (cells.getChildAt(it) as? TextView)?.text?.toString()?.trim() }
    }
}
