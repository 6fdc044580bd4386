/*
 * Attaches a BOINC client to a project through a chain of request and reply steps. The project
 * list is fetched from the first selected computer, then parsed, sorted and shown. A click opens a
 * credentials dialog, and the dialog's answer starts an account lookup. Each request goes through
 * gConnections.attachToLocalOrExternal with a signature id, and the public reply handlers here
 * either send the next request or end the flow with theApp.endAttach. Fields carry the computer,
 * project name and URL between steps, so attachProject and attachProjectClick must run before the
 * handlers that use them.
 */
package com.talnelix.boinctasks.attach

import android.content.Intent
import android.net.Uri
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.boinc.computers.gComputerSelected
import com.talnelix.boinctasks.gBcId
import com.talnelix.boinctasks.gConnections
import com.talnelix.boinctasks.helper.ShowAlertDialog
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class AttachProject {

    /**
     * Holds the parsed projects; projectList returns this same list object, so each new parse
     * clears and refills it.
     */
    private val mProjectArray = ArrayList<ProjectListItem>()

    private var mProject = ""
    private var mProjectUrl = ""
    /**
     * Set only by attachProject, and every later request in the chain is sent to this computer.
     */
    var mComputer = ""
    private val mBoincAccount = BoincAccount()
    /**
     * The same item object is shown by every dialog; attachOk replaces it with the item the dialog
     * returns, so the next dialog starts from that item with only its url overwritten.
     */
    private var mDlgItem = AttachProjectDialogItem()

    /**
     * Returns false when no computer is selected or when sending throws; otherwise it sends the
     * project-list request and returns true before any reply arrives.
     */
    fun attachProject(): Boolean {
        try {
            val computer = getSelectedComputers()
            if (computer.size == 0)
                return false
            val cmd = getAllProjectsList()
            // With several computers selected, only the first one in gComputerSelected order is
            // used.
            mComputer = computer[0]
            theApp.mTextStatusView.text = "Attach project on $mComputer"
            gConnections.attachToLocalOrExternal(mComputer, cmd, gBcId.idAppExchangeSignatureGetProjectList)
            return true;
        }
        catch (e: Exception)
        {
            xLog.v("AttachProject:attachProject:"+e)
            return false
        }
    }

    private fun getSelectedComputers() : ArrayList<String> {
        val computeSelectedArray = gComputerSelected.list()
        val computers = ArrayList<String>()
        for (computerSelected in computeSelectedArray)
        {
            computers.add(computerSelected.computer)
        }
        return computers
    }

    /**
     * trimIndent drops the blank first and last lines, so the request is
     * "<get_all_projects_list/>" followed by one newline.
     */
    private fun getAllProjectsList() = """
        <get_all_projects_list/>
        
        """.trimIndent()

    private fun getAttachWithAuthenticator(url : String, project : String, authenticator : String) = """
        <project_attach>
        <project_url>$url</project_url>
        <authenticator>$authenticator</authenticator>
        <project_name>$project</project_name>
        </project_attach>
        
        """.trimIndent()

    private fun getAttachPollString() = """
        <project_attach_poll/
        >
        """.trimIndent()

    fun getDetachString(url : String) = """
        <project_detach>
        <project_url>$url</project_url>
        </project_detach>
        
        """.trimIndent()

    fun attachGotList(data : String) {
        try {
            theApp.spinner(false)
            // The sorted list is appended to the attach table after first() has been called on it
            // with the recycler view.
            val list = projectList(data)
            theApp.mAttachTable!!.first(theApp, theApp.mRvAttach)
            theApp.mAttachTable!!.addAll(list)
        } catch (e:Exception)
        {
            xLog.e("AttachProject:attachGotList:"+e)
        }
    }

    /**
     * Stores the chosen project so that attachLookupPoll can later build the attach request and
     * open the URL.
     */
    fun attachProjectClick(name : String, url : String) {
        mProject = name
        mProjectUrl = url

        mDlgItem.url = url
        AttachProjectDialog().showDialog(theApp, mDlgItem, ::attachOk, ::exitAttachCancel)
    }

    private fun attachOk(item: AttachProjectDialogItem) : Int {
        mDlgItem = item
        // The lookup request is built from the stored project URL, not from the url field of the
        // returned item.
        val lookup = mBoincAccount.getLookupString(mProjectUrl, item.email, item.password)
        theApp.spinner(true)
        gConnections.attachToLocalOrExternal(mComputer, lookup, gBcId.idAppExchangeSignatureAccountLookup)
        return 1
    }

    private fun exitAttachCancel(button : Int): Int {
        theApp.spinner(false)
        theApp.endAttach()
        return 1
    }

    fun attachLookup(reply : String) {
        try {
            // Any reply that contains "success" anywhere starts polling; every other reply ends
            // the attach flow without showing a message.
            if (reply.contains("success"))
            {
                val lookup = mBoincAccount.getLookupPollString()
                gConnections.attachToLocalOrExternal(mComputer, lookup, gBcId.idAppExchangeSignatureAccountLookupPoll)
            }
            else
            {
                theApp.endAttach()
            }
        } catch (e:Exception)
        {
            xLog.e("AttachProject:attachLookup:"+e)
        }
    }

    fun attachLookupPoll(reply : String) {
        try {
            val boincAccount = mBoincAccount.processLookupPoll(reply)
            // The poll repeats until the account state is no longer BOINC_ERROR_IN_PROGRESS, with
            // a 100 ms sleep on the calling thread before each new poll.
            if (boincAccount.error == BOINC_ERROR_IN_PROGRESS)
            {
                val delay = 100L //milliseconds

                Thread.sleep(delay)
                    //Do something after 100ms
                    val lookup = mBoincAccount.getLookupPollString()
                    gConnections.attachToLocalOrExternal(mComputer, lookup, gBcId.idAppExchangeSignatureAccountLookupPoll)
            }
            else
            if (boincAccount.bError)
            {
                // For error code -136 the project URL is first opened with ACTION_VIEW, and the
                // alert and endAttach follow as for any other error.
                if (boincAccount.error == -136) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mProjectUrl))
                    theApp.startActivity(intent)
                }
                val txtTitle = theApp.getString(R.string.attachProjectAccountLookupTitle)
                var txtMessage = theApp.getString(R.string.attachProjectAccountLookupError)
                // The message is the localized error text, then the account text and the code in
                // parentheses, for example "... <txt> (-136)".
                txtMessage += " "+boincAccount.txt+" "+"(${boincAccount.error})"
                ShowAlertDialog.showDialog(theApp, ::dummy, txtTitle, txtMessage);
                theApp.endAttach()
            }
            else
            {
                val authenticator = boincAccount.authenticator
                // A lookup without an error but with an empty authenticator is reported as a
                // failure instead of being attached.
                if (authenticator.isNotEmpty()) {
                    // attach to project
                    val attach = getAttachWithAuthenticator(mProjectUrl, mProject, authenticator)
                    gConnections.attachToLocalOrExternal(mComputer, attach, gBcId.idAppExchangeSignatureAttachProject)
                }
                else
                {
                    val txtTitle = theApp.getString(R.string.attachProjectAccountLookupTitle)
                    var txtMessage = theApp.getString(R.string.attachProjectAccountLookupError)
                    txtMessage += " Failed to get Authenticator"
                    ShowAlertDialog.showDialog(theApp, ::dummy, txtTitle, txtMessage);
                    theApp.endAttach()
                }
            }
        } catch (e:Exception)
        {
            xLog.e("AttachProject:attachLookupPoll:"+e)
        }

    }

    fun attachProjectReply(reply: String) {
        try {
            // On "success" the attach is followed by one poll request, and attachPoll ends the
            // flow whatever that reply holds.
            if (reply.contains("success"))
            {
                val pollString = getAttachPollString()
                gConnections.attachToLocalOrExternal(mComputer, pollString, gBcId.idAppExchangeSignatureAttachPoll)
            }
            else
            {
                val error = parseError(reply)
                val txtTitle = theApp.getString(R.string.attachProjectTitle);
                var txtMessage = theApp.getString(R.string.attachProjectError);
                // The parsed error text is appended directly, with no separator, to the localized
                // message.
                txtMessage += error
                ShowAlertDialog.showDialog(theApp, ::dummy, txtTitle, txtMessage);
                theApp.endAttach()
            }
        } catch (e:Exception)
        {
            xLog.e("AttachProject:attachLookup:"+e)
        }
    }

    fun attachPoll(reply : String) {
        try {
            theApp.endAttach()
        } catch (e:Exception)
        {
            xLog.e("AttachProject:attachPoll:"+e)
        }
    }

    fun detachProject(reply: String) {
        try {
            // A successful detach gives no feedback; only a failing reply shows an alert.
            if (reply.contains("success")) {
            }
            else
            {
                // <error>Project is not attached</error>
                val error = parseError(reply)
                val txtTitle = theApp.getString(R.string.detachProjectTitle)
                var txtMessage = theApp.getString(R.string.detachProjectError)
                txtMessage += error
                ShowAlertDialog.showDialog(theApp, ::dummy, txtTitle, txtMessage)
            }

        } catch (e:Exception)
        {
            xLog.e("detachProject:attachLookup:"+e)
        }
    }

    // Reply layout: <projects><project><name/><url/>...<platforms><name/>...</platforms></project>...</projects>
    private fun projectList(rawData : String) : ArrayList<ProjectListItem> {

        parseProjectList(rawData)
        sort()

        // Returns the member list itself, not a copy.
        return mProjectArray
    }

    /**
     * validXml runs on the reply before parsing. Any exception is logged and stops the parse,
     * which leaves the projects already added in mProjectArray.
     */
    private fun parseProjectList(xmlIn: String) {
        val xmlValidator = XmlBoinc()
        val xml = xmlValidator.validXml(xmlIn)

        mProjectArray.clear()

        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val myParser = factory.newPullParser()
            myParser.setInput(StringReader(xml))
            var eventType = myParser.eventType
            var tag = ""
            // bProjects becomes true at the first <projects> start tag, and bPlatforms marks that
            // the parser is inside <platforms>, where <name> holds platform names and not the
            // project name.
            var bProjects = false
            var bPlatforms = false
            // projectItem exists only after a <project> start tag; an url or name end tag that
            // comes earlier throws, and the catch below logs it.
            lateinit var projectItem : ProjectListItem
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val link = myParser.name;
                when (eventType) {
                    XmlPullParser.START_TAG -> {

                        // decapitalize lowers only the first character, so "Projects" also matches
                        // "projects".
                        val tagStart = link.decapitalize()
                        when (tagStart)
                        {
                            "projects"-> {
                                bProjects = true
                            }
                            "project"-> {
                                projectItem = ProjectListItem()
                            }
                            "platforms"-> {
                                bPlatforms = true
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        // Any end tag seen before a <projects> start ends the parse, so a reply
                        // without that wrapper gives an empty list.
                        if (!bProjects)
                            return
                        // Outside <platforms>, the end tags url and name take the last text seen,
                        // and the project end tag adds the finished item.
                        if (!bPlatforms) {
                            val tagEnd = link.decapitalize()
                            when (tagEnd)
                            {
                                "url" ->{
                                    projectItem.url = tag
                                }
                                "name" ->{
                                    projectItem.name = tag
                                }
                                "project" ->{
                                    mProjectArray.add(projectItem)
                                    bPlatforms = false
                                }
                            }
                        }
                        else
                        {
                            val tagEnd = link.decapitalize()
                            when (tagEnd)
                            {
                                "platforms", "project" -> {
                                    bPlatforms = false
                                }
                                "name" -> {
                                    // Flags are set by substring match on the lowered platform
                                    // name, so more than one flag can be set for a project;
                                    // "windows_x86_64" sets bWindows.
                                    val error = tag
                                    if (error.contains("android"))
                                        projectItem.bAndroid = true
                                    if (error.contains("windows"))
                                        projectItem.bWindows = true
                                    if (error.contains("linux"))
                                        projectItem.bLinux = true
                                    if (error.contains("apple"))
                                        projectItem.bApple = true
                                }
                            }
                        }
                    }

                    // Holds the most recent text event with its first letter lowered, which an end
                    // tag then takes as its value; for example "Rosetta" is stored as "rosetta".
                    XmlPullParser.TEXT -> tag = myParser.text.decapitalize()
                }
                eventType = myParser.next()
            }
        }
        catch (e:Exception)
        {
            xLog.v("AttachProject:parseProjectList:"+e)
        }
    }

    /**
     * Returns the text of the first <error> element with its first letter lowered, so "Project is
     * not attached" becomes "project is not attached".
     */
    private fun parseError(xmlIn: String) : String {
        val xmlValidator = XmlBoinc()
        val xml = xmlValidator.validXml(xmlIn)
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val myParser = factory.newPullParser()
            myParser.setInput(StringReader(xml))
            var eventType = myParser.eventType
            var tag = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val link = myParser.name;
                when (eventType) {

                    XmlPullParser.END_TAG -> {
                        val tagEnd = link.decapitalize()
                        when(tagEnd)
                        {
                            "error" ->{
                                return tag
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        tag = myParser.text.decapitalize()
                    }
                }
                eventType = myParser.next()
            }
        }
        catch (e:Exception)
        {
            xLog.v("BoincAccount:parseError:"+e)
        }
        // Reached when no <error> end tag is found or when parsing throws.
        return "Something went wrong"
    }

    /**
     * Bubble sort by name that repeats full passes until a pass makes no swap. String.compareTo
     * compares character codes, so uppercase letters after the first sort before lowercase ones.
     */
    private fun sort() {
        val n = mProjectArray.size
        var swapped = true
        while (swapped){
            swapped = false
            // With 0 or 1 items the range is empty, so the first pass makes no swap and the loop
            // ends.
            for (i in 0 until n-1)
            {
                try {
                    // For example, "rosetta" before "einstein" compares greater than 0, so the two
                    // items swap and another pass follows.
                    if (mProjectArray[i].name.compareTo(mProjectArray[i+1].name)>0){
                        val tempItem = mProjectArray[i]
                        mProjectArray[i] = mProjectArray[i+1]
                        mProjectArray[i+1] = tempItem
                        swapped = true
                    }
                }
                catch (e: Exception)
                {
                    xLog.e("AttachProject:sort:"+e)
                    // An exception stops the sort and leaves the list only partly ordered.
                    return
                }
            }
        }
    }

    /**
     * Passed as the callback for alerts that need no action; it returns the button value
     * unchanged.
     */
    private fun dummy(button : Int): Int {return button}
}
