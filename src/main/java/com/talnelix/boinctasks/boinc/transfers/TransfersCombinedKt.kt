package com.talnelix.boinctasks.boinc.transfers

/**
 * Shared accumulator driven by first, add and finish.
 */
var gTransfersCombined = TransfersCombined()
