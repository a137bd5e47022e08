package com.dravivo.metrics

import scala.concurrent.duration.FiniteDuration

private[metrics] class AutoGaugeImpl(measure: () => Double, timeToLive: => Option[FiniteDuration]) extends AutoGauge {
  private var cachedValue: Double = 0.0
  /**
   * Starting at zero makes the first get() measure, unless the time-to-live is longer than the
   * current epoch time in milliseconds.
   */
  private var cacheTime: Long = 0L

  // Re-measures only when no time-to-live is set or the cached value has expired
  override def get(): Double = {
    if (timeToLive.forall(ttl => System.currentTimeMillis - cacheTime > ttl.toMillis)) {
      cachedValue = measure()
      cacheTime = System.currentTimeMillis
    }
    cachedValue
  }
}
