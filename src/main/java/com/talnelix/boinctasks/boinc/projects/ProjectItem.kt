/*
 * Holds one project's fields as parse reads them; every string field is lateinit, so reading one
 * the reply never set throws.
 */
package com.talnelix.boinctasks.boinc.projects

class ProjectItem {
    lateinit var projectName:String
    lateinit var teamName:String
    lateinit var userTotalCredit:String
    lateinit var userAvgCredit:String
    lateinit var hostTotalCredit:String
    lateinit var hostAvgCredit:String
    lateinit var cpuBackoffTime:String
    lateinit var gpuBackoffTime:String
    lateinit var projectUrl:String
    var suspended = false
    var noNewWork = false
}
