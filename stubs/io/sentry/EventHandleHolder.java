/* Stand-in for the library class that holds the scanner's native event handle. */
package io.sentry;

public final class EventHandleHolder {
    public Object handle;
}
