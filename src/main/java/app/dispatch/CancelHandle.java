/*
 * One-method contract for cancelling something; each implementer decides what cancel stops.
 */
package app.dispatch;

public interface CancelHandle {
    void cancel();
}
