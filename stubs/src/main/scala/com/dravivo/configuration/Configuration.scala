// Stand-in for the runtime's API (not rebuilt here): configuration that the runtime hands to
// components, in its keyed style (ConfigParam, ConfigValue) and its registered style (Parameter).
package com.dravivo.configuration

import com.dravivo.configuration.Configuration.{Parameter, Type}
import spray.json.{JsArray, JsNull, JsObject, JsString}

import scala.collection.mutable

case class ConfigParam(name: String)

case class ConfigValue(`type`: ConfigTypes.ConfigType, value: Any)

object ConfigTypes {
  sealed abstract class ConfigType(val parse: String => Any)
  object String extends ConfigType(identity)
  object Int extends ConfigType(_.trim.toInt)
  object Long extends ConfigType(_.trim.toLong)
}

trait Configuration {
  /**
   * The keyed settings and their current values.
   */
  val config: mutable.Map[ConfigParam, ConfigValue] = mutable.Map.empty

  def keys: Set[ConfigParam] = config.keySet.toSet

  private val parameters = mutable.ListBuffer.empty[Parameter[_]]

  protected def register[T](key: String, `type`: Type[T], default: T): Parameter[T] = {
    val parameter = new Parameter(key, `type`, default)
    parameters += parameter
    parameter
  }

  protected def afterConfigurationUpdated(keys: Set[String]): Unit = ()

  /**
   * How the runtime hands this configuration new values: each registered key that is present is
   * parsed by its type, then afterConfigurationUpdated is called with those keys.
   */
  def updateConfiguration(values: collection.Map[String, Any]): Unit = {
    val updated = parameters.filter(parameter => values.contains(parameter.key))
    updated.foreach(parameter => parameter.set(values(parameter.key)))
    afterConfigurationUpdated(updated.map(_.key).toSet)
  }
}

object Configuration {
  class Parameter[T](val key: String, `type`: Type[T], default: T) {
    @volatile var value: T = default

    private[configuration] def set(newValue: Any): Unit = value = `type`.parse(key, newValue)
  }

  /**
   * Parses a setting's value, given as a JSON value, into T.
   */
  trait Type[T] {
    def parse(name: String, value: Any): T

    def error(message: String): Nothing = throw new IllegalArgumentException(message)
  }

  object StringType extends Type[String] {
    override def parse(name: String, value: Any): String = value match {
      case JsString(text) => text
      case _ => error(s"Setting $name must be a string, not $value")
    }
  }

  case class ListOf[T](element: Type[T]) extends Type[Iterable[T]] {
    override def parse(name: String, value: Any): Iterable[T] = value match {
      case JsArray(elements) => elements.map(element.parse(name, _))
      case _ => error(s"Setting $name must be a list, not $value")
    }
  }

  case class MapOf[T](element: Type[T]) extends Type[Map[String, T]] {
    override def parse(name: String, value: Any): Map[String, T] = value match {
      case JsObject(fields) => fields.map { case (key, field) => key -> element.parse(s"$name.$key", field) }
      case _ => error(s"Setting $name must be an object, not $value")
    }
  }

  case class OptionOf[T](element: Type[T]) extends Type[Option[T]] {
    override def parse(name: String, value: Any): Option[T] = value match {
      case null | JsNull => None
      case _ => Some(element.parse(name, value))
    }
  }

  /**
   * An object with three named fields; a missing field is parsed from JsNull.
   */
  case class Map3[A, B, C](a: (String, Type[A]), b: (String, Type[B]), c: (String, Type[C])) extends Type[(A, B, C)] {
    override def parse(name: String, value: Any): (A, B, C) = value match {
      case JsObject(fields) =>
        def field[F](entry: (String, Type[F])): F = entry._2.parse(s"$name.${entry._1}", fields.getOrElse(entry._1, JsNull))
        (field(a), field(b), field(c))
      case _ => error(s"Setting $name must be an object, not $value")
    }
  }

  class TypeMapping[A, B](from: Type[A], mapping: A => B) extends Type[B] {
    override def parse(name: String, value: Any): B = mapping(from.parse(name, value))
  }
}
