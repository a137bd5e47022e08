/*
 * Holds the log node name shared by the Micrometer components.
 */
package com.dravivo.metrics.micrometer

object MicrometerConstants {
  val LogNode = "Metrics"
}
