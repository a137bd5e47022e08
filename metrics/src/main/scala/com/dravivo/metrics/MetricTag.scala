/*
 * Formats a tag map as the |# suffix that gauge lines end with, or nothing for no tags.
 */
package com.dravivo.metrics

/**
  * Implements Metrics tags.
  */
private[metrics] object MetricTag {

  private[metrics] def tagsToString(tags: Map[String, String]): String = {
    if (tags.isEmpty) {
      ""
    } else {
      val strings = tags.flatMap {
        case (key, value) =>
          // Null halves are dropped, so ("env", null) gives "env".
          val keyValue = Seq(Option(key), Option(value)).flatten
          if (keyValue.nonEmpty) {
            Some(keyValue.mkString(":"))
          } else None
      }

      strings.mkString("|#", ",", "")
    }
  }
}
