/*
 * OSGi component that serves the metrics API by forwarding each call to the injected MetricsImpl,
 * with a public-prefix NameCheck in implicit scope.
 */
package com.dravivo.metrics

import com.dravivo.metrics.InternalMetrics.NameCheck
import org.osgi.service.component.annotations.{Activate, Component, Reference}

/**
 * Registered under both Metrics and PublicMetrics, so consumers can look it up by either type.
 */
@Component(service = Array(classOf[Metrics], classOf[PublicMetrics]))
class PublicMetrics @Activate()(@Reference delegate: MetricsImpl) extends Metrics {
  private implicit val prefixCheck: NameCheck.publicPrefixCheck.type = NameCheck.publicPrefixCheck

  /**
   * Lazy, so each collection is created from the delegate's factory on first access and then
   * reused.
   */
  override lazy val counters: Counters = delegate.factory.createCounter()
  override lazy val timers: Timers = delegate.factory.createTimers()
  override lazy val gauges: Gauges = delegate.factory.createGauges()
  override lazy val sets: Sets = delegate.factory.createSets()

  override def createCounter(name: String): Metric.Builder[Counter] = delegate.createCounter(name)
  override def createTimer(name: String): Metric.Builder[Timer] = delegate.createTimer(name)
  override def createGauge(name: String): Metric.Builder[Gauge] = delegate.createGauge(name)
}
