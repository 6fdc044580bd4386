/*
 * Polls remote BOINC computers on worker threads and tracks them. requestNewDataExtern marks every
 * cached ConnectionThread unused, starts one thread per selected remote computer through connect,
 * then ages out entries that stayed unused. allReady lets the caller wait until no polling threads
 * remain. Worker threads are tracked only by name, "bt_con_" plus ip and port, by scanning every
 * live JVM thread, so a live name blocks a new poll of that address. The shared list
 * gConnectionThreads holds per-computer results that state and getProjectUrlLocalOrExternal read
 * back, while work and attach requests go to the local client through theApp or to a remote
 * computer on its own thread.
 */
package com.talnelix.boinctasks.connection

import com.talnelix.boinctasks.TAB_STATE_ATTACH
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_WORK_SEND
import com.talnelix.boinctasks.boinc.messages.gMessageSelectedComputer
import com.talnelix.boinctasks.gConnections
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp

const val THREAD_NAME_HEADER = "bt_con_"
const val THREAD_WORK = "bt_work_con_"
const val THREAD_ATTACH = "bt_attach_con_"

/**
 * Per-computer entries matched by computer name; they persist across polls and are dropped by
 * removeUnusedThreads after repeated rounds without use.
 */
var gConnectionThreads = ArrayList<ConnectionThread>()
/**
 * Holds the local client's state, read directly for "Localhost" instead of through
 * gConnectionThreads.
 */
var gConnectionLocal = ConnectionThread()

class AllExternalConnections {

    // Counts not-ready calls to allReady and goes back to zero only when allReady returns true.
    private var mTimeout = 0
    fun allReady():Boolean{
        // Each call advances the counter twice, so this test sees 0, 2, 4, 6 and first passes on
        // the fourth call in a row; clearing mbConnected then stops the local check below from
        // blocking.
        if (mTimeout++ > 5) {
            if (!gConnectionLocal.mbReady) {
                gConnectionLocal.mbConnected = false
            }
        }
        // This test sees the odd values 1, 3, 5 and so on, and first passes at 51, on the 26th
        // call in a row.
        if (mTimeout++ > 50) {
            if (checkIfAnyThreadsRunning()) {
                closeAllThreads()
                xLog.e("AllExternalConnections:force all threads to close")
            }
        }
        // Work threads named with THREAD_WORK do not start with THREAD_NAME_HEADER, so they never
        // hold this up; attach threads use the header and do.
        if (checkIfAnyThreadsRunning()) return false
        if (gConnectionLocal.mbConnected && !gConnectionLocal.mbReady) return false
        mTimeout = 0
        return true
    }

    fun requestNewDataExtern(command:Int,id:String = ""){
        try {
            // Every entry is first marked unused; connect re-marks each computer it starts, so
            // anything left unmarked is aged in removeUnusedThreads.
            deselectThreads()
            val computerList = theApp.mComputers.mComputerArray
            for (i in computerList.indices) {
                val computerItem = computerList[i]
                if (computerItem.selected == "true") {
                    // The local client is not polled here; its state lives in gConnectionLocal.
                    if (computerItem.computer != "Localhost") {
                        // An empty or non-numeric port falls back to 31416.
                        val port = try {
                            computerItem.port.toInt()
                        } catch (_:Exception){
                            31416
                        }
                        // Messages: only the computer selected in the messages view
                        if (command != TAB_STATE_MESSAGES) {
                            connect(command, computerItem.computer, computerItem.ip, port,computerItem.password,id)
                        } else {
                            if (computerItem.computer == gMessageSelectedComputer) {
                                connect(command, computerItem.computer, computerItem.ip, port,computerItem.password,id)
                            }
                        }
                    }
                }
            }
            removeUnusedThreads(command)
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:requestNewDataExtern:" + e)
        }
    }

