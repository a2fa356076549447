/*
 * Keeps cookies in memory, per host, for Java's URL connection machinery. put passes each
 * Set-Cookie header value to Cookie.add, which parses the name, value and Path and then replaces
 * or removes the matching entry in the shared store. get returns each cookie of the request host
 * whose path is a prefix of the request path, as entries of a "Cookie" header. Every read and
 * write of the store synchronizes on the store map itself, so calls from several connection
 * threads can interleave.
 */
package jalvotra;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TheCookieHandler extends CookieHandler {

    static class Cookie {
        String name;
        String val;
        /**
         * Defaults to "/" when the header gives no Path, so such a cookie matches every path on
         * its host.
         */
        String path = "/";

        public String toString() {
            return name + '=' + val;
        }

        private Cookie() {
        }

        /**
         * Returns null and stores nothing when there is no '=' or the name would be empty. For
         * example, "sid=abc; Path=/app; HttpOnly" gives name "sid", value "abc" and path "/app",
         * stored under the URI's host. An expired cookie is still returned even though it is not
         * stored.
         */
        public static Cookie add(URI uri, String cookieString) {
            String host = uri.getHost();

            Cookie cookie = new Cookie();

            int eq = cookieString.indexOf('=');
            if (eq <= 0) {
                return null;
            }

            cookie.name = cookieString.substring(0, eq);
            cookieString = cookieString.substring(eq + 1);

            int semi = cookieString.indexOf(';');
            if (semi > 0) {
                cookie.val = cookieString.substring(0, semi);
                String attrs = cookieString.substring(semi + 1).trim();
                // With two or more attributes the first Path= found wins; with a single attribute,
                // only a leading Path= counts.
                if (attrs.indexOf(';') > 0) {
                    String[] parts = attrs.split(";");
                    for (String part : parts) {
                        if (part != null) {
                            part = part.trim();
                            if (part.startsWith("Path=")) {
                                cookie.path = part.substring(5);
                                break;
                            }
                        }
                    }
                } else if (attrs.startsWith("Path=")) {
                    cookie.path = attrs.substring(5);
                }
            } else {
                cookie.val = cookieString;
            }
            boolean expired = false;
            try {
                // HttpCookie gets the whole header with its attributes, so Expires or Max-Age
                // decide expiry; a header it rejects counts as not expired.
                expired = HttpCookie.parse(cookie.name + '=' + cookieString).get(0).hasExpired();
            } catch (IllegalArgumentException e) {
            }
            synchronized (store) {
                Vector<Cookie> hostslot = store.get(host);
                if (hostslot == null) {
                    store.put(host, hostslot = new Vector<Cookie>());
                }
                // a cookie set again replaces the one of the same name and path; an expired one
                // deletes it
                hostslot.removeIf(c -> c.name.equals(cookie.name) && c.path.equals(cookie.path));
                if (!expired) {
                    hostslot.add(cookie);
                }
            }
            return cookie;
        }
    }
    static Map<String, Vector<Cookie>> store = new HashMap<String, Vector<Cookie>>();

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        String host = uri.getHost();
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        synchronized (store) {
            Vector<Cookie> hostslot = store.get(host);
            if (hostslot != null) {
                String path = uri.getPath();
                if (path == null || path.length() == 0) {
                    path = "/";
                }
                for (Cookie c : hostslot) {
                    // This is a plain string prefix test: a request for "/app/x" matches cookies
                    // with path "/app" and with path "/".
                    if (path.startsWith(c.path)) {
                        List<String> cookies = result.get("Cookie");
                        if (cookies == null) {
                            cookies = new Vector<String>();
                            result.put("Cookie", cookies);
                        }
                        cookies.add(c.toString());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        if (responseHeaders != null) {
            // Header names are compared ignoring case, so "set-cookie" is handled too.
            for (String key : responseHeaders.keySet()) {
                if ("Set-Cookie".equalsIgnoreCase(key)) {
                    for (String val : responseHeaders.get(key)) {
                        Cookie.add(uri, val);
                    }
                }
            }
        }
    }
}
