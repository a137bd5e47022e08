/*
 * Records durations in milliseconds against Micrometer timers named by bucket. All four overloads
 * go through one core method; sampleRate is accepted but never used, so every call records. Tags,
 * empty when absent, are converted to Micrometer tags, and the registry looks up or creates the
 * timer for that name and tag set.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.metrics.micrometer.MicrometerUtils.TagMapper
import com.dravivo.metrics.{MxAgent, Timers}
import io.micrometer.core.instrument.MeterRegistry

import java.util
import java.util.Collections
import java.util.concurrent.TimeUnit

class MicrometerTimers(micrometerRegistry: MeterRegistry) extends Timers {

  override def recordExecutionTime(bucket: String, timeInMs: Long): Unit =
    recordExecutionTimeCore(bucket, timeInMs)

  override def recordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Double): Unit =
    recordExecutionTimeCore(bucket, timeInMs)

  override def recordExecutionTime(bucket: String, timeInMs: Long, tags: util.Map[String, String]): Unit =
    recordExecutionTimeCore(bucket, timeInMs, tags)

  override def recordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Double, tags: util.Map[String, String]): Unit =
    recordExecutionTimeCore(bucket, timeInMs, tags)

  /**
   * The default empty map lets the untagged overloads share this path.
   */
  private def recordExecutionTimeCore(bucket: String, timeInMs: Long, tags: util.Map[String, String] = Collections.emptyMap()): Unit = {
    MxAgent.warnWhenDetected(bucket)
    micrometerRegistry
      .timer(bucket, tags.toMicrometerTags)
      .record(timeInMs, TimeUnit.MILLISECONDS)
  }
}