    private fun deselectThreads(){
        try {
            for (i in gConnectionThreads.indices){
                gConnectionThreads[i].mbInUse = false
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:deselectThreads:" + e)
        }
    }

    private fun removeUnusedThreads(command:Int){
        // TAB_STATE_MESSAGES reaches only one computer, so the others were never re-marked. Aging
        // them here would remove live entries.
        if (command == TAB_STATE_MESSAGES) return
        try {
            // Walking backwards keeps removal from shifting entries that are still to be visited.
            for (i in gConnectionThreads.indices.reversed()){
                if (!gConnectionThreads[i].mbInUse){
                    // repeat is the count before the increment, so an entry is removed on its
                    // fifth unused pass in a row (0, 1, 2, 3, then 4 > 3).
                    val repeat = gConnectionThreads[i].mNotInUse++
                    if (repeat > 3){
                        gConnectionThreads.remove(gConnectionThreads[i])
                    }
                }
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:removeUnusedThreads:" + e)
        }
    }

    private fun connect(command:Int,computer:String,ip:String,port:Int,password:String,id:String) {
        val threadName = "$THREAD_NAME_HEADER$ip-$port"
        // A skipped computer is not re-marked in use, so this round counts against its entry in
        // removeUnusedThreads.
        if (checkIfThreadRunning(threadName)) {
            return
        }
        try {
            // Entries are matched by computer name while the thread name uses ip and port, so a
            // computer whose ip changes keeps its entry.
            var connectionThread = getConnectionThread(computer)
            if (connectionThread == null) {
                connectionThread = ConnectionThread()
                gConnectionThreads.add(connectionThread)
            }
            connectionThread.mbInUse = true
            connectionThread.mNotInUse = 0
            connectionThread.mId = id
            val externalConnection = ExternalConnection()
            val thread = Thread(externalConnection.ConnectionThreadLoop(connectionThread,computer,command,ip,port,password,id))
            thread.name = threadName
            thread.start()
            // computer is set only after start, so a newly created entry can be found by
            // getConnectionThread only from this point.
            connectionThread.computer = computer
            connectionThread.mIp = ip
            connectionThread.thread = thread
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:connect:" + e)
        }
    }

    private fun checkIfAnyThreadsRunning():Boolean{
        try {
            // Thread.getAllStackTraces lists every live thread in the JVM, so a prefix match
            // counts any thread with that name, including ones not started by this instance.
            for (thread in Thread.getAllStackTraces().keys) {
                val threadName = thread.name
                if (threadName.startsWith(THREAD_NAME_HEADER)) {
                    return true
                }
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:checkIfAnyThreadsRunning:" + e)
        }
        return false
    }

    private fun closeAllThreads(){
        try {
            for (thread in Thread.getAllStackTraces().keys) {
                val threadName = thread.name
                if (threadName.startsWith(THREAD_NAME_HEADER)) {
                    // interrupt only asks the thread to stop; allReady keeps returning false until
                    // the thread actually ends.
                    thread.interrupt()
                }
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:closeAllThreads:" + e)
        }
    }

    private fun checkIfThreadRunning(threadName:String):Boolean{
        try {
            for (thread in Thread.getAllStackTraces().keys) {
                val threadCheckName = thread.name
                if (threadCheckName == threadName) {
                    return true                                 //already running
                }
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:checkIfAnyThreadsRunning:" + e)
        }
        return false
    }

    fun state(computer:String,project:String):String{
        try {
            for (i in gConnectionThreads.indices){
                if(gConnectionThreads[i].computer == computer){
                    // Only the first entry with this computer name is read; a null mState or
                    // mProjects makes !! throw, and the catch turns that into an empty result.
                    var ret = gConnectionThreads[i].mState?.getProjectUrl(project)!!
                    if (ret.isEmpty()) ret = gConnectionThreads[i].mProjects?.getProjectUrl(project)!!
                    return ret
                }
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:state:" + e)
        }
        // Returned when no entry matches or a lookup failed.
        return ""
    }

    fun sendWorkToLocalOrExternal(computer:String, msg:String, id:String){
        if (computer == "Localhost") {
            theApp.sendToBoincForBoincTasks(msg, id)
        } else {
            // Remote work goes through the global gConnections instance, which starts a
            // THREAD_WORK thread per match.
            gConnections.sendWorkToComputers(computer, msg)
        }
    }

    fun getProjectUrlLocalOrExternal(computer:String, project:String):String {
        var projectUrl = ""
        try {
            if (computer == "Localhost") { //"Localhost", no threads in this case
                // A null mState throws here and the catch leaves projectUrl empty.
                projectUrl = gConnectionLocal.mState!!.getProjectUrl(project)
                if (projectUrl.isEmpty()) { //now try to get back an url from the projects
                    projectUrl = gConnectionLocal.mProjects!!.getProjectUrl(project)
                }
            } else {
                projectUrl = state(computer, project)
            }
        } catch (e: Exception){
            xLog.e("AllExternalConnections:getProjectUrlLocalOrExternal:" + e)
        }

        return projectUrl
    }

    /**
     * Starts a one-shot thread with command TAB_WORK_SEND and a fresh ConnectionThread that is
     * not added to gConnectionThreads. Its "bt_work_con_" name keeps it out of allReady and
     * checkIfThreadRunning.
     */
    fun sendWorkToComputers(computer: String, msg: String) {
        val computerList = theApp.mComputers.mComputerArray
        for (i in computerList.indices) {
            val computerItem = computerList[i]
            if (computerItem.selected == "true") {
                if (computerItem.computer == computer) {
                    // Every selected computer with this name gets its own thread; a bad port falls
                    // back to 31416.
                    var port = 31416
                    try {
                        port = computerItem.port.toInt()
                    } catch (_:Exception){}
                    // The name holds only the ip, without the port.
                    val work = THREAD_WORK + computerItem.ip
                    val connectionThread = ConnectionThread()
                    val externalConnection = ExternalConnection()
                    val thread = Thread(externalConnection.ConnectionThreadLoop(connectionThread,msg,TAB_WORK_SEND,computerItem.ip,
                        port,computerItem.password))
                    thread.name = work
                    thread.start()
                }
            }
        }
    }

    fun attachToLocalOrExternal(computer:String,msg:String,idAttach:String){
        try {
            if (computer == "Localhost") {
                // When not connected and no BOINC version is known, endAttach is called, but the
                // message is still sent below.
                if (!gConnectionLocal.mbConnected) {
                    var version = ""
                    if (gConnectionLocal.mState != null) {
                        version = gConnectionLocal.mState!!.boincVersion
                    }
                    if (version.isEmpty()) {
                        theApp.endAttach()
                    }
                }
                theApp.sendToBoincForBoincTasks(msg, idAttach)
            } else {
                val computerList = theApp.mComputers.mComputerArray
                var ip = ""
                var port = 0
                var password = ""
                for (i in computerList.indices) {
                    val computerItem = computerList[i]
                    // The loop does not stop at a match, so the last computer with this name wins,
                    // whether or not it is selected.
                    if (computerItem.computer == computer) {
                        ip = computerItem.ip
                        port = 31416
                        try {
                            port = computerItem.port.toInt()
                        } catch(_:Exception){}
                        password = computerItem.password
                    }
                }
                if (ip == "") return
                val threadName = THREAD_NAME_HEADER + ip + "-" + port
                // An attach needs an entry from an earlier poll; without one the request is
                // dropped silently.
                val connectionThread = getConnectionThread(computer) ?: return
                // mId gets the thread name here, while connect stores the request id in it.
                connectionThread.mId = threadName
                val externalConnection = ExternalConnection()
                val thread = Thread(externalConnection.ConnectionThreadLoop(connectionThread,msg,TAB_STATE_ATTACH,ip,port,password,idAttach))
                // Using the poll name makes allReady wait for the attach and makes connect skip
                // polling this address while it runs.
                thread.name = threadName
                thread.start()
            }
        } catch (e: Exception) {
            xLog.e("AllExternalConnections:attachToLocalOrExternal:" + e)
        }
    }

    private fun getConnectionThread(computer:String):ConnectionThread?{
        var connectionThread: ConnectionThread? = null
        for (i in gConnectionThreads.indices){
            // Returns the first entry with this name, or null when none exists.
            if (gConnectionThreads[i].computer == computer){
                connectionThread = gConnectionThreads[i]
                break
            }
        }
        return connectionThread
    }
}
