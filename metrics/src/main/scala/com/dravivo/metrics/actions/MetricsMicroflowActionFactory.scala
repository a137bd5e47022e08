/*
 * An OSGi component that turns model meter actions into runnable ones. The create method
 * dispatches on the model class. Expressions are parsed once here with the injected parser, and
 * every resulting action shares the injected metrics service. Gauge and counter models map to
 * their own action types, while the increment-counter model reuses CounterMeterAction in Increment
 * mode with no value.
 */
package com.dravivo.metrics.actions

import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.metrics.PublicMetrics
import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.osgi.service.component.annotations._

@Component(service = Array(classOf[MicroflowActionFactory]))
class MetricsMicroflowActionFactory @Activate() (
     @Reference private[this] val metrics: PublicMetrics,
     @Reference private[this] val parser: LanguageParser
  ) extends MicroflowActionFactory {

  /**
   * Lists the model classes that create handles; any other class passed to create throws a
   * DravivoRuntimeException.
   */
  override def supported: Set[Class[_ <: ModelMicroflowAction]] = {
    Set(classOf[ModelGaugeMeterAction], classOf[ModelCounterMeterAction], classOf[ModelIncrementCounterMeterAction])
  }

  override def create(modelAction: ModelMicroflowAction): MicroflowAction = {
    modelAction match {
      case gauge: ModelGaugeMeterAction => createGaugeMeterAction(gauge)
      case counter: ModelCounterMeterAction => createCounterMeterAction(counter)
      case incCounter: ModelIncrementCounterMeterAction => createIncrementCounterMeterAction(incCounter)
      case _ => throw new DravivoRuntimeException(s"Unknown model microflow action type '${modelAction.getClass.getName}'.")
    }
  }

  // Null or empty expressions yield None
  private def parseExpression(expression: String): Option[MxExpression] = {
    Option(expression).collect {
      case exp if exp.nonEmpty => parser.parseMxExpression(exp)
    }
  }

  private def createMeterTags(tags: Seq[ModelMeterTagMapping]): Seq[(MxExpression, MxExpression)] = {
    // A blank key or value becomes null in its pair; the tag itself is kept rather than dropped.
    tags.map(t => (parseExpression(t.key).orNull, parseExpression(t.value).orNull))
  }

  private def createGaugeMeterAction(action: ModelGaugeMeterAction): MicroflowAction = {
    new GaugeMeterAction(
      metrics,
      _name = parseExpression(action.name).orNull,
      tags = createMeterTags(action.tags),
      value = parseExpression(action.value).orNull
    )
  }

  private def createCounterMeterAction(action: ModelCounterMeterAction): MicroflowAction = {
    new CounterMeterAction(
      metrics,
      _name = parseExpression(action.name).orNull,
      tags = createMeterTags(action.tags),
      value = parseExpression(action.value)
    )
  }

  /**
   * Leaves value at its default of None, so no value expression is parsed for this model.
   */
  private def createIncrementCounterMeterAction(action: ModelIncrementCounterMeterAction): MicroflowAction = {
    new CounterMeterAction(
      metrics,
      _name = parseExpression(action.name).orNull,
      tags = createMeterTags(action.tags),
      meterType = "Increment"
    )
  }
}
