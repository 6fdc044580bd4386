/*
 * Shows a dialog that asks for a port number. When OK is pressed, it passes a new ComputerScanItem
 * holding that port to the exitAdd callback, and Cancel only closes the dialog. Errors while
 * building or showing the dialog are logged.
 */
package com.talnelix.boinctasks.boinc.computers

import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.helper.xLog
import kotlin.reflect.KFunction1

class ComputersDialogScan {

    fun showDialog(context: Context, exitAdd: KFunction1<ComputerScanItem, ComputerScanItem?>, title: String) {
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)

            // Inflated without a parent, so the view is attached only through setView.
            val inflatedView = LayoutInflater.from(context).inflate(R.layout.scan_computer, null)
            builder.setView(inflatedView)

            builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }

            // This handler runs after showDialog has returned, so the surrounding try does not
            // cover it. The item the callback returns is not used.
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                val computerScanItem = ComputerScanItem().also {
                    // An empty or invalid port falls back to 0.
                    val port = inflatedView.findViewById<EditText>(R.id.dialogScanComputerPort).text.toString().toIntOrNull() ?: 0
                    it.port = port
                }
                exitAdd(computerScanItem)
            }

            val dialog = builder.create()
            dialog.show()
        } catch (e: Exception) {
            xLog.e("ComputersScan:showDialog:${e}")
        }
    }
}
