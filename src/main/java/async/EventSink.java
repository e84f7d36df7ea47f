/*
 * Receiver of Payload values that is ended by close with a Throwable cause.
 */
package async;

import payload.Payload;

public interface EventSink {
    void emit(Payload payload);

    void close(Throwable cause);
}
