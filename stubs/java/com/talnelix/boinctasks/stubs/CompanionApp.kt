/*
 * Stand-in for the companion BOINC app that runs the device's own BOINC client. It receives
 * BoincTasks' broadcasts and hands each command on to the BOINC client on this machine over GUI
 * RPC (port and password from the system properties boinc.port and boinc.password, defaults as in
 * the README's start command), and broadcasts the client's reply back.
 */
package com.talnelix.boinctasks.stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.talnelix.boinctasks.connection.GuiRpc
import com.talnelix.boinctasks.gBcId
import okio.ByteString.Companion.encodeUtf8
import java.io.IOException

class CompanionApp(
    private val port: Int = System.getProperty("boinc.port", "31416").toInt(),
    private val password: String = System.getProperty("boinc.password", "boinctasks")
) : BroadcastReceiver() {

    /** Registers the stand-in the way the companion app's manifest would. */
    fun register(context: Context): CompanionApp {
        context.registerReceiver(this, IntentFilter(gBcId.idAppToBoincForBoincTasks))
        return this
    }

    override fun onReceive(context: Context, intent: Intent) {
        val reply = Intent(gBcId.idAppFromBoincForBoincTasks)
        try {
            if (intent.hasExtra(gBcId.idAppExchangeCommandInfo)) {
                putInfo(context, reply)
            } else {
                val answer = rpc(intent.getStringExtra(gBcId.idAppExchangeCommand) ?: return)
                reply.putExtra(gBcId.idAppExchangeId, intent.getStringExtra(gBcId.idAppExchangeId))
                reply.putExtra(gBcId.idAppExchangeIdx, "-1")
                reply.putExtra(gBcId.idAppExchangeHash, answer.encodeUtf8().md5().hex())
                reply.putExtra(gBcId.idAppExchangeReply, answer)
            }
        } catch (e: Exception) {
            return // the client is not running: no reply, as from a stopped companion app
        }
        context.sendBroadcast(reply)
    }

    /** The client's version and run mode, and the battery as Android reports it. */
    private fun putInfo(context: Context, reply: Intent) {
        val version = rpc("<exchange_versions/>\n")
        val status = rpc("<get_cc_status/>\n")
        val mode = when (tag(status, "task_mode")) {
            "1" -> "always"
            "2" -> "auto"
            "3" -> "never"
            else -> "?"
        }
        reply.putExtra(gBcId.idAppExchangeReplyInfo,
            "BOINC ${tag(version, "major")}.${tag(version, "minor")}.${tag(version, "release")}, run mode: $mode")
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val temperature = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        reply.putExtra(gBcId.idAppExchangeCharging, if (plugged != 0) "yes" else "no")
        reply.putExtra(gBcId.idAppExchangeBattery, if (level < 0) "" else (level * 100 / scale).toString())
        reply.putExtra(gBcId.idAppExchangeTemperature, if (battery == null) "" else (temperature / 10.0).toString())
    }

    private fun tag(xml: String, name: String) = xml.substringAfter("<$name>", "").substringBefore("</$name>")

    private var mRpc: GuiRpc? = null

    /**
     * Sends the request over the connection that the stand-in keeps, as the client keeps some
     * state (an account lookup) per connection; a broken connection is opened again.
     */
    private fun rpc(request: String): String {
        mRpc?.let { kept ->
            try {
                return kept.request(request)
            } catch (e: IOException) {
                kept.close()
            }
        }
        return GuiRpc("127.0.0.1", port, password).also { mRpc = it }.request(request)
    }
}
