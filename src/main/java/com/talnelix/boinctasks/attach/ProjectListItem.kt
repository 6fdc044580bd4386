/*
 * Holds a project's name, url and per-platform availability flags.
 */
package com.talnelix.boinctasks.attach

class ProjectListItem {

    var name = ""
    var url = ""
    var bAndroid = false
    var bLinux = false
    var bApple = false
    var bWindows = false
}
