/*
 * Sends one message object on a channel named by a string.
 */
package bridge;

public interface Messenger {
    void sendMessage(String channel, Object message);
}
