/*
 * Keeps the in-memory list of BOINC hosts, loads it from and saves it to shared preferences as
 * JSON, and turns it into display rows for the computers table. getComputerListFromShared fills
 * the list and makes sure a Localhost entry exists. add, edit, select, delete and addScan change
 * the list from dialogs, highlighted rows or a finished network scan, and each one saves the list
 * after a change. Loading, adding, editing and merging a scan all end by renaming duplicate names
 * and re-sorting the list by name. processComputers reads the state of the local connection and of
 * the connection threads to build one status row per host, then sorts the rows on the column the
 * user chose.
 */
package com.talnelix.boinctasks.boinc.computers

import android.content.SharedPreferences
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.connection.gComputerScanArray
import com.talnelix.boinctasks.connection.gComputerScanBusy
import com.talnelix.boinctasks.connection.gComputerScanReady
import com.talnelix.boinctasks.connection.gComputerScanStatus
import com.talnelix.boinctasks.connection.gConnectionLocal
import com.talnelix.boinctasks.connection.gConnectionThreads
import com.talnelix.boinctasks.gSharedPreferences
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.orderAndSize.COMPUTER_COLUMN_SIZE
import com.talnelix.boinctasks.theApp
import com.google.gson.GsonBuilder

class Computers {
    /**
     * The backing list of hosts. Load, add, edit and scan merges leave it sorted by name, and
     * select and delete only toggle or remove entries, so the name order holds after every public
     * call.
     */
    val mComputerArray: ArrayList<ComputerItem> = ArrayList()

    /**
     * The display slot of each logical column, copied from gOrder in processComputers so that each
     * row is filled in the user's column order.
     */
    private var mOrderCheck = 0
    private var mOrderComputer = 0
    private var mOrderIp = 0
    private var mOrderPort = 0
    private var mOrderBoinc = 0
    private var mOrderStatus = 0

    /**
     * Appends the stored entries without clearing the list first. An empty or missing preference
     * gives a list that holds only the added Localhost entry.
     */
    fun getComputerListFromShared(){
        try {
            val sharedPreferences = gSharedPreferences!!
            var json = sharedPreferences.getString(theApp.getString(R.string.shared_preferences_computer_array),"")
            var existLocalhost = false
            if(json != null && json.length > 0) {
                var gson = GsonBuilder().create()
                var array: Array<ComputerItem> = gson.fromJson(json, Array<ComputerItem>::class.java)
                for(item in array) {
                    mComputerArray.add(item)
                }
            }
            // Localhost is matched by its exact name. If no entry has that name, one is added
            // already selected, and it is only written to storage at the next save.
            for (item in mComputerArray){
                if (item.computer == "Localhost") {
                    existLocalhost = true
                }
            }
            if (!existLocalhost){
                val item = ComputerItem()
                item.selected = "true"
                item.computer = "Localhost"
                mComputerArray.add(item)
            }
            // Duplicate names are made unique before the name sort, so lookups by name, as in
            // editReady, reach a single entry.
            checkIfListValid()
            sortList()
        } catch (e: Exception){ xLog.e("Computers:getListFromShared:" + e)}
    }

    /**
     * Writes the whole list as one JSON array under the key that getComputerListFromShared reads.
     * apply() stores it asynchronously, and any exception, including a null gSharedPreferences, is
     * only logged.
     */
    private fun putComputerListToShared(){
        try {
            val sharedPreferences: SharedPreferences = gSharedPreferences!!
            val gson = GsonBuilder().create()
            val json: String = gson.toJson(mComputerArray)
            sharedPreferences.edit().putString(theApp.getString(R.string.shared_preferences_computer_array), json).apply()
        } catch (e: Exception){ xLog.e("Computers:putListToShared:" + e)}
    }

