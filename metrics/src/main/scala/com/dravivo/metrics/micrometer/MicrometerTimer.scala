/*
 * Wraps a Micrometer timer behind the local Timer interface. builder returns a MetricBuilder whose
 * finishing function calls apply, which registers a Micrometer timer carrying the builder's name,
 * description and tags in the given registry.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.metrics.{MetricBuilder, Timer}
import com.dravivo.metrics.micrometer.MicrometerUtils.ListMapTagMapper
import io.micrometer.core.instrument.{MeterRegistry, Timer => MmTimer}

import java.util.concurrent.TimeUnit
import java.util.function.Supplier

private[micrometer] class MicrometerTimer(mmTimer: MmTimer) extends Timer {

  override def record(amount: Long, unit: TimeUnit): Unit =
    mmTimer.record(amount, unit)

  override def record[T](func: Supplier[T]): T =
    mmTimer.record(func)
}

private[micrometer] object MicrometerTimer {

  private[micrometer] def builder(name: String, registry: MeterRegistry) =
    // The registry is captured here, so the finished builder needs only its own settings.
    new MetricBuilder[Timer](name)(apply(_, registry))

  def apply(builder: MetricBuilder[Timer], registry: MeterRegistry): MicrometerTimer = {
    new MicrometerTimer(
      MmTimer
        .builder(builder.name)
        .description(builder.description)
        .tags(builder.tags.toMicrometerTags)
        .register(registry)
    )
  }
}
