package com.dravivo.metrics.micrometer

import io.micrometer.core.instrument.MeterRegistry

/**
 * Creates the Micrometer registries of one registry type from their configured settings.
 */
trait MeterRegistryFactory[C] {
  def registryType(): String
  def supportedSettings(): Set[String]
  def createConfig(map: Map[String, String]): C
  def createMeterRegistry(config: C): MeterRegistry

  def createMeterRegistry(settings: Map[String, String]): MeterRegistry = createMeterRegistry(createConfig(settings))
}

object MeterRegistryFactory {

  /**
   * Answers Micrometer's "<prefix>.<name>" look-ups from the map's "<name>" entry, or null when it
   * has none, so Micrometer falls back to its default.
   */
  class MapBasedConfig(map: Map[String, String]) {
    def get(key: String): String = map.getOrElse(key.substring(key.indexOf('.') + 1), null)
  }
}
