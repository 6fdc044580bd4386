/*
 * Shortens numbers with a magnitude suffix, truncating to at most three decimals.
 */
package com.talnelix.boinctasks.helper

import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.pow

class NumberConversion {

    fun withSuffix(nr: Double): String {
        val d = DecimalFormat("###.###")
        d.roundingMode = RoundingMode.DOWN
        val formatedNr:String
        if (nr < 1000) {
            formatedNr = "" + d.format(nr)
        } else {
            // exp is the whole power of 1000: 2,500,000 gives exp 2, so the result is "2.5M".
            val exp = (Math.log(nr) / Math.log(1000.0)).toInt()
            formatedNr =
                "" + d.format(nr / 1000.0.pow(exp.toDouble())) + "KMGTPE"[exp - 1]
        }
        return formatedNr
    }

}
