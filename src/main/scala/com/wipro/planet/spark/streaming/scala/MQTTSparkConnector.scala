package com.wipro.planet.spark.streaming.scala

import org.apache.spark.streaming._
import org.apache.spark.storage.StorageLevel
import java.time.{ZoneId, ZonedDateTime}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import java.io._
import org.apache.spark.sql.SparkSession
import org.apache.spark.streaming.mqtt.MQTTUtils

object MQTTSparkConnector {

  /**
   * At least ten arguments are required; fewer throw ArrayIndexOutOfBoundsException.
   */
  def main(args: Array[String]): Unit = {

    val brokerUrl = args(0)
    val username = Some(args(1))
    val password = Some(args(2))
    val topic = args(3)
    val mrt_stat_ind = args(4)
    val baseHDFSPath = args(5)
    val hdfsUrl = Some(args(6))
    val windowInterval = args(7).toLong
    val slidingInterval = args(8).toInt
    val batchInterval = args(9).toInt

    val appName = "MQTTConnect"

    val spark = SparkSession.builder.appName(appName).getOrCreate()

    // Create Streaming Context
    val ssc = new StreamingContext(spark.sparkContext, Seconds(batchInterval))

    // Storage Level for received objects
    val storageLevel = StorageLevel.MEMORY_ONLY_SER_2

    val conf: Configuration = spark.sparkContext.hadoopConfiguration
    conf.set(
      "mapreduce.fileoutputcommitter.marksuccessfuljobs",
      "false"
    ) // Avoid writing _SUCCESS marker files to the output directory
    // Paths without a scheme resolve against the filesystem configured in conf.
    val hdfs = FileSystem.get(conf)

    // Create MQTT Stream
    val eventDstream = MQTTUtils.createStream(
      ssc,
      brokerUrl,
      topic,
      storageLevel,
      None,
      username,
      password,
      None,
      Some(0),
      Some(30),
      Some(60 * 1),
      None
    )

    eventDstream.foreachRDD { rdd =>
      {
        val process_date =
          // The first 10 characters of the ISO string are yyyy-MM-dd in Muscat local time, so all
          // batches on one local day share an output directory.
          ZonedDateTime.now(ZoneId.of("Asia/Muscat")).toString.substring(0, 10).trim
        val outputPath = baseHDFSPath + "/" + mrt_stat_ind + "/" + process_date

        val count = rdd.count
        println("No of messages received in " + batchInterval + "secs batch interval =  " + count)

        // Only act on a batch that contains messages
        if (count > 0) {
          val messages = rdd.map(line => GoogleProtocolBuffer.parser(line, mrt_stat_ind))

          // Taking only 10 messages from each batch
          val takerdd = spark.sparkContext.parallelize(rdd.take(10))

          takerdd.foreach(println)

          // Delete before persisting the new file
          hdfs.delete(new org.apache.hadoop.fs.Path(outputPath), true)

          // saveAsTextFile fails if the directory already exists, so the delete above must come
          // first. coalesce(1) leaves one part file.
          takerdd.coalesce(1).saveAsTextFile(outputPath)

          // Export a sample dataset
          val os = hdfs.create(new org.apache.hadoop.fs.Path(outputPath + "/" + "exact_sample.txt"))
          val writer: PrintWriter = new PrintWriter(os)

          // count > 0 guarantees take(10) returned at least one element, so head does not throw.
          val stringOut = takerdd.collect.head
          println("one element from rdd\n" + stringOut)
          writer.write(stringOut)

          // Closing the writer also closes the HDFS stream and flushes the sample file.
          writer.close()

          println("Stopping the application successfully for the UAT testing")

          // Exit after the first batch that contains messages
          System.exit(0)
        }
      }
    }

    // Start the computation
    ssc.start()
    ssc.awaitTermination()

  }

}
