/*
 * Collects messages from the one computer picked in the menu and forwards them to the message
 * table and header. first() must run before add(), which skips null input and any computer other
 * than gMessageSelectedComputer. finish() then passes the collected rows on. The menu helpers
 * build a Localhost entry plus one entry per connection thread, each with a generated view id, and
 * map a clicked id back to its computer name.
 */
package com.talnelix.boinctasks.boinc.messages

import androidx.core.view.ViewCompat
import com.talnelix.boinctasks.theApp
import com.talnelix.boinctasks.connection.gConnectionThreads

var gMessagesCombined :MessagesCombined = MessagesCombined()
var gMessageSelectedComputer: String = "Localhost"

class MessagesCombined {
    private lateinit var mMessageItemsCombined: MessagesTableItems
    private var mMenuIdList = ArrayList<MenuMessageSelectComputers>()

    fun first() {
        mMessageItemsCombined = MessagesTableItems()
    }

    fun add(items: MessagesTableItems?, computer: String) {
        if (items == null) return
        if (computer != gMessageSelectedComputer) return
        for(message in items.mItemList) {
            // This throws if first() has not run, because the lateinit field is still unset and
            // nothing here catches it.
            mMessageItemsCombined.add(message)
        }
    }

    fun finish(state:Int) {
        theApp.mMessageTable?.addAll(mMessageItemsCombined)
        theApp.mHeaderTable?.setHeader(state)

    }

    fun menuGetList(): ArrayList<MenuMessageSelectComputers> {
        // The returned list is this same field, so a later call clears and rebuilds the list a
        // caller may still hold.
        mMenuIdList.clear()
        val menuMessageSelectComputers = MenuMessageSelectComputers()
        menuMessageSelectComputers.id = ViewCompat.generateViewId()
        menuMessageSelectComputers.computer = "Localhost"
        mMenuIdList.add(menuMessageSelectComputers)
        gConnectionThreads.forEach {
            val menuMessageSelectComputers = MenuMessageSelectComputers()
            menuMessageSelectComputers.computer = it.computer
            menuMessageSelectComputers.id = ViewCompat.generateViewId()
            mMenuIdList.add(menuMessageSelectComputers)
        }
        return mMenuIdList
    }

    fun menuMatch(id:Int): String {
        mMenuIdList.forEach {
            if(it.id == id) return it.computer
        }
        // An empty string means no entry matched the given id.
        return ""
    }
}
