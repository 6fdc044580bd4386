/*
 * Turns the client's file-transfer XML reply into rows of display strings for a transfers table.
 * processTransfers first calls parse, which rebuilds mTransfersArray and sets mbValidTransfers. It
 * then loads the user's column order from gOrder into the mOrder fields and writes each item's
 * values into a nine-slot row at those positions. format edits the finished rows through the same
 * mOrder fields, so it has to run after the order is loaded. boincTransfersString gives the
 * request text for the transfer list.
 */
package com.talnelix.boinctasks.boinc.transfers

import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.NumberConversion
import com.talnelix.boinctasks.helper.getFormattedTimeInterval
import com.talnelix.boinctasks.helper.xLog
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

/**
 * One instance keeps the last parsed list and column positions between calls, and each
 * processTransfers call replaces both.
 */
class BoincTransfers {
    /**
     * Holds the text of the latest TEXT event; each closing tag inside a file_transfer copies it
     * into the field named by that tag.
     */
    private var text = ""
    /**
     * Becomes true only when a file_transfers start tag is seen; parse resets it to false first.
     */
    private var mbValidTransfers = false
    /**
     * The mOrder fields hold the row index (0 to 8) for each column; they are reloaded from gOrder
     * on every processTransfers call and read again by format.
     */
    private var mOrderProject = 0
    private var mOrderFile = 0
    private var mOrderProgress = 0
    private var mOrderFileSize = 0
    private var mOrderElapsed = 0
    private var mOrderSpeed = 0
    private var mOrderStatus = 0
    private var mOrderComputer = 0
    /**
     * Items from the latest parse only; parse swaps in a new list instead of appending.
     */
    private var mTransfersArray: ArrayList<TransferItem> = ArrayList()

    fun valid(): Boolean {
        return mbValidTransfers
    }

    fun getMOrderComputer(): Int {
        return mOrderComputer
    }

    fun setMOrderComputer(mOrderComputer: Int) {
        this.mOrderComputer = mOrderComputer
    }

    /**
     * The computer argument fills the computer column of every row. Any exception is logged, and
     * the rows built before it are still formatted and returned.
     */
    fun processTransfers(projects: String, computer: String): TransfersTableItems {
        val items = TransfersTableItems()
        try {
            parse(projects)

            // The order must have at least eight entries, each from 0 to 8; an index outside the
            // nine-slot row throws, and the remaining items are skipped.
            val order = gOrder!!.mOrderTransfers.order
            mOrderProject = order[0]
            mOrderFile = order[1]
            mOrderProgress = order[2]
            mOrderFileSize = order[3]
            mOrderElapsed = order[4]
            mOrderSpeed = order[5]
            mOrderStatus = order[6]
            mOrderComputer = order[7]
            mTransfersArray.forEach {
                // A missing or non-numeric size counts as 1 byte; for example, 512000 of 1024000
                // bytes gives 50, which is written as "50.000" and then "50.000%" after format.
                val size = (it.nbytes.toFloatOrNull() ?: 1f)
                val progress =  (it.bytesXferred.toFloatOrNull() ?:0f)
                // The result is capped at 100, so 2048 transferred bytes against an empty size (1)
                // gives 204800 and shows 100.
                val sizeProgress = if (progress>0) {
                    val calculated = (progress*100f)/size
                        if (calculated>100f) {
                            100f
                        } else {
                            calculated
                        }
                } else  {
                    0f
                }
                // The client sends whole seconds with a fraction, e.g. "125.000000".
                val timeSoFar = it.timeSoFar.toDoubleOrNull()?.toLong() ?: 0
                getFormattedTimeInterval(timeSoFar)
                // The transfer's time so far. A missing value counts as 0.
                val elapsedSeconds = timeSoFar
                var retries = it.retries.toIntOrNull() ?: 0
                // Converts bytes per second to KB per second, so 51200 gives "50.00", and format
                // appends "KBps".
                val speed = (it.xferSpeed.toFloatOrNull() ?: 0f)/1024
                // A file_xfer value of "1" marks an active transfer; any other value gives a
                // pending status, and is_upload "1" picks the upload wording.
                val status = if (it.xferActive=="1") {
                    if (it.isUpload == "1") "Uploading" else "Downloading"
                } else {
                    val backOff = it.projectBackoff.toLongOrNull() ?: 0
                    if (it.isUpload=="1") "Upload pending " else "Download pending "
                }

                // columns are placed by the user defined order, unused ones keep "10"
                val line = Array(9) { "10" }
                // If two columns share the same index, the later assignment wins that slot.
                line[mOrderProject] = it.projectName
                line[mOrderFile] = it.name
                // String.format uses the default locale, so the decimal separator follows the
                // device setting.
                line[mOrderProgress] = String.format("%.3f", sizeProgress)
                line[mOrderFileSize] = it.nbytes
                // Stored as raw seconds here; format replaces it with a formatted interval later.
                line[mOrderElapsed] = elapsedSeconds.toString()
                line[mOrderSpeed] = String.format("%.2f", speed)
                line[mOrderStatus] = status
                line[mOrderComputer] = computer
                items.add(line)
            }
        } catch (e: Exception) {
            xLog.e("BoincTransfers:processResults:$e")
        }
        // Also runs after a caught exception, on whatever rows were added.
        format(items)
        return items
    }

