@file:JvmName("AllExternalConnectionsKt")

package com.talnelix.boinctasks.connection

/**
 * Names are the only link between live threads and computers. THREAD_WORK does not start with
 * THREAD_NAME_HEADER, so work threads are never counted as connections.
 */
const val THREAD_NAME_HEADER = "bt_con_"
const val THREAD_WORK = "bt_work_con_"
const val THREAD_ATTACH = "bt_attach_con_"

var gConnectionThreads = ArrayList<ConnectionThread>()
var gConnectionLocal = ConnectionThread()
