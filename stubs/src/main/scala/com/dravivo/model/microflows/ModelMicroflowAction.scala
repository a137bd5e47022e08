// Stand-in for the runtime's API (not rebuilt here): model actions of the app's microflows, with
// their expressions as text.
package com.dravivo.model.microflows

trait ModelMicroflowAction

case class ModelMeterTagMapping(key: String, value: String)

case class ModelCounterMeterAction(name: String, tags: Seq[ModelMeterTagMapping], value: String) extends ModelMicroflowAction

case class ModelIncrementCounterMeterAction(name: String, tags: Seq[ModelMeterTagMapping]) extends ModelMicroflowAction

case class ModelGaugeMeterAction(name: String, tags: Seq[ModelMeterTagMapping], value: String) extends ModelMicroflowAction
