/*
 * Each test runs TestRuntime.start on a JSON configuration, which wires everything as
 * Example.start does. It then drives the legacy collections, the public metrics or the microflow
 * actions. Results are checked in one of three ways: the TRACE/WARN text that logOf captures from
 * System.out, the Prometheus text from scrape, or the datagrams a UdpListener receives.
 */
package com.dravivo.metrics.example

import com.dravivo.basis.value.{NumberValue, StringValue}
import com.dravivo.metrics.example.TestRuntime._
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.junit.Assert._
import org.junit.Test
import org.osgi.service.event.Event
import spray.json.{JsObject, JsString}

import java.net.URL
import java.util.concurrent.TimeUnit
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * One test a job of ../shared/JOBS.md, each from the start as the runtime joins the parts.
 */
class JobsTest {

  @Test def internalLegacyMetricsAreWrittenToTheLogAtTrace(): Unit = {
    val metricsImpl = start("{}").metricsImpl
    val log = logOf {
      metricsImpl.counters.count("b", 3)
      metricsImpl.gauges.recordValue("q", -4)
      metricsImpl.timers.recordExecutionTime("t", 12L, 0.5, Map("k" -> "v").asJava)
      metricsImpl.sets.insert("s", "v")
    }
    assertEquals(
      "TRACE Metrics - b:3|c\nTRACE Metrics - q:0|g\nq:-4|g\nTRACE Metrics - t:12|ms|@0.5|#k:v\nTRACE Metrics - s:v|s\n",
      log)
  }

  /**
   * Items = 2 makes the client send once two lines are queued, joined by a newline. The 60 s flush
   * time is long enough that time never triggers a send here.
   */
  @Test def legacyStatsdClientSendsBatchesOfItemsToHostAndPort(): Unit = {
    val udp = new UdpListener
    val started = start(legacyStatsd(udp.port, items = 2, flushTime = 60000))
    val metricsImpl = started.metricsImpl
    metricsImpl.counters.count("b", 1)
    metricsImpl.gauges.recordDelta("q", -3)
    assertEquals("b:1|c\nq:-3|g", udp.receive())
    val next = new UdpListener
    // With no Micrometer registry configured, public counters also go through the legacy client.
    started.metrics.counters.count("c", 1)
    // Port and Items are given as plain Ints rather than the JSON values that start passes.
    val update = Map[String, Any]("com.dravivo.metrics.Port" -> next.port, "com.dravivo.metrics.Items" -> 1)
    metricsImpl.handleEvent(new Event(Example.ConfigurationUpdatedTopic, update.asJava))
    // The pending c:1 still reaches the old port when the client is rebuilt, so queued lines are
    // not lost.
    assertEquals("c:1|c", udp.receive())
    metricsImpl.counters.count("d", 1)
    assertEquals("d:1|c", next.receive())
    started.metrics.counters.count("e", 1)
    assertEquals("e:1|c", next.receive())
  }

  /**
   * "{}" has no registry, so its public counter is logged at TRACE. With Prometheus configured,
   * the same call goes to Micrometer and logs nothing. A timer named mx.activity.time on the
   * Micrometer run yields only the deprecation WARN.
   */
  @Test def publicCollectionsUseTheLegacyClientUntilAMicrometerRegistryIsConfigured(): Unit = {
    val legacy = start("{}")
    val micrometer = start(Prometheus)
    val log = logOf {
      legacy.metrics.counters.count("c", 2)
      micrometer.metrics.counters.count("c", 2)
      micrometer.metrics.timers.recordExecutionTime("mx.activity.time", 5L)
      legacy.metrics.timers.recordExecutionTime("mx.microflow.time", 5L)
    }
    assertEquals(
      "TRACE Metrics - c:2|c\n" +
        "WARN Core - Detected that mx-agent is used, which is deprecated. Use the Core.metrics() API instead.\n" +
        "TRACE Metrics - mx.microflow.time:5|ms\n",
      log)
    // The app="shop" label comes from Metrics.ApplicationTags {"App": "shop"}, with the key
    // lowercased.
    assertTrue(scrape(micrometer).contains("c_total{app=\"shop\"} 2.0"))
  }

