/*
 * Holds the name and display name of one app, filled in by BoincState.parse.
 */
package com.talnelix.boinctasks.boinc.state

class StateAppItem {
    lateinit var name : String
    lateinit var userFriendlyName : String
}
