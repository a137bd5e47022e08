/*
 * The factory allows only one live registry. A second create throws until the first is closed,
 * which clears activeRegistry so the next create becomes the active one.
 */
package com.dravivo.metrics.prometheus

import org.junit.Assert._
import org.junit.Test

class PrometheusMeterRegistryFactoryTest {

  @Test def oneRegistryAtATimeAndAClosedOneFreesTheSlot(): Unit = {
    val factory = new PrometheusMeterRegistryFactory
    val first = factory.createMeterRegistry(Map.empty[String, String])
    assertThrows(classOf[IllegalStateException], () => factory.createMeterRegistry(Map.empty[String, String]))
    first.close()
    assertEquals(None, factory.activeRegistry)
    assertSame(factory.createMeterRegistry(Map.empty[String, String]), factory.activeRegistry.get)
  }
}
