/*
 * Keeps last-value gauges in a Micrometer registry, keyed by bucket name and tags, with separate
 * state for long and double values. Each recordValue and recordDelta overload widens Int to Long
 * or keeps Double, then routes into one of four core methods without passing on the sample rate. A
 * core method asks retrieveLong or retrieveDouble for the state behind the registered gauge, then
 * sets it or adds to it atomically. Registration runs on every call, so the registry must hand
 * back the gauge already registered under that name and tags.
 */
package com.dravivo.metrics.micrometer

import java.util.Collections.emptyMap
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Supplier
import java.util.{Map => JMap}

import com.google.common.util.concurrent.AtomicDouble
import com.dravivo.metrics.Gauges
import com.dravivo.metrics.micrometer.MicrometerUtils.TagMapper
import io.micrometer.core.instrument.{Gauge, MeterRegistry}

import scala.collection.concurrent.TrieMap

class MicrometerGauges(micrometerRegistry: MeterRegistry) extends Gauges {

  /**
   * Maps each registered gauge to the AtomicLong that its supplier reads. It also serves as the
   * lock that serialises registration for long gauges.
   */
  private val longs: TrieMap[Gauge, AtomicLong] = TrieMap.empty

  /**
   * Plays the same role for double-valued gauges with its own lock, so long and double recordings
   * do not block each other.
   */
  private val doubles: TrieMap[Gauge, AtomicDouble] = TrieMap.empty

  override def recordValue(bucket: String, value: Int): Unit = recordValueCoreLong(bucket, value)

  override def recordValue(bucket: String, value: Int, sampleRate: Double): Unit = recordValueCoreLong(bucket, value)

  override def recordValue(bucket: String, value: Int, tags: JMap[String, String]): Unit = recordValueCoreLong(bucket, value, tags)

  override def recordValue(bucket: String, value: Int, sampleRate: Double, tags: JMap[String, String]): Unit =
    recordValueCoreLong(bucket, value, tags)

  override def recordValue(bucket: String, value: Long): Unit = recordValueCoreLong(bucket, value)

  override def recordValue(bucket: String, value: Long, sampleRate: Double): Unit = recordValueCoreLong(bucket, value)

  override def recordValue(bucket: String, value: Long, tags: JMap[String, String]): Unit = recordValueCoreLong(bucket, value, tags)

  override def recordValue(bucket: String, value: Long, sampleRate: Double, tags: JMap[String, String]): Unit =
    recordValueCoreLong(bucket, value, tags)

  override def recordValue(bucket: String, value: Double): Unit = recordValueCoreDouble(bucket, value)

  override def recordValue(bucket: String, value: Double, sampleRate: Double): Unit = recordValueCoreDouble(bucket, value)

  override def recordValue(bucket: String, value: Double, tags: JMap[String, String]): Unit = recordValueCoreDouble(bucket, value, tags)

  override def recordValue(bucket: String, value: Double, sampleRate: Double, tags: JMap[String, String]): Unit =
    recordValueCoreDouble(bucket, value, tags)

  override def recordDelta(bucket: String, delta: Int): Unit = recordDeltaCoreLong(bucket, delta)

  override def recordDelta(bucket: String, delta: Int, sampleRate: Double): Unit = recordDeltaCoreLong(bucket, delta)

  override def recordDelta(bucket: String, delta: Int, tags: JMap[String, String]): Unit = recordDeltaCoreLong(bucket, delta, tags)

  override def recordDelta(bucket: String, delta: Int, sampleRate: Double, tags: JMap[String, String]): Unit =
    recordDeltaCoreLong(bucket, delta, tags)

  override def recordDelta(bucket: String, delta: Long): Unit = recordDeltaCoreLong(bucket, delta)

  override def recordDelta(bucket: String, delta: Long, sampleRate: Double): Unit = recordDeltaCoreLong(bucket, delta)

