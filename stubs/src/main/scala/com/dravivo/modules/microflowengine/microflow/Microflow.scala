// Stand-in for the runtime's API (not rebuilt here): a running microflow with the variables in
// its scope.
package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.value.DravivoValue

class Microflow(variables: Map[String, DravivoValue]) {
  def getContext(): Any = this

  def getScope(): Scope = new Scope(variables)
}

class Scope(variables: Map[String, DravivoValue]) {
  def getVariables(): Map[String, DravivoValue] = variables
}

trait ReturnValue

object Result {
  private object Empty extends ReturnValue

  def empty(): ReturnValue = Empty
}
