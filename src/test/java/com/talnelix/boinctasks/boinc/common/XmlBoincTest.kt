/*
 * Tests of XmlBoinc.validXml, which turns a raw client reply into XML that a pull parser accepts.
 * One test parses a stored reply and collects text per tag. The other checks the exact escaping on
 * a small input.
 */
package com.talnelix.boinctasks.boinc.common

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

/**
 * The Robolectric runner provides the Android XmlPullParser implementation.
 */
@RunWith(RobolectricTestRunner::class)
class XmlBoincTest {
    /** A get_messages reply of Debian's BOINC client: 0x03 at its end, an '&' in a project name. */
    private val reply = javaClass.getResource("/get_messages_reply.xml")!!.readText()

    @Test
    fun clientReplyBecomesParsableWithItsTextIntact() {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(XmlBoinc().validXml(reply)))
        val texts = HashMap<String, MutableList<String>>()
        var tag = ""
        // Non-blank text is collected under the last start tag. next() reports CDATA sections as
        // TEXT, so message bodies are included.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) tag = parser.name
            if (parser.eventType == XmlPullParser.TEXT && parser.text.isNotBlank()) texts.getOrPut(tag) { mutableListOf() } += parser.text
        }
        assertEquals(listOf("Alpha & Co", "Beta Lab"), texts["project"]!!.distinct())
        // Index 1 is the body of the second message, with its '&'-free text kept whole.
        assertEquals("URL http://127.0.0.1:31501/alpha/; Computer ID not assigned yet; resource share 100", texts["body"]!![1])
    }

    @Test
    fun onlyBareAmpersandsAndLessThansAreEscaped() {
        assertEquals("<p><n>A &lt; B &amp; C &amp; D</n><b>x &lt; y &amp;&amp; z</b></p>",
            XmlBoinc().validXml("<p><n>A < B & C &amp; D</n><b><![CDATA[\nx < y && z\n]]></b></p>\u0003"))
    }
}
