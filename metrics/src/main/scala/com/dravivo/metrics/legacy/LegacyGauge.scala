/*
 * Builds gauge metrics: a builder-made Gauge forwards absolute values and deltas, with the
 * builder's name and tags, to LegacyGauges, while the AutoGauge builder wraps a measure function.
 */
package com.dravivo.metrics.legacy

import com.dravivo.metrics.{AutoGauge, AutoGaugeImpl, Gauge, MetricBuilder}

import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._

private[metrics] object LegacyGauge {
  private[metrics] def builder(name: String, gauges: LegacyGauges): MetricBuilder[Gauge] = {
    new MetricBuilder[Gauge](name)(builder => new LegacyGauge(builder, gauges))
  }
  private[metrics] def builder(
      name: String,
      measure: () => Double,
      timeToLive: => Option[FiniteDuration]
  ): MetricBuilder[AutoGauge] = {
    // The builder argument is ignored, so names and tags set on it never reach AutoGaugeImpl;
    // timeToLive is by-name and is not evaluated here.
    new MetricBuilder[AutoGauge](name)(_ => new AutoGaugeImpl(measure, timeToLive))
  }
}

private[metrics] class LegacyGauge(builder: MetricBuilder[Gauge], gauges: LegacyGauges) extends Gauge {
  override def recordValue(value: Double): Unit = {
    gauges.recordValue(builder.name, value, builder.tags.asJava)
  }

  override def recordDelta(delta: Double): Unit = {
    gauges.recordDelta(builder.name, delta, builder.tags.asJava)
  }
}
