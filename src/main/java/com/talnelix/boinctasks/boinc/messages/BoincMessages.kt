/*
 * Keeps a running copy of one computer's BOINC message log and turns it into table rows.
 * getBoincMessagesString builds the request and processMessages takes the XML reply. parse turns
 * the reply into MessageItem objects, and sort lays the held list out as five-column rows, using
 * the column order from gOrder and the direction from gTableSorting. mCurrentSequence links these
 * calls: it holds the number of the newest held message, so each request after the first asks only
 * for what follows. Any gap or error drops the held list and restarts with a full request.
 */
package com.talnelix.boinctasks.boinc.messages

import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.connection.gConnectionLocal
import com.talnelix.boinctasks.helper.xLog
import java.io.StringReader
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Sequence value meaning no messages are held; a reply whose first number equals it is also taken
 * as a fresh list.
 */
const val FIRST_MESSAGE_NR = 1

class BoincMessages() {

    private var mOrderNr = 0
    private var mOrderProject = 0
    private var mOrderTime = 0
    private var mOrderMessage = 0
    var mOrderComputer = 0

    private var mbNewList = false
    private var text: String = ""

    private var mMessagesTotal: ArrayList<MessageItem> =  arrayListOf()
    private var mComputer = ""

    /**
     * Number of the newest held message, or FIRST_MESSAGE_NR when a full request is needed.
     */
    private var mCurrentSequence = FIRST_MESSAGE_NR
    /**
     * Becomes true only after a msgs start tag is seen in the latest reply.
     */
    private var mbValidMsgs = false
    private var mOldBoinc = false

    fun getBoincMessagesString() : String {
        if (mCurrentSequence==FIRST_MESSAGE_NR) return "<get_messages/>\n"
        // Asks from one below the newest held number, so the reply should begin with that same
        // message; processMessages relies on this for its join check. Example: holding up to 120
        // sends seqno 119 and expects the reply to start at 120.
        return "<get_messages><seqno>"+(mCurrentSequence-1)+"</seqno></get_messages>"
    }

    fun valid() = mbValidMsgs

    /**
     * Returns table rows. They are empty when the computer is not the selected one, when the reply
     * has no messages, or when it does not join the held list; in the last two cases the held list
     * is dropped. A fresh list replaces the held one; otherwise the new messages are appended.
     */
    fun processMessages(msg:String,computer:String): MessagesTableItems {
        var firstLine = true
        val messages = arrayListOf<MessageItem>() //one computer's message(s)
        val messagesTableItems = MessagesTableItems()
        try {
            var boincVersion = ""
            gConnectionLocal.mState?.let {
                boincVersion = it.boincVersion
            }
            // Only the sequence is reset here, so the next reply for the new computer counts as a
            // new list and replaces the held one.
            if (computer!=gMessageSelectedComputer) {
                //User has selected a different computer in the messages table.
                mCurrentSequence = FIRST_MESSAGE_NR
                return messagesTableItems
            }
            mComputer = computer
            if (boincVersion=="7.4.53") {
                //escape bare < and > operators in the message text for this BOINC version
                val replaceSpaceOperator = msg.replace(" > "," &gt; ").replace(" < "," &lt; ")
                parse(messages,replaceSpaceOperator)
            } else
                parse(messages,msg)
            if (messages.size==0) {
                invalidateMessages()
                return messagesTableItems
            }
            val last = messages.last()
            val first = messages.first()
            // A reply to the full request, or one that starts at FIRST_MESSAGE_NR, replaces the
            // held list instead of extending it; a client may have dropped its oldest messages.
            mbNewList = first.nr == FIRST_MESSAGE_NR || mCurrentSequence == FIRST_MESSAGE_NR
            mCurrentSequence = last.nr
           if (mbNewList) {
                // The parsed list itself becomes the held list, and later replies append to it.
                mMessagesTotal = messages
               sort(messagesTableItems)
               return messagesTableItems
           }
        } catch (e: Exception) {
            xLog.v("BoincMessages:processMessages0:${e}")
            invalidateMessages()
            return messagesTableItems
        }
        try {
            val last = mMessagesTotal.last()
            val first = messages.first()
            // The reply must start with the newest held message; any other first number means the
            // two lists do not join, so the next request is a full one. An empty held list makes
            // last() throw, and the catch handles that the same way.
            if (last.nr!=first.nr) {
                invalidateMessages()
                return messagesTableItems
            }
        } catch (e: Exception) {
            xLog.v("BoincMessages:processMessages1:${e}")
            invalidateMessages()
            return messagesTableItems
        }
        try {
            // The first reply message repeats the newest held one and is skipped. Example: holding
            // 1..120 and receiving 120..125 appends 121..125.
            messages.forEach {
                if (!firstLine)
                    mMessagesTotal.add(it)
                firstLine = false
            }
            sort(messagesTableItems)
            return messagesTableItems
        } catch (e: Exception) {
            xLog.v("BoincMessages:processMessages2:${e}")
            return messagesTableItems
        }
    }

