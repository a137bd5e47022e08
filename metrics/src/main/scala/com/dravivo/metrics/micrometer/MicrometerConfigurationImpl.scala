/*
 * Holds the Micrometer metrics configuration as an OSGi component. It declares two parameters, a
 * list of registries and a map of application tags, and parses them with the custom types in the
 * companion object into Registry and Filter values. Registry backends call register with their
 * type name and the setting keys they handle. After an update that touches the registries key,
 * each registered type's configured settings are compared with its declared ones, and any extras
 * are logged.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.configuration.Configuration
import com.dravivo.configuration.Configuration.{ Parameter, Type }
import com.dravivo.logging.ILogManager
import com.dravivo.logging.ILogNode
import com.dravivo.metrics.micrometer.MicrometerConfiguration.ConfigKey
import com.dravivo.metrics.micrometer.MicrometerConfiguration.Filter
import com.dravivo.metrics.micrometer.MicrometerConfiguration.FilterType.FilterType
import com.dravivo.metrics.micrometer.MicrometerConfiguration.Registry
import com.dravivo.shared.util.StringUtils
import io.micrometer.core.instrument.config.MeterFilterReply
import org.osgi.service.component.annotations.Activate
import org.osgi.service.component.annotations.Component
import org.osgi.service.component.annotations.Reference

import scala.collection.mutable
import spray.json.{ JsBoolean, JsNumber }

@Component(service = Array(classOf[MicrometerConfiguration], classOf[Configuration]))
class MicrometerConfigurationImpl(logger: ILogNode) extends MicrometerConfiguration {
  import MicrometerConfigurationImpl._

  @Activate
  def this(@Reference logManager: ILogManager) =
    this(logManager.getLogNode(MicrometerConstants.LogNode))

  /**
   * Maps each registry type to its declared setting keys. It is filled at runtime by register, so
   * only types that have registered are checked for unsupported settings.
   */
  private val supportedSettings = mutable.Map.empty[String, Set[String]]

  override def register(registryType: String, supportedSettings: Set[String]): Unit = {
    // Registering the same type again replaces its earlier set instead of merging with it.
    this.supportedSettings += (registryType -> supportedSettings)
  }

  private val Registries: Parameter[Iterable[Registry]] =
    register(ConfigKey.Registries, Configuration.ListOf(RegistryType), Seq.empty)
  private val ApplicationTags: Parameter[Map[String, String]] =
    register(ConfigKey.ApplicationTags, Configuration.MapOf(Configuration.StringType), Map.empty)

  override def applicationTags: Map[String, String] = ApplicationTags.value
  override def registries: Seq[Registry] = Registries.value.toSeq

  override protected def afterConfigurationUpdated(configKeys: Set[String]): Unit = {
    if (configKeys.contains(ConfigKey.Registries)) {
      // For each registered type, this unions the setting keys of every configured registry of
      // that type and removes the declared keys. For example, if "prom" declares {step} and is
      // configured twice with {step, host} and {port}, the result is prom -> {host, port}.
      val unsupportedSettings: mutable.Map[String, Set[String]] = supportedSettings
        .map {
          case (registryType, supportedSettings) =>
            val settings = Registries.value
              .filter(_.`type` == registryType)
              .foldLeft(Set.empty[String]) { (settings, config) =>
                settings.union(config.settings.keySet)
              }
            registryType -> (settings -- supportedSettings)
        }

      // Types with nothing extra are skipped. Configured types that never registered do not appear
      // here at all.
      unsupportedSettings.withFilter(_._2.nonEmpty).foreach {
        case (name, settings) =>
          // The keys are sorted and quoted so the message stays stable, e.g. 'host', 'port'.
          logger.info(
            s"Settings that are not officially supported by Dravivo are specified for $name configuration: " +
              s"${settings.toSeq.sorted.mkString("'", "', '", "'")}"
          )
      }
    }
  }
}

object MicrometerConfigurationImpl {
  /**
   * Setting values may be JSON booleans or numbers, which are turned into their JSON text, such as
   * "true" or "10". Any other value must parse as a string.
   */
  private object MicrometerValueType extends Type[String] {
    override def parse(name: String, value: Any): String =
      value match {
        case _: JsBoolean | _: JsNumber => value.toString
        case other => Configuration.StringType.parse(name, other)
      }
  }

  /**
   * Parses an object with the required keys type, values and result into a Filter. Duplicate
   * values collapse because the list becomes a set.
   */
  private[micrometer] val FilterConfigType: Type[Filter] = {
    import Configuration._
    new TypeMapping(
      Map3("type" -> FilterTypeConfigType, "values" -> ListOf(StringType), "result" -> MeterFilterReplyType),
      (tuple: (FilterType, Iterable[String], MeterFilterReply)) =>
        Filter(tuple._1, tuple._2.toSet, tuple._3)
    )
  }

  /**
   * Settings and filters are optional: a missing settings map becomes empty, and missing filters
   * become an empty sequence.
   */
  private[micrometer] val RegistryType: Type[Registry] = {
    import Configuration._
    new TypeMapping(
      Map3("type" -> StringType, "settings" -> OptionOf(MapOf(MicrometerValueType)), "filters" -> OptionOf(ListOf(FilterConfigType))),
      (tuple: (String, Option[Map[String, String]], Option[Iterable[Filter]])) =>
        new Registry(tuple._1, tuple._2.getOrElse(Map.empty), tuple._3.toSeq.flatten)
    )
  }

  private object FilterTypeConfigType extends Type[FilterType] {
    override def parse(name: String, value: Any): FilterType = {
      import com.dravivo.metrics.micrometer.MicrometerConfiguration.FilterType._
      // Only "nameStartsWith" is accepted. Any other string fails with a message that lists every
      // enum value with its first letter lowercased.
      Configuration.StringType.parse(name, value) match {
        case "nameStartsWith" => NameStartsWith
        case _ =>
          val supportedTypes = values.map(filterType => StringUtils.uncapitalize(filterType.toString))
          error(supportedTypes.mkString(s"Invalid filter type: $value. Support types: ", ", ", ""))
      }
    }
  }

  private object MeterFilterReplyType extends Type[MeterFilterReply] {
    override def parse(name: String, value: Any): MeterFilterReply =
      // Only "accept" and "deny" are recognised, so Micrometer's NEUTRAL reply cannot be
      // configured. Matching is case-sensitive.
      Configuration.StringType.parse(name, value) match {
        case "accept" => MeterFilterReply.ACCEPT
        case "deny" => MeterFilterReply.DENY
        case _ => error(s"Invalid filter result: $value. Supported results: accept, deny")
      }
  }
}
