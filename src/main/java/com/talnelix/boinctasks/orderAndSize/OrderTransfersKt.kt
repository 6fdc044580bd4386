package com.talnelix.boinctasks.orderAndSize

/**
 * These ids match the order values that OrderTransfers assigns and names.
 */
const val TRANSFER_COLUMN_PROJECT = 0
const val TRANSFER_COLUMN_FILE = 1
const val TRANSFER_COLUMN_PROGRESS = 2
const val TRANSFER_COLUMN_FILE_SIZE = 3
const val TRANSFER_COLUMN_ELAPSED = 4
const val TRANSFER_COLUMN_SPEED = 5
const val TRANSFER_COLUMN_STATUS = 6
const val TRANSFER_COLUMN_COMPUTER = 7
/**
 * Column count, the same as the fixed 8 used throughout OrderTransfers.
 */
const val TRANSFER_COLUMN_SIZE = 8
