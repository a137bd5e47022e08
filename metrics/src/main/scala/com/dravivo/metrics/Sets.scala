/*
 * Inserts a string value into a bucket's set, optionally with a sample rate and tags, written as
 * s:v|s.
 */
package com.dravivo.metrics

/**
 * Inserts values into a bucket's set.
 */
trait Sets {
  def insert(bucket: String, value: String): Unit
  def insert(bucket: String, value: String, sampleRate: Double): Unit
  def insert(bucket: String, value: String, tags: java.util.Map[String, String]): Unit
  def insert(bucket: String, value: String, sampleRate: Double, tags: java.util.Map[String, String]): Unit
}
