/*
 * Runs one GUI RPC exchange with a remote BOINC client on a background thread.
 * ConnectionThreadLoop.run opens a GuiRpc, whose constructor connects and logs in with the nonce
 * and hash. work then sends either a raw message or the state request plus one tab request, parses
 * the reply with the parsers kept on the ConnectionThread, and stores the table items there.
 * Attach steps take a separate path that reuses one kept connection and broadcasts the reply.
 * Every run ends with mbReady set, and every failure clears the tables.
 */
package com.talnelix.boinctasks.connection

import android.content.Intent
import com.talnelix.boinctasks.TAB_STATE_ATTACH
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_STATE_PROJECTS
import com.talnelix.boinctasks.TAB_STATE_TASKS
import com.talnelix.boinctasks.TAB_STATE_TRANSFERS
import com.talnelix.boinctasks.TAB_WORK_SEND
import com.talnelix.boinctasks.boinc.messages.BoincMessages
import com.talnelix.boinctasks.boinc.projects.BoincProjects
import com.talnelix.boinctasks.boinc.results.BoincResults
import com.talnelix.boinctasks.boinc.state.BoincState
import com.talnelix.boinctasks.boinc.transfers.BoincTransfers
import com.talnelix.boinctasks.boincEolByte
import com.talnelix.boinctasks.gBcId
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.mBoincHash
import com.talnelix.boinctasks.theApp
import okio.ByteString.Companion.encodeUtf8
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The limit for setting up the TCP connection. A host that does not answer makes connect throw
 * after 5 s.
 */
private const val CONNECT_TIMEOUT = 5000 // ms
/**
 * Set as the socket's read timeout. Any single read in request that waits 30 s without a byte
 * throws SocketTimeoutException, which is an IOException.
 */
private const val READ_TIMEOUT = 30000 // ms

/**
 * Talks to a remote BOINC client over GUI RPC: a connection with the password handshake, then one
 * command.
 */
class ExternalConnection {

    /**
     * command: a TAB_STATE_ tab (TAB_STATE_COMPUTERS requests the state only), TAB_STATE_ATTACH
     * for attach or detach (message sent, reply handed to MainActivity's receiver under id) or
     * TAB_WORK_SEND for work (message sent as it is). For those two computerOrMessage is the
     * message, otherwise the computer name.
     */
    inner class ConnectionThreadLoop(
        private val connection: ConnectionThread,
        private val computerOrMessage: String,
        private val command: Int,
        private val ip: String,
        private val port: Int,
        private val password: String,
        private val id: String = ""
    ) : Runnable {

        /**
         * mbReady is set in finally, after any table write, so the main thread can poll it to
         * learn that the run is over, however it ended.
         */
        override fun run() {
            var rpc: GuiRpc? = null
            try {
                if (command == TAB_STATE_ATTACH) {
                    attach()
                } else {
                    rpc = GuiRpc(ip, port, password)
                    // Reached only when the constructor has returned, that is, after the socket
                    // connected and both auth replies arrived.
                    connection.mbConnected = true
                    connection.mbAuthorized = rpc.authorized
                    if (rpc.authorized) {
                        work(rpc)
                    } else {
                        // When the password is refused, the tables are cleared so the client shows
                        // no rows rather than stale ones.
                        connection.clearTables()
                    }
                }
            } catch (e: Exception) {
                // Any exception, whether from connecting, reading or parsing, marks the client as
                // not connected.
                connection.mbConnected = false
                connection.clearTables()
                xLog.e("ExternalConnection:$ip:$port:$e")
            } finally {
                // rpc stays null on the attach path, so the kept attach connection is never closed
                // here.
                rpc?.close()
                connection.mbReady = true
            }
        }

        private fun work(rpc: GuiRpc) {
            if (command == TAB_WORK_SEND) {
                // The reply is read, so the exchange completes, but it is not used.
                rpc.request(computerOrMessage)
                return
            }
            // The state is parsed before the tab request because processResults needs it.
            // needsUpdate decides whether the state is fetched again on this run.
            val state = connection.mState ?: BoincState().also { connection.mState = it }
            if (state.needsUpdate()) state.processState(rpc.request(state.getBoincStateString()))
            // Other commands, such as TAB_STATE_COMPUTERS, fetch only the state.
            when (command) {
                TAB_STATE_PROJECTS -> {
                    val projects = connection.mProjects ?: BoincProjects().also { connection.mProjects = it }
                    // Here computerOrMessage is the computer name, and it goes to the parser
                    // together with the reply.
                    connection.projectsTableItems =
                        projects.processProjects(rpc.request(projects.getBoincProjectsString()), computerOrMessage)
                }
                TAB_STATE_TASKS -> {
                    val results = connection.mResults ?: BoincResults().also { connection.mResults = it }
                    connection.resultsTableItems =
                        results.processResults(state, rpc.request(results.boincResultsString), computerOrMessage)
                }
                TAB_STATE_TRANSFERS -> {
                    val transfers = connection.mTransfers ?: BoincTransfers().also { connection.mTransfers = it }
                    connection.transfersTableItems =
                        transfers.processTransfers(rpc.request(transfers.boincTransfersString), computerOrMessage)
                }
                TAB_STATE_MESSAGES -> {
                    val messages = connection.mMessages ?: BoincMessages().also { connection.mMessages = it }
                    connection.messagesTableItems =
                        messages.processMessages(rpc.request(messages.getBoincMessagesString()), computerOrMessage)
                }
            }
        }

        /**
         * The client keeps an account lookup per connection, so the steps of an attach share one
         * connection, kept on the ConnectionThread. A kept connection that has broken is replaced.
         */
        private fun attach() {
            // request throws EOFException when the client has closed the connection and
            // SocketTimeoutException when it stays silent. Both are IOExceptions, so either one
            // closes the kept connection and a new one is made. The new connection is stored
            // before its request, so later steps reuse it.
            val reply = connection.mAttachRpc?.let { kept ->
                try {
                    kept.request(computerOrMessage)
                } catch (e: IOException) {
                    kept.close()
                    null
                }
            } ?: GuiRpc(ip, port, password).also { connection.mAttachRpc = it }.request(computerOrMessage)
            // The reply goes back as a broadcast to MainActivity's receiver, tagged with the
            // caller's id and mBoincHash.
            val intent = Intent(gBcId.idAppFromBoincForBoincTasks)
            intent.putExtra(gBcId.idAppExchangeId, id)
            intent.putExtra(gBcId.idAppExchangeIdx, "-1")
            intent.putExtra(gBcId.idAppExchangeHash, mBoincHash)
            intent.putExtra(gBcId.idAppExchangeReply, reply)
            theApp.sendBroadcast(intent)
        }
    }
}

