/*
 * Shows a form that collects an email address and password for attaching to a project, or sends
 * the user to the project's web page to create an account. showDialog stores the given item and
 * builds the dialog. The create-account checkbox sets mbCreateAccount and hides the credential
 * fields. The confirm button reads that flag: it either passes the typed credentials to attachOk
 * or opens mItem.url through accountUrl. accountUrl needs showDialog to have set mItem first.
 */
package com.talnelix.boinctasks.attach

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp

class AttachProjectDialog {

    /**
     * Set by showDialog and read by accountUrl; calling accountUrl before any showDialog throws
     * because this lateinit property is still uninitialized.
     */
    lateinit var mItem: AttachProjectDialogItem
    /**
     * True while the create-account checkbox is checked; decides whether confirm attaches or opens
     * the web page.
     */
    var mbCreateAccount: Boolean = false

    fun showDialog(context: Context, item: AttachProjectDialogItem,
                   attachOk: (item: AttachProjectDialogItem) -> Int, exitAttachCancel: (Int) -> Int) {
        mItem = item
        // Errors while building or showing the dialog are only logged, and then neither callback
        // is called.
        try {
            val alertOK = AlertDialog.Builder(context)
            var text = context.getString(R.string.dialogAttachTitle)
            alertOK.setTitle(text)
            val factory = LayoutInflater.from(context)
            val dialogView = factory.inflate(R.layout.attach_add_account, null)
            val emailEdit = dialogView.findViewById<EditText>(R.id.dialogAttachProjectEmail)
            val createCheckBox = dialogView.findViewById<CheckBox>(R.id.dialogAttachProjectCreate)
            val passEdit = dialogView.findViewById<EditText>(R.id.dialogAttachProjectPassword)
            val showCheckBox = dialogView.findViewById<CheckBox>(R.id.dialogAttachProjectPasswordShow)
            val errorEdit = dialogView.findViewById<EditText>(R.id.dialogAttachProjectError)

            emailEdit.setText(item.email)
            passEdit.setText(item.password)

            // Checking hides email, password and the show-password box, because confirm then
            // ignores them; unchecking shows them again.
            createCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    mbCreateAccount = true
                    emailEdit.visibility = View.GONE
                    passEdit.visibility = View.GONE
                    showCheckBox.visibility = View.GONE
                } else {
                    mbCreateAccount = false
                    emailEdit.visibility = View.VISIBLE
                    passEdit.visibility = View.VISIBLE
                    showCheckBox.visibility = View.VISIBLE
                }
            }

            // Switches the password field between readable and masked input.
            showCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    passEdit.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    passEdit.inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }

            alertOK.setView(dialogView)
            // Cancel always reports the value 1 to the caller.
            alertOK.setNegativeButton(context.getString(R.string.cancel),  { dialogInterface: DialogInterface, i: Int ->
                exitAttachCancel(1)
            })
            alertOK.setPositiveButton(context.getString(R.string.confirm), { dialogInterface: DialogInterface, i: Int ->
                if (mbCreateAccount) {
                    accountUrl()
                } else {
                    // A new item carries only the typed email and password; its url stays empty
                    // and the item passed in is left untouched.
                    val dialogItem = AttachProjectDialogItem()
                    dialogItem.email = emailEdit.text.toString()
                    dialogItem.password = passEdit.text.toString()
                    attachOk(dialogItem)
                }
            })
            // Opens the account page whatever the checkbox state is.
            alertOK.setNeutralButton(context.getString(R.string.createAccount), { dialogInterface: DialogInterface, i: Int ->
                accountUrl()
            })
            val showIt = alertOK.create()
            showIt.show()
        } catch (e: Exception) {
            xLog.e("AttachProjectDialog:showDialog:" + e)
        }
    }

    /**
     * Uses the url of the item given to the latest showDialog call.
     */
    fun accountUrl() {
        val call = Intent(Intent.ACTION_VIEW)
        call.data = Uri.parse(mItem.url)
        theApp.startActivity(call)
    }
}
