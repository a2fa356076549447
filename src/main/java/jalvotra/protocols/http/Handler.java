package jalvotra.protocols.http;

import jalvotra.Cancelable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Handler extends sun.net.www.protocol.http.Handler implements Cancelable {

    /**
     * Shared by every connection this handler opens.
     */
    private volatile boolean _canceled = false;

    @Override
    public void cancel() {
        _canceled = true;
    }

    @Override
    protected HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        HttpURLConnection connection = new sun.net.www.protocol.http.HttpURLConnection(url, proxy) {

            // Lets the inner Thread reach this connection's super.connect().
            private void _super_connect() throws IOException {
                super.connect();
            }

            // Connects on a background thread and polls, so that the attempt can be
            // abandoned on cancel() or when the connect timeout runs out.
            @Override
            public void connect() throws IOException {
                // Under the connection's own lock (getInputStream holds it) another thread could
                // never connect, so the attempt runs here.
                if (isLockHeldByCurrentThread()) {
                    super.connect();
                    return;
                }
                // Atomic holders let the anonymous thread pass its result back; state is 0 while
                // pending, 1 once connected and 2 once the wait below has given up.
                final AtomicInteger state = new AtomicInteger(0);
                final AtomicReference<IOException> iox = new AtomicReference<IOException>();
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            _super_connect();
                            // connected only after the caller gave up: nobody will use it
                            if (!state.compareAndSet(0, 1)) disconnect();
                        } catch (IOException ex) {
                            iox.set(ex);
                        }
                    }
                };
                long tout = getConnectTimeout();
                final long end = System.currentTimeMillis() + tout;
                t.start();
                // A connect timeout of 0 means no time limit, so only completion, an error or
                // cancel() ends the wait.
                while (state.get() == 0 && !_canceled && iox.get() == null && (tout == 0 || (end > System.currentTimeMillis()))) {
                    try {
                        Thread.sleep(10);
                    } catch(InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        if (state.compareAndSet(0, 2)) throw new InterruptedIOException();
                    }
                }
                // Rethrows the connect thread's own exception when there is one; otherwise the
                // wait ended on cancel or on timeout.
                if (state.compareAndSet(0, 2)) throw iox.get() == null ? new IOException(_canceled ? "canceled" : "timeout") : iox.get();
            }
        };
        return connection;
    }
}
