@file:JvmName("TableStateKt")
package com.talnelix.boinctasks.boinc.header

import com.talnelix.boinctasks.orderAndSize.Order

/**
 * Shared column order, created by the first TableState that finds it null.
 */
var gOrder: Order? = null
/**
 * Must stay below gOrder: constructing this sets gOrder, which a later null initializer would
 * overwrite.
 */
var gTableState: TableState = TableState()
