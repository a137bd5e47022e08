package com.dravivo.metrics

import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/**
 * A named metric, made by its builder.
 */
trait Metric

object Metric {
  trait Builder[M <: Metric] {
    def withDescription(description: String): Builder[M]
    def withTag(name: String, value: String): Builder[M]
    def build(): M
  }
}

trait Counter extends Metric {
  def increment(): Unit
  def increment(amount: Double): Unit
}

trait Timer extends Metric {
  def record(amount: Long, unit: TimeUnit): Unit
  def record[T](func: Supplier[T]): T
}

trait Gauge extends Metric {
  def recordValue(value: Double): Unit
  def recordDelta(delta: Double): Unit
}

/**
 * A gauge whose value is measured rather than recorded.
 */
trait AutoGauge extends Metric {
  def get(): Double
}
