/*
 * Holds one result's active-task figures as raw text from the results XML; parse sets each field
 * only when its tag appears.
 */
package com.talnelix.boinctasks.boinc.results

class ActiveResultItem {
    lateinit var activeTaskState:String
    lateinit var appVersionNum:String
    lateinit var slot:String
    lateinit var pid: String
    lateinit var currentCpuTime: String
    lateinit var checkpointCpuTime: String
    lateinit var fractionDone: String
    lateinit var elapsedTime: String
    lateinit var swapSize: String
    lateinit var workingSetSizeSmoothed: String
    lateinit var workingSetSize: String
    lateinit var progressRate: String
    lateinit var schedulerState: String
    lateinit var bytesSent: String
    lateinit var bytesReceived: String
    /**
     * Set only when the result contained an active_task element; processResults reads the other
     * fields only when this is true.
     */
    var valid = false
}
