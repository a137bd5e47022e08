package com.dravivo.metrics

/**
 * The metrics service: the legacy collections and builders of named metrics.
 */
trait Metrics {
  def counters: Counters
  def timers: Timers
  def gauges: Gauges
  def sets: Sets

  def createCounter(name: String): Metric.Builder[Counter]
  def createTimer(name: String): Metric.Builder[Timer]
  def createGauge(name: String): Metric.Builder[Gauge]
}
