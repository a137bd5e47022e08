package com.dravivo.metrics.legacy.logger

/**
  * Additional convenient constants that are used throughout the library
  */
object Constants {
  /** Name of the node in Dravivo used for metrics specific logging */
  val MetricsLogNodeName = "Metrics"
}
