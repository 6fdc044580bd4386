@file:JvmName("ComputerNetworkScanKt")

package com.talnelix.boinctasks.connection

/**
 * Written by the scan thread and read by other threads while the scan runs.
 */
@Volatile var gComputerScanBusy = false
@Volatile var gComputerScanReady = false
var gComputerScanArray = ArrayList<ComputerNetworkScanItem>()
var gComputerScanStatus = ""
