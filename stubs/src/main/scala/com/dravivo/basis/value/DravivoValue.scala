// Stand-in for the runtime's API (not rebuilt here): values of the app's expressions.
package com.dravivo.basis.value

trait DravivoValue

object DravivoValue {
  val empty: DravivoValue = new DravivoValue {}
}

case class NumberValue(value: java.math.BigDecimal) extends DravivoValue

class StringValue(text: String) extends DravivoValue {
  def value(): String = text
}
