/*
 * Extends the JDK's internal http protocol handler so that the connections it opens can be
 * abandoned while connecting. cancel() sets a flag that every connection opened by this handler
 * reads. Each connection's connect() runs the real connect on a new thread and polls every 10 ms
 * until it succeeds, fails, the flag is set or the connect timeout passes. The flag is not cleared
 * here.
 */
package jalvotra.protocols.http;

import jalvotra.Cancelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class Handler extends sun.net.www.protocol.http.Handler implements Cancelable {

    private boolean _canceled = false;

    @Override
    public void cancel() {
        _canceled = true;
    }

    @Override
    protected HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        HttpURLConnection connection = new sun.net.www.protocol.http.HttpURLConnection(url, proxy) {

            // Lets the background thread reach the superclass connect, since super inside its
            // run() would mean Thread.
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
                // One-element arrays let the background thread report success or failure to this
                // final-capturing method.
                final boolean done[] = new boolean[] {false};
                final IOException iox[] = new IOException[] {null};
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            _super_connect();
                            done[0] = true;
                        } catch (IOException ex) {
                            iox[0] = ex;
                        }
                    }
                };
                // Zero means wait without limit; with 5000, end is now plus 5000 ms and the loop
                // exits once the clock passes it.
                long tout = getConnectTimeout();
                final long end = System.currentTimeMillis() + tout;
                t.start();
                while (!done[0] && !_canceled && iox[0] == null && (tout == 0 || (end > System.currentTimeMillis()))) {
                    try {
                        Thread.sleep(10);
                    } catch(Throwable tr) {
                    }
                }
                // The thread is left running when the loop gives up; a connect error is rethrown
                // before the canceled or timeout message.
                if (done[0] == false) throw iox[0] == null ? new IOException(_canceled ? "canceled" : "timeout") : iox[0];
            }
        };
        return connection;
    }
}
