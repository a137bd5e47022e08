/*
 * Checks the rules the jobs depend on: identical statsd text from both sets of collections, gauge
 * values under concurrent writes, flush by time, keeping the old client when a type is refused,
 * and dropping negative counter amounts. It also covers cached and uncached auto gauges, filter
 * validation and first-match order, grouped unsupported-setting warnings, the 503 with no
 * registry, and refused model actions. Every case starts from TestRuntime.start.
 */
package com.dravivo.metrics.example

import com.dravivo.languages.LanguageParser
import com.dravivo.metrics.{Counters, Gauges, MonitoringConfigurationError, Sets}
import com.dravivo.metrics.actions.CounterMeterAction
import com.dravivo.metrics.example.TestRuntime._
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.Assert._
import org.junit.Test
import org.osgi.service.event.Event

import java.util.concurrent.CyclicBarrier
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * The rules that the jobs rest on, from the start as the runtime joins the parts.
 */
class RulesTest {

  /**
   * The same calls are made through the MetricsImpl collections and through the public ones under
   * "{}", and both must log the same text.
   */
  @Test def statsdTextIsTheSameFromBothFormatters(): Unit = {
    val started = start("{}")
    // A LinkedHashMap keeps insertion order, so the tag suffix is always #v,k. A null key leaves
    // just "v" and a null value leaves just "k".
    val tags = new java.util.LinkedHashMap[String, String]
    tags.put(null, "v")
    tags.put("k", null)
    def text(counters: Counters, gauges: Gauges, sets: Sets): String = logOf {
      gauges.recordValue("q", -2.5, 0.5, tags)
      gauges.recordDelta("q", 0)
      gauges.recordDelta("q", -3L)
      gauges.recordValue("q", 12345678.0)
      counters.count("c", 1, 0.1)
      counters.count("c", 0.00001)
      sets.insert("s", "v", 0.5)
    }
    // A zero delta is written +0 so it is not read as an absolute value. 12345678.0 and 0.00001
    // are written without exponent or trailing .0.
    val expected = "TRACE Metrics - q:0|g|@0.5|#v,k\nq:-2.5|g|@0.5|#v,k\nTRACE Metrics - q:+0|g\nTRACE Metrics - q:-3|g\n" +
      "TRACE Metrics - q:12345678|g\nTRACE Metrics - c:1|c|@0.1\nTRACE Metrics - c:0.00001|c\nTRACE Metrics - s:v|s|@0.5\n"
    assertEquals(expected, text(started.metricsImpl.counters, started.metricsImpl.gauges, started.metricsImpl.sets))
    assertEquals(expected, text(started.metrics.counters, started.metrics.gauges, started.metrics.sets))
  }

  @Test def gaugeRecordedFromSeveralThreadsAtOnceKeepsItsValue(): Unit = {
    val started = start(Prometheus)
    val names = (0 until 500).map("load" + _)
    // The barrier makes all four threads record the same name at the same moment, 500 times over.
    val barrier = new CyclicBarrier(4)
    val threads = (1 to 4).map(_ => new Thread(() => names.foreach { name =>
      barrier.await()
      started.metrics.gauges.recordValue(name, 5L)
      started.metrics.gauges.recordValue(name + ".share", 2.5)
    }))
    threads.foreach(_.start())
    threads.foreach(_.join())
    val text = scrape(started)
    // filterNot collects every name missing either of its lines, so a failure shows which ones.
    assertEquals(Nil, names.filterNot(name => text.contains(s"$name{app=\"shop\"} 5.0") && text.contains(s"${name}_share{app=\"shop\"} 2.5")))
  }

  /**
   * Items = 10 is never reached, so only the 100 ms flush time can send each single count. The
   * second receive shows the flush repeats.
   */
  @Test def legacyStatsdClientFlushesEveryFlushTime(): Unit = {
    val udp = new UdpListener
    val metricsImpl = start(legacyStatsd(udp.port, items = 10, flushTime = 100)).metricsImpl
    metricsImpl.counters.count("a", 1)
    assertEquals("a:1|c", udp.receive())
    metricsImpl.counters.count("b", 1)
    assertEquals("b:1|c", udp.receive())
  }

  @Test def unsupportedTypeKeepsTheClientThatWasThere(): Unit = {
    val udp = new UdpListener
    val metricsImpl = start(legacyStatsd(udp.port, items = 0, flushTime = 60000)).metricsImpl
    // The type is padded with spaces, and the message quotes it untrimmed.
    val event = new Event(Example.ConfigurationUpdatedTopic, Map("com.dravivo.metrics.Type" -> " Graphite ").asJava)
    val error = assertThrows(classOf[MonitoringConfigurationError], () => metricsImpl.handleEvent(event))
    assertEquals("Unable to initialize Metrics client: unsupported metric type: ` Graphite `.", error.getMessage)
    metricsImpl.factory.createCounter().count("c", 1)
    // After the refusal, the earlier client still sends to the first listener.
    assertEquals("c:1|c", udp.receive())
  }

  @Test def negativeCounterAmountIsDroppedWithAWarning(): Unit = {
    val started = start(Prometheus)
    val counter = started.metrics.createCounter("refunds").build()
    assertEquals(
      "WARN Metrics - Negative values are not supported in counter. Value '-1.0' of metric 'refunds' will not be recorded.\n",
      logOf(counter.increment(-1)))
    // The dropped -1 leaves the counter at 0.0.
    assertTrue(scrape(started).contains("refunds_total{app=\"shop\"} 0.0"))
  }

