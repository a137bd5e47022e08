package com.dravivo.metrics

object InternalMetrics {

  /**
   * Decides whether a metric name may be used.
   */
  trait NameCheck {
    def check(name: String): Unit
  }

  object NameCheck {

    /**
     * Names under "mx." belong to the runtime's own metrics (mx.runtime.user.login,
     * mx.activity.time, ...), so public callers may not create them.
     */
    object publicPrefixCheck extends NameCheck {
      override def check(name: String): Unit =
        if (name.startsWith("mx.")) {
          throw new IllegalArgumentException(s"Metric name '$name' is reserved: names starting with 'mx.' belong to the runtime")
        }
    }
  }
}
