package com.talnelix.boinctasks.boinc.results

/**
 * Task status labels as plain strings. FilterResults groups rows by exact status text, so wording
 * and case matter.
 */
const val TASK_STATUS_READY_START = "Ready start"
const val TASK_STATUS_WAITING = "Waiting run"
const val TASK_STATUS_READY_REPORT = "Ready report"
const val TASK_STATUS_RUNNING = "Running"
const val TASK_STATUS_COMPUTATION = "Computation"
const val TASK_STATUS_SUSPENDED = "Suspended"
const val TASK_STATUS_SUSPENDED_USER = "Suspended Usr"
const val TASK_STATUS_SUSPENDED_BATT = "Suspended Bat"
const val TASK_STATUS_ON_BATTERY = "Battery"
const val TASK_STATUS_RUNNING_HP = "Running HP"
const val TASK_STATUS_SUSPENDED_PR = "Pr suspended"
const val TASK_STATUS_UPLOADING = "Uploading"
