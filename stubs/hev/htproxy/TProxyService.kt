/* Stand-in for the native tunnel library (its TProxyService), which cannot be had here: it forwards no
   traffic and only tracks whether it was started, with which config and tun fd. */
package hev.htproxy

class TProxyService {
    companion object {
        @Volatile var configPath: String? = null
        @Volatile var tunFd = -1
        @Volatile private var running = false

        fun TProxyStartService(configPath: String, tunFd: Int) {
            this.configPath = configPath
            this.tunFd = tunFd
            running = true
        }

        fun TProxyStopService() {
            running = false
        }

        fun TProxyIsRunning(): Boolean? = running

        /* Nothing is forwarded, so the tx/rx packet and byte counters stay at zero. */
        fun TProxyGetStats(): LongArray? = if (running) LongArray(4) else null
    }
}
