/*
 * Holds one parsed message; parse sets all four lateinit fields on creation.
 */
package com.talnelix.boinctasks.boinc.messages

class MessageItem() {
    lateinit var computer: String
    lateinit var message: String
    var nr = 0
    var priority = 0
    lateinit var project: String
    lateinit var time: String
}