  @Test def namedMetricsAreBuiltWithTagsAndDescription(): Unit = {
    val started = start(Prometheus)
    // The description becomes the # HELP line, and builder tags follow the app tag in the labels.
    started.metrics.createCounter("orders").withDescription("Orders placed").withTag("shop", "north").build().increment(2)
    started.metrics.createTimer("checkout").build().record(1500L, TimeUnit.MILLISECONDS)
    started.metrics.createGauge("stock").build().recordValue(7)
    val text = scrape(started)
    assertTrue(text.contains("# HELP orders Orders placed"))
    assertTrue(text.contains("orders_total{app=\"shop\",shop=\"north\"} 2.0"))
    // 1500 ms is exported in seconds, so the sum is 1.5.
    assertTrue(text.contains("checkout_seconds_sum{app=\"shop\"} 1.5"))
    assertTrue(text.contains("stock{app=\"shop\"} 7.0"))
    // The "mx." check throws at createCounter itself, before any build().
    assertThrows(classOf[IllegalArgumentException], () => started.metrics.createCounter("mx.runtime.user.login"))
  }

  /**
   * The scrape reads 42 through the supplier once. get() within the one-minute lifetime reuses
   * that value, so measured stays at 1.
   */
  @Test def autoGaugeIsMeasuredAndCachedForItsTimeToLive(): Unit = {
    val started = start(Prometheus)
    var measured = 0
    val gauge = started.metricsImpl.factory.createGaugeBuilder("queue.size", () => { measured += 1; 42.0 }, Some(1.minute)).build()
    assertTrue(scrape(started).contains("queue_size{app=\"shop\"} 42.0"))
    assertEquals(42.0, gauge.get(), 0.0)
    assertEquals(1, measured)
  }

  @Test def micrometerConfigurationIsParsedAndUnsupportedSettingsLogged(): Unit = {
    // The statsd entry carries an unknown "queue" setting and a filter. enabled false still leads
    // to a "Creating metrics registry" line.
    val log = logOf(start("""{"Metrics.Registries": [{"type": "statsd", "settings": {"port": 8125, "enabled": false, "queue": 3},
                            |"filters": [{"type": "nameStartsWith", "values": ["jvm"], "result": "deny"}]}]}""".stripMargin))
    assertTrue(log.contains("INFO Metrics - Settings that are not officially supported by Dravivo are specified for statsd configuration: 'queue'\n"))
    // The settings are listed as enabled, port, queue, not in the JSON's order.
    assertTrue(log.contains("INFO Metrics - Creating metrics registry: statsd (enabled -> false, port -> 8125, queue -> 3)\n"))
  }

  @Test def registriesAreCreatedFilteredAndTaggedOnTheConfigurationEvent(): Unit = {
    var started: Example.Started = null
    // The unknown graphite type is logged as an ERROR and skipped, while the Prometheus registry
    // after it is still added.
    val log = logOf { started = start(
      """{"Metrics.ApplicationTags": {"App": "shop"}, "Metrics.Registries": [{"type": "graphite"},
        |{"type": "prometheus", "filters": [{"type": "nameStartsWith", "values": ["hidden"], "result": "deny"}]}]}""".stripMargin) }
    assertTrue(log.contains("ERROR Metrics - Failed to add metrics registry: java.lang.IllegalStateException: Invalid metrics registry type: graphite."))
    started.metrics.createCounter("hidden.orders").build().increment()
    started.metrics.createCounter("orders").build().increment()
    val text = scrape(started)
    // JVM and system meters are registered with the application tag as well.
    assertTrue(text.contains("jvm_info{app=\"shop\","))
    assertTrue(text.contains("system_cpu_count{app=\"shop\"}"))
    assertTrue(text.contains("orders_total{app=\"shop\"} 1.0"))
    assertFalse(text.contains("hidden"))
    started.micrometerConfiguration.updateConfiguration(Map("Metrics.ApplicationTags" -> JsObject("Env" -> JsString("dev"))))
    // The event map is empty, yet the tags change to env="dev". The registry takes its values from
    // micrometerConfiguration, not from the event.
    started.meterRegistry.handleEvent(new Event(Example.ConfigurationUpdatedTopic, Map.empty[String, Any].asJava))
    assertTrue(scrape(started).contains("jvm_info{env=\"dev\","))
  }

