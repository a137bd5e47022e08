/*
 * Adapts a Micrometer counter to the metrics Counter interface. The companion builds a
 * MetricBuilder whose build function registers a Micrometer counter with the builder's name,
 * description and tags. Negative increments are logged and discarded.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.logging.ILogNode
import com.dravivo.metrics.Counter
import com.dravivo.metrics.MetricBuilder
import io.micrometer.core.instrument.MeterRegistry

private[micrometer] class MicrometerCounter(mmCounter: io.micrometer.core.instrument.Counter, logger: ILogNode)
    extends Counter {
  override def increment(): Unit = mmCounter.increment()

  override def increment(amount: Double): Unit =
    // Micrometer counters only grow, so increment(-2.0) logs a warning and leaves the count
    // unchanged.
    if (amount < 0) {
      logger.warn(
        s"Negative values are not supported in counter. Value '$amount' of metric '${mmCounter.getId.getName}' will not be recorded."
      )
    } else {
      mmCounter.increment(amount)
    }
}

private[micrometer] object MicrometerCounter {
  import MicrometerUtils._

  private[micrometer] def builder(name: String, registry: MeterRegistry, logger: ILogNode): MetricBuilder[Counter] = {
    // Creation is deferred: apply, bound to this registry and logger, runs only when the builder
    // produces its counter.
    new MetricBuilder[Counter](name)(apply(_, registry, logger))
  }

  def apply(builder: MetricBuilder[Counter], registry: MeterRegistry, logger: ILogNode): MicrometerCounter = {
    new MicrometerCounter(
      io.micrometer.core.instrument.Counter
        .builder(builder.name)
        .description(builder.description)
        .tags(builder.tags.toMicrometerTags)
        .register(registry),
      logger
    )
  }
}
