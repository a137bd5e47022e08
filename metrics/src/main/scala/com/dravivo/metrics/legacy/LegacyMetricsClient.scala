/*
 * Client contract that the legacy counters and gauges write to, passing each formatted metric line
 * to add.
 */
package com.dravivo.metrics.legacy

import com.dravivo.metrics.{MetricsClient, MetricsConfiguration}

import java.io.IOException

trait LegacyMetricsClient extends MetricsClient {

	def metricsConfiguration: MetricsConfiguration

	def add(value: String): Unit

	def flush(): Unit

	@throws[IOException]
	def shutDown(): Unit

}
