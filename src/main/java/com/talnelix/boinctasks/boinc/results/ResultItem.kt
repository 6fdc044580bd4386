/*
 * One result's fields as text from the results XML, set by parse at matching end tags.
 */
package com.talnelix.boinctasks.boinc.results

class ResultItem {
    lateinit var name: String
    lateinit var wuName: String
    lateinit var projectUrl: String
    lateinit var reportDeadline: String
    lateinit var receivedTime: String
    lateinit var estimatedTimeRemaining: String
    lateinit var versionNum: String
    lateinit var platform: String
    /**
     * Set to 1 when suspended_via_gui appears; together with priority it forms the first two
     * characters of the status code.
     */
    var suspended:Int = 0
    lateinit var finalCpuTime: String
    lateinit var state: String
    lateinit var finalElapsedTime: String
    lateinit var exitStatus: String
    var projectSuspended = false
    var priority:Int = 0
}
