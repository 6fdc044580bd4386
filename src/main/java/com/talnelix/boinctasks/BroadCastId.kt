/*
 * Holds fixed string keys as read-only instance properties; MainActivityKt creates one shared
 * instance as gBcId, and other code reads the keys through it.
 */
package com.talnelix.boinctasks

class BroadCastId {

    /**
     * These two keys differ only in their direction prefix, so each must stay distinct from the
     * other.
     */
    val idAppToBoincForBoincTasks = "TO_BOINC_FOR_BOINCTASKS"
    val idAppFromBoincForBoincTasks = "FROM_BOINC_FOR_BOINCTASKS"

    val idAppExchangeCommand = "Command"
    val idAppExchangeReply = "Reply"
    val idAppExchangeId = "Id"
    val idAppExchangeIdx = "Idx"
    val idAppExchangeHash = "Hash"
    val idAppExchangeCommandInfo = "Info"
    val idAppExchangeReplyInfo = "InfoR"
    val idAppExchangeCharging = "Charge"
    val idAppExchangeBattery = "Batt"
    val idAppExchangeTemperature = "Temp"

    /**
     * The Signature keys below are separate from the Exchange keys above.
     */
    val idAppExchangeSignatureWork = "Work"

    val idAppExchangeSignatureGetProjectList = "Projectlist"
    val idAppExchangeSignatureAccountLookup = "AccountLookup"
    val idAppExchangeSignatureAccountLookupPoll = "AccountLookupPoll"
    val idAppExchangeSignatureAttachProject = "AttachProject"
    val idAppExchangeSignatureAttachPoll = "AttachPoll"
    val idAppExchangeSignatureDetachProject = "DetachProject"
}
