/*
 * An OSGi component that builds the legacy metrics client named by configuration, rebuilds it on
 * each configuration-updated event, and hands out counters, timers and gauges. Service references
 * are injected before activation; init then builds the configuration, creates the client and
 * registers the keys. Legacy collections reach the client through a forwarding wrapper, so they
 * follow each replacement. The factory switches to Micrometer whenever any registry is configured.
 */
package com.dravivo.metrics

import com.dravivo.configuration.{ConfigParam, Configuration, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.metrics.InternalMetrics.NameCheck
import com.dravivo.metrics.legacy.{LegacyMetricsClient, LegacyMetricsFactory}
import com.dravivo.metrics.legacy.logger.LoggerClient
import com.dravivo.metrics.legacy.logger.Constants.MetricsLogNodeName
import com.dravivo.metrics.legacy.statsd.StatsDClient
import com.dravivo.metrics.micrometer.{MicrometerConfiguration, MicrometerMetricsFactory}
import io.micrometer.core.instrument.MeterRegistry
import org.osgi.service.component.annotations._
import org.osgi.service.event.EventHandler

/**
 * Subscribes to configuration-updated events and is published both as MetricsImpl and as an event
 * handler.
 */
@Component(
  service = Array(classOf[MetricsImpl], classOf[EventHandler]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated")
)
class MetricsImpl extends ConfigurationEventHandler {

  val LoggerConfig = "logger"
  val StatsDConfig = "statsd"

  private var logManager: ILogManager = _
  private var metricsClient: LegacyMetricsClient = _
  private var configRegistry: ConfigurationRegistry = _
  private var meterRegistry: MeterRegistry = _
  private var micrometerConfiguration: MicrometerConfiguration = _

  @Reference
  def setLogManager(logManager: ILogManager) {
    this.logManager = logManager
  }

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry) {
    this.configRegistry = configurationRegistry
  }

  @Reference
  def setMeterRegistry(meterRegistry: MeterRegistry) {
    this.meterRegistry = meterRegistry
  }

  @Reference
  def setMicrometerConfiguration(micrometerConfiguration: MicrometerConfiguration) {
    this.micrometerConfiguration = micrometerConfiguration
  }

  @Activate
  def init() {
    val logger = logManager.getLogNode(MetricsLogNodeName)
    val metricsConfiguration = new MetricsConfiguration(logger)

    // Nothing is logged at activation, and the keys are registered only after the client is built,
    // so an unsupported metric type throws before any key is registered.
    initializeClient(logger, metricsConfiguration, log = false)
    configRegistry.registerConfigurationParams(metricsConfiguration.keys)
  }

  private def initializeClient(logger: ILogNode, metricsConfiguration: MetricsConfiguration, log: Boolean) {
    // The type is trimmed and lowercased, so " StatsD " selects StatsD; any other name throws, and
    // the previous client stays because the field is only assigned inside a matching case.
    metricsConfiguration.metricType.trim.toLowerCase match {
      case LoggerConfig =>
        this.metricsClient = new LoggerClient(metricsConfiguration, logger)

      case StatsDConfig =>
        this.metricsClient = new StatsDClient(
          metricsConfiguration, metricsConfiguration.metricsHost, metricsConfiguration.metricsPort, metricsConfiguration.numberOfItems,
          logger
        )
        if (log)
          logger.info("Started metrics on StatsD")

      case _ =>
        throw new MonitoringConfigurationError(metricsConfiguration.metricType)
    }
  }

  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]) = {
    // The client is rebuilt from the configuration object the current client holds, on every
    // update, whatever updatedKeys contains. A StatsD client it replaces is shut down after a last
    // flush, so its timer and channel are released.
    val previousClient = metricsClient
    // The configuration comes from the current client, so init or setMetricsClient must have run
    // first; if initializeClient throws here, the old client stays in place and is not shut down.
    initializeClient(getConfiguration.logger, metricsClient.metricsConfiguration, log = true)
    previousClient match {
      case statsDClient: StatsDClient => statsDClient.shutDown()
      case _ =>
    }
  }

  /**
   * Swaps the client without shutting the previous one down; collections built earlier follow the
   * new client through currentClient.
   */
  def setMetricsClient(metricsClient: LegacyMetricsClient) = {
    this.metricsClient = metricsClient
  }

  /**
   * Hands each call on to the client of the moment, so that collections and meters made before
   * initializeClient or setMetricsClient replaced the client send through the new one.
   */
  private val currentClient: LegacyMetricsClient = new LegacyMetricsClient {
    override def metricsConfiguration: MetricsConfiguration = metricsClient.metricsConfiguration
    override def add(value: String): Unit = metricsClient.add(value)
    override def flush(): Unit = metricsClient.flush()
    override def shutDown(): Unit = metricsClient.shutDown()
  }

  /**
   * Each is built on first access over the forwarding wrapper, so it keeps working across client
   * swaps.
   */
  lazy val counters: CountersImpl = new CountersImpl(currentClient)
  lazy val timers: TimersImpl = new TimersImpl(currentClient)
  lazy val gauges: GaugesImpl = new GaugesImpl(currentClient)
  lazy val sets: SetsImpl = new SetsImpl(currentClient)

  /**
   * Micrometer meters while at least one Micrometer registry is configured, else the legacy
   * collections over the current client.
   */
  def factory: MetricsFactory =
    // Evaluated on every call, so successive calls may return factories of different kinds.
    if (micrometerConfiguration.registries.nonEmpty)
      new MicrometerMetricsFactory(meterRegistry, logManager.getLogNode(MetricsLogNodeName))
    else
      new LegacyMetricsFactory(currentClient)

  /**
   * The implicit NameCheck runs on the name before the current factory makes a builder.
   */
  def createCounter(name: String)(implicit nameCheck: NameCheck): Metric.Builder[Counter] = {
    nameCheck.check(name)
    factory.createCounterBuilder(name)
  }

  def createTimer(name: String)(implicit nameCheck: NameCheck): Metric.Builder[Timer] = {
    nameCheck.check(name)
    factory.createTimerBuilder(name)
  }

  def createGauge(name: String)(implicit nameCheck: NameCheck): Metric.Builder[Gauge] = {
    nameCheck.check(name)
    factory.createGaugeBuilder(name)
  }

  /**
   * Reads through the current client, so each update sees the configuration object passed from
   * client to client.
   */
  override protected def getConfiguration: MetricsConfiguration = metricsClient.metricsConfiguration
}
