/*
 * Holds the metrics settings as a mutable map from config keys to typed defaults, and reads each
 * back through a getter that casts the stored value.
 */
package com.dravivo.metrics

import com.dravivo.configuration.ConfigTypes._
import com.dravivo.configuration._
import com.dravivo.logging.ILogNode

import scala.collection.mutable

class MetricsConfiguration(val logger: ILogNode) extends Configuration {

  private[metrics] val MetricsHost = ConfigParam("com.dravivo.metrics.Host")
  private[metrics] val MetricsPort = ConfigParam("com.dravivo.metrics.Port")
  private[metrics] val MetricsItems = ConfigParam("com.dravivo.metrics.Items")
  private[metrics] val MetricsFlushTime = ConfigParam("com.dravivo.metrics.FlushTime")
  private[metrics] val MetricType = ConfigParam("com.dravivo.metrics.Type")

  /**
   * Defaults are host "localhost", port 8125, zero items, flush time 5000L and type "logger"; the
   * map is mutable, so entries can be replaced after construction.
   */
  override val config = mutable.Map(
    MetricsHost -> ConfigValue(String, "localhost"),
    MetricsPort -> ConfigValue(Int, 8125),
    MetricsItems -> ConfigValue(Int, 0),
    MetricsFlushTime -> ConfigValue(Long, 5000L),
    MetricType -> ConfigValue(String, "logger")
  )

  /**
   * Each getter casts to the type its entry was declared with, so a stored value of another type
   * fails with a ClassCastException when read.
   */
  def metricsHost: String = config(MetricsHost).value.asInstanceOf[String]

  def metricsPort: Int = config(MetricsPort).value.asInstanceOf[Int]

  def numberOfItems: Int = config(MetricsItems).value.asInstanceOf[Int]

  def flushTime: Long = config(MetricsFlushTime).value.asInstanceOf[Long]

  def metricType: String = config(MetricType).value.asInstanceOf[String]
}
