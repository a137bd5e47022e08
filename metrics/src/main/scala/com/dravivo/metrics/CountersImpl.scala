/*
 * Formats counter increments as text lines and hands each one to the MetricsClient. Every public
 * count overload, for Int, Long and Double deltas, wraps its sample rate in an Option and copies
 * any Java tag map into an immutable Scala map. It then calls a private four-argument count that
 * renders the line with translate and passes it to client.add. The private three-argument
 * overloads only supply an empty tag map, and no state beyond the client is kept.
 */
package com.dravivo.metrics

import scala.jdk.CollectionConverters._

/**
  * Implements Counters interface.
  *
  * @param client - client will ensure metrics functioning
  */
class CountersImpl(val client: MetricsClient) extends Counters {
  private[metrics] def translate(
      bucket: String,
      delta: String,
      sampleRate: Option[Double],
      tags: Map[String, String]): String = {
    // None drops the rate section entirely, while any Some is printed with Double's toString, so
    // Some(1.0) still adds "|@1.0".
    val sampleRateText = sampleRate.fold("")("|@" + _)
    s"$bucket:$delta|c$sampleRateText${MetricTag.tagsToString(tags)}"
  }

  private def count(bucket: String, delta: Int, sampleRate: Option[Double]) {
    count(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def count(
      bucket: String,
      delta: Int,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // The delta's plain toString keeps a minus sign, so -2 on bucket "hits" with no rate gives
    // "hits:-2|c" before the tag text.
    client.add(translate(bucket, delta.toString, sampleRate, tags))
  }

  override def count(bucket: String, delta: Int) {
    count(bucket, delta, None, Map.empty[String, String])
  }

  /**
   * The rate is wrapped in Some as given, with no range check here, so any Double, including 0 or
   * values above 1, reaches the output.
   */
  override def count(bucket: String, delta: Int, sampleRate: Double) {
    count(bucket, delta, Some(sampleRate))
  }

  override def count(bucket: String, delta: Int, tags: java.util.Map[String, String]) {
    // The Java map is copied into an immutable Scala map before formatting.
    count(bucket, delta, None, tags.asScala.toMap)
  }

  override def count(
      bucket: String,
      delta: Int,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    count(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def count(bucket: String, delta: Long, sampleRate: Option[Double]) {
    count(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def count(
      bucket: String,
      delta: Long,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // Same formatting as the Int path, so a Long delta keeps its full digits with no rounding or
    // overflow.
    client.add(translate(bucket, delta.toString, sampleRate, tags))
  }

  override def count(bucket: String, delta: Long) {
    count(bucket, delta, None, Map.empty[String, String])
  }

  override def count(bucket: String, delta: Long, sampleRate: Double) {
    count(bucket, delta, Some(sampleRate))
  }

  override def count(bucket: String, delta: Long, tags: java.util.Map[String, String]) {
    count(bucket, delta, None, tags.asScala.toMap)
  }

  override def count(
      bucket: String,
      delta: Long,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    count(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def count(bucket: String, delta: Double, sampleRate: Option[Double]) {
    count(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def count(
      bucket: String,
      delta: Double,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // Double deltas are formatted through StringHelper rather than toString, unlike the Int and
    // Long paths.
    client.add(translate(bucket, StringHelper.stringValueOf(delta), sampleRate, tags))
  }

  override def count(bucket: String, delta: Double) {
    count(bucket, delta, None, Map.empty[String, String])
  }

  override def count(bucket: String, delta: Double, sampleRate: Double) {
    count(bucket, delta, Some(sampleRate))
  }

  override def count(bucket: String, delta: Double, tags: java.util.Map[String, String]) {
    count(bucket, delta, None, tags.asScala.toMap)
  }

  override def count(
      bucket: String,
      delta: Double,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    // As in the Int and Long overloads, the Java map is copied to a Scala map before the Double is
    // formatted.
    count(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }
}
