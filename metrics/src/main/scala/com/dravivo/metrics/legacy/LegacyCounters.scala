/*
 * Formats counter increments as text lines of the form bucket:delta|c, with an optional |@rate and
 * a tag suffix, and hands each line to the client's add. Every public count overload, for Int,
 * Long or Double deltas, with or without a sample rate and a Java tag map, turns its arguments
 * into an Option and an immutable Scala map. It then ends in one of three private four-argument
 * overloads, which format the delta and call translate, so each call sends exactly one line.
 */
package com.dravivo.metrics.legacy

import com.dravivo.metrics.{Counters, MetricTag, StringHelper}

import java.util
import scala.jdk.CollectionConverters._

/** A counter is a value that can be incremented or decremented
  */
class LegacyCounters(val client: LegacyMetricsClient) extends Counters {

  private[metrics] def translate(
      bucket: String,
      delta: String,
      sampleRate: Option[Double],
      tags: Map[String, String]
  ): String = {
    // None leaves the rate out; Some(0.5) becomes |@0.5 through string concatenation.
    val rateStr = sampleRate.fold("")("|@" + _)
    s"$bucket:$delta|c$rateStr${MetricTag.tagsToString(tags)}"
  }

  /** Increment the counter by the given number.
    *
    * @param bucket
    *   The name of the counter you want to increment.
    * @param delta
    *   The number to increment the counter by.
    */
  private def count(bucket: String, delta: Int, sampleRate: Option[Double]): Unit = {
    count(bucket, delta, sampleRate, Map.empty)
  }

  /**
   * Int and Long deltas are written with toString, so a negative delta keeps its minus sign: -2
   * becomes hits:-2|c.
   */
  private def count(bucket: String, delta: Int, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    client.add(translate(bucket, delta.toString, sampleRate, tags))
  }

  override def count(bucket: String, delta: Int): Unit = {
    count(bucket, delta, None, Map.empty)
  }

  override def count(bucket: String, delta: Int, sampleRate: Double): Unit = {
    count(bucket, delta, Some(sampleRate))
  }

  /**
   * The Java tag map is copied into an immutable Scala map before formatting.
   */
  override def count(bucket: String, delta: Int, tags: util.Map[String, String]): Unit = {
    count(bucket, delta, None, tags.asScala.toMap)
  }

  override def count(bucket: String, delta: Int, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    count(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def count(bucket: String, delta: Long, sampleRate: Option[Double]): Unit = {
    count(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def count(bucket: String, delta: Long, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    client.add(translate(bucket, delta.toString, sampleRate, tags))
  }

  override def count(bucket: String, delta: Long): Unit = {
    count(bucket, delta, None, Map.empty[String, String])
  }

  override def count(bucket: String, delta: Long, sampleRate: Double): Unit = {
    count(bucket, delta, Some(sampleRate))
  }

  override def count(bucket: String, delta: Long, tags: util.Map[String, String]): Unit = {
    count(bucket, delta, None, tags.asScala.toMap)
  }

  override def count(bucket: String, delta: Long, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    count(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def count(bucket: String, delta: Double, sampleRate: Option[Double]): Unit = {
    count(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def count(bucket: String, delta: Double, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    // Double deltas go through StringHelper.stringValueOf rather than toString, so their text
    // follows that helper's formatting.
    client.add(translate(bucket, StringHelper.stringValueOf(delta), sampleRate, tags))
  }

  override def count(bucket: String, delta: Double): Unit = {
    count(bucket, delta, None, Map.empty[String, String])
  }

  override def count(bucket: String, delta: Double, sampleRate: Double): Unit = {
    count(bucket, delta, Some(sampleRate))
  }

  override def count(bucket: String, delta: Double, tags: util.Map[String, String]): Unit = {
    count(bucket, delta, None, tags.asScala.toMap)
  }

  override def count(bucket: String, delta: Double, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    count(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

}
