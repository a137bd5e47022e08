package com.dravivo.metrics.legacy

import com.dravivo.metrics.{Gauges, MetricTag, StringHelper}

import java.util
import scala.jdk.CollectionConverters._

class LegacyGauges(val client: LegacyMetricsClient) extends Gauges {

  /**
   * Builds the gauge text for an absolute value or a delta. value must already be rendered, and
   * negative must say whether it starts with a minus sign, since the sign decides how the line is
   * read.
   */
  private[metrics] def translate(
      bucket: String,
      value: String,
      negative: Boolean,
      delta: Boolean,
      sampleRate: Option[Double],
      tags: Map[String, String]
  ): String = {
    def setGaugeToZeroText(bucket: String, sampleRateText: String): String =
      s"$bucket:0|g$sampleRateText${MetricTag.tagsToString(tags)}"

    // A delta line always carries a sign. Non-negative deltas get "+", and negative ones already
    // start with "-". Example: delta 3 gives "q:+3|g", delta 0 gives "q:+0|g", and delta -3 gives
    // "q:-3|g".
    val bucketValue = {
      if (delta && !negative) {
        "+" + value
      } else {
        value
      }
    }

    // The rate and the tags go on both the reset line and the value line.
    val rateStr = sampleRate.fold("")("|@" + _)

    val newGauge = s"$bucket:$bucketValue|g$rateStr${MetricTag.tagsToString(tags)}"

    //if it is necessary to reset the gauge to neutral (zero) first, do that first
    val isGaugeNegative = !delta && negative
    // A signed gauge value is read as a change, so an absolute -5 sent alone would subtract 5.
    // Zeroing first makes the result -5: recordValue("q", -5) emits "q:0|g" and then "q:-5|g", both
    // with the tag suffix.
    if (isGaugeNegative) {
      val setZero = setGaugeToZeroText(bucket, rateStr)
      // Both lines go in one string passed to a single add call, so the reset is always queued
      // directly before the value.
      s"$setZero\n$newGauge"
    } else {
      newGauge
    }
  }

  /** Record a absolute value for the given bucket
    *
    * @param bucket
    *   The name you want to record the value for
    * @param value
    *   The value for this metric
    */
  private def doRecordValue(bucket: String, value: Int, sampleRate: Option[Double]): Unit = {
    doRecordValue(bucket, value, sampleRate, Map.empty)
  }

  /**
   * For absolute values, negative only selects the zero reset. Zero and positive values are sent
   * unsigned, so 5 gives "q:5|g".
   */
  private def doRecordValue(bucket: String, value: Int, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    val negative = value < 0
    client.add(translate(bucket, value.toString, negative, delta = false, sampleRate, tags))
  }

  override def recordValue(bucket: String, value: Int): Unit = {
    doRecordValue(bucket, value, None)
  }

  /** @param sampleRate
    *   Sampling rate being applied
    */
  override def recordValue(bucket: String, value: Int, sampleRate: Double): Unit = {
    doRecordValue(bucket, value, Some(sampleRate))
  }

  override def recordValue(bucket: String, value: Int, tags: util.Map[String, String]): Unit = {
    doRecordValue(bucket, value, None, tags.asScala.toMap)
  }

