// Stand-in for the runtime's API (not rebuilt here): the runtime's static entry point.
package com.dravivo.core

import com.dravivo.logging.{ILogNode, LogNode}

object Core {
  def getLogger(name: String): ILogNode = new LogNode(name)
}

class CoreRuntimeException(message: String) extends RuntimeException(message)
