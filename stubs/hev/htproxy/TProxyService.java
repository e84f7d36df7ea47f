/* Stand-in for the native tunnel library (its TProxyService), which cannot be had here: it forwards no
   traffic and only tracks whether it was started, with which config and tun fd. */
package hev.htproxy;

public final class TProxyService {
    public static final TProxyService a = new TProxyService();

    public volatile String configPath;
    public volatile int tunFd = -1;
    private volatile boolean running;

    public void TProxyStartService(String configPath, int tunFd) {
        this.configPath = configPath;
        this.tunFd = tunFd;
        running = true;
    }

    public void TProxyStopService() {
        running = false;
    }

    public Boolean TProxyIsRunning() {
        return running;
    }

    /* Nothing is forwarded, so the tx/rx packet and byte counters stay at zero. */
    public long[] TProxyGetStats() {
        return running ? new long[4] : null;
    }
}