  override def recordValue(bucket: String, value: Int, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    doRecordValue(bucket, value, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordValue(bucket: String, value: Long, sampleRate: Option[Double]): Unit = {
    doRecordValue(bucket, value, sampleRate, Map.empty[String, String])
  }

  private def doRecordValue(bucket: String, value: Long, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    val negative = value < 0
    client.add(translate(bucket, value.toString, negative, delta = false, sampleRate, tags))
  }

  override def recordValue(bucket: String, value: Long): Unit = {
    doRecordValue(bucket, value, None)
  }

  /** @param sampleRate
    *   Sampling rate being applied
    */
  override def recordValue(bucket: String, value: Long, sampleRate: Double): Unit = {
    doRecordValue(bucket, value, Some(sampleRate))
  }

  override def recordValue(bucket: String, value: Long, tags: util.Map[String, String]): Unit = {
    doRecordValue(bucket, value, None, tags.asScala.toMap)
  }

  override def recordValue(bucket: String, value: Long, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    doRecordValue(bucket, value, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordValue(bucket: String, value: Double, sampleRate: Option[Double]): Unit = {
    doRecordValue(bucket, value, sampleRate, Map.empty[String, String])
  }

  /**
   * NaN and -0.0 both compare false with < 0, so neither triggers the reset.
   */
  private def doRecordValue(bucket: String, value: Double, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    val negative = value < 0
    client.add(translate(bucket, StringHelper.stringValueOf(value), negative, delta = false, sampleRate, tags))
  }

  override def recordValue(bucket: String, value: Double): Unit = {
    doRecordValue(bucket, value, None)
  }

  /** @param sampleRate
    *   Sampling rate being applied
    */
  override def recordValue(bucket: String, value: Double, sampleRate: Double): Unit = {
    doRecordValue(bucket, value, Some(sampleRate))
  }

  override def recordValue(bucket: String, value: Double, tags: util.Map[String, String]): Unit = {
    doRecordValue(bucket, value, None, tags.asScala.toMap)
  }

  override def recordValue(bucket: String, value: Double, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    doRecordValue(bucket, value, Some(sampleRate), tags.asScala.toMap)
  }

  /** Record a delta value for the given bucket
    *
    * @param bucket
    *   The name you want to record the value for
    * @param delta
    *   The (positive or negative) delta for this metric
    */
  private def doRecordDelta(bucket: String, delta: Int, sampleRate: Option[Double]): Unit = {
    doRecordDelta(bucket, delta, sampleRate, Map.empty)
  }

  /**
   * Deltas never reset the gauge. The sign only chooses between the "+" prefix and the value's own
   * "-".
   */
  private def doRecordDelta(bucket: String, delta: Int, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    val negative = delta < 0
    client.add(translate(bucket, delta.toString, negative, delta = true, sampleRate, tags))
  }

  override def recordDelta(bucket: String, delta: Int): Unit = {
    doRecordDelta(bucket, delta, None)
  }

  override def recordDelta(bucket: String, delta: Int, sampleRate: Double): Unit = {
    doRecordDelta(bucket, delta, Some(sampleRate))
  }

  override def recordDelta(bucket: String, delta: Int, tags: util.Map[String, String]): Unit = {
    doRecordDelta(bucket, delta, None, tags.asScala.toMap)
  }

  override def recordDelta(bucket: String, delta: Int, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    doRecordDelta(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordDelta(bucket: String, delta: Long, sampleRate: Option[Double]): Unit = {
    doRecordDelta(bucket, delta, sampleRate, Map.empty)
  }

  private def doRecordDelta(bucket: String, delta: Long, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    val negative = delta < 0
    client.add(translate(bucket, delta.toString, negative, delta = true, sampleRate, tags))
  }

  override def recordDelta(bucket: String, delta: Long): Unit = {
    doRecordDelta(bucket, delta, None)
  }

  override def recordDelta(bucket: String, delta: Long, sampleRate: Double): Unit = {
    doRecordDelta(bucket, delta, Some(sampleRate))
  }

  override def recordDelta(bucket: String, delta: Long, tags: util.Map[String, String]): Unit = {
    doRecordDelta(bucket, delta, None, tags.asScala.toMap)
  }

  override def recordDelta(bucket: String, delta: Long, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    doRecordDelta(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }

  private def doRecordDelta(bucket: String, delta: Double, sampleRate: Option[Double]): Unit = {
    doRecordDelta(bucket, delta, sampleRate, Map.empty)
  }

  private def doRecordDelta(bucket: String, delta: Double, sampleRate: Option[Double], tags: Map[String, String]): Unit = {
    val negative = delta < 0
    // NaN and -0.0 do not count as negative here, so both get a "+" prefix.
    client.add(translate(bucket, StringHelper.stringValueOf(delta), negative, delta = true, sampleRate, tags))
  }

  override def recordDelta(bucket: String, delta: Double): Unit = {
    doRecordDelta(bucket, delta, None)
  }

  override def recordDelta(bucket: String, delta: Double, sampleRate: Double): Unit = {
    doRecordDelta(bucket, delta, Some(sampleRate))
  }

  override def recordDelta(bucket: String, delta: Double, tags: util.Map[String, String]): Unit = {
    doRecordDelta(bucket, delta, None, tags.asScala.toMap)
  }

  override def recordDelta(bucket: String, delta: Double, sampleRate: Double, tags: util.Map[String, String]): Unit = {
    doRecordDelta(bucket, delta, Some(sampleRate), tags.asScala.toMap)
  }
}
