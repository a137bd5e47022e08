/*
 * Turns gauge readings into StatsD-style text lines and hands them to the client's buffer through
 * add. Each public recordValue and recordDelta overload only reshapes its arguments, wrapping a
 * sample rate in Some (None when absent) and converting a Java tag map to an immutable Scala map.
 * It then calls a private helper for its numeric type. Those helpers pass the value's text, its
 * sign and an absolute-or-delta flag to translate, which builds the line. The class keeps no state
 * of its own beyond the client.
 */
package com.dravivo.metrics

import scala.jdk.CollectionConverters._

/**
  * Implements Gauges interface.
  *
  * @param client - client will ensure metrics functioning
  */
class GaugesImpl(val client: MetricsClient) extends Gauges {

  private[metrics] def translate(
      bucket: String,
      value: String,
      negative: Boolean,
      delta: Boolean,
      sampleRate: Option[Double],
      tags: Map[String, String]): String = {
    // Only non-negative deltas get an explicit plus, since an unsigned number would set the gauge
    // instead of changing it: delta 5 becomes "+5", delta -3 keeps its own "-3", absolute 5 stays
    // "5", and delta 0 becomes "+0", a change of nothing.
    val bucketValue = if (delta && !negative) s"+$value" else value
    val sampleRateText = sampleRate.fold("")("|@" + _)

    // Declared as a def so the reset line is only built in the negative absolute case.
    def setGaugeToZeroText = s"$bucket:0|g$sampleRateText${MetricTag.tagsToString(tags)}"

    val newGaugeText = s"$bucket:$bucketValue|g$sampleRateText${MetricTag.tagsToString(tags)}"

    // A negative absolute value is sent after resetting the gauge, with the same tags, to zero
    val isGaugeNegative = !delta && negative
    // In this format a leading minus means a decrement, so an absolute -7 on bucket "b" with no
    // rate or tags becomes "b:0|g\nb:-7|g": two lines passed to add together as one string.
    if (isGaugeNegative) {
      s"$setGaugeToZeroText\n$newGaugeText"
    } else {
      newGaugeText
    }
  }

  /**
   * The three-argument helpers supply empty tags, so every path for a numeric type reaches a
   * single four-argument helper; the same pattern repeats for Long and Double.
   */
  private def doRecordValue(bucket: String, value: Int, sampleRate: Option[Double]) {
    doRecordValue(bucket, value, sampleRate, Map.empty[String, String])
  }

  private def doRecordValue(
      bucket: String,
      value: Int,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // delta = false marks an absolute setting, so a negative Int triggers the zero-reset pair in
    // translate.
    client.add(translate(bucket, value.toString, value < 0, delta = false, sampleRate, tags))
  }

  override def recordValue(bucket: String, value: Int) {
    doRecordValue(bucket, value, None)
  }

  override def recordValue(bucket: String, value: Int, sampleRate: Double) {
    doRecordValue(bucket, value, Some(sampleRate))
  }

  override def recordValue(bucket: String, value: Int, tags: java.util.Map[String, String]) {
    doRecordValue(bucket, value, None, tags.asScala.toMap)
  }

