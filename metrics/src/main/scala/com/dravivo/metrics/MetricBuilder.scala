/*
 * Immutable builder that gathers a metric's name, description and insertion-ordered tags, then
 * passes itself to a supplied function to create the metric.
 */
package com.dravivo.metrics

import scala.collection.immutable.ListMap

private[metrics] case class MetricBuilder[M <: Metric](name: String, description: String = "", tags: ListMap[String, String] = ListMap.empty)
                                                      (buildFn: MetricBuilder[M] => M) extends Metric.Builder[M] {
  def withDescription(description: String): MetricBuilder[M] = copy(description = description)(buildFn)
  /**
   * Adding a tag name that already exists replaces its value.
   */
  def withTag(name: String, value: String): MetricBuilder[M] = copy(tags = tags + (name -> value))(buildFn)
  def build(): M = buildFn(this)
}
