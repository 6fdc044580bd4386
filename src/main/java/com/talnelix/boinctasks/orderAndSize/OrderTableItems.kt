/*
 * Wraps a public mutable list of OrderTableItem rows, with add and a size count.
 */
package com.talnelix.boinctasks.orderAndSize

class OrderTableItems() {
    var mItemList = ArrayList<OrderTableItem>()

    fun add(item: OrderTableItem) {
        mItemList.add(item)
    }

    fun size():Int {
        return mItemList.size
    }
}
