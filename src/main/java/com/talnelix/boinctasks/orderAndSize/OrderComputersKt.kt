@file:JvmName("OrderComputersKt")

package com.talnelix.boinctasks.orderAndSize

/**
 * Number of columns in the computers table. The ids below index a six-slot array, so each must
 * stay under this.
 */
const val COMPUTER_COLUMN_SIZE = 6
const val COMPUTERS_CHECK = 0
const val COMPUTERS_COMPUTER = 1
const val COMPUTERS_IP = 2
const val COMPUTERS_PORT = 3
const val COMPUTERS_BOINC = 4
const val COMPUTERS_STATUS = 5
