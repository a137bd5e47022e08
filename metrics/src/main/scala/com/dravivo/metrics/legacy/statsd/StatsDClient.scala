package com.dravivo.metrics.legacy.statsd

import java.net.{InetSocketAddress, StandardSocketOptions}
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.TimerTask

import com.dravivo.logging.ILogNode
import com.dravivo.metrics.MetricsConfiguration
import com.dravivo.metrics.legacy.LegacyMetricsClient

import scala.collection.mutable

class StatsDClient(val metricsConfiguration: MetricsConfiguration,
                   host: String,
                   port: Int,
                   numberOfItems: Int,
                   logger: ILogNode) extends TimerTask with LegacyMetricsClient {
  private val timer = new java.util.Timer
  timer.schedule(this, metricsConfiguration.flushTime, metricsConfiguration.flushTime)

  private val address = new InetSocketAddress(host, port)

  /**
   * StatsD specific implementation. Use non blocking IO to send over the metrics.
   */
  private val channel = DatagramChannel.open()
  channel.configureBlocking(false)
  channel.setOption(StandardSocketOptions.SO_SNDBUF, 4096: Integer)

  private val queue = new mutable.Queue[String]()

  /**
   * Add data to the list that will be send.
   * @param value The metric data (e.g. "DatabaseQueueSize:231|ms").
   */
  override def add(value: String): Unit = {
    this.synchronized(queue.enqueue(value))

    //if we reach the number of items per UDP package, we immediately flush those items.
    if (this.synchronized(queue.size) >= numberOfItems)
      flush()
  }

  /**
   * Sends the data in the queue to StatsD over UDP.
   */
  override def flush(): Unit = {
    // Draining under the lock hands each queued item to exactly one flush, whether it comes from
    // the timer thread or from an add.
    val itemsToSend = this.synchronized(queue.dequeueAll(_ => true))

    if (itemsToSend.nonEmpty) {
      logger.debug("Flushing StatsD metrics.")
      // Items are joined with newlines so one datagram carries the whole batch.
      val bytes = itemsToSend.mkString("\n").getBytes("utf-8")
      val sendBuffer: ByteBuffer = ByteBuffer.allocate(bytes.length)
      bytes.foreach(sendBuffer.put)
      // flip sets the limit to the bytes written and the position to zero, so send reads the full
      // payload.
      sendBuffer.flip()
      channel.send(sendBuffer, address)
      sendBuffer.limit(sendBuffer.capacity())
      sendBuffer.rewind()
    }
  }

  /**
   * Triggers the flush.
   */
  override def run(): Unit = flush()

  /**
   * Shuts down the client by stopping the Timer, sends what is queued and closes the channel.
   */
  override def shutDown(): Unit = {
    timer.cancel()
    flush()
    while (channel.isConnected) channel.disconnect()
    while (channel.isOpen) channel.close()
  }
}
