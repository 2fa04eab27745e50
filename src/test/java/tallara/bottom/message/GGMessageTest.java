/*
 * Starts GGMessagePlugin against a local RabbitMQ broker, publishes to the bottom.test exchange,
 * and reads the messages back from a server-named queue bound to it. It checks order, UTF-8 bodies
 * and persistent delivery, plus the failures for a null name and for a missing host.
 */
package tallara.bottom.message;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import play.Play;

/** Runs against the RabbitMQ broker that .ci/services starts (guest/guest on localhost). */
public class GGMessageTest {

	private static void configure() {
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggmessage.host", "127.0.0.1");
		Play.configuration.setProperty("ggmessage.port", "5672");
		Play.configuration.setProperty("ggmessage.vhost", "/");
		Play.configuration.setProperty("ggmessage.username", "guest");
		Play.configuration.setProperty("ggmessage.password", "guest");
	}

	@Test
	public void publishesPersistentUtf8MessagesInOrder() throws Exception {
		configure();
		GGMessagePlugin plugin = new GGMessagePlugin();
		plugin.onApplicationStart();
		try {
			// queueBind needs the exchange to exist, and this first message, sent before the
			// binding, never reaches the queue.
			GGMessage.publish("bottom.test", "warm-up");
			Channel channel = GGMessagePublisher.publisher.getConnection().createChannel();
			// queueDeclare() with no arguments gives a server-named, exclusive, auto-delete queue.
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind(queue, "bottom.test", "bottom.test");
			GGMessage.publish("bottom.test", "第一条 message");
			GGMessage.publish("bottom.test", "second");
			GetResponse first = channel.basicGet(queue, true);
			assertEquals("第一条 message", new String(first.getBody(), StandardCharsets.UTF_8));
			// Delivery mode 2 means persistent.
			assertEquals(Integer.valueOf(2), first.getProps().getDeliveryMode());
			assertEquals("second", new String(channel.basicGet(queue, true).getBody(), StandardCharsets.UTF_8));
			// basicGet with auto-ack returns null once the queue is empty, proving exactly two
			// messages arrived.
			assertNull(channel.basicGet(queue, true));
			channel.close();
			try {
				GGMessage.publish(null, "x");
				fail();
			} catch (NullPointerException e) {
				assertEquals("队列名、数据流不能为空", e.getMessage());
			}
		} finally {
			plugin.onApplicationStop();
			// Resets the static publisher so the next test does not reuse this connection.
			GGMessagePublisher.publisher.init(null);
		}
	}

	@Test
	public void publishWithoutAHostFails() {
		Play.configuration = new Properties();
		new GGMessagePlugin().onApplicationStart();
		try {
			GGMessage.publish("bottom.test", "lost");
			fail();
		} catch (RuntimeException e) {
			assertEquals("消息发送异常", e.getMessage());
		}
	}
}
