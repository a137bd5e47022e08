/*
 * Builds one timing line for each recordExecutionTime call and hands it to the client. Each
 * overload passes None for a missing sample rate and an empty map for missing tags, and turns Java
 * tags into a Scala map. doRecordExecutionTime then makes the line with translate and calls
 * client.add once.
 */
package com.dravivo.metrics

import scala.jdk.CollectionConverters._

class TimersImpl(val client: MetricsClient) extends Timers {

  private[metrics] def translate(bucket: String, timeInMs: Long, sampleRate: Option[Double], tags: Map[String, String]): String = {
    val sampleRateText = sampleRate.fold("")("|@" + _)
    s"$bucket:$timeInMs|ms$sampleRateText${MetricTag.tagsToString(tags)}"
  }

  override def recordExecutionTime(bucket: String, timeInMs: Long): Unit = {
    doRecordExecutionTime(bucket, timeInMs, None, Map.empty)
  }

  override def recordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Double): Unit = {
    doRecordExecutionTime(bucket, timeInMs, Some(sampleRate), Map.empty)
  }

  override def recordExecutionTime(bucket: String, timeInMs: Long, tags: java.util.Map[String, String]): Unit = {
    // The Java map is copied into an immutable Scala map here, so later changes by the caller do
    // not affect the line sent.
    doRecordExecutionTime(bucket, timeInMs, None, tags.asScala.toMap)
  }

  override def recordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Double, tags: java.util.Map[String, String]): Unit = {
    doRecordExecutionTime(bucket, timeInMs, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    client.add(translate(bucket, timeInMs, sampleRate, tags))
  }
}
