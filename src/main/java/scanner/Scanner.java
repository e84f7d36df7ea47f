/*
 * Holds the ResultCallback that receives one call's success or error.
 */
package scanner;

import plugin.ResultCallback;

public final class Scanner {
    public ResultCallback resultCallback;
}