  override def recordDelta(bucket: String, delta: Long, tags: JMap[String, String]): Unit = recordDeltaCoreLong(bucket, delta, tags)

  override def recordDelta(bucket: String, delta: Long, sampleRate: Double, tags: JMap[String, String]): Unit =
    recordDeltaCoreLong(bucket, delta, tags)

  override def recordDelta(bucket: String, delta: Double): Unit = recordDeltaCoreDouble(bucket, delta)

  override def recordDelta(bucket: String, delta: Double, sampleRate: Double): Unit = recordDeltaCoreDouble(bucket, delta)

  override def recordDelta(bucket: String, delta: Double, tags: JMap[String, String]): Unit = recordDeltaCoreDouble(bucket, delta, tags)

  override def recordDelta(bucket: String, delta: Double, sampleRate: Double, tags: JMap[String, String]): Unit =
    recordDeltaCoreDouble(bucket, delta, tags)

  /**
   * strongReference makes the registry hold the supplier lambda itself. Nothing else references
   * that lambda, so without it the gauge could be collected and report NaN.
   */
  private def createGauge(bucket: String, tags: JMap[String, String], stateSupplier: Supplier[Number]) = {
    micrometerGaugeBuilder(bucket, stateSupplier)
      .strongReference(true)
      .tags(TagMapper(tags).toMicrometerTags)
      .register(micrometerRegistry)
  }

  private def retrieveLong(bucket: String, tags: JMap[String, String]) = longs.synchronized {
    // state is lazy so that a call for an existing gauge allocates nothing. The registry returns
    // the gauge registered first, whose supplier closes over the state already stored in the map.
    // getOrElseUpdate forces this call's state only when the gauge is new, so the supplier and the
    // map then share one AtomicLong. The lock keeps a second thread from storing its own state
    // between this call's register and its update of the map.
    lazy val state = new AtomicLong
    val gauge = createGauge(bucket, tags, () => state)
    longs.getOrElseUpdate(gauge, state)
  }

  /**
   * Mirrors retrieveLong step for step, using AtomicDouble state, the doubles map and that map's
   * lock.
   */
  private def retrieveDouble(bucket: String, tags: JMap[String, String]) = doubles.synchronized {
    lazy val state = new AtomicDouble
    val gauge = createGauge(bucket, tags, () => state)
    doubles.getOrElseUpdate(gauge, state)
  }

  /**
   * Sets the long gauge outright, so recordValue("q", 7) followed by recordValue("q", 3) makes the
   * next scrape read 3.
   */
  private def recordValueCoreLong(bucket: String, value: Long, tags: JMap[String, String] = emptyMap()): Unit = {
    retrieveLong(bucket, tags).set(value)
  }

  /**
   * getAndAdd is atomic, so concurrent deltas accumulate; starting from 0, deltas of 3 and 2 make
   * the gauge read 5. A delta on a bucket that was never set starts from the new AtomicLong's 0.
   */
  private def recordDeltaCoreLong(bucket: String, delta: Long, tags: JMap[String, String] = emptyMap()): Unit = {
    retrieveLong(bucket, tags).getAndAdd(delta)
  }

  private def recordValueCoreDouble(bucket: String, value: Double, tags: JMap[String, String] = emptyMap()): Unit = {
    retrieveDouble(bucket, tags).set(value)
  }

  /**
   * Double counterpart of recordDeltaCoreLong; starting from 0, deltas of 1.5 and 0.25 read as
   * 1.75.
   */
  private def recordDeltaCoreDouble(bucket: String, delta: Double, tags: JMap[String, String] = emptyMap()): Unit = {
    retrieveDouble(bucket, tags).getAndAdd(delta)
  }

  /**
   * This is package-visible and separate from createGauge. Passing a state lambda as a
   * Supplier[Number] works because AtomicLong and AtomicDouble both extend Number.
   */
  private[micrometer] def micrometerGaugeBuilder(name: String, supplier: Supplier[Number]) = Gauge.builder(name, supplier)
}
