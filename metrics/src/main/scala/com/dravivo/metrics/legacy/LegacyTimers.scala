package com.dravivo.metrics.legacy

import com.dravivo.metrics._
import scala.jdk.CollectionConverters._

class LegacyTimers(val client: LegacyMetricsClient)
  extends Timers {

  private[metrics] def translate(bucket: String, timeInMs: Long, sampleRate: Option[Double], tags: Map[String, String]): String = {
    val sampleRateText = sampleRate.fold("")("|@" + _)
    s"$bucket:$timeInMs|ms$sampleRateText${MetricTag.tagsToString(tags)}"
  }

  /** Records an execution time in milliseconds for the specified named operation. */
  override def recordExecutionTime(bucket: String,
                                   timeInMs: Long): Unit =
    doRecordExecutionTime(bucket, timeInMs, None, Map.empty)

  /** Records an execution time in milliseconds for the specified named operation. */
  override def recordExecutionTime(bucket: String,
                                   timeInMs: Long,
                                   sampleRate: Double): Unit =
    doRecordExecutionTime(bucket, timeInMs, Some(sampleRate), Map.empty)

  /** Records an execution time in milliseconds for the specified named operation. */
  override def recordExecutionTime(bucket: String,
                                   timeInMs: Long,
                                   tags: java.util.Map[String, String]): Unit =
    // The Java map is copied into an immutable Scala map, so later changes by the caller don't
    // alter what is sent.
    doRecordExecutionTime(bucket, timeInMs, None, tags.asScala.toMap)

  /** Records an execution time in milliseconds for the specified named operation. */
  override def recordExecutionTime(bucket: String,
                                   timeInMs: Long,
                                   sampleRate: Double,
                                   tags: java.util.Map[String, String]): Unit =
    doRecordExecutionTime(bucket, timeInMs, Some(sampleRate), tags.asScala.toMap)

  /**
   * Every overload ends here, so the MxAgent check runs on each bucket before its line is queued.
   */
  private def doRecordExecutionTime(bucket: String,
                                    timeInMs: Long,
                                    sampleRate: Option[Double],
                                    tags: Map[String, String]): Unit = {
    MxAgent.warnWhenDetected(bucket)
    client.add(translate(bucket, timeInMs, sampleRate, tags))
  }
}
