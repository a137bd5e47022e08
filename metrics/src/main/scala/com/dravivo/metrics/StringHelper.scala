/*
 * Turns a double into a plain decimal string with no grouping or exponent, e.g. 1234567.5 gives
 * "1234567.5".
 */
package com.dravivo.metrics

import java.text.NumberFormat
import java.util.Locale

private[metrics] object StringHelper {

  def stringValueOf(value: Double): String = {
    val formatter: NumberFormat = NumberFormat.getInstance(Locale.US)
    formatter.setGroupingUsed(false)
    // The default limit is three fraction digits, so 0.0001234 would print as "0" without raising
    // it.
    formatter.setMaximumFractionDigits(19)
    formatter.format(value)
  }
}
