/*
 * Contract for creating named metric builders and the grouped counter, set, gauge and timer
 * collections.
 */
package com.dravivo.metrics

import scala.concurrent.duration.FiniteDuration

trait MetricsFactory {
  def createCounterBuilder(name: String): MetricBuilder[Counter]
  def createTimerBuilder(name: String): MetricBuilder[Timer]
  def createGaugeBuilder(name: String): MetricBuilder[Gauge]
  /**
   * Because timeToLive is by-name, it is re-evaluated wherever it is read.
   */
  def createGaugeBuilder(name: String, measure: () => Double, timeToLive: => Option[FiniteDuration]): MetricBuilder[AutoGauge]

  def createCounter(): Counters
  def createSets(): Sets
  def createGauges(): Gauges
  def createTimers(): Timers
}
