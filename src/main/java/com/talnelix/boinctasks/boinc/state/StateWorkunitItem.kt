package com.talnelix.boinctasks.boinc.state

/**
 * appName matches StateAppItem.name. Reading a field never set throws.
 */
class StateWorkunitItem {
    lateinit var name : String
    lateinit var versionNum : String
    lateinit var appName : String // link to user friendly name
}
