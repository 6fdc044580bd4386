package com.talnelix.boinctasks.orderAndSize

/**
 * Holds the most recently created activity, even after it finishes. Reading it before any onCreate
 * has run throws UninitializedPropertyAccessException.
 */
lateinit var theAppOrderSize: SetupOrderSizeActivity
