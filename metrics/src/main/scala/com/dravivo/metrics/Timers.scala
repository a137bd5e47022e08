/*
 * Records a millisecond duration for a bucket, optionally with a sample rate and tags, written as
 * t:12|ms.
 */
package com.dravivo.metrics

/**
 * Records execution times, in milliseconds, for a bucket.
 */
trait Timers {
  def recordExecutionTime(bucket: String, timeInMs: Long): Unit
  def recordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Double): Unit
  def recordExecutionTime(bucket: String, timeInMs: Long, tags: java.util.Map[String, String]): Unit
  def recordExecutionTime(bucket: String, timeInMs: Long, sampleRate: Double, tags: java.util.Map[String, String]): Unit
}
