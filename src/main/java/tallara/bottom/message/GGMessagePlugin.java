/*
 * Opens one RabbitMQ connection at Play application start from the ggmessage.* settings and stores
 * it in GGMessagePublisher, then closes it at application stop.
 */
package tallara.bottom.message;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import play.PlayPlugin;

public class GGMessagePlugin extends PlayPlugin {

    @Override
    public void onApplicationStart() {
        // Without ggmessage.host nothing is connected, and every GGMessage call then fails with an
        // exception.
        if (!GGConfigurer.containsKey("ggmessage.host")) {
            return;
        }

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(GGConfigurer.get("ggmessage.host"));
        factory.setPort(GGConfigurer.getInteger("ggmessage.port"));
        factory.setVirtualHost(GGConfigurer.get("ggmessage.vhost"));
        factory.setUsername(GGConfigurer.get("ggmessage.username"));
        factory.setPassword(GGConfigurer.get("ggmessage.password"));
        try {
            Connection connection = factory.newConnection();
            GGMessagePublisher.publisher.init(connection);
        } catch (Exception e) {
            // A failed connection is only logged, which leaves the publisher without a connection.
            GGLogger.error(e, "创建GGMessage连接异常");
        }
    }

    @Override
    public void onApplicationStop() {
        GGMessagePublisher.publisher.destory();
    }

}
