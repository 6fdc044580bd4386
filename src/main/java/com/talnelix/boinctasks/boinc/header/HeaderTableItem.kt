/*
 * Immutable row of ten header strings, the kind of item HeaderTableItems collects in its list.
 */
package com.talnelix.boinctasks.boinc.header

data class HeaderTableItem(
    val header1: String, val header2: String, val header3: String, val header4: String,
    val header5: String, val header6: String, val header7: String, val header8: String,
    val header9: String, val header10: String
)
