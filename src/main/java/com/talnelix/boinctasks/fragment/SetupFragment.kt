package com.talnelix.boinctasks.fragment

import com.talnelix.boinctasks.R

/**
 * The setup screen: refresh rate, table text size and row height.
 */
class SetupFragment : SettingsFragment(R.xml.setup)
