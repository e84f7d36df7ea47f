/*
 * Generic immutable triple; each caller gives the three slots their meaning, as NativeHandle and
 * MainActivity do.
 */
package channel;

public final class ScanChannel {
    public final Object first;
    public final Object second;
    public final Object third;

    public ScanChannel(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