  override def recordValue(
      bucket: String,
      value: Int,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    doRecordValue(bucket, value, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordValue(bucket: String, value: Long, sampleRate: Option[Double]) {
    doRecordValue(bucket, value, sampleRate, Map.empty[String, String])
  }

  private def doRecordValue(
      bucket: String,
      value: Long,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    client.add(translate(bucket, value.toString, value < 0, delta = false, sampleRate, tags))
  }

  override def recordValue(bucket: String, value: Long) {
    doRecordValue(bucket, value, None)
  }

  override def recordValue(bucket: String, value: Long, sampleRate: Double) {
    doRecordValue(bucket, value, Some(sampleRate))
  }

  override def recordValue(bucket: String, value: Long, tags: java.util.Map[String, String]) {
    doRecordValue(bucket, value, None, tags.asScala.toMap)
  }

  override def recordValue(
      bucket: String,
      value: Long,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    doRecordValue(bucket, value, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordValue(bucket: String, value: Double, sampleRate: Option[Double]) {
    doRecordValue(bucket, value, sampleRate, Map.empty[String, String])
  }

  private def doRecordValue(
      bucket: String,
      value: Double,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // The text comes from StringHelper.stringValueOf, while the sign test uses the Double itself,
    // so the two are worked out independently.
    client.add(
      translate(bucket, StringHelper.stringValueOf(value), value < 0, delta = false, sampleRate, tags))
  }

  override def recordValue(bucket: String, value: Double) {
    doRecordValue(bucket, value, None)
  }

  override def recordValue(bucket: String, value: Double, sampleRate: Double) {
    doRecordValue(bucket, value, Some(sampleRate))
  }

  override def recordValue(bucket: String, value: Double, tags: java.util.Map[String, String]) {
    doRecordValue(bucket, value, None, tags.asScala.toMap)
  }

  override def recordValue(
      bucket: String,
      value: Double,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    doRecordValue(bucket, value, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordDelta(bucket: String, delta: Int, sampleRate: Option[Double]) {
    doRecordDelta(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def doRecordDelta(
      bucket: String,
      delta: Int,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // delta = true makes translate put a plus before non-negative values and send negative ones as
    // they are, never with a zero reset.
    client.add(translate(bucket, delta.toString, delta < 0, delta = true, sampleRate, tags))
  }

  override def recordDelta(bucket: String, delta: Int) {
    doRecordDelta(bucket, delta, None)
  }

  override def recordDelta(bucket: String, delta: Int, sampleRate: Double) {
    doRecordDelta(bucket, delta, Some(sampleRate))
  }

  override def recordDelta(bucket: String, delta: Int, tags: java.util.Map[String, String]) {
    doRecordDelta(bucket, delta, None, tags.asScala.toMap)
  }

  override def recordDelta(
      bucket: String,
      delta: Int,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    doRecordDelta(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordDelta(bucket: String, delta: Long, sampleRate: Option[Double]) {
    doRecordDelta(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def doRecordDelta(
      bucket: String,
      delta: Long,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    client.add(translate(bucket, delta.toString, delta < 0, delta = true, sampleRate, tags))
  }

  override def recordDelta(bucket: String, delta: Long) {
    doRecordDelta(bucket, delta, None)
  }

  override def recordDelta(bucket: String, delta: Long, sampleRate: Double) {
    doRecordDelta(bucket, delta, Some(sampleRate))
  }

  override def recordDelta(bucket: String, delta: Long, tags: java.util.Map[String, String]) {
    doRecordDelta(bucket, delta, None, tags.asScala.toMap)
  }

  override def recordDelta(
      bucket: String,
      delta: Long,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    doRecordDelta(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordDelta(bucket: String, delta: Double, sampleRate: Option[Double]) {
    doRecordDelta(bucket, delta, sampleRate, Map.empty[String, String])
  }

  private def doRecordDelta(
      bucket: String,
      delta: Double,
      sampleRate: Option[Double],
      tags: Map[String, String]) {
    // Same as the Int and Long delta helpers, except the Double's text comes from
    // StringHelper.stringValueOf.
    client.add(
      translate(bucket, StringHelper.stringValueOf(delta), delta < 0, delta = true, sampleRate, tags))
  }

  override def recordDelta(bucket: String, delta: Double) {
    doRecordDelta(bucket, delta, None)
  }

  override def recordDelta(bucket: String, delta: Double, sampleRate: Double) {
    doRecordDelta(bucket, delta, Some(sampleRate))
  }

  override def recordDelta(bucket: String, delta: Double, tags: java.util.Map[String, String]) {
    doRecordDelta(bucket, delta, None, tags.asScala.toMap)
  }

  override def recordDelta(
      bucket: String,
      delta: Double,
      sampleRate: Double,
      tags: java.util.Map[String, String]) {
    doRecordDelta(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }
}
