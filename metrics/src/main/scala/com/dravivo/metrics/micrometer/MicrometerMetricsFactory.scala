/*
 * Supplies the Micrometer-backed implementations of the metrics API, all bound to one
 * MeterRegistry given at construction. The bulk Counters, Gauges and Timers get a fresh wrapper on
 * each call. Named builders delegate to companion objects, and only counter builders receive the
 * logger.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.logging.ILogNode
import com.dravivo.metrics.{AutoGauge, Counter, Counters, Gauge, Gauges, MetricBuilder, MetricsFactory, Sets, Timer, Timers}
import io.micrometer.core.instrument.MeterRegistry

import scala.concurrent.duration.FiniteDuration

class MicrometerMetricsFactory(registry: MeterRegistry, logger: ILogNode) extends MetricsFactory {

  override def createCounter(): Counters = new MicrometerCounters(registry)

  /**
   * Sets have no Micrometer equivalent here, so asking for them fails at once with
   * UnsupportedOperationException.
   */
  override def createSets(): Sets = throw new UnsupportedOperationException("Micrometer does not support sets")

  override def createGauges(): Gauges = new MicrometerGauges(registry)

  override def createTimers(): Timers = new MicrometerTimers(registry)

  override def createCounterBuilder(name: String): MetricBuilder[Counter] = MicrometerCounter.builder(name, registry, logger)

  override def createTimerBuilder(name: String): MetricBuilder[Timer] = MicrometerTimer.builder(name, registry)

  override def createGaugeBuilder(name: String): MetricBuilder[Gauge] = MicrometerGauge.builder(name, registry)

  /**
   * timeToLive is forwarded as a by-name argument, so this method never evaluates it.
   */
  override def createGaugeBuilder(
                   name: String,
                   measure: () => Double,
                   timeToLive: => Option[FiniteDuration]
                 ): MetricBuilder[AutoGauge] = MicrometerGauge.builder(name, registry, measure, timeToLive)
}
