/*
 * Records a bucket's gauge either as an absolute value or as a delta. Each comes in Int, Long and
 * Double forms, each with four variants: plain, with a sample rate, with tags, or with both.
 */
package com.dravivo.metrics

/**
 * Records absolute values or deltas for a bucket's gauge.
 */
trait Gauges {
  /**
   * A negative absolute value is written as a 0 reset followed by the value, with the same rate
   * and tags on both lines, because statsd reads a leading minus as a delta.
   */
  def recordValue(bucket: String, value: Int): Unit
  def recordValue(bucket: String, value: Int, sampleRate: Double): Unit
  def recordValue(bucket: String, value: Int, tags: java.util.Map[String, String]): Unit
  def recordValue(bucket: String, value: Int, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  def recordValue(bucket: String, value: Long): Unit
  def recordValue(bucket: String, value: Long, sampleRate: Double): Unit
  def recordValue(bucket: String, value: Long, tags: java.util.Map[String, String]): Unit
  def recordValue(bucket: String, value: Long, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  def recordValue(bucket: String, value: Double): Unit
  def recordValue(bucket: String, value: Double, sampleRate: Double): Unit
  def recordValue(bucket: String, value: Double, tags: java.util.Map[String, String]): Unit
  def recordValue(bucket: String, value: Double, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  /**
   * A zero delta is written +0, so it stays a delta rather than a reset to zero. A negative delta
   * is written as it is, for example -3.
   */
  def recordDelta(bucket: String, delta: Int): Unit
  def recordDelta(bucket: String, delta: Int, sampleRate: Double): Unit
  def recordDelta(bucket: String, delta: Int, tags: java.util.Map[String, String]): Unit
  def recordDelta(bucket: String, delta: Int, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  def recordDelta(bucket: String, delta: Long): Unit
  def recordDelta(bucket: String, delta: Long, sampleRate: Double): Unit
  def recordDelta(bucket: String, delta: Long, tags: java.util.Map[String, String]): Unit
  def recordDelta(bucket: String, delta: Long, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  def recordDelta(bucket: String, delta: Double): Unit
  def recordDelta(bucket: String, delta: Double, sampleRate: Double): Unit
  def recordDelta(bucket: String, delta: Double, tags: java.util.Map[String, String]): Unit
  def recordDelta(bucket: String, delta: Double, sampleRate: Double, tags: java.util.Map[String, String]): Unit
}
