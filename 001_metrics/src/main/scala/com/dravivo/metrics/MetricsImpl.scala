package com.dravivo.metrics

import com.dravivo.configuration.{ConfigParam, Configuration, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.metrics.logger.LoggerClient
import com.dravivo.metrics.logger.Constants.MetricsLogNodeName
import com.dravivo.metrics.statsd.StatsDClient
import org.osgi.service.component.annotations._
import org.osgi.service.event.EventHandler

@Component(
  service = Array(classOf[Metrics], classOf[EventHandler]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated")
)
class MetricsImpl extends Metrics with ConfigurationEventHandler {

  val LoggerConfig = "logger"
  val StatsDConfig = "statsd"

  private var logManager: ILogManager = _
  private var metricsClient: MetricsClient = _
  private var configRegistry: ConfigurationRegistry = _

  @Reference
  def setLogManager(logManager: ILogManager) {
    this.logManager = logManager
  }

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry) {
    this.configRegistry = configurationRegistry
  }

  @Activate
  def init() {
    val logger = logManager.getLogNode(MetricsLogNodeName)
    val metricsConfiguration = new MetricsConfiguration(logger)

    // log is false at activation, so the StatsD start message appears only when a configuration
    // update rebuilds the client.
    initializeClient(logger, metricsConfiguration, log = false)
    // Params are registered after the client is built, so an unsupported type aborts activation
    // before registration.
    configRegistry.registerConfigurationParams(metricsConfiguration.keys)
  }

  private def initializeClient(logger: ILogNode, metricsConfiguration: MetricsConfiguration, log: Boolean) {
    // The type is trimmed and lowercased, so " StatsD " selects the StatsD client.
    metricsConfiguration.metricType.trim.toLowerCase match {
      case LoggerConfig =>
        this.metricsClient = new LoggerClient(metricsConfiguration, logger)

      case StatsDConfig =>
        this.metricsClient = new StatsDClient(
          metricsConfiguration, metricsConfiguration.metricsHost, metricsConfiguration.metricsPort, metricsConfiguration.numberOfItems
        )
        if (log)
          logger.info("Started metrics on StatsD")

      // Any other type throws before assignment, so a bad update leaves the previous client in
      // place.
      case _ =>
        throw new MonitoringConfigurationError(metricsConfiguration.metricType)
    }
  }

  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]) = {
    // The client is rebuilt from the configuration object the current client holds, on every
    // update, whatever updatedKeys contains.
    initializeClient(getConfiguration.logger, metricsClient.metricsConfiguration, log = true)
  }

  def setMetricsClient(metricsClient: MetricsClient) = {
    this.metricsClient = metricsClient
  }

  /**
   * These capture metricsClient on first access; a client replaced later by initializeClient or
   * setMetricsClient does not reach them.
   */
  lazy val counters: CountersImpl = new CountersImpl(metricsClient)
  lazy val timers: TimersImpl = new TimersImpl(metricsClient)
  lazy val gauges: GaugesImpl = new GaugesImpl(metricsClient)
  lazy val sets: SetsImpl = new SetsImpl(metricsClient)

  override protected def getConfiguration: Configuration = metricsClient.metricsConfiguration
}
