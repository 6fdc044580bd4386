/*
 * Shows a dialog for entering or editing a host's name, IP, port and password, and passes the
 * result as a new ComputerItem to a callback. With an existing item the fields are prefilled and
 * the item's current name is remembered as computerOld, so the callback can find the row after a
 * rename. With null the fields start empty. Cancel closes the dialog without calling back.
 */
package com.talnelix.boinctasks.boinc.computers

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.helper.xLog

class  ComputersDialogAdd (item: ComputerItem?){
    private var mItem: ComputerItem? = null

    init{
        mItem = item
    }

    /**
     * Any exception while building or showing the dialog is only logged.
     */
    fun showDialog(context: Context, exitAdd: (ComputerItem) -> ComputerItem?, title:String) {
        try{
            val alertDialog = AlertDialog.Builder(context)
            // Setting Dialog Title
            alertDialog.setTitle(title)
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val view: View = inflater.inflate(R.layout.add_computer, null)

            val editTextComputer = view.findViewById<EditText>(R.id.dialogAddComputerComputer)
            val editTextIp = view.findViewById<EditText>(R.id.dialogAddComputerIp)
            val editTextPort = view.findViewById<EditText>(R.id.dialogAddComputerPort)
            val editTextPass = view.findViewById<EditText>(R.id.dialogAddComputerPassword)
            mItem?.apply {
                // Recorded before the user can edit anything, so computerOld holds the row's name
                // as stored in the list.
                mItem?.computerOld = computer
                editTextComputer.setText(computer)
                editTextIp.setText(ip)
                editTextPort.setText(port)
                editTextPass.setText(password)
            }
            val checkBoxPass = view.findViewById<CheckBox>(R.id.dialogAddComputerPasswordCheck)
            // The checkbox switches the password field between visible and masked text.
            checkBoxPass.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) editTextPass.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                else editTextPass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }

            alertDialog.setView(view)
            // On pressing cancel button
            alertDialog.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            // On pressing OK button
            alertDialog.setPositiveButton(android.R.string.ok) { _, _ ->
                val computer = editTextComputer.text.toString()
                val ip = editTextIp.text.toString()
                val port = editTextPort.text.toString()
                val password = editTextPass.text.toString()
                // OK always builds a fresh item marked as selected, and the callback's return
                // value is ignored.
                val computerItem = ComputerItem()
                computerItem.selected = "true"
                computerItem.computer = computer
                computerItem.ip = ip
                computerItem.port = port
                computerItem.password = password
                // For an edit, the remembered name is carried over. For an add, computerOld is not
                // set here.
                mItem?.apply {
                    computerItem.computerOld = computerOld
                }
                exitAdd(computerItem)
            }
            val dialog = alertDialog.create()
            dialog.show()
        } catch (e: Exception) { xLog.e("ComputersAdd:showDialog:" + e)}
    }
}
