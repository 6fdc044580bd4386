/*
 * One merged table row for tasks sharing computer, application and status, holding a count and
 * combined values.
 */
package com.talnelix.boinctasks.boinc.results

class FilterResultItem {
    lateinit var name: String
    var nr:Int = 0
    lateinit var status:String
    lateinit var application:String
    lateinit var project:String
    lateinit var elapsed:String
    lateinit var fraction: String
    lateinit var deadline: String
    lateinit var computer: String
    var timeLeftI: Int = 0
}