/**
 * One GUI RPC connection to a BOINC client. auth1 gives a nonce, auth2 answers with the md5 of
 * nonce + password.
 */
class GuiRpc(ip: String, port: Int, password: String) : Closeable {
    /**
     * Created unconnected; init connects it.
     */
    private val mSocket = Socket()
    private val mInput: BufferedInputStream
    val authorized: Boolean

    /**
     * An IOException in any step closes the socket before it is rethrown, so a failed constructor
     * leaves no open socket behind. A refused password does not throw; authorized is false
     * instead.
     */
    init {
        try {
            mSocket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT)
            mSocket.soTimeout = READ_TIMEOUT
            mInput = BufferedInputStream(mSocket.getInputStream())
            // A reply containing "<nonce>abc</nonce>" yields "abc". Without the tag, the nonce is
            // empty.
            val nonce = request("<auth1/>\n").substringAfter("<nonce>", "").substringBefore("</nonce>")
            // okio's md5 of the UTF-8 bytes of nonce plus password, written as 32 lowercase hex
            // digits.
            val hash = (nonce + password).encodeUtf8().md5().hex()
            // authorized is true only when the reply contains the <authorized/> element.
            authorized = request("<auth2>\n<nonce_hash>$hash</nonce_hash>\n</auth2>\n").contains("<authorized/>")
        } catch (e: IOException) {
            close()
            throw e
        }
    }

    /**
     * Sends one request and returns the reply up to its 0x03 end marker.
     */
    fun request(request: String): String {
        // Each request is wrapped in the boinc_gui_rpc_request element and followed by the end
        // marker byte, which tells the client the request is complete.
        val output = mSocket.getOutputStream()
        output.write("<boinc_gui_rpc_request>\n$request\n</boinc_gui_rpc_request>\n".toByteArray())
        output.write(boincEolByte.toInt())
        output.flush()
        val reply = ByteArrayOutputStream()
        // Reads one byte at a time from the buffered stream until the end marker, which is not
        // kept. If the stream ends first, this throws EOFException instead of returning a partial
        // reply.
        while (true) {
            val byte = mInput.read()
            if (byte < 0) throw EOFException("connection closed")
            if (byte.toByte() == boincEolByte) break
            reply.write(byte)
        }
        // Decoding once at the end keeps multi-byte UTF-8 characters intact.
        return reply.toString("UTF-8")
    }

    /**
     * Errors on close are ignored, so close can run from init's catch block without hiding the
     * exception being rethrown.
     */
    override fun close() {
        try {
            mSocket.close()
        } catch (_: IOException) {
        }
    }
}
