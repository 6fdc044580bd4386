/*
 * A mutable holder for one port number, starting at 0.
 */
package com.talnelix.boinctasks.boinc.computers

/**
 * The port that the scan dialog asks for; 0 when none was entered.
 */
class ComputerScanItem {
    var port = 0
}
