/*
 * Decides which Micrometer meters to keep from configured Filter entries: the first entry matching
 * a meter id gives its result, and NEUTRAL is returned when none match. Only name-prefix rules are
 * evaluated, and any other type throws.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.core.CoreRuntimeException
import com.dravivo.metrics.micrometer.MicrometerConfiguration.FilterType.NameStartsWith
import com.dravivo.metrics.micrometer.MicrometerConfiguration.Filter
import io.micrometer.core.instrument.Meter.Id
import io.micrometer.core.instrument.config.{MeterFilter, MeterFilterReply}

case class MxMeterFilter(filters: Seq[Filter]) extends MeterFilter {
  override def accept(id: Id): MeterFilterReply = {
    // The first match wins, so order matters: with [deny "jvm", accept "jvm.gc"], the meter
    // "jvm.gc.pause" is denied.
    filters
      .find(MxMeterFilter.applyFilter(_, id))
      .fold(MeterFilterReply.NEUTRAL)(_.result)
  }
}

object MxMeterFilter {
  def applyFilter(filter: Filter, id: Id): Boolean = {
    filter.`type` match {
      case NameStartsWith => filter.values.exists(id.getName.startsWith(_))
      // An unsupported type fails on the first id checked against it, during accept, not when the
      // filter is built.
      case _ => throw new CoreRuntimeException(invalidFilterMessage(filter))
    }
  }

  private def invalidFilterMessage(filter: Filter): String =
    s"Invalid Filter configuration (\"${filter.`type`}\",\"${filter.result}\") : Accepted types are,\n\n        " +
      "1. type: \"nameStartsWith\"\n\n        " +
      "2. result: \"accept\"/\"deny\" "
}
