// Stand-in for the runtime's API (not rebuilt here): the expression parser. Its language is a
// string literal in single quotes, a number, or $Name of a variable in scope, and no more.
package com.dravivo.languages

import com.dravivo.basis.value.{NumberValue, StringValue}
import com.dravivo.languages.mxexpressions.MxExpression

class LanguageParser {
  private val Number = """-?\d+(\.\d+)?""".r
  private val Text = """'(.*)'""".r
  private val Variable = """\$(\w+)""".r

  def parseMxExpression(text: String): MxExpression = text.trim match {
    case Text(literal) => (_, _) => new StringValue(literal.replace("''", "'"))
    case Variable(name) =>
      (_, variables) => variables.getOrElse(name, throw new IllegalArgumentException(s"Unknown variable $$$name"))
    case number @ Number(_) => (_, _) => NumberValue(new java.math.BigDecimal(number))
    case _ => throw new IllegalArgumentException(s"Unsupported expression: $text")
  }
}
