/*
 * Holds one row's name and size, both as display strings.
 */
package com.talnelix.boinctasks.orderAndSize

data class OrderTableItem(
    val name:String,
    val size:String
)
