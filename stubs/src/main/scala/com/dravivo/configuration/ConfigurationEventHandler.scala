// Stand-in for the runtime's API (not rebuilt here): the handler of the configuration-updated
// event for keyed configuration, and the registry of known params.
package com.dravivo.configuration

import org.osgi.service.event.{Event, EventHandler}
import spray.json.JsString

import scala.collection.mutable

trait ConfigurationEventHandler extends EventHandler {
  protected def getConfiguration: Configuration

  def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]): Unit

  /**
   * Sets each of the configuration's params that the event carries, parsed by the param's type,
   * then calls afterConfigurationUpdated with them.
   */
  override def handleEvent(event: Event): Unit = {
    val config = getConfiguration.config
    val updated = config.keySet.filter(param => event.containsProperty(param.name)).toSet
    updated.foreach { param =>
      val text = event.getProperty(param.name) match {
        case JsString(value) => value
        case value => value.toString
      }
      val current = config(param)
      config(param) = current.copy(value = current.`type`.parse(text))
    }
    afterConfigurationUpdated(updated)
  }
}

class ConfigurationRegistry {
  private val params = mutable.Set.empty[ConfigParam]

  def registerConfigurationParams(keys: Iterable[ConfigParam]): Unit = params ++= keys
}
