/*
 * Shared base for the meter actions: it evaluates the name and tag expressions against the running
 * microflow's context and scope, then uses the builder supplied by the subclass to create the
 * metric.
 */
package com.dravivo.metrics.actions

import com.dravivo.basis.value.StringValue
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.metrics.Metric
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

abstract class MeterAction[T <: Metric](_name: MxExpression, tags: Seq[(MxExpression, MxExpression)] = Seq.empty) extends MicroflowAction {

  protected def createMeter(microflow: Microflow): T = {
    val context = microflow.getContext()
    val scopeVariables = microflow.getScope().getVariables()

    _name.evaluate(context, scopeVariables) match {
      case meterName: StringValue =>
        // Name and value of every tag must evaluate to strings
        tags.foldLeft(meterBuilder(meterName.value())) { case (builder, (name, value)) =>
          name.evaluate(context, scopeVariables) match {
            case tagName: StringValue =>
              value.evaluate(context, scopeVariables) match {
                case tagValue: StringValue => builder.withTag(tagName.value(), tagValue.value())
              }
          }
        }.build()
    }
  }

  protected def meterBuilder(meterName: String): Metric.Builder[T]

}
