package com.dravivo.metrics.legacy.logger

import com.dravivo.logging.ILogNode
import com.dravivo.metrics.legacy.LegacyMetricsClient
import com.dravivo.metrics.MetricsConfiguration

/**
 * This client sends metrics to the Dravivo log in Trace log level.
 */
class LoggerClient(val metricsConfiguration: MetricsConfiguration,
                   val logger: ILogNode) extends LegacyMetricsClient {
  /**
   * Writes the metric data to the log at trace level.
   * @param value The metric data.
   */
  override def add(value: String): Unit = logger.trace(value)

  /**
   * Since everything goes to the log, the flush action does nothing.
   */
  override def flush(): Unit = {}

  /**
   * Unsubscribes the logger.
   */
  def shutDown(): Unit = logger.unsubscribe()
}
