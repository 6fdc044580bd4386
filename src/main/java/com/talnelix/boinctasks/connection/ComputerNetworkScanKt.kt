@file:JvmName("ComputerNetworkScanKt")

package com.talnelix.boinctasks.connection

/**
 * Written by the scan thread and read by other threads while the scan runs.
 */
var gComputerScanBusy = false
var gComputerScanReady = false
var gComputerScanArray = ArrayList<ComputerNetworkScanItem>()
var gComputerScanStatus = ""
