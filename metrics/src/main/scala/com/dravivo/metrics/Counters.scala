/*
 * Counts a delta into a bucket. The delta may be an Int, Long or Double, and each type comes with
 * four forms: plain, with a sample rate, with tags, or with both. A rate appears in the statsd
 * text as |@rate and tags as |#k:v, and fractional deltas such as 0.00001 are written plainly.
 */
package com.dravivo.metrics

/**
 * Counts into a bucket.
 */
trait Counters {
  def count(bucket: String, delta: Int): Unit
  def count(bucket: String, delta: Int, sampleRate: Double): Unit
  def count(bucket: String, delta: Int, tags: java.util.Map[String, String]): Unit
  def count(bucket: String, delta: Int, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  def count(bucket: String, delta: Long): Unit
  def count(bucket: String, delta: Long, sampleRate: Double): Unit
  def count(bucket: String, delta: Long, tags: java.util.Map[String, String]): Unit
  def count(bucket: String, delta: Long, sampleRate: Double, tags: java.util.Map[String, String]): Unit
  def count(bucket: String, delta: Double): Unit
  def count(bucket: String, delta: Double, sampleRate: Double): Unit
  def count(bucket: String, delta: Double, tags: java.util.Map[String, String]): Unit
  def count(bucket: String, delta: Double, sampleRate: Double, tags: java.util.Map[String, String]): Unit
}
