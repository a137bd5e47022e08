package com.dravivo.metrics

import com.dravivo.core.Core
import java.util.concurrent.atomic.AtomicBoolean

object MxAgent {
  private val mxAgentBuckets = Set("mx.activity.time", "mx.microflow.time", "mx.client.time")
  private val mxAgentWarning: AtomicBoolean = new AtomicBoolean(false)

  // Detects if mx-agent was used; in that case, we'll show a deprecation notice
  private[metrics] def warnWhenDetected(bucket: String): Unit = {
    // contains is checked first, so only a listed bucket flips the flag; compareAndSet lets the
    // warning log at most once across threads.
    if (mxAgentBuckets.contains(bucket) && mxAgentWarning.compareAndSet(false, true)) {
      Core.getLogger("Core").warn("Detected that mx-agent is used, which is deprecated. Use the Core.metrics() API instead.")
    }
  }

}
