/*
 * Serves a scrape of the registry supplied by name, which is evaluated once per request, as
 * OpenMetrics text, or a 503 when there is no registry.
 */
package com.dravivo.metrics.prometheus

import io.micrometer.prometheus.PrometheusMeterRegistry
import io.prometheus.client.exporter.common.TextFormat

import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import scala.util.Using

class PrometheusServlet(getRegistry: => Option[PrometheusMeterRegistry]) extends HttpServlet {
  override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    getRegistry match {
      case Some(registry) =>
        // Set before getWriter, so the writer encodes the text in UTF-8.
        response.setContentType(TextFormat.CONTENT_TYPE_OPENMETRICS_100)
        // Using closes the writer once scrape returns or throws.
        Using.resource(response.getWriter) { writer =>
          registry.scrape(writer, TextFormat.CONTENT_TYPE_OPENMETRICS_100)
        }
      case None =>
        // This happens before any registry is created or after it has been closed.
        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No PrometheusMeterRegistry available")
    }
  }
}
