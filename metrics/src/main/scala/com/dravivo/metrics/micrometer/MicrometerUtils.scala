/*
 * Implicit conversions from Java maps and Scala ListMaps of strings to Micrometer tag iterables. A
 * null value becomes an empty string, so ("env", null) yields tag env="".
 */
package com.dravivo.metrics.micrometer

import io.micrometer.core.instrument.{ImmutableTag, Tag}

import scala.collection.immutable.ListMap
import scala.jdk.CollectionConverters._

object MicrometerUtils {

  implicit class TagMapper(tags: java.util.Map[String, String]) {

    def toMicrometerTags: java.lang.Iterable[Tag] = {
      tags.asScala.map {
        case (k, v) => new ImmutableTag(k, if (v != null) v else "")
      }.asJava
    }
  }

  implicit class ListMapTagMapper(tags: ListMap[String, String]) {

    def toMicrometerTags: java.lang.Iterable[Tag] = {
      // ListMap keeps insertion order, so tags come out in the order they were added.
      tags.map {
        case (k, v) => new ImmutableTag(k, if (v != null) v else "")
      }.asJava
    }
  }
}
