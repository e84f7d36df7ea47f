/*
 * Turns an error's code, message and details into one encoded message object.
 */
package bridge;

public interface BinaryMessenger {
    Object encodeMessage(String code, String message, Object details);
}
