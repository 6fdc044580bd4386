@file:JvmName("OrderKt")

package com.talnelix.boinctasks.orderAndSize

/**
 * Every default order list holds 20 entries, more than any table's column count. Only the first
 * column-count entries are shown.
 */
const val ORDER_MAX_ITEMS = 20
