/*
 * A plain mutable pair of an int id and a computer name.
 */
package com.talnelix.boinctasks.boinc.messages

/**
 * One entry of the messages tab's computer submenu: its menu item id and the computer it selects.
 */
class MenuMessageSelectComputers {
    var id = 0
    var computer = ""
}
