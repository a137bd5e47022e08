// Stand-in for the runtime's API (not rebuilt here): a parsed expression.
package com.dravivo.languages.mxexpressions

import com.dravivo.basis.value.DravivoValue

trait MxExpression {
  def evaluate(context: Any, variables: Map[String, DravivoValue]): DravivoValue
}
