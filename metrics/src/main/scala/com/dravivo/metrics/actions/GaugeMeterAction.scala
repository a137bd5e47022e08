/*
 * Records a gauge reading from a microflow by building the named, tagged gauge through the shared
 * base logic and setting it to the result of the value expression.
 */
package com.dravivo.metrics.actions

import com.dravivo.basis.value.NumberValue
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.metrics.{Gauge, Metric, Metrics}
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue, Result}

class GaugeMeterAction(metrics: Metrics, _name: MxExpression, tags: Seq[(MxExpression, MxExpression)] = Seq.empty, value: MxExpression) extends MeterAction[Gauge](_name, tags) {

  override def name: String = "GaugeMeter"

  override def execute(microflow: Microflow): ReturnValue = {
    val context = microflow.getContext()
    val scopeVariables = microflow.getScope().getVariables()

    val meter: Gauge = createMeter(microflow)
    // Unlike the counter, there is no default amount; any result other than a NumberValue fails
    // this match with a MatchError.
    val meterValue = value.evaluate(context, scopeVariables) match {
      case NumberValue(value) => value.doubleValue()
    }
    meter.recordValue(meterValue)
    Result.empty()
  }

  override protected def meterBuilder(meterName: String): Metric.Builder[Gauge] = {
    metrics.createGauge(meterName)
  }

}
