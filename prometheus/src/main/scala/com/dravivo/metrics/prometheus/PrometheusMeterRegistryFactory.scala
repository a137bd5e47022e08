/*
 * Publishes one Prometheus meter registry both as a registry factory and as an admin handler
 * served under /prometheus. createMeterRegistry claims a single-instance flag and stores the
 * registry in activeRegistry. The servlet reads activeRegistry on each request. Closing the
 * registry clears that field and frees the flag.
 */
package com.dravivo.metrics.prometheus

import com.dravivo.m2ee.appcontainer.ContextAdminHandler
import com.dravivo.metrics.micrometer.MeterRegistryFactory
import com.dravivo.metrics.micrometer.MeterRegistryFactory.MapBasedConfig
import io.micrometer.prometheus.{PrometheusConfig, PrometheusMeterRegistry}
import org.osgi.service.component.annotations.{Activate, Component}

import java.util.concurrent.atomic.AtomicBoolean
import javax.servlet.http.HttpServlet

@Component(service = Array(classOf[ContextAdminHandler], classOf[MeterRegistryFactory[_]]), immediate = true)
class PrometheusMeterRegistryFactory @Activate() extends ContextAdminHandler with MeterRegistryFactory[PrometheusConfig] {
  private val hasInstanceFlag = new AtomicBoolean(false)
  /**
   * Volatile so request threads see the registry set or cleared on other threads.
   */
  @volatile
  private[prometheus] var activeRegistry: Option[PrometheusMeterRegistry] = None

  override val contextPath: String = "/prometheus"
  /**
   * activeRegistry is passed by name, so the servlet reads its current value rather than the None
   * present at construction.
   */
  override val servlet: HttpServlet = new PrometheusServlet(activeRegistry)
  override val registryType = "prometheus"
  override val supportedSettings: Set[String] = Set("step")

  override def createConfig(map: Map[String, String]): PrometheusConfig =
    new MapBasedConfig(map) with PrometheusConfig {}

  override def createMeterRegistry(config: PrometheusConfig): io.micrometer.core.instrument.MeterRegistry = {
    // getAndSet claims the slot atomically, so any further call before close throws here.
    if (hasInstanceFlag.getAndSet(true)) {
      throw new IllegalStateException("'PrometheusMeterRegistry' does not support multiple registrations")
    }

    val registry = new PrometheusMeterRegistry(config) {
      // Frees the single-instance slot so another registry can be created later
      override def close(): Unit = {
        activeRegistry = None
        hasInstanceFlag.set(false)
        super.close()
      }
    }

    activeRegistry = Some(registry)
    registry
  }
}