    /**
     * Builds one row per host, each an array of COMPUTER_COLUMN_SIZE strings. If an exception
     * occurs, the loop stops and the rows built so far are still sorted and returned.
     */
    fun processComputers(): ComputersTableItems {
        val computerTable = ComputersTableItems()
        try{
            // order[k] gives the slot for logical column k. For example, with order [1,0,2,3,4,5]
            // the host name goes into slot 0 and the checkbox value into slot 1.
            val columnOrder = gOrder!!.mOrderComputers.order
            mOrderCheck = columnOrder[0]
            mOrderComputer = columnOrder[1]
            mOrderIp = columnOrder[2]
            mOrderPort = columnOrder[3]
            mOrderBoinc = columnOrder[4]
            mOrderStatus = columnOrder[5]
            //STATUS
            for (item in mComputerArray) {
                val computer = item.computer
                var status: String
                var boinc: String? = ""
                // Localhost status comes only from gConnectionLocal. An unselected Localhost shows
                // an empty status, and its BOINC version is filled in whenever the local state
                // exists.
                if(item.computer == "Localhost") {
                    var selected = item.selected =="true"
                    if(selected) {
                        if (gConnectionLocal.mbConnected) {
                            status = "Connected"
                        }
                        else {
                            status = "Not connected"
                        }
                    }
                    else {
                        status = ""
                    }
                    gConnectionLocal.mState?.let { boinc = it.boincVersion }
                }
                else {
                    // This lowercase text stays only when no connection thread has this host's
                    // name. A matching thread replaces it with text based on its selection,
                    // connection and authorization state, and if several threads match, the last
                    // one wins.
                    status = "not selected"
                    val selected = item.selected == "true"
                    for (thread  in gConnectionThreads) {
                        if(thread.computer == computer) {
                            if(selected) {
                                if (thread.mbConnected) {
                                    if(thread.mbAuthorized) {
                                        status = "Connected"
                                    }
                                    else {
                                        status = "not authorized"
                                    }
                                }
                                else {
                                    status = "Not connected"
                                }
                            }
                            else {
                                status = "Not selected"
                            }
                            thread.mState?.let { boinc = it.boincVersion }
                        }
                    }
                }
                // Every slot starts as "10" so that slots not mapped to any column are non-null
                // and requireNoNulls does not throw. The mapped slots are then overwritten.
                val array = arrayOfNulls<String>(COMPUTER_COLUMN_SIZE)
                for(o in 0 until COMPUTER_COLUMN_SIZE) {
                    array[o] = "10"
                }
                array[mOrderCheck] = item.selected
                array[mOrderComputer] = item.computer
                array[mOrderIp] = item.ip
                array[mOrderPort] = item.port
                array[mOrderBoinc] = boinc
                array[mOrderStatus] = status
                computerTable.add(array.requireNoNulls())
            }
        } catch (e: Exception){ xLog.e("Computers:processComputers:" + e)}
        sort(computerTable)
        return computerTable
    }

    /**
     * Bubble sort of the rows on slot gTableSorting.mComputers. Order types 1 and 2 compare
     * strings, and any other type leaves the rows as they are. Direction true sorts
     * descending, false ascending.
     */
    private fun sort(computersTableItems: ComputersTableItems) {
        val array = computersTableItems.mItemList
        var records = array.size
        var again = true
        var temp: Array<String>
        try {
            val gOrder = gOrder!!
            val columnOrder = gOrder.mOrderComputers.mOrderArrayComputers
            // Passes repeat until one makes no swap. Equal values never swap, so ties keep their
            // order. For example, with direction false the rows "b" then "a" swap because "b" >
            // "a".
            while (again) {
                again = false
                for (i in 0 until records - 1) {
                    val records = array[i]
                    val records2 = array[i + 1]
                    // The same sort slot index selects the order type and indexes into each row,
                    // so rows are compared on the slot the user chose.
                    val order = columnOrder[gTableSorting.mComputers].order
                    val o = gTableSorting.mComputers
                    var swap = false
                    if (gTableSorting.mComputerDirection) {
                        when (order) {
                            1, 2 //Alphanumeric
                            -> swap = records[o] < records2[o]
                        }
                    } else { //REVERSE
                        when (order) {
                            1, 2 //Alphanumeric
                            -> swap = records[o] > records2[o]
                        }
                    }
                    if (swap) {
                        temp = array[i + 1]
                        array[i + 1] = array[i]
                        array[i] = temp
                        again = true
                    }
                }
            }
        }
        catch (e:Exception) {xLog.e("Computers:sort:" + e)}
    }

    /**
     * Merges a finished network scan into the list and returns an empty string. While the scan is
     * still running, it returns gComputerScanStatus instead and changes nothing. Scanned hosts are
     * matched by IP only, new ones are named after their IP, and the list is saved once if any
     * were added.
     */
    fun addScan():String {
        if (!gComputerScanBusy) {
            if (gComputerScanReady) { //we have a result!
                var added = false
                for(itemScan in gComputerScanArray) {
                    val itemScanIp = itemScan.ip
                    var existInList = false
                    for (item in mComputerArray){
                        if (item.ip == itemScanIp) {
                            existInList = true
                        }
                    }
                    if (!existInList) {
                        val newItem = ComputerItem()
                        newItem.ip = itemScan.ip
                        newItem.computer = itemScan.ip
                        newItem.port = itemScan.port.toString()
                        mComputerArray.add(newItem)
                        added = true
                    }
                }
                if (added) putComputerListToShared()
                // Clearing the ready flag stops the same result from being merged again on a later
                // call.
                gComputerScanReady = false
            }
            // Renaming and sorting run on every call made while no scan is busy, even when there
            // was no result to merge.
            checkIfListValid()
            sortList()
        }
        else { //Scan still busy
            return gComputerScanStatus
        }
        return ""
    }

