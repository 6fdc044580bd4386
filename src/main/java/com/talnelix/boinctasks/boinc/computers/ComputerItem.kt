/*
 * Holds one computer's fields as strings, each starting out empty.
 */
package com.talnelix.boinctasks.boinc.computers

class ComputerItem {
    var selected = ""
    var computer = ""
    var computerOld = ""
    var ip = ""
    var port = ""
    var password = ""
    var boinc = ""
    var status = ""
}
