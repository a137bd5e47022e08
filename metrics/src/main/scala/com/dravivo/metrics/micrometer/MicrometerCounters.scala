/*
 * Records counter increments in a Micrometer MeterRegistry under a bucket name with optional
 * string tags. Every count overload funnels into countCore, which widens Int and Long deltas to
 * Double and converts the Java tag map into Micrometer tags. The sample rate argument is never
 * forwarded. The registry returns the same counter for a repeated name and tag set, so this class
 * holds no state of its own.
 */
package com.dravivo.metrics.micrometer

import java.util.Collections.emptyMap
import java.util.{Map => JMap}

import com.dravivo.metrics.micrometer.MicrometerUtils.TagMapper
import com.dravivo.metrics.Counters
import io.micrometer.core.instrument.MeterRegistry

class MicrometerCounters(micrometerRegistry: MeterRegistry) extends Counters {

  override def count(bucket: String, delta: Int): Unit = countCore(bucket, delta)

  override def count(bucket: String, delta: Int, sampleRate: Double): Unit = countCore(bucket, delta)

  override def count(bucket: String, delta: Int, tags: JMap[String, String]): Unit = countCore(bucket, delta, tags)

  override def count(bucket: String, delta: Int, sampleRate: Double, tags: JMap[String, String]): Unit = countCore(bucket, delta, tags)

  override def count(bucket: String, delta: Long): Unit = countCore(bucket, delta)

  override def count(bucket: String, delta: Long, sampleRate: Double): Unit = countCore(bucket, delta)

  override def count(bucket: String, delta: Long, tags: JMap[String, String]): Unit = countCore(bucket, delta, tags)

  override def count(bucket: String, delta: Long, sampleRate: Double, tags: JMap[String, String]): Unit = countCore(bucket, delta, tags)

  override def count(bucket: String, delta: Double): Unit = countCore(bucket, delta)

  override def count(bucket: String, delta: Double, sampleRate: Double): Unit = countCore(bucket, delta)

  override def count(bucket: String, delta: Double, tags: JMap[String, String]): Unit = countCore(bucket, delta, tags)

  override def count(bucket: String, delta: Double, sampleRate: Double, tags: JMap[String, String]): Unit = countCore(bucket, delta, tags)

  /**
   * A missing tag map defaults to an empty one, so untagged calls share one counter per bucket.
   * For example, count("hits", 3) followed by count("hits", 2L) leaves that counter at 5.0.
   */
  private def countCore(bucket: String, delta: Double, tags: JMap[String, String] = emptyMap()): Unit = {
    micrometerRegistry.counter(bucket, TagMapper(tags).toMicrometerTags).increment(delta)
  }
}
