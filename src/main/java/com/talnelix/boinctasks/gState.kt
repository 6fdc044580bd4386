/*
 * Gathers the tab state constants under one object as compile-time aliases, so each name equals
 * the TAB_STATE_ value beside it.
 */
package com.talnelix.boinctasks

/**
 * The tab and request numbers that MainActivity switches on.
 */
object gState {
    const val stateStatus = TAB_STATE_GETSTATE
    const val stateProjects = TAB_STATE_PROJECTS
    const val stateTasks = TAB_STATE_TASKS
    const val stateTransfers = TAB_STATE_TRANSFERS
    const val stateMessages = TAB_STATE_MESSAGES
    const val stateComputers = TAB_STATE_COMPUTERS
    const val stateAttach = TAB_STATE_ATTACH
}
