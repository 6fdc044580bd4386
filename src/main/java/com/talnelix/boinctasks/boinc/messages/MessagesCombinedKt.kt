package com.talnelix.boinctasks.boinc.messages

var gMessagesCombined :MessagesCombined = MessagesCombined()
/**
 * Default choice. It matches the "Localhost" entry that menuGetList puts first.
 */
var gMessageSelectededComputer: String = "Localhost"
