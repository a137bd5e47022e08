// Stand-in for the runtime's API (not rebuilt here): the log manager that hands out log nodes.
package com.dravivo.logging

trait ILogManager {
  def getLogNode(name: String): ILogNode
}

/**
 * The stand-in log: every node prints `LEVEL node - message` lines to standard output at every
 * level, trace included.
 */
class LogManager extends ILogManager {
  override def getLogNode(name: String): ILogNode = new LogNode(name)
}

class LogNode(name: String) extends ILogNode {
  private def log(level: String, message: String): Unit = System.out.println(s"$level $name - $message")

  override def trace(message: String): Unit = log("TRACE", message)
  override def debug(message: String): Unit = log("DEBUG", message)
  override def info(message: String): Unit = log("INFO", message)
  override def warn(message: String): Unit = log("WARN", message)
  override def error(message: String, throwable: Throwable): Unit = log("ERROR", s"$message: $throwable")
  override def unsubscribe(): Unit = ()
}
