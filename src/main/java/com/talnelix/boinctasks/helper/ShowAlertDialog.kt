/*
 * Shows an AppCompat dialog with optional OK and Cancel buttons and returns it. If building or
 * showing throws, it logs the error and returns null.
 */
package com.talnelix.boinctasks.helper

import android.content.Context
import androidx.appcompat.app.AlertDialog

object ShowAlertDialog {

    fun showDialog(context: Context,
                   exitAdd: ((Int) -> Int),
                   title: String,
                   message: String,
                   bShowOk: Boolean = true,
                   bShowCancel: Boolean = false):AlertDialog? {
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            if (bShowOk) {
                // OK passes 1 to exitAdd and ignores the result; the button press also closes the
                // dialog.
                builder.setPositiveButton(android.R.string.ok) { _, _ ->
                    exitAdd(1)
                }
            }
            if (bShowCancel) {
                // Cancel only dismisses the dialog; exitAdd is not called.
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
            return dialog
        } catch (e: Exception) {
            xLog.e( "ShowAlertDialog:showDialog:$e")
        }
        return null
    }
}
