/*
 * Mutable holder for an account reply: error flag, code, text and authenticator.
 */
package com.talnelix.boinctasks.attach

class AccountResult {
    var bError = false
    var error = 9999
    var txt = "Unknown"
    var authenticator = ""
}
