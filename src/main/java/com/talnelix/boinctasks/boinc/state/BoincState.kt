/*
 * Parses a BOINC client's state reply with an XmlPullParser into lists of projects, workunits and
 * apps, plus the client version. Callers use these lists to map a project name to its master URL
 * and back, and a workunit name to its app's user-friendly name. processState rebuilds the lists
 * through parse and marks the state valid only if a client_state start tag was seen. Until then,
 * lookups return an empty string or UPDATING_TXT. A lookup that misses while the state is valid
 * sets the needs-update flag, which stays set until a later processState succeeds.
 */
package com.talnelix.boinctasks.boinc.state

import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.helper.xLog

import java.io.StringReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Returned by getAppName when the state is not valid or when the workunit or its app is not found.
 */
const val UPDATING_TXT = "Updating.."

class BoincState {
    private var mbValidState = false
    private var mbValidStateXml = false
    /**
     * Cleared only by a processState call whose reply contains client_state.
     */
    private var mbStateNeedsUpdate = true // needed the first time
    /**
     * The three lists are assigned only in parse, so they must not be read before the first
     * processState; the mbValidState checks in the lookups keep them unread until then.
     */
    private lateinit var mProjectsArray : ArrayList<StateProjectItem>
    private lateinit var mWorkunitArray : ArrayList<StateWorkunitItem>
    private lateinit var mAppArray : ArrayList<StateAppItem>
    /**
     * Holds the last text event and keeps it across events and calls, so an end tag with no text
     * of its own takes the previous element's text.
     */
    private var text = ""
    private var mStateBoincClient = StateBoincClient()

    fun setNeedsUpdate(){
        mbStateNeedsUpdate = true
    }

    fun needsUpdate() : Boolean{
        return mbStateNeedsUpdate
    }

    /**
     * Linear scan by project name that returns an empty string on a miss or an invalid state;
     * unlike checkProject, a miss here does not flag an update.
     */
    fun getProjectUrl(project: String): String {
        try {
            if (mbValidState) {
                for (item in mProjectsArray) {
                    if (item.projectName == project) return item.masterUrl
                }
            }
        }catch (e : Exception){
            xLog.v("BoincState:checkProject:$e")
        }
        return ""
    }

    /**
     * Reverse lookup from master URL to project name; a miss within a valid state sets
     * mbStateNeedsUpdate.
     */
    fun checkProject(url: String): String {
        try {
            if (mbValidState) {
                for (item in mProjectsArray) {
                    if (item.masterUrl == url) return item.projectName
                }
                mbStateNeedsUpdate = true
            }
        }catch (e : Exception){
            xLog.v("BoincState:checkProject:$e")
        }
        return ""
    }

    /**
     * Looks up in two steps: the workunit gives its appName, which getUserFriendlyName maps to a
     * display name. For example, workunit "wu_1" with app_name "x", where app "x" has
     * user_friendly_name "X App", yields "X App".
     */
    fun getAppName(wuName: String) : String{
        if (mbValidState){
            for (item in mWorkunitArray){
                if (item.name == wuName) return getUserFriendlyName(item.appName)
            }
            mbStateNeedsUpdate = true
        }
        return UPDATING_TXT
    }

    private fun getUserFriendlyName(appName: String) : String{
        if (mbValidState){
            for (item in mAppArray){
                if (item.name == appName) return item.userFriendlyName
            }
            mbStateNeedsUpdate = true
        }
        return UPDATING_TXT
    }

    /**
     * Major "7", minor "16" and release "11" give "7.16.11"; before any parse the fields are empty
     * and this yields "..".
     */
    val boincVersion: String get() {
        return "${mStateBoincClient.clientMajorVersion}.${mStateBoincClient.clientMinorVersion}.${mStateBoincClient.clientRelease}"
    }

    /**
     * The flag is cleared first, so a reply without client_state leaves the state invalid, while
     * mbStateNeedsUpdate keeps its old value.
     */
    fun processState(results: String) : Boolean{
        mbValidStateXml = false
        parse(results)
        mbValidState = mbValidStateXml
        if (mbValidStateXml){
            mbStateNeedsUpdate = false
        }
        return mbValidStateXml
    }

    /**
     * The lists are replaced before parsing, so a failed parse leaves them empty or partly filled.
     * An exception is logged, and mbValidStateXml keeps whatever value it had reached.
     */
    private fun parse(xmlIn: String) {
        val xml = XmlBoinc().validXml(xmlIn)
        mProjectsArray = ArrayList()
        mWorkunitArray = ArrayList()
        mAppArray = ArrayList()
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))
            var eventType = parser.eventType
            var projectItem: StateProjectItem? = null
            var workunitItem : StateWorkunitItem? = null
            var appItem: StateAppItem? = null
            var inProject = false
            var inWorkunit = false
            var inApp = false
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // null for text events, only used on tags
                val name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Only the first letter is lowercased, so "Project" also matches
                        // "project".
                        when (name.decapitalize()){
                            "client_state" ->{
                                mbValidStateXml = true
                            }
                            "project" -> {
                                projectItem = StateProjectItem()
                                inProject = true
                            }
                            "app" -> {
                                appItem = StateAppItem()
                                inApp = true
                            }
                            "workunit" -> {
                                workunitItem = StateWorkunitItem()
                                inWorkunit = true
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        text = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        // Any end tag seen before the client_state start tag ends the parse,
                        // leaving the state invalid.
                        if (!mbValidStateXml) return
                        if (inProject){
                            when(name.decapitalize()){
                                    "project_name" -> projectItem!!.projectName = text
                                    "project" -> {
                                        // An item is stored at its closing tag; fields never seen
                                        // stay unset lateinit properties and throw when read,
                                        // which the try blocks in getProjectUrl and checkProject
                                        // catch.
                                        mProjectsArray.add(projectItem!!)
                                        inProject = false
                                    }
                                    "master_url" -> projectItem!!.masterUrl = text
                                    else ->{}
                            }
                        }
                        // The flags are independent, so a "name" end tag sets the field on every
                        // item whose flag is set.
                        if (inWorkunit){
                            when(name.decapitalize()){
                                "name" -> workunitItem!!.name = text
                                "workunit" -> {
                                    mWorkunitArray.add(workunitItem!!)
                                    inWorkunit = false
                                }
                                "version_num" -> workunitItem!!.versionNum = text
                                "app_name" -> workunitItem!!.appName = text
                                else ->{}
                            }
                        }

                        if (inApp){
                            when(name.decapitalize()){
                                "user_friendly_name" -> appItem!!.userFriendlyName = text
                                "name" -> appItem!!.name = text
                                "app" -> {
                                    mAppArray.add(appItem!!)
                                    inApp = false
                                }
                                else ->{}
                            }
                        }

                        // Version tags are read at any depth, whichever item is open.
                        when(name.decapitalize()){
                            "core_client_major_version" -> mStateBoincClient.clientMajorVersion = text
                            "core_client_minor_version" -> mStateBoincClient.clientMinorVersion = text
                            "core_client_release" -> mStateBoincClient.clientRelease = text
                        }

                    }
                }
                eventType = parser.next()
            }
        } catch (e : Exception){
            xLog.v("BoincState:parse:$e")
        }
    }

    /**
     * The get_state request whose client_state reply processState parses.
     */
    fun getBoincStateString() : String{
        return "<get_state/>\n"
    }
}
