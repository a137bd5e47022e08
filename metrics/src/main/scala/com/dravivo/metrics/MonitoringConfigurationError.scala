/*
 * Exception raised when the configured metric type names no known client.
 */
package com.dravivo.metrics

class MonitoringConfigurationError(metricType: String) extends Exception("Unable to initialize Metrics client: unsupported metric type: `" + metricType + "`.")
