/*
 * Runs the connector end to end against an MQTT broker on localhost:1883: it starts the connector
 * in a child JVM, publishes numbered readings until that child exits, then checks the dated output
 * folder.
 */
package com.wipro.planet.spark.streaming.scala

import java.io.File
import java.time.{ZoneId, ZonedDateTime}
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert._
import org.junit.Test
import scala.io.Source

class MQTTSparkConnectorTest {

  val broker = "tcp://localhost:1883"

  @Test(expected = classOf[ArrayIndexOutOfBoundsException])
  def fewerThanTenArgumentsThrow(): Unit = MQTTSparkConnector.main(Array(broker))

  @Test
  def firstBatchWithMessagesIsWritten(): Unit = {
    val base = new File("target/mqtt-out").getAbsolutePath
    // The first ten characters of the zoned time's text are its yyyy-MM-dd date.
    val dir = new File(base + "/STAT/" + ZonedDateTime.now(ZoneId.of("Asia/Muscat")).toString.substring(0, 10))
    // This file must be gone afterwards, so the connector is expected to clear the folder before
    // writing.
    val stale = new File(dir, "stale")
    dir.mkdirs()
    stale.createNewFile()
    val child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "--add-exports=java.base/sun.nio.ch=ALL-UNNAMED", "-Dspark.master=local[2]",
      "-cp", System.getProperty("java.class.path"), MQTTSparkConnector.getClass.getName.stripSuffix("$"),
      broker, "user", "secret", "test-meters", "STAT", base, "file:///", "60", "10", "1").inheritIO().start()
    val client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence)
    client.connect()
    // The iterator is lazy, so toList drives it: one message every 500 ms, at most 120, stopping
    // once the child exits.
    val sent = (1 to 120).iterator.takeWhile(_ => child.isAlive).map { n =>
      client.publish("test-meters", ("reading " + n).getBytes, 0, false)
      Thread.sleep(500)
      "reading " + n
    }.toList
    client.disconnect()
    child.destroy()
    // Status 0 expects the child to have ended on its own; destroy only acts if it is still
    // running.
    assertEquals(0, child.waitFor())
    assertFalse(stale.exists)
    val written = Source.fromFile(new File(dir, "part-00000")).getLines.toList
    // The "10" argument caps the written lines, and each line must be one of the sent messages.
    assertTrue(written.nonEmpty && written.size <= 10 && written.forall(sent.contains))
    assertTrue(sent.contains(Source.fromFile(new File(dir, "exact_sample.txt")).mkString))
  }
}
