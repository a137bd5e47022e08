/*
 * Wires the legacy metric classes to one LegacyMetricsClient: each create method returns a new
 * Counters, Sets, Gauges or Timers object over that client, and the builder methods wrap a new one
 * of those in a metric builder.
 */
package com.dravivo.metrics.legacy

import com.dravivo.metrics.{AutoGauge, Counter, Counters, Gauge, Gauges, MetricBuilder, MetricsFactory, Sets, Timer, Timers}

import scala.concurrent.duration.FiniteDuration

class LegacyMetricsFactory(metricsClient: LegacyMetricsClient) extends MetricsFactory {
  override def createCounter(): Counters = {
    new LegacyCounters(metricsClient)
  }

  override def createSets(): Sets = {
    new LegacySets(metricsClient)
  }

  override def createGauges(): Gauges = {
    new LegacyGauges(metricsClient)
  }

  override def createTimers(): Timers = {
    new LegacyTimers(metricsClient)
  }

  /**
   * Each builder gets its own LegacyCounters, but all of them write through the same client.
   */
  override def createCounterBuilder(name: String): MetricBuilder[Counter] =
    LegacyCounter.builder(name, new LegacyCounters(metricsClient))

  override def createTimerBuilder(name: String): MetricBuilder[Timer] =
    LegacyTimer.builder(name, new LegacyTimers(metricsClient))

  override def createGaugeBuilder(name: String): MetricBuilder[Gauge] =
    LegacyGauge.builder(name, new LegacyGauges(metricsClient))

  /**
   * Unlike the other builders, this one does not use metricsClient at all.
   */
  override def createGaugeBuilder(
      name: String,
      measure: () => Double,
      timeToLive: => Option[FiniteDuration]
  ): MetricBuilder[AutoGauge] =
    LegacyGauge.builder(name, measure, timeToLive)
}
