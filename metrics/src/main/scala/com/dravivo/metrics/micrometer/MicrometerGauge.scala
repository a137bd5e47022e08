/*
 * Builds gauges for the MetricBuilder API and registers them with a Micrometer registry. The first
 * builder returns a settable gauge whose value lives in an AtomicDouble held in a shared map, and
 * the registered gauge reads that value on each scrape. The second builder registers a gauge that
 * reads an AutoGaugeImpl wrapping the caller's measure function.
 */
package com.dravivo.metrics.micrometer

import com.google.common.util.concurrent.AtomicDouble
import com.dravivo.metrics.micrometer.MicrometerUtils.ListMapTagMapper
import com.dravivo.metrics.{AutoGauge, AutoGaugeImpl, Gauge, MetricBuilder}
import io.micrometer.core.instrument.MeterRegistry

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.FiniteDuration

private[micrometer] object MicrometerGauge {
  /**
   * The map lives in the object, so it is shared by every registry. A builder equal to an earlier
   * one gets the earlier AtomicDouble back, so a gauge built again writes the value that the first
   * registered gauge reads.
   */
  private val stateMap: TrieMap[MetricBuilder[Gauge], AtomicDouble] = new TrieMap()

  private[micrometer] def builder(name: String, registry: MeterRegistry): MetricBuilder[Gauge] = {
    MetricBuilder[Gauge](name) {
      builder => {
        val state: AtomicDouble = stateMap.getOrElseUpdate(builder, new AtomicDouble())
        io.micrometer.core.instrument.Gauge.builder(builder.name, () => double2Double(state.doubleValue()))
          .description(builder.description)
          .tags(ListMapTagMapper(builder.tags).toMicrometerTags)
          .register(registry)
        new MicrometerGauge(state)
      }
    }
  }

  private[micrometer] def builder(
                   name: String,
                   registry: MeterRegistry,
                   measure: () => Double,
                   timeToLive: => Option[FiniteDuration]
                 ): MetricBuilder[AutoGauge] = {
    MetricBuilder[AutoGauge](name) {
      builder => {
        val gauge = new AutoGaugeImpl(measure, timeToLive)
        io.micrometer.core.instrument.Gauge.builder(builder.name, () => double2Double(gauge.get()))
          .description(builder.description)
          .tags(ListMapTagMapper(builder.tags).toMicrometerTags)
          .register(registry)
        gauge
      }
    }
  }
}

private[micrometer] class MicrometerGauge(state: AtomicDouble) extends Gauge {

  override def recordValue(value: Double): Unit = {
    state.set(value)
  }

  /**
   * The add is atomic, so concurrent deltas are not lost; recording 4 and then a delta of -1.5
   * leaves 2.5.
   */
  override def recordDelta(delta: Double): Unit = {
    state.getAndAdd(delta)
  }
}
