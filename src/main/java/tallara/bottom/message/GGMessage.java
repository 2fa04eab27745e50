/*
 * Publishes and consumes text messages over RabbitMQ, using the single connection held by
 * GGMessagePublisher and opening a new channel per call. Both sides read the exchange, exchange
 * type and routing key from the same ggmessage.* settings, with the exchange and routing key
 * defaulting to the queue name. A publish and a consume on the same name therefore meet on one
 * durable exchange. Only the consumer side declares and binds the queue.
 */
package tallara.bottom.message;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.io.IOException;
import java.nio.charset.Charset;

public class GGMessage {

    public static void publish(String queueName, String message) {
        if (queueName == null || message == null) {
            throw new NullPointerException("队列名、数据流不能为空");
        }
        Channel channel = null;
        try {
            // If the plugin has not created a connection, getConnection returns null, and the
            // resulting exception is handled like any other failure below.
            channel = GGMessagePublisher.publisher.getConnection().createChannel();
            if (GGConfigurer.getBoolean("ggmessage.basicQos", true)) {
                channel.basicQos(1);
            }
            String exchangeName = GGConfigurer.get("ggmessage.exchangeName", queueName);
            channel.exchangeDeclare(exchangeName, GGConfigurer.get("ggmessage.exchangeType", "direct"), true);
            // For queue "orders" with nothing configured, the message goes to direct exchange
            // "orders" with routing key "orders", marked persistent text/plain and encoded as
            // UTF-8.
            channel.basicPublish(exchangeName, GGConfigurer.get("ggmessage.routingKey", queueName), MessageProperties.PERSISTENT_TEXT_PLAIN,
                    message.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            GGLogger.error(e, "消息队列异常，队列名：%s，数据流：%s", queueName, message);
            // The caller gets only a generic exception; the cause appears in the log.
            throw new RuntimeException("消息发送异常");
        } finally {
            if (channel != null && channel.isOpen()) {
                try {
                    channel.close();
                } catch (Exception e) {
                    GGLogger.error(e, "消息队列通道关闭异常");
                }
            }
        }
    }

    private static void consume(String queueName, GGMessageConsumer messageConsumer) {
        if (queueName == null) {
            throw new NullPointerException("队列名");
        }
        try {
            // This channel is left open because the consumer keeps receiving on it after the
            // method returns.
            final Channel channel = GGMessagePublisher.publisher.getConnection().createChannel();
            if (GGConfigurer.getBoolean("ggmessage.basicQos", true)) {
                channel.basicQos(1);
            }

            String exchangeName = GGConfigurer.get("ggmessage.exchangeName", queueName);
            channel.exchangeDeclare(exchangeName, GGConfigurer.get("ggmessage.exchangeType", "direct"), true);
            channel.queueDeclare(queueName, GGConfigurer.getBoolean("ggmessage.durable", true), false, false, null);
            channel.queueBind(queueName, exchangeName, GGConfigurer.get("ggmessage.routingKey", queueName));
            
            Consumer consumer = new DefaultConsumer(channel) {

                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                        throws IOException {
                    String message = new String(body, "UTF-8");
                    messageConsumer.consume(message);
                    // Acknowledgement is manual and is sent only after consume returns normally.
                    // With basicQos(1), the channel delivers one message at a time until that
                    // message is acknowledged.
                    channel.basicAck(envelope.getDeliveryTag(), false);
                }
            };
            channel.basicConsume(queueName, false, consumer);
        } catch (Exception e) {
            GGLogger.error(e, "消息队列消费异常，队列名：%s", queueName);
            throw new RuntimeException("消息消费异常");
        }
    }
}
