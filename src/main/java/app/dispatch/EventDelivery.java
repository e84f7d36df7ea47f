/*
 * A Runnable that hands its one event to its listener's onEvent when any executor runs it; both
 * references are fixed at construction.
 */
package app.dispatch;

public final class EventDelivery implements Runnable {
    public final OutputEventListener listener;
    public final OutputEvent event;

    public EventDelivery(OutputEventListener listener, OutputEvent event, int kind) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        this.listener.onEvent(this.event);
    }
}
