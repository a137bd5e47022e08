/*
 * Records a counter from a microflow. The meter is built on each run through the shared
 * name-and-tag logic in MeterAction. It is then incremented, either by an evaluated amount or by
 * one, depending on the mode fixed when the action was constructed.
 */
package com.dravivo.metrics.actions

import com.dravivo.basis.value.{DravivoValue, NumberValue}
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.metrics.{Counter, Metric, Metrics}
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue, Result}

class CounterMeterAction(metrics: Metrics, _name: MxExpression, tags: Seq[(MxExpression, MxExpression)] = Seq.empty, value: Option[MxExpression] = None, meterType: String = "Default") extends MeterAction[Counter](_name, tags) {

  override def name: String = "CounterMeter"

  override def execute(microflow: Microflow): ReturnValue = {
    val context = microflow.getContext()
    val scopeVariables = microflow.getScope().getVariables()
    val meter: Counter = createMeter(microflow)
    // The mode string comes from the factory; "Increment" ignores any value expression, and any
    // string other than "Default" or "Increment" throws at run time.
    meterType match {
      case "Default" =>
        val value = this.value.fold(DravivoValue.empty)(_.evaluate(context, scopeVariables))
        // Without a value expression the counter adds one. Any other result than a NumberValue
        // throws a MatchError.
        val meterValue = value match {
          case NumberValue(value) => value.doubleValue()
          case DravivoValue.empty => 1.0d
        }
        meter.increment(meterValue)
        Result.empty()
      case "Increment" =>
        meter.increment(1.0d)
        Result.empty()
      case _ =>
        throw new RuntimeException("Invalid counter type '" + meterType + "'. Only Default/Increment are supported.")
    }
  }

  /**
   * Called by createMeter with the evaluated name; the tags are then added to the builder returned
   * here.
   */
  override protected def meterBuilder(meterName: String): Metric.Builder[Counter] = {
    metrics.createCounter(meterName)
  }
}
