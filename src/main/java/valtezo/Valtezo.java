/*
 * Static bindings to native proxy code: the class initializer prepares the native side, start and
 * stop control it, and the other methods report its state and counters.
 */
package valtezo;

import go.Seq;

public abstract class Valtezo {
    static {
        // Loads the shared binding runtime first, so _init and later native calls can run.
        Seq.touch();
        _init();
    }

    private Valtezo() {}

    public static void touch() {
    }

    private static native void _init();

    public static final long MTProxyPort = 14853;
    public static final String MTProxySecret = "dd992ccc2efc059fad3bc962927c259113";

    /**
     * Throws when native startup fails.
     */
    public static native void start(long port, String socks5, long mtUp, String mtAddr, String mtSecret, long mtPort) throws Exception;

    public static native void stop();

    public static native boolean isRunning();

    public static native String lastError();

    public static native long directCount();

    public static native long proxiedCount();

    public static native long proxyErrorCount();

    public static native boolean needsRefresh();

    public static native void updateCredentials(String user, String pass);

    public static native String mtProxyLink();
}
