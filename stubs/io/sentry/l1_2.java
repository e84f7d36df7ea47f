/* Stand-in for the library class that holds the scanner's native event handle in V. */
package io.sentry;

public final class l1_2 {
    public Object V;
}
