/*
 * An OSGi component that serves as the single composite Micrometer registry and rebuilds its child
 * registries from configuration. Factories arrive through addFactory, keyed by registry type, and
 * announce their supported settings to the configuration. A configuration-updated event calls
 * reconfigure, which closes and removes every current child and then builds one child per
 * configured entry through the matching factory. Each new child gets the lowercased application
 * tags and a filter list that includes a default deny, and an entry that fails is logged and
 * skipped.
 */
package com.dravivo.metrics.micrometer

import com.dravivo.logging.ILogManager
import com.dravivo.metrics.micrometer.MicrometerConfiguration.{Filter, SecretConfigKeys}
import io.micrometer.core.instrument.binder.jvm._
import io.micrometer.core.instrument.binder.system.ProcessorMetrics
import io.micrometer.core.instrument.composite.CompositeMeterRegistry
import io.micrometer.core.instrument.Tag
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventHandler}

import java.util.Locale
import scala.jdk.CollectionConverters.{IterableHasAsJava, SetHasAsScala}

object MicrometerRegistry {

  /**
   * Meter-name prefix denied on every child registry unless a configured filter already lists
   * exactly this value.
   */
  val DefaultDeniedMetrics = "mx.runtime.user.login"

}

@Component(
  service = Array(classOf[io.micrometer.core.instrument.MeterRegistry]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated"),
  immediate = true)
class MicrometerRegistry @Activate()(
    @Reference micrometerConfiguration: MicrometerConfiguration,
    @Reference logManager: ILogManager,
) extends CompositeMeterRegistry
    with EventHandler {

  /**
   * Keyed by registryType; a later factory with the same type replaces the earlier one.
   */
  private val factories                                 = scala.collection.mutable.Map.empty[String, MeterRegistryFactory[_]]
  private val metricsLogger = logManager.getLogNode(MicrometerConstants.LogNode)

  // These binders attach once, to the composite itself, so they are not touched when reconfigure
  // swaps the children.
  new ClassLoaderMetrics().bindTo(this)
  new JvmGcMetrics().bindTo(this)
  new JvmInfoMetrics().bindTo(this)
  new JvmMemoryMetrics().bindTo(this)
  new JvmThreadMetrics().bindTo(this)
  new ProcessorMetrics().bindTo(this)

  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def addFactory(factory: MeterRegistryFactory[_]): Unit = {
    // The configuration learns each type's settings, so it can describe registries of that type
    // before any is built.
    factories.addOne(factory.registryType() -> factory)
    micrometerConfiguration.register(factory.registryType(), factory.supportedSettings())
  }

  override def handleEvent(event: Event): Unit =
    reconfigure()

  private def reconfigure(): Unit = {
    // toSet takes a snapshot, so removing children does not change the collection being iterated;
    // each child is closed after it leaves the composite.
    this.getRegistries.asScala.toSet.foreach { existingRegistry =>
      this.remove(existingRegistry)
      existingRegistry.close()
    }

    // Tag keys are lowercased with Locale.ROOT so the result does not depend on the JVM default
    // locale. They go on each new child registry: a filter on the composite would miss the meters
    // bound before it.
    val commonTags = (micrometerConfiguration.applicationTags map {
        case (k, v) => Tag.of(k.toLowerCase(Locale.ROOT), v)
      } asJava)

    micrometerConfiguration.registries.foreach { registry =>
      val registryType = registry.`type`
      val settings     = registry.settings
      val filters      = registry.filters
      // Lazy, so the message is only built when the type has no factory.
      lazy val illegalRegistryTypeError = new IllegalStateException(
        s"Invalid metrics registry type: $registryType. Only the following types are supported: ${factories.keySet.mkString(", ")}"
      )

      // Secret keys are dropped before logging; with settings step=1m plus one secret key, only
      // "step -> 1m" is logged.
      val configText = (settings -- SecretConfigKeys).mkString(", ")
      metricsLogger.info(s"Creating metrics registry: $registryType ($configText)")
      try {
        // An unknown type throws here and lands in the catch below, so the remaining entries are
        // still built.
        val factory      = factories.getOrElse(registryType, throw illegalRegistryTypeError)
        val registry     = factory.createMeterRegistry(settings)
        val meterFilters = new MxMeterFilter(withDefaultAdjusted(filters))
        // Tags and filters are set on the child before it joins the composite.
        registry.config.commonTags(commonTags).meterFilter(meterFilters)
        metricsLogger.info(s"Adding metrics registry ${registry.getClass.getSimpleName}")
        this.add(registry)
      } catch {
        // Catching Throwable means one broken registry never stops reconfiguration.
        case t: Throwable =>
          metricsLogger.error("Failed to add metrics registry", t)
      }
    }
  }

  /**
   * Filters [] become [NameStartsWith {mx.runtime.user.login} DENY]; a list already naming that
   * exact value is returned unchanged.
   */
  private def withDefaultAdjusted(filters: Seq[Filter]): Seq[Filter] = {
    // Unless a filter already mentions the default denied metrics, add a DENY for them
    if (filters.exists(_.values.contains(MicrometerRegistry.DefaultDeniedMetrics))) {
      filters
    } else {
      filters :+ Filter(
        MicrometerConfiguration.FilterType.NameStartsWith,
        Set(MicrometerRegistry.DefaultDeniedMetrics),
        io.micrometer.core.instrument.config.MeterFilterReply.DENY
      )
    }
  }

}
