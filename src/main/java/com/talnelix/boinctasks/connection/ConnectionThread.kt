/*
 * Holds what one client needs between requests: addressing fields, three status flags, the parsers
 * that keep client state from one request to the next, and the latest table items. The connection
 * thread fills the tables and sets mbReady last, and the main thread reads them, which is why the
 * flags and tables are volatile.
 */
package com.talnelix.boinctasks.connection

import com.talnelix.boinctasks.boinc.messages.BoincMessages
import com.talnelix.boinctasks.boinc.messages.MessagesTableItems
import com.talnelix.boinctasks.boinc.projects.BoincProjects
import com.talnelix.boinctasks.boinc.projects.ProjectsTableItems
import com.talnelix.boinctasks.boinc.results.BoincResults
import com.talnelix.boinctasks.boinc.results.ResultsTableItems
import com.talnelix.boinctasks.boinc.state.BoincState
import com.talnelix.boinctasks.boinc.transfers.BoincTransfers
import com.talnelix.boinctasks.boinc.transfers.TransfersTableItems

/**
 * The state of one BOINC client: a remote computer served by an ExternalConnection thread, or the
 * device's own client (gConnectionLocal). The flags and tables are written by the connection
 * thread and read on the main thread.
 */
class ConnectionThread {
    var computer = ""
    var mIp = ""
    var mId = ""
    var thread: Thread? = null
    var mbInUse = false
    var mNotInUse = 0

    @Volatile var mbConnected = false
    @Volatile var mbAuthorized = false
    /**
     * Volatile writes are seen at once by other threads. Because mbReady is written after the
     * tables, a reader that sees it true also sees those tables.
     */
    @Volatile var mbReady = false

    /**
     * The parsers are created on first use and then kept, so their state carries over to later
     * requests.
     */
    var mState: BoincState? = null
    var mProjects: BoincProjects? = null
    var mResults: BoincResults? = null
    var mTransfers: BoincTransfers? = null
    var mMessages: BoincMessages? = null

    @Volatile var projectsTableItems: ProjectsTableItems? = null
    @Volatile var resultsTableItems: ResultsTableItems? = null
    @Volatile var transfersTableItems: TransfersTableItems? = null
    @Volatile var messagesTableItems: MessagesTableItems? = null

    /** The connection that the steps of an attach share. */
    var mAttachRpc: GuiRpc? = null

    /** Drops the tables, so that a client that is gone or deselected shows no rows. */
    fun clearTables() {
        // Only the table items are dropped; the parsers and flags stay.
        projectsTableItems = null
        resultsTableItems = null
        transfersTableItems = null
        messagesTableItems = null
    }
}
