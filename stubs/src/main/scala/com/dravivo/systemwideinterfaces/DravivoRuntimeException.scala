// Stand-in for the runtime's API (not rebuilt here).
package com.dravivo.systemwideinterfaces

class DravivoRuntimeException(message: String) extends RuntimeException(message)
