package com.dravivo.metrics

import java.io.IOException

/**
 * Callers here pass fully formatted lines to add, and one gauge call may pass two lines separated
 * by a newline.
 */
trait MetricsClient {
  /**
    * Holds instance of metrics configuration.
    */
  def metricsConfiguration: MetricsConfiguration

  /**
    * Adds the metrics string to buffer and makes sure that a
    * datagram is sent when the buffer is full.
    */
  def add(value: String)

  /**
    * Immediately flushes the buffer.
    */
  def flush()

  /**
    * Shuts down this client connection and does not allow any further
    * metrics to be submitted.
    */
  @throws[IOException]
  def shutDown()
}
