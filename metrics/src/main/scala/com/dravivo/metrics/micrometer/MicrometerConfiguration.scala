/*
 * Describes metrics configuration: a trait exposing application tags and meter registries, each
 * registry holding a type, string settings and filters that pair a match kind and value set with a
 * Micrometer filter reply.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.configuration.Configuration
import com.dravivo.metrics.micrometer.MicrometerConfiguration.Registry
import io.micrometer.core.instrument.config.MeterFilterReply

object MicrometerConfiguration {
  val SecretConfigKeys = Set("userName", "password")

  /**
   * The result is a Micrometer MeterFilterReply: ACCEPT, DENY or NEUTRAL.
   */
  case class Filter(`type`: FilterType.FilterType, values: Set[String], result: MeterFilterReply)

  object FilterType extends Enumeration {
    type FilterType = Value

    val NameStartsWith: FilterType.Value = Value
  }

  case class Registry(`type`: String, settings: Map[String, String], filters: Seq[Filter])

  object ConfigKey {
    val Registries      = "Metrics.Registries"
    val ApplicationTags = "Metrics.ApplicationTags"
  }
}

trait MicrometerConfiguration extends Configuration {
  def register(key: String, supportedSettings: Set[String]): Unit

  def applicationTags: Map[String, String]

  def registries: Seq[Registry]
}