    /**
     * Opens one edit dialog for each highlighted row, matched in gComputerSelected by host name.
     * Each dialog reports back through editReady when OK is pressed.
     */
    fun edit() {
        for (item in mComputerArray) {
            val select = gComputerSelected.isSelected("", "", item.computer)
            if (select) {
                val computerAdd = ComputersDialogAdd(item)
                val text = theApp.getString(R.string.dialogAddComputerEditTitle)
                computerAdd.showDialog(theApp, ::editReady, text)
            }
        }
    }

    /**
     * Finds the row by computerOld, the name the row had when its dialog opened, so a rename still
     * reaches it. The selected flag is not copied, so editing keeps the row's selection. A null
     * item only re-validates and re-sorts, and the method always returns null.
     */
    private fun editReady(computerItem: ComputerItem?): ComputerItem? {
        computerItem?.apply {
            try {
                for (item in mComputerArray){
                    if (item.computer == computerItem.computerOld) {
                        item.computer = computerItem.computer
                        item.ip = computerItem.ip
                        item.port = computerItem.port
                        item.password = computerItem.password
                        putComputerListToShared()
                    }
                }
            }
            catch (e: Exception) { xLog.e("Computers:editReady:" + e)} }
        checkIfListValid()
        sortList()
        return null
    }

    /**
     * Opens an empty dialog. On OK, addReady appends the entered host, which the dialog marks as
     * selected, and saves the list.
     */
    fun add() {
        val computerAdd = ComputersDialogAdd(null)
        val text = theApp.getString(R.string.dialogAddComputerTitle)
        computerAdd.showDialog(theApp, ::addReady, text)}

    private fun addReady(computerItem: ComputerItem?): ComputerItem? {
        computerItem?.apply {
            try {
                mComputerArray.add(computerItem)
                putComputerListToShared()
            }
            catch (e: Exception) { xLog.e("Computers:addReady:" + e)}
        }
        checkIfListValid()
        sortList()
        return null
    }

    /**
     * Flips the selected flag of each highlighted row between "true" and empty, and saves if any
     * row was highlighted.
     */
    fun select() {
        var changed = false
        for (item in mComputerArray) {
            val select = gComputerSelected.isSelected("", "", item.computer)
            if (select) {
                changed = true
                if (item.selected == "true") item.selected = ""
                else item.selected = "true"
            }
        }
        if (changed) putComputerListToShared()
    }

    /**
     * Removes at most one highlighted row: the first one that is neither selected nor Localhost.
     * Returns true if a highlighted row met before any removal was skipped because it is selected
     * or is Localhost. Breaking right after the removal keeps the index loop, which is bounded by
     * the original size, from reading past the shortened list.
     */
    fun delete(): Boolean{
        var selectedFound = false//true selected
        var deleted = false
        try {
            val numberOfComputers = mComputerArray.size
            for(i in 0 until numberOfComputers){
                val select = gComputerSelected.isSelected("", "", mComputerArray[i].computer)
                if (select) {
                    if (mComputerArray[i].selected != "true" && mComputerArray[i].computer != "Localhost") {
                        mComputerArray.remove(mComputerArray[i])
                        deleted = true
                        break
                    }
                    else
                        selectedFound = true
                }
            }
            if (deleted) putComputerListToShared()
        }
        catch (e: Exception){ xLog.e("Computers:delete:" + e)}
        return selectedFound
    }

    /**
     * Renames later copies of a name by appending the sum of the two 1-based positions. With [Pc,
     * Pc] the second becomes Pc3, and with three Pc entries the second and third become Pc3 and
     * Pc4. The earlier copy is always the outer item, so the first occurrence keeps its name.
     */
    private fun checkIfListValid() {
        try {
            var index = 0
            for (item in mComputerArray) {
                index ++
                val computerName = item.computer
                var index2 = 0
                for (item2 in mComputerArray) {
                    index2++
                    if (item2.computer == computerName){
                        if (index != index2) {
                            item2.computer = item2.computer + (index + index2)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            xLog.e("Computers:checkIfListValid:" + e)
        }
    }

    /**
     * Bubble sort by name with String.compareTo, which is case-sensitive. For example, "Localhost"
     * sorts before "alpha" because 'L' has a lower code than 'a'.
     */
    private fun sortList() {
        try {
            val number = mComputerArray.size
            var again = true
            while(again){
                again = false
                for (i in 0 until number - 1) {
                    val index = i + 1
                    val computer1 = mComputerArray[i].computer
                    val computer2 = mComputerArray[index].computer
                    if (computer1.compareTo(computer2) > 0) {
                        val item = mComputerArray[i]
                        mComputerArray[i] = mComputerArray[index]
                        mComputerArray[index] = item
                        again = true
                    }
                }
            }
        } catch (e: Exception) { xLog.e("Computers:sortList:" + e)}
    }
}
