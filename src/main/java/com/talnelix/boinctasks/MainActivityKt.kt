/*
 * Declares app-wide top-level state: the shared connection holder, the activity reference, timer
 * counters and rates, and the tab-state codes. It also holds preferences, display metrics and a
 * byte constant. Any code in the package reads and writes these directly, so they act as shared
 * mutable globals with no locking.
 */
package com.talnelix.boinctasks

import android.content.SharedPreferences
import android.os.Handler

import com.talnelix.boinctasks.connection.AllExternalConnections

var gConnections:AllExternalConnections = AllExternalConnections()
/**
 * Reading theApp before it is assigned throws UninitializedPropertyAccessException, so any code
 * that uses it must run after it is set.
 */
lateinit var theApp:MainActivity
var mRequestStatusTimer = 0

val gBcId = BroadCastId()
lateinit var mHandler: Handler
var mRequestTimer = 1000
var mTimerRunning = false
const val MINIMUM_TIMER_RATE = 1
/**
 * TIMER_UPDATE_FIRST and TIMER_UPDATE_500 both equal 500.
 */
const val TIMER_UPDATE_FIRST = 500 
const val TIMER_UPDATE_500 = 500
var mTimerRate = MINIMUM_TIMER_RATE
var mTimerInterval = 0
const val TAB_STATE_NONE = -1
/**
 * This may use TAB_STATE_TASKS before its declaration because a const val is inlined at compile
 * time; the initial state is therefore 3.
 */
var mState = TAB_STATE_TASKS
const val TAB_STATE_GETSTATE = 1
const val TAB_STATE_PROJECTS = 2
const val TAB_STATE_TASKS = 3
const val TAB_STATE_TRANSFERS = 4
const val TAB_STATE_MESSAGES = 5
const val TAB_STATE_COMPUTERS = 6
const val TAB_STATE_ATTACH = 7
const val TAB_WORK_SEND = 99
var mBoincHash = ""
var mPermissionAccessStorage = false
const val MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1
var gSharedPreferences:SharedPreferences? = null
var gDisplayWidth = 0
var gDisplayPixelDensity = 0f
const val boincEolByte = 0x03.toByte()