    private fun sort(items: TransfersTableItems) {
        val mItemList = items.mItemList
        val size = mItemList.size
        try {
            val mOrderArrayTransfers = gOrder!!.mOrderTransfers.mOrderArrayTransfers
            var needIteration = true
            while (needIteration) {
                //needIteration will be true as long as the "nested for" has made a swap, meaning it hasn't finished sorting.
                needIteration = false
                for (i in 0 until size - 1) {
                    val a = mItemList[i]
                    val b = mItemList[i + 1]
                    val order = mOrderArrayTransfers[gTableSorting.mProjects].order
                    var swapNeeded = false
                    if (gTableSorting.mProjectDirection) {
                        when (order) {
                            0 -> if (a[gTableSorting.mProjects] < b[gTableSorting.mProjects]) swapNeeded = true
                            1 -> if (a[gTableSorting.mProjects] < b[gTableSorting.mProjects]) swapNeeded = true
                            2 -> if (a[gTableSorting.mProjects].toFloat() < b[gTableSorting.mProjects].toFloat()) swapNeeded = true
                            3 -> if (a[gTableSorting.mProjects].toLong() < b[gTableSorting.mProjects].toLong()) swapNeeded = true
                            4 -> if (a[gTableSorting.mProjects].toFloat() < b[gTableSorting.mProjects].toFloat()) swapNeeded = true
                            5 -> if (a[gTableSorting.mProjects].toFloat() < b[gTableSorting.mProjects].toFloat()) swapNeeded = true
                            6 -> if (a[gTableSorting.mProjects] < b[gTableSorting.mProjects]) swapNeeded = true
                        }
                    } else {
                        when (order) {
                            0 -> if (a[gTableSorting.mProjects] > b[gTableSorting.mProjects]) swapNeeded = true
                            1 -> if (a[gTableSorting.mProjects] > b[gTableSorting.mProjects]) swapNeeded = true
                            2 -> if (a[gTableSorting.mProjects].toFloat() > b[gTableSorting.mProjects].toFloat()) swapNeeded = true
                            3 -> if (a[gTableSorting.mProjects].toLong() > b[gTableSorting.mProjects].toLong()) swapNeeded = true
                            4 -> if (a[gTableSorting.mProjects].toFloat() > b[gTableSorting.mProjects].toFloat()) swapNeeded = true
                            5 -> if (a[gTableSorting.mProjects].toFloat() > b[gTableSorting.mProjects].toFloat()) swapNeeded = true
                            6 -> if (a[gTableSorting.mProjects] > b[gTableSorting.mProjects]) swapNeeded = true
                        }
                    }
                    if (swapNeeded) {
                        mItemList[i] = b
                        mItemList[i + 1] = a
                        needIteration = true
                    }
                }
            }
        }
        catch (e: Exception) {
            xLog.e("BoincTransfers:sort:$e")
        }
    }

