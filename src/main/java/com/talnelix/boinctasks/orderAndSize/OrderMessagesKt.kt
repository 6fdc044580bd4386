@file:JvmName("OrderMessagesKt")

package com.talnelix.boinctasks.orderAndSize

//messages
const val MESSAGE_COLUMN_SIZE = 5
/**
 * Column ids. Each indexes a five-slot array, so it must stay below MESSAGE_COLUMN_SIZE.
 */
const val MESSAGE_COLUMN_NR = 0
const val MESSAGE_COLUMN_PROJECT = 1
const val MESSAGE_COLUMN_TIME = 2
const val MESSAGE_COLUMN_MESSAGE = 3
const val MESSAGE_COLUMN_COMPUTER = 4
