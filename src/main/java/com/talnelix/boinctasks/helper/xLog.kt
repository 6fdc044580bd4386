/*
 * Logs each message to logcat under one tag and keeps the last ten timestamped lines in memory for
 * readDebugLog. When enabled, it also appends them to a file. start must run before v or e,
 * because writeFile touches the lateinit deque. The file lives in gLoggingFile, so a later start
 * keeps an existing file rather than opening a new one.
 */
package com.talnelix.boinctasks.helper

import android.content.Context
import android.util.Log
import java.io.File

object xLog {

    private lateinit var mDeque: ArrayDeque<String>
    private var mTag = "BT"
    private var mbDebugLog = true

    fun start(context: Context,bEnable: Boolean) {
        // Each start replaces the deque, dropping the lines kept so far.
        mDeque = ArrayDeque<String>()
        if (!bEnable) {
            Log.v(mTag,"Debug disabled, not logging to file")
            return
        }
        var fileName = "?"
        try {
            if (gLoggingFile == null) {
                val date = getDateFile()
                val time = getTimeFile()
                fileName = "$mTag-$date-$time.log"
                // A null external directory throws here, and the catch leaves file logging off.
                val path =
                    context.getExternalFilesDir("logging")!!.absolutePath
                gLoggingFile = File(path, fileName)
                if (!gLoggingFile!!.createNewFile()) {
                    Log.e(
                        mTag,
                        "Failed to create logging file:$fileName"
                    )
                    gLoggingFile = null
                } else Log.v(mTag, "Start logging to file:$fileName")
            }
        } catch (e: Exception) {
            Log.e(mTag, "Failed:" + fileName + ":" + e)
            gLoggingFile = null
        }
    }

    fun v(msg: String) {
        val messageWithTime = msg
        Log.v(mTag, messageWithTime)
        writeFile(messageWithTime)
    }

    fun e(msg: String) {
        val messageWithTime =  msg
        Log.e(mTag, messageWithTime)
        writeFile("ERROR:$messageWithTime")
    }

    /**
     * Synchronized together with readDebugLog, so deque updates and file appends from several
     * threads do not interleave or clash with a read.
     */
    @Synchronized
    private fun writeFile(message: String) {
        // The timestamp is added only here, so logcat lines lack it while the deque and the file
        // carry it.
        val messageWithTime = getTime() + ":" + message + "\n"
        if (mbDebugLog) {
            // Keep only the most recent lines in memory
            mDeque.add(messageWithTime)
            if (mDeque.size > 10) {
                mDeque.removeFirst()
            }
        }
        if (gLoggingFile == null) return
        try {
            gLoggingFile!!.appendText(messageWithTime)
        } catch (e: Exception) {
            Log.e(mTag,"Failed to write logging file:$e")
        }
    }

    @Synchronized
    fun readDebugLog() : String {
        val sb = StringBuilder()
        for (s in mDeque) sb.append(s)
        return sb.toString()
    }
}