  @Test def prometheusHandlerServesOpenMetricsText(): Unit = {
    val started = start(Prometheus)
    // The non-ASCII tag value must come back intact in the UTF-8 body.
    started.metrics.createCounter("orders").withTag("shop", "Zürich").build().increment()
    val (status, text) = get(started, "/prometheus")
    assertEquals(200, status)
    assertTrue(text.contains("orders_total{app=\"shop\",shop=\"Zürich\"} 1.0"))
    // A second request, made only to read the Content-Type header.
    val contentType = new URL(s"http://127.0.0.1:${started.adminPort}/prometheus").openConnection().getContentType
    assertEquals("application/openmetrics-text; version=1.0.0; charset=utf-8", contentType)
    assertTrue(text.contains("# TYPE jvm_threads_live_threads gauge"))
    // The OpenMetrics body ends with "# EOF".
    assertTrue(text.endsWith("# EOF\n"))
  }

  /**
   * Lines are sent once the registry has connected, so the gauge polled from then on shows them.
   */
  @Test def micrometerStatsdSendsMetersOverUdp(): Unit = {
    val udp = new UdpListener
    // jvm, system and process meters are denied, so the first datagram holds only the stock gauge.
    // The etsy flavor folds the tags into the name, as stock.shop.north.statistic.value.
    val started = start(s"""{"Metrics.Registries": [{"type": "statsd", "settings": {"host": "127.0.0.1", "port": ${udp.port},
      |"flavor": "etsy", "step": "10s", "buffered": false, "pollingFrequency": "100ms"},
      |"filters": [{"type": "nameStartsWith", "values": ["jvm", "system", "process"], "result": "deny"}]}]}""".stripMargin)
    started.metrics.createGauge("stock").withTag("shop", "north").build().recordValue(7)
    assertEquals("stock.shop.north.statistic.value:7|g", udp.receive())
  }

  /**
   * Names are quoted literals parsed as expressions, and the tag value comes from $Shop. $Amount
   * evaluates to 3, while both the increment action and an empty amount count 1.
   */
  @Test def microflowMeterActionsRecordTheEvaluatedMeters(): Unit = {
    val factory = start("{}").actionFactory
    val tags = Seq(ModelMeterTagMapping("'shop'", "$Shop"))
    val actions = Seq(
      ModelCounterMeterAction("'orders'", tags, "$Amount"),
      ModelIncrementCounterMeterAction("'orders'", tags),
      ModelGaugeMeterAction("'stock'", Nil, "7"),
      ModelCounterMeterAction("'visits'", Nil, ""))
    // The four actions use three classes, and the factory must support exactly that set.
    assertEquals(actions.map(_.getClass).toSet, factory.supported)
    val microflow = new Microflow(Map("Shop" -> new StringValue("north"), "Amount" -> NumberValue(new java.math.BigDecimal(3))))
    // With an empty configuration, every action ends up as a TRACE line of the legacy client.
    val log = logOf(actions.foreach(factory.create(_).execute(microflow)))
    assertEquals("TRACE Metrics - orders:3|c|#shop:north\nTRACE Metrics - orders:1|c|#shop:north\nTRACE Metrics - stock:7|g\n" +
      "TRACE Metrics - visits:1|c\n", log)
  }
}
