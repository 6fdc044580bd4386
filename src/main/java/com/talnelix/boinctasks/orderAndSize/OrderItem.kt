/*
 * Mutable column entry holding header name, width and column id; Gson reads and writes it.
 */
package com.talnelix.boinctasks.orderAndSize

class OrderItem() {
    var name = ""
    var size = 11
    var order = 0
}
