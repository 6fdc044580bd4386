/*
 * Holds one project's name and master URL, which BoincState looks up in both directions.
 */
package com.talnelix.boinctasks.boinc.state

class StateProjectItem {
    lateinit var projectName : String
    lateinit var masterUrl : String
}
