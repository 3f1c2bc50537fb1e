/*
 * Checks that fields print by number and that a truncated payload is rejected.
 */
package com.wipro.planet.spark.streaming.scala

import com.google.protobuf.InvalidProtocolBufferException
import org.junit.Assert.assertEquals
import org.junit.Test

class GoogleProtocolBufferTest {

  private def line(bytes: Int*) = new String(bytes.map(_.toByte).toArray, "ISO-8859-1")

  @Test
  def parsesFieldsByNumber(): Unit =
    // Field 1 is the varint 0x96 0x01, which is 22 + 128 = 150; tag 0x12 opens field 2, a two-byte
    // string "ok".
    assertEquals("STAT 1: 150 2: \"ok\"", GoogleProtocolBuffer.parser(line(8, 0x96, 1, 0x12, 2, 0x6f, 0x6b), "STAT"))

  @Test(expected = classOf[InvalidProtocolBufferException])
  def truncatedPayloadThrows(): Unit = GoogleProtocolBuffer.parser(line(8, 0x96), "STAT")
}
