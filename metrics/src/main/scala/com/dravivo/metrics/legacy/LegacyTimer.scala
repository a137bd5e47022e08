/*
 * Adapts a builder-described timer onto LegacyTimers, reporting durations as milliseconds under
 * the builder's name and tags. The companion passes System.nanoTime as the by-name clock, which is
 * re-read on each use.
 */
package com.dravivo.metrics.legacy

import java.util.concurrent.TimeUnit
import java.util.function.Supplier

import com.dravivo.metrics._

import scala.jdk.CollectionConverters._

private[metrics] class LegacyTimer(builder: MetricBuilder[Timer],
                                   timers: LegacyTimers,
                                   nanoTimer: => Long) extends Timer {
  override def record(amount: Long, unit: TimeUnit): Unit =
    // toMillis truncates, so 1,999,999 ns is recorded as 1 ms.
    timers.recordExecutionTime(builder.name, unit.toMillis(amount), builder.tags.asJava)

  override def record[T](func: Supplier[T]): T = {
    val start = nanoTimer
    try {
      func.get()
    } finally {
      val end = nanoTimer
      this.record(end - start, TimeUnit.NANOSECONDS)
    }
  }
}

private[metrics] object LegacyTimer {
  def apply(builder: MetricBuilder[Timer], timers: LegacyTimers) = new LegacyTimer(builder, timers, System.nanoTime())

  private[metrics] def builder(name: String, timers: LegacyTimers) =
    MetricBuilder[Timer](name)(LegacyTimer(_, timers))
}
