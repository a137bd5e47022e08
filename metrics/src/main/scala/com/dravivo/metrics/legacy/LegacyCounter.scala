/*
 * Adapts the builder-style Counter API to LegacyCounters: each increment sends the builder's name
 * and tags, with the amount, as one counter line.
 */
package com.dravivo.metrics.legacy

import com.dravivo.metrics.{Counter, MetricBuilder}

import scala.jdk.CollectionConverters._

private[metrics] object LegacyCounter {
  private[metrics] def builder(name: String, counters: LegacyCounters): MetricBuilder[Counter] = {
    new MetricBuilder[Counter](name)(builder => new LegacyCounter(builder, counters))
  }
}

private[metrics] class LegacyCounter(builder: MetricBuilder[Counter], counters: LegacyCounters) extends Counter {

  override def increment(): Unit = {
    increment(1.0)
  }

  override def increment(amount: Double): Unit = {
    // The builder's tags are converted to a Java map again on every call.
    counters.count(builder.name, amount, builder.tags.asJava)
  }
}
