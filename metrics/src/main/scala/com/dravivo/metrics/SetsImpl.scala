/*
 * Builds one set line for each insert call and hands it to the client. Every insert overload
 * passes None when no sample rate is given, then goes through insertOpt, which makes the line with
 * translate and calls client.add once.
 */
package com.dravivo.metrics

import scala.jdk.CollectionConverters._

class SetsImpl(val client: MetricsClient) extends Sets {

  private[metrics] def translate(bucket: String, value: String, sampleRate: Option[Double], tags: java.util.Map[String, String]): String = {
    val sampleRateText = sampleRate.fold("")("|@" + _)
    s"$bucket:$value|s$sampleRateText${MetricTag.tagsToString(tags.asScala.toMap)}"
  }

  override def insert(bucket: String, value: String): Unit = {
    // An empty Java map stands in for no tags, because translate takes a Java map.
    insertOpt(bucket, value, None, new java.util.HashMap())
  }

  override def insert(bucket: String, value: String, sampleRate: Double): Unit = {
    insertOpt(bucket, value, Some(sampleRate), new java.util.HashMap())
  }

  override def insert(bucket: String, value: String, tags: java.util.Map[String, String]): Unit = {
    insertOpt(bucket, value, None, tags)
  }

  override def insert(bucket: String, value: String, sampleRate: Double, tags: java.util.Map[String, String]): Unit = {
    insertOpt(bucket, value, Some(sampleRate), tags)
  }

  private def insertOpt(bucket: String, value: String, sampleRateOpt: Option[Double], tags: java.util.Map[String, String]): Unit = {
    client.add(translate(bucket, value, sampleRateOpt, tags))
  }
}