  /**
   * Under "{}" the timer is a legacy one. It rethrows the supplier's exception yet still logs the
   * elapsed milliseconds.
   */
  @Test def legacyTimerRecordsASupplierThatThrows(): Unit = {
    val timer = start("{}").metrics.createTimer("work").build()
    val log = logOf {
      assertThrows(classOf[IllegalStateException], () => timer.record(() => throw new IllegalStateException("failed")))
    }
    assertTrue(log, log.matches("TRACE Metrics - work:\\d+\\|ms\n"))
  }

  @Test def autoGaugeMeasuresAgainAfterItsTimeToLiveOrWithoutOne(): Unit = {
    val factory = start("{}").metricsImpl.factory
    var measured = 0.0
    // With a 200 ms lifetime, both gets return the first measure, 1. After 300 ms the supplier
    // runs again and returns 2.
    val cached = factory.createGaugeBuilder("load", () => { measured += 1; measured }, Some(200.millis)).build()
    assertEquals(1.0, cached.get(), 0.0)
    assertEquals(1.0, cached.get(), 0.0)
    Thread.sleep(300)
    assertEquals(2.0, cached.get(), 0.0)
    // Without a lifetime every get measures. measured is shared, so the results are 3 and then 4.
    val uncached = factory.createGaugeBuilder("load", () => { measured += 1; measured }, None).build()
    assertEquals(3.0, uncached.get(), 0.0)
    assertEquals(4.0, uncached.get(), 0.0)
  }

  @Test def wrongFilterTypeOrResultIsRefusedWithItsMessage(): Unit = {
    def refusal(filter: String): String = assertThrows(
      classOf[IllegalArgumentException],
      () => start(s"""{"Metrics.Registries": [{"type": "prometheus", "filters": [$filter]}]}""")).getMessage
    assertEquals("Invalid filter type: \"nameEndsWith\". Support types: nameStartsWith",
      refusal("""{"type": "nameEndsWith", "values": [], "result": "deny"}"""))
    // The result is case-sensitive: "DENY" is refused.
    assertEquals("Invalid filter result: \"DENY\". Supported results: accept, deny",
      refusal("""{"type": "nameStartsWith", "values": [], "result": "DENY"}"""))
  }

  /**
   * Two statsd entries with unknown keys "b" and "a" yield a single line listing 'a', 'b'.
   */
  @Test def unsupportedSettingsOfOneTypeArePooledInOneLine(): Unit = {
    val log = logOf(start("""{"Metrics.Registries": [{"type": "statsd", "settings": {"enabled": false, "b": 1}},
                            |{"type": "statsd", "settings": {"enabled": false, "a": true}}]}""".stripMargin))
    assertEquals(
      Seq("INFO Metrics - Settings that are not officially supported by Dravivo are specified for statsd configuration: 'a', 'b'"),
      log.linesIterator.filter(_.contains("not officially supported")).toSeq)
  }

  @Test def firstMatchingFilterDecidesAndNoMatchIsNeutral(): Unit = {
    val started = start("""{"Metrics.Registries": [{"type": "prometheus", "filters": [
                          |{"type": "nameStartsWith", "values": ["orders."], "result": "deny"},
                          |{"type": "nameStartsWith", "values": ["orders.north"], "result": "accept"}]}]}""".stripMargin)
    // orders.north matches the deny filter first, so the later accept filter is never used. stock
    // matches neither and is kept, without an app label since no tags are set.
    Seq("orders.north", "stock").foreach(started.metrics.createCounter(_).build().increment())
    val text = scrape(started)
    assertFalse(text.contains("orders_north"))
    assertTrue(text.contains("stock_total 1.0"))
  }

  @Test def loginMeterIsDeniedUnlessAFilterNamesIt(): Unit = {
    def scraped(filters: String): Boolean = {
      val started = start(s"""{"Metrics.Registries": [{"type": "prometheus", "filters": [$filters]}]}""")
      // The factory on metricsImpl skips the public "mx." check, so the login counter can be made
      // here.
      started.metricsImpl.factory.createCounterBuilder("mx.runtime.user.login").build().increment()
      scrape(started).contains("mx_runtime_user_login_total")
    }
    // An empty filter list hides the login meter, and an accepting filter that names it lets it
    // through.
    assertFalse(scraped(""))
    assertTrue(scraped("""{"type": "nameStartsWith", "values": ["mx.runtime.user.login"], "result": "accept"}"""))
  }

  @Test def prometheusAnswers503WithoutARegistry(): Unit = {
    assertEquals(503, get(start("{}"), "/prometheus")._1)
  }

  @Test def unknownModelActionAndCounterTypeAreRefused(): Unit = {
    val started = start("{}")
    // An anonymous model action has no handler in the factory.
    assertThrows(classOf[DravivoRuntimeException], () => started.actionFactory.create(new ModelMicroflowAction {}))
    val action = new CounterMeterAction(started.metrics, new LanguageParser().parseMxExpression("'orders'"), meterType = "Decrement")
    // An unsupported meterType is refused when the action runs, not when it is built.
    val error = assertThrows(classOf[RuntimeException], () => action.execute(new Microflow(Map.empty)))
    assertEquals("Invalid counter type 'Decrement'. Only Default/Increment are supported.", error.getMessage)
  }
}
