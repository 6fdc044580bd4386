package com.talnelix.boinctasks.helper

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.talnelix.boinctasks.R

class About {
    fun showAbout(context: Context) {
        try {
            // Paragraph breaks come from the p tags, because HTML parsing treats \n as ordinary
            // whitespace.
            val text = "<p>Copyright © 2020-" + getDateYear() + " <a href=\"https://maker.example/\">ExampleDev</a>\n" +
                    "Version: 1.4 (4)</p>\n"+
                    "<p>Want to run BOINC on this device?\n" +
                    "Download and install the BOINC client from our website: <a href=\"https://maker.example/android/\">BOINC for BoincTasks</a>\n"
            showDialog(context, "About", text)
        } catch (ee: Exception) {
            xLog.e( "About:showAbout:$ee")
        }
    }

    private fun showDialog(ctx: Context, title: String?, messageText: String) {
        try {
            val alertDialog = android.app.AlertDialog.Builder(ctx)
            alertDialog.setMessage(toSpanned(messageText))
            alertDialog.setTitle(title)
            alertDialog.setIcon(R.drawable.logo)
            // Back presses and taps outside are ignored, so only OK closes the dialog.
            alertDialog.setCancelable(false)
            alertDialog.setPositiveButton(android.R.string.ok, null)
            val myalert = alertDialog.create()
            // The message view is looked up only after show(), which creates the dialog's views.
            myalert.show()
            // Make the links in the message clickable
            val messageView = myalert.findViewById<TextView>(android.R.id.message)
            messageView.movementMethod = LinkMovementMethod.getInstance()
        } catch (ee: Exception) {
            xLog.e( "About:showDialog:$ee")
        }
    }

    private fun toSpanned(html: String?): Spanned? {
        try {
            // Legacy mode on API 24 and up parses the same way as the deprecated call below.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(html)
            }
        } catch (ee: Exception) {
            xLog.e( "About:toSpanned:$ee")
        }
        return null
    }
}
