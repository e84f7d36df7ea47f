/*
 * Empty, non-final payload type accepted by EventSink.emit.
 */
package payload;

public class Payload {
}
