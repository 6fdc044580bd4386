package com.talnelix.boinctasks.fragment

import com.talnelix.boinctasks.R

/**
 * The colour screen: one colour list for each table colour.
 */
class SettingsColorFragment : SettingsFragment(R.xml.color)