    /**
     * Rewrites rows in place, using the column positions that processTransfers loaded from gOrder.
     */
    private fun format(items: TransfersTableItems) {
        try {
            val conversion = NumberConversion()
            for (eArray in items.mItemList) {
                eArray[mOrderProgress] += "%"
                // nbytes holds a raw byte count, and a non-numeric value becomes 0.0 before the
                // suffix conversion.
                val size = eArray[mOrderFileSize].toDoubleOrNull() ?: 0.0
                eArray[mOrderFileSize] = conversion.withSuffix(size)
                eArray[mOrderSpeed] += "KBps"
                val interval = (eArray[mOrderElapsed].toLongOrNull()) ?: 0
                // An elapsed time of 0 (or an unparsable one) stays as the plain text from the
                // row.
                if (interval>0) {
                    eArray[mOrderElapsed] = getFormattedTimeInterval(interval)
                }
            }
        }
        catch (e: Exception) {
            xLog.e("BoincTransfers:format:$e")
        }
    }

    private fun parse(xmlIn: String) {
        val xml = XmlBoinc().validXml(xmlIn)
        // The list is replaced before parsing, so a parse that fails leaves an empty or partial
        // list.
        mTransfersArray = ArrayList()
        var transferItem = TransferItem()
        try {
            var isThis = false
            mbValidTransfers = false
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()
            xpp.setInput(StringReader(xml))
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagname = xpp.name
                when (eventType) {
                    XmlPullParser.START_TAG ->
                        when (tagname.decapitalize()) {
                            "file_transfers" -> mbValidTransfers = true
                            "file_transfer" -> {
                                isThis = true
                                transferItem = TransferItem()
                            }
                        }
                    XmlPullParser.TEXT -> {
                        text = xpp.text
                    }
                    XmlPullParser.END_TAG -> {
                        // An end tag met before the file_transfers start tag stops parsing, with
                        // mbValidTransfers still false and the list empty.
                        if (!mbValidTransfers) {
                            return
                        }
                        // isThis is true only between the file_transfer start and end tags, so
                        // fields outside an item are ignored.
                        if (isThis) {
                            when (tagname.decapitalize()) {
                                "file_transfer" -> {
                                    isThis = false
                                    // An item is added only when its closing tag is reached; an
                                    // item left unclosed is dropped.
                                    mTransfersArray.add(transferItem)
                                }
                                "name" -> transferItem.name = text
                                "project_name" -> transferItem.projectName = text
                                "nbytes" -> transferItem.nbytes = text
                                "status" -> transferItem.status = text
                                "num_retries" -> transferItem.retries = text
                                "next_request_time" -> transferItem.nextRequestTime = text
                                "time_so_far" -> transferItem.timeSoFar = text
                                "first_request_time" -> transferItem.firstRequestTime = text
                                "xfer_speed" -> transferItem.xferSpeed = text
                                "last_bytes_xferred" -> transferItem.bytesXferred = text
                                "file_xfer" -> transferItem.xferActive = text
                                "project_backoff" -> transferItem.projectBackoff = text
                                "is_upload" -> transferItem.isUpload = text
                                "project_url" -> transferItem.projectUrl = text
                            }
                        }
                    }
                }
                eventType = xpp.next()
            }
        } catch (e: Exception) {
            // Errors are logged at verbose level, and the items completed before the error stay in
            // the list.
            xLog.v("BoincTransfers:parse:$e")
        }

    }

    /**
     * The request text sent to the client to ask for the transfer list.
     */
    val boincTransfersString: String
        get() {
            return "<get_file_transfers/>\n"
        }

}
