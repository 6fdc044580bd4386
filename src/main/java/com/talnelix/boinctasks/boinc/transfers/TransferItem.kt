/*
 * Holds one file transfer's values as raw XML text; each field stays empty until its tag is
 * parsed.
 */
package com.talnelix.boinctasks.boinc.transfers

class TransferItem {
    var projectUrl = ""
    var projectName = ""
    var name = ""
    var nbytes  = ""
    var status  = ""
    var retries  = ""
    var nextRequestTime  = ""
    var timeSoFar  = ""
    var firstRequestTime  = ""
    var bytesXferred  = ""
    var xferSpeed  = ""
    var xferActive  = ""
    var projectBackoff  = ""
    var isUpload  = ""
}
