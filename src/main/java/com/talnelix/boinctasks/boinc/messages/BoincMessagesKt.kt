@file:JvmName("BoincMessagesKt")
package com.talnelix.boinctasks.boinc.messages

/**
 * Seqno of the first message; requesting from it fetches the full list.
 */
const val FIRST_MESSAGE_NR = 1
