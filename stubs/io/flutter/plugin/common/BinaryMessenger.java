/* Stand-in for the Flutter engine's messenger, which cannot be had here: messages are plain objects. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    /**
     * Takes a MethodCallHandler, not Flutter's BinaryMessageHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
