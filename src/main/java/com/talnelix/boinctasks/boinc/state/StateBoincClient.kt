/*
 * Holds the client version parts, which stay empty until parsed and are joined by boincVersion.
 */
package com.talnelix.boinctasks.boinc.state

class StateBoincClient {
    var clientMajorVersion : String = ""
    var clientMinorVersion : String = ""
    var clientRelease : String = ""
}
