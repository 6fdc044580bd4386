/*
 * A plain mutable pair of an IP string and a port, empty and 0 at first.
 */
package com.talnelix.boinctasks.connection

/**
 * A host that answered on the scanned port.
 */
class ComputerNetworkScanItem {
    var ip = ""
    var port = 0
}
