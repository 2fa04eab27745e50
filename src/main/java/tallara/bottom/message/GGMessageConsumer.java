/*
 * Callback for each delivered message, already decoded from UTF-8 bytes.
 */
package tallara.bottom.message;

public interface GGMessageConsumer {

    void consume(String message);
}
