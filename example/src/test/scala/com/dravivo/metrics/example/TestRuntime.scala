/*
 * Helpers for tests: start from a JSON string, legacy StatsD settings, log capture, HTTP GETs on
 * the admin port and a UDP listener.
 */
package com.dravivo.metrics.example

import java.io.{ByteArrayOutputStream, PrintStream}
import java.net.{DatagramPacket, DatagramSocket, HttpURLConnection, InetAddress, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

/**
 * The start with a configuration that a test writes, the stand-in log's lines, a UDP listener and
 * GETs on the admin port.
 */
object TestRuntime {
  /**
   * {"App": "shop"} becomes the app="shop" label seen in scrapes.
   */
  val Prometheus = """{"Metrics.ApplicationTags": {"App": "shop"}, "Metrics.Registries": [{"type": "prometheus"}]}"""

  /**
   * Each call writes a fresh temp file and asks for port 0, so one test can run several runtimes
   * at once.
   */
  def start(config: String): Example.Started = {
    val file = Files.createTempFile("metrics", ".json")
    Files.writeString(file, config)
    Example.start(file.toString, 0)
  }

  def legacyStatsd(port: Int, items: Int, flushTime: Long): String =
    s"""{"com.dravivo.metrics.Type": "statsd", "com.dravivo.metrics.Host": "127.0.0.1", "com.dravivo.metrics.Port": $port,
       |"com.dravivo.metrics.Items": $items, "com.dravivo.metrics.FlushTime": $flushTime}""".stripMargin

  def logOf(body: => Any): String = {
    val out = new ByteArrayOutputStream
    val console = System.out
    // Output printed while body runs goes to the buffer. The console is restored even if body
    // throws.
    System.setOut(new PrintStream(out, true))
    try body finally System.setOut(console)
    out.toString(UTF_8)
  }

  /**
   * The status and body of a GET on the admin server.
   */
  def get(started: Example.Started, path: String): (Int, String) = {
    val connection = new URL(s"http://127.0.0.1:${started.adminPort}$path").openConnection().asInstanceOf[HttpURLConnection]
    val status = connection.getResponseCode
    // HttpURLConnection throws from getInputStream on 4xx/5xx, so those bodies, such as the 503,
    // are read from the error stream.
    val body = if (status < 400) connection.getInputStream else connection.getErrorStream
    (status, new String(body.readAllBytes(), UTF_8))
  }

  def scrape(started: Example.Started): String = get(started, "/prometheus")._2

  class UdpListener {
    private val socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    // A missing datagram fails after 5 s with SocketTimeoutException instead of blocking forever.
    socket.setSoTimeout(5000)

    def port: Int = socket.getLocalPort

    def receive(): String = {
      // Datagrams longer than 4096 bytes are cut to that size.
      val packet = new DatagramPacket(new Array[Byte](4096), 4096)
      socket.receive(packet)
      new String(packet.getData, 0, packet.getLength, UTF_8)
    }
  }
}
