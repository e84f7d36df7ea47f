/*
 * Immutable snapshot of one status sent to Flutter. XrayVpnService assigns seq under its class
 * lock; the initial stopped status has seq 0, so the first emitted event gets seq 1.
 */
package channel;

/* A VPN status change as the Dart side receives it; seq rises with every change. */
public final class StatusEvent {
    public final String status;
    public final String error;
    public final String errorCode;
    public final String sessionId;
    public final long seq;

    public StatusEvent(String status, String error, String errorCode, String sessionId, long seq) {
        this.status = status;
        this.error = error;
        this.errorCode = errorCode;
        this.sessionId = sessionId;
        this.seq = seq;
    }
}
