/*
 * Constants for the computers table: the text that marks a checked row, and the column positions 0
 * to 5.
 */
package com.talnelix.boinctasks.boinc.computers

const val COMPUTER_SELECTED_STRING = "true"
const val COMPUTER_LOCALHOST = "Localhost"

const val COMPUTER_COLUMN_CHECK = 0
const val COMPUTER_COLUMN_COMPUTER = 1
const val COMPUTER_COLUMN_IP = 2
const val COMPUTER_COLUMN_PORT = 3
const val COMPUTER_COLUMN_BOINC = 4
const val COMPUTER_COLUMN_STATUS = 5
