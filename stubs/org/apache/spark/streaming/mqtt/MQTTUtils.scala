// Stand-in for Apache Bahir's spark-streaming-mqtt MQTTUtils (served only for Spark 2.x): a Paho receiver.
package org.apache.spark.streaming
package mqtt

import java.nio.charset.StandardCharsets.ISO_8859_1
import org.apache.spark.storage.StorageLevel
import org.eclipse.paho.client.mqttv3._
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Builds a receiver-backed string stream that connects a Paho MQTT client with the given options,
 * subscribes to one topic at QoS 1 unless another is given, stores each payload decoded as
 * ISO-8859-1, and restarts when the connection drops.
 */
object MQTTUtils {

  def createStream(ssc: StreamingContext, brokerUrl: String, topic: String, storageLevel: StorageLevel,
      clientId: Option[String], username: Option[String], password: Option[String],
      cleanSession: Option[Boolean], qos: Option[Int], connectionTimeout: Option[Int],
      keepAliveInterval: Option[Int], mqttVersion: Option[Int]): dstream.ReceiverInputDStream[String] =
    ssc.receiverStream(new receiver.Receiver[String](storageLevel) {
      var client: MqttClient = _

      def onStart(): Unit = {
        client = new MqttClient(brokerUrl, clientId.getOrElse(MqttClient.generateClientId()), new MemoryPersistence)
        val options = new MqttConnectOptions
        username.foreach(options.setUserName)
        password.foreach(p => options.setPassword(p.toCharArray))
        cleanSession.foreach(options.setCleanSession)
        connectionTimeout.foreach(options.setConnectionTimeout)
        keepAliveInterval.foreach(options.setKeepAliveInterval)
        mqttVersion.foreach(options.setMqttVersion)
        client.setCallback(new MqttCallback {
          def messageArrived(t: String, m: MqttMessage): Unit = store(new String(m.getPayload, ISO_8859_1))
          def connectionLost(e: Throwable): Unit = restart("MQTT connection lost", e)
          def deliveryComplete(t: IMqttDeliveryToken): Unit = ()
        })
        client.connect(options)
        client.subscribe(topic, qos.getOrElse(1))
      }

      def onStop(): Unit = if (client.isConnected) client.disconnect()
    })
}