    private fun invalidateMessages() {
        mCurrentSequence = FIRST_MESSAGE_NR //we have to restart
        mMessagesTotal = arrayListOf()
    }

    /**
     * Each row is a five-string array whose slots come from the order list. Example: order
     * [2,0,1,3,4] puts the number in slot 2, the project in slot 0 and the time in slot 1. With
     * mMessagesDirection true, rows run from the end of the held list back to its start.
     */
    private fun sort(messagesTableItems: MessagesTableItems) : MessagesTableItems {
        try {
            val list = messagesTableItems.mItemList
            val orderList = gOrder!!.mOrderMessages.order
            mOrderNr = orderList[0]
            mOrderProject = orderList[1]
            mOrderTime = orderList[2]
            mOrderMessage = orderList[3]
            mOrderComputer = orderList[4]
            if (gTableSorting.mMessagesDirection) {
                for (index in mMessagesTotal.lastIndex downTo 0) {
                    val temp = arrayOf("", "", "", "", "")
                    temp[mOrderNr] = mMessagesTotal[index].nr.toString()
                    temp[mOrderProject] = mMessagesTotal[index].project
                    temp[mOrderTime] = mMessagesTotal[index].time
                    temp[mOrderMessage] = mMessagesTotal[index].message
                    temp[mOrderComputer] = mMessagesTotal[index].computer
                    list.add(temp)
                }
            } else {
                mMessagesTotal.forEach {
                    val temp = arrayOf("", "", "", "", "")
                    temp[mOrderNr] = it.nr.toString()
                    temp[mOrderProject] = it.project
                    temp[mOrderTime] = it.time
                    temp[mOrderMessage] = it.message
                    temp[mOrderComputer] = it.computer
                    messagesTableItems.add(temp)
                }
            }
        } catch (e: Exception) {
            xLog.v("BoincMessages:Sort:${e}")
        }
        return  messagesTableItems
    }

    /**
     * Appends one MessageItem for each closing msg tag. A closing tag seen before any msgs start
     * tag stops parsing with nothing added. Child values build up until msg closes and are then
     * reset, so a field missing from one entry stays 0 or empty instead of carrying over. A bad
     * number ends parsing, but entries already added stay in the list.
     */
    private fun parse(messages: ArrayList<MessageItem>, xmlIn:String) {
        val xml = XmlBoinc().validXml(xmlIn)
        try {
            mbValidMsgs = false
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()
            xpp.setInput(StringReader(xml))
            var eventTypeXpp = xpp.eventType

            var priority = 0
            var nr = 0
            var project = ""
            var time = ""
            var body = ""
            while (eventTypeXpp != XmlPullParser.END_DOCUMENT) {
                val name1 = xpp.name

                when (eventTypeXpp) {
                    XmlPullParser.START_TAG -> {
                        when (name1.decapitalize()) {
                            "msgs" ->
                                mbValidMsgs = true

                        }
                    }

                    // Keeps only the latest text event, so each closing tag reads the text just
                    // inside it.
                    XmlPullParser.TEXT ->
                        text = xpp.text

                    XmlPullParser.END_TAG -> {
                        if (!mbValidMsgs)
                            return
                        when (name1.decapitalize()) {
                            "pri" ->
                                priority = text.toInt()
                            "seqno" ->
                                nr = text.toInt()
                            "project" ->
                                project = text
                            "time" ->
                                time = date(text.toLong())
                            "body" ->
                                body = text
                            "msg" -> {
                                val message = MessageItem()
                                message.priority = priority
                                message.nr = nr
                                message.project = project
                                message.time = time
                                message.message = body
                                message.computer = mComputer
                                messages.add(message)
                                // Reset them for the next entry
                                priority = 0
                                nr = 0
                                project = ""
                                time = ""
                                body = ""
                            }
                        }
                    }
                }
                eventTypeXpp = xpp.next()
            }
        } catch (e: Exception) {
            // An exception whose text mentions START_TAG sets mOldBoinc; messages gathered so far
            // are kept.
            if (e.toString().contains("START_TAG"))
                mOldBoinc = true
            xLog.v("BoincMessages:parse:${e}")
        }
    }

    //epoch seconds to HH:mm:ss
    private fun date(epoc: Long) : String {
        try {
            // Converts seconds to the milliseconds Date expects. Example: 3600 is one hour past
            // the epoch, shown as 01:00:00 when the default time zone is UTC.
            val date = Date(epoc * 1000)
            // Keeps only the time of day, in the device's default time zone, so messages from
            // different days can show the same time.
            val dateFormat: DateFormat = SimpleDateFormat("HH:mm:ss")
            return dateFormat.format(date)
        } catch (e: Exception) {
            xLog.v("BoincMessages:date:${e}")
        }
        return ""
    }

}
