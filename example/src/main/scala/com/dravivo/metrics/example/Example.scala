/*
 * Wires the metrics components by hand and serves them over HTTP. It creates a log manager, a
 * Micrometer configuration and registry fed by Prometheus and StatsD factories, and a MetricsImpl
 * given those collaborators. That MetricsImpl is wrapped for public use and for microflow actions.
 * start then reads a JSON file, gives its fields to the Micrometer configuration, and sends the
 * same fields as one event to the MetricsImpl and then to the registry. Only after that does it
 * mount the Prometheus servlet on a loopback Jetty server and return everything in Started.
 */
package com.dravivo.metrics.example

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.languages.LanguageParser
import com.dravivo.logging.LogManager
import com.dravivo.m2ee.appcontainer.ContextAdminHandler
import com.dravivo.metrics.{MetricsImpl, PublicMetrics}
import com.dravivo.metrics.actions.MetricsMicroflowActionFactory
import com.dravivo.metrics.micrometer.{MicrometerConfigurationImpl, MicrometerRegistry}
import com.dravivo.metrics.prometheus.PrometheusMeterRegistryFactory
import com.dravivo.metrics.statsd.StatsdMeterRegistryFactory
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.osgi.service.event.{Event, EventHandler}
import spray.json.JsonParser

import java.nio.file.{Files, Paths}
import scala.jdk.CollectionConverters._

/**
 * The start: does the runtime's part for this library and no more. It creates the components as
 * their OSGi annotations ask, hands them the configuration file's values with the
 * configuration-updated event, and serves the admin handlers over HTTP on 127.0.0.1.
 */
object Example {
  /**
   * Tests reuse this topic to send later configuration changes through the same handleEvent path.
   */
  val ConfigurationUpdatedTopic = "com/dravivo/events/configuration/updated"

  /**
   * The wired components, as the app code running inside the runtime reaches them.
   */
  case class Started(
      metrics: PublicMetrics,
      metricsImpl: MetricsImpl,
      actionFactory: MetricsMicroflowActionFactory,
      adminPort: Int,
      adminServer: Server,
      micrometerConfiguration: MicrometerConfigurationImpl,
      meterRegistry: MicrometerRegistry)

  /**
   * The config file must hold a JSON object, because asJsObject throws otherwise. Pass port 0 to
   * let the system pick a free port, which adminPort reports afterwards.
   */
  def start(configFile: String, port: Int): Started = {
    val logManager = new LogManager
    val micrometerConfiguration = new MicrometerConfigurationImpl(logManager)
    val meterRegistry = new MicrometerRegistry(micrometerConfiguration, logManager)
    val prometheus = new PrometheusMeterRegistryFactory
    // The same Prometheus factory is kept because it is also the admin handler mounted below.
    meterRegistry.addFactory(prometheus)
    meterRegistry.addFactory(new StatsdMeterRegistryFactory)

    val metricsImpl = new MetricsImpl
    metricsImpl.setLogManager(logManager)
    metricsImpl.setConfigurationRegistry(new ConfigurationRegistry)
    metricsImpl.setMeterRegistry(meterRegistry)
    metricsImpl.setMicrometerConfiguration(micrometerConfiguration)
    // init runs only after every collaborator has been set.
    metricsImpl.init()
    val publicMetrics = new PublicMetrics(metricsImpl)
    val actionFactory = new MetricsMicroflowActionFactory(publicMetrics, new LanguageParser)

    val values = JsonParser(Files.readString(Paths.get(configFile))).asJsObject.fields
    // The configuration is parsed before the event goes out, which is the same order tests use
    // when they change tags.
    micrometerConfiguration.updateConfiguration(values)
    val event = new Event(ConfigurationUpdatedTopic, values.asJava)
    // Any exception from parsing or from either handler leaves start before a server exists.
    Seq[EventHandler](metricsImpl, meterRegistry).foreach(_.handleEvent(event))

    val server = new Server()
    val connector = new ServerConnector(server)
    connector.setHost("127.0.0.1")
    connector.setPort(port)
    server.addConnector(connector)
    val context = new ServletContextHandler()
    // Only the Prometheus factory is mounted. Its servlet answers at its contextPath, which tests
    // fetch as /prometheus.
    Seq[ContextAdminHandler](prometheus).foreach { handler =>
      context.addServlet(new ServletHolder(handler.servlet), handler.contextPath)
    }
    server.setHandler(context)
    // The connector must be started before getLocalPort can report the port the system chose when
    // port is 0.
    server.start()
    Started(publicMetrics, metricsImpl, actionFactory, connector.getLocalPort, server, micrometerConfiguration, meterRegistry)
  }

  def main(args: Array[String]): Unit = {
    // args(0) is the config file and the optional second argument is the port, 8090 by default. A
    // port that is not a number throws NumberFormatException.
    val started = start(args(0), args.lift(1).fold(8090)(_.toInt))
    System.out.println(s"Admin handlers served on http://127.0.0.1:${started.adminPort}/prometheus")
    // Blocks the main thread until the server stops.
    started.adminServer.join()
  }
}
