/*
 * Plain holder for account credentials and a project url used by the attach dialog.
 */
package com.talnelix.boinctasks.attach

class AttachProjectDialogItem {
    var email = ""
    var password = ""
    var url = ""
}
