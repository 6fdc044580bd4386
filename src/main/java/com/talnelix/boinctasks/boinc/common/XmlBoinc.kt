/*
 * Cleans a BOINC reply in one pass. It walks from one CDATA section to the next, escaping bare
 * characters in the text between sections and fully escaping each section's content. Text after
 * the last complete section, including a section with no end, gets only the bare escaping.
 */
package com.talnelix.boinctasks.boinc.common

/**
 * Turns a BOINC client reply into text that XmlPullParser can parse: the 0x03 end marker is
 * dropped, a CDATA section (message bodies) becomes escaped, trimmed text, and a bare '&' or '<' in
 * text (the client never escapes project names) is escaped.
 */
class XmlBoinc {
    /**
     * Matches '&' unless it starts an entity reference: "A&B" becomes "A&amp;B", while "&amp;"
     * stays as it is.
     */
    private val bareAmpersand = Regex("&(?!(?:[a-zA-Z]+|#[0-9]+|#x[0-9a-fA-F]+);)")
    /**
     * Matches '<' unless a tag, end tag, comment or declaration can start there: "x < y" becomes
     * "x &lt; y", while "<name>" stays.
     */
    private val bareLessThan = Regex("<(?![a-zA-Z_/!?])")

    fun validXml(xml: String): String {
        val reply = xml.replace("\u0003", "")
        val valid = StringBuilder()
        var pos = 0
        while (true) {
            val start = reply.indexOf(CDATA_START, pos)
            if (start < 0) break
            val end = reply.indexOf(CDATA_END, start)
            if (end < 0) break
            valid.append(escapeBare(reply.substring(pos, start)))
            // For example, "<body><![CDATA[ a<b ]]></body>" becomes "<body>a&lt;b</body>".
            valid.append(escapeAll(reply.substring(start + CDATA_START.length, end).trim()))
            pos = end + CDATA_END.length
        }
        valid.append(escapeBare(reply.substring(pos)))
        return valid.toString()
    }

    private fun escapeBare(text: String): String {
        return text.replace(bareAmpersand, "&amp;").replace(bareLessThan, "&lt;")
    }

    private fun escapeAll(text: String): String {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    private companion object {
        const val CDATA_START = "<![CDATA["
        const val CDATA_END = "]]>"
    }
}
