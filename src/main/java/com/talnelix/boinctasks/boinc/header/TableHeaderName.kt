/*
 * Mutable holder for ten column header names, each of which can be reassigned after creation.
 */
package com.talnelix.boinctasks.boinc.header

data class TableHeaderName(var h1: String, var h2: String, var h3: String, var h4: String,
                           var h5: String, var h6: String, var h7: String, var h8: String,
                           var h9: String, var h10: String
)
