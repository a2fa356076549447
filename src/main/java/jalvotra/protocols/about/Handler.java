/*
 * Resolves "about:" URLs to resources under the application's resource base.
 */
package jalvotra.protocols.about;

import jalvotra.Utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    protected URLConnection openConnection(final URL u) throws IOException {
        String s = u.toString();
        // For example, "about:" opens about.html, "about:help" opens help.html, and a name with a
        // dot, such as "about:logo.png", is kept as given.
        if (s.equals("about:")) {
            s += "about.html";
        } else if (s.lastIndexOf('.') < 0) {
            s += ".html";
        }
        s = Utils.getResourceBase() + s.substring(s.indexOf(':') + 1);
        return new URL(s).openConnection();
    }
}
