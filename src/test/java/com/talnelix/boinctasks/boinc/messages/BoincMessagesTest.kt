/*
 * Tests of BoincMessages, which requests messages by seqno and merges each reply into its table. A
 * request repeats the last held message, so a reply that begins with that seqno is appended. A
 * reply that does not begin there, or one from another computer, empties the table and resets the
 * request to fetch everything.
 */
package com.talnelix.boinctasks.boinc.messages

import com.talnelix.boinctasks.AppTest
import com.talnelix.boinctasks.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Messages are fetched by seqno: a reply must start at the last message held. */
class BoincMessagesTest : AppTest() {
    private val messages = BoincMessages()

    private fun reply(vararg seqnos: Int) = "<boinc_gui_rpc_reply>\n<msgs>\n" + seqnos.joinToString("") {
        "<msg>\n <project>P</project>\n <pri>1</pri>\n <seqno>$it</seqno>\n <body><![CDATA[\nm$it\n]]></body>\n <time>0</time>\n</msg>\n"
    } + "</msgs>\n</boinc_gui_rpc_reply>\n\u0003"

    /**
     * Column 0 of each table row holds the seqno.
     */
    private fun numbers(table: MessagesTableItems) = table.mItemList.map { it[0].toInt() }

    @Before
    fun app() {
        launch() // the messages tab gives the column order, the app the log that the parser uses
        menu(R.id.menu_tab_messages)
    }

    @Test
    fun replyFromTheLastHeldMessageIsAppended() {
        // With nothing held, the request asks for all messages.
        assertEquals("<get_messages/>\n", messages.getBoincMessagesString())
        assertEquals(listOf(1, 2, 3), numbers(messages.processMessages(reply(1, 2, 3), "Localhost")))
        // After 1 to 3, the request starts after seqno 2. The reply then begins with the held 3,
        // and merging gives 1 to 5 with no duplicate 3.
        assertEquals("<get_messages><seqno>2</seqno></get_messages>", messages.getBoincMessagesString())
        assertEquals(listOf(1, 2, 3, 4, 5), numbers(messages.processMessages(reply(3, 4, 5), "Localhost")))
    }

    @Test
    fun fullListOfAClientThatDroppedItsOldestMessagesIsKept() {
        // A first reply is kept whole even if it does not start at 1.
        assertEquals(listOf(4, 5, 6), numbers(messages.processMessages(reply(4, 5, 6), "Localhost")))
        assertEquals(listOf(4, 5, 6, 7), numbers(messages.processMessages(reply(6, 7), "Localhost")))
    }

    @Test
    fun gapOrOtherComputerStartsOverFromTheFirstMessage() {
        messages.processMessages(reply(1, 2, 3), "Localhost")
        // A reply of 5 and 6 after holding 1 to 3 skips 4, so the table is emptied and the next
        // request asks from the start.
        assertEquals(listOf<Int>(), numbers(messages.processMessages(reply(5, 6), "Localhost")))
        assertEquals("<get_messages/>\n", messages.getBoincMessagesString())

        messages.processMessages(reply(1, 2, 3), "Localhost")
        // The same seqnos from another computer also empty the table.
        assertEquals(listOf<Int>(), numbers(messages.processMessages(reply(1, 2, 3), "remote")))
        assertEquals("<get_messages/>\n", messages.getBoincMessagesString())
    }
}
