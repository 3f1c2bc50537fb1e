/*
 * Turns a protobuf wire-format payload, carried as ISO-8859-1 text, into its field-number debug
 * text, prefixed by a tag and a space.
 */
package com.wipro.planet.spark.streaming.scala

import java.nio.charset.StandardCharsets.ISO_8859_1
import com.google.protobuf.{TextFormat, UnknownFieldSet}

object GoogleProtocolBuffer {

  def parser(line: String, mrt_stat_ind: String): String =
    mrt_stat_ind + " " + TextFormat.shortDebugString(UnknownFieldSet.parseFrom(line.getBytes(ISO_8859_1)))
}
