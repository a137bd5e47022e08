/*
 * Exposes StatsD as an OSGi MeterRegistryFactory: createConfig turns a string map into a
 * StatsdConfig, which createMeterRegistry then wraps in a StatsdMeterRegistry on the system clock.
 */
package com.dravivo.metrics.statsd

import com.dravivo.metrics.micrometer.MeterRegistryFactory
import io.micrometer.core.instrument.{Clock, MeterRegistry}
import io.micrometer.statsd.{StatsdConfig, StatsdMeterRegistry}
import org.osgi.service.component.annotations.{Activate, Component}

/**
 * With immediate = true, the component activates once its references are satisfied, rather than
 * waiting for a consumer to request the service.
 */
@Component(immediate = true, service = Array(classOf[MeterRegistryFactory[_]]))
class StatsdMeterRegistryFactory @Activate() () extends MeterRegistryFactory[StatsdConfig] {
  override val registryType: String = "statsd"
  override val supportedSettings: Set[String] = Set("enabled", "flavor", "host", "port", "step")
  /**
   * Mixes StatsdConfig into a MapBasedConfig built from the map.
   */
  override def createConfig(map: Map[String, String]): StatsdConfig = new MeterRegistryFactory.MapBasedConfig(map) with StatsdConfig
  override def createMeterRegistry(config: StatsdConfig): MeterRegistry = new StatsdMeterRegistry(config, Clock.SYSTEM)
}
