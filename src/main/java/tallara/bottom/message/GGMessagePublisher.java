/*
 * Enum singleton holding the one RabbitMQ connection shared by all GGMessage channels.
 */
package tallara.bottom.message;

import com.rabbitmq.client.Connection;

import tallara.bottom.log.GGLogger;

public enum GGMessagePublisher {
    
    publisher;

    private Connection connection = null;

    void init(Connection connection){
        // A second call replaces the stored connection without closing the earlier one.
        this.connection = connection;
    }

    Connection getConnection(){
        return connection;
    }

    void destory(){
        try {
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (Exception e) {
            GGLogger.error(e, "关闭GGMessage连接异常");
        }
    }
}
