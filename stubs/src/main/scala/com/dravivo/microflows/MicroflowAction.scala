// Stand-in for the runtime's API (not rebuilt here): actions that the microflow engine runs, and
// the factories that create them from model actions.
package com.dravivo.microflows

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}

trait MicroflowAction {
  def name: String

  def execute(microflow: Microflow): ReturnValue
}

trait MicroflowActionFactory {
  def supported: Set[Class[_ <: ModelMicroflowAction]]

  def create(modelAction: ModelMicroflowAction): MicroflowAction
}
