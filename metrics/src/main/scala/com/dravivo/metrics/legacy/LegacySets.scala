/*
 * Implements the Sets metric interface by turning each insert into a StatsD-style set line and
 * passing it to the wrapped LegacyMetricsClient. Every insert overload funnels into insertOpt,
 * which fills in an empty tag map or None for a missing sample rate before formatting.
 */
package com.dravivo.metrics.legacy

import com.dravivo.metrics._
import scala.jdk.CollectionConverters._

class LegacySets(val client: LegacyMetricsClient)
  extends Sets {

  private[metrics] def translate(bucket: String,
                                 value: String,
                                 sampleRate: Option[Double],
                                 tags: java.util.Map[String, String]): String = {
    val sampleRateText = sampleRate.fold("")("|@" + _)
    s"$bucket:$value|s$sampleRateText${MetricTag.tagsToString(tags.asScala.toMap)}"
  }

  /** Insert the given value to the set. */
  override def insert(bucket: String, value: String): Unit =
    insertOpt(bucket, value, None, new java.util.HashMap[String, String]())

  /** Insert the given value to the set. */
  override def insert(bucket: String, value: String, sampleRate: Double): Unit =
    insertOpt(bucket, value, Some(sampleRate), new java.util.HashMap[String, String]())

  /** Insert the given value to the set. */
  override def insert(bucket: String, value: String, tags: java.util.Map[String, String]): Unit =
    insertOpt(bucket, value, None, tags)

  /** Insert the given value to the set. */
  override def insert(bucket: String,
                      value: String,
                      sampleRate: Double,
                      tags: java.util.Map[String, String]): Unit = insertOpt(bucket, value, Some(sampleRate), tags)

  private def insertOpt(bucket: String,
                        value: String,
                        sampleRateOpt: Option[Double],
                        tags: java.util.Map[String, String]): Unit = {
    client.add(translate(bucket, value, sampleRateOpt, tags))
  }
}
