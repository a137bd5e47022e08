// Stand-in for the runtime's API (not rebuilt here): a log node of the runtime's log.
package com.dravivo.logging

trait ILogNode {
  def trace(message: String): Unit
  def debug(message: String): Unit
  def info(message: String): Unit
  def warn(message: String): Unit
  def error(message: String, throwable: Throwable): Unit

  /**
   * Stops this node's subscription to the log.
   */
  def unsubscribe(): Unit
}
