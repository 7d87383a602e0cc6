// Stand-in for DNS and TLS in tests: sends the app's https:// calls (and http:// calls to hosts that
// are not loopback) to the in-process stand-in server (StandIn.java) as plain http to
// http://<address>/<original host><original path>?<query>. Loopback URLs pass straight through.
// The JVM accepts one URLStreamHandlerFactory, so the target lives in the system property
// "standin.route" and later install() calls (from any class loader) only retarget it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.*;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public final class Routing {
    private static final String TARGET = "standin.route";

    private Routing() {}

    /** address is "127.0.0.1:PORT" (StandIn.address()). */
    public static synchronized void install(String address) {
        System.setProperty(TARGET, address);
        if (System.getProperties().get(TARGET + ".installed") != null) return;
        try {
            URL.setURLStreamHandlerFactory(new Factory());
        } catch (Error taken) {
            throw new IllegalStateException("Another URLStreamHandlerFactory is already installed; the stand-in cannot route.", taken);
        } catch (MalformedURLException e) { throw new IllegalStateException(e); }
        System.getProperties().put(TARGET + ".installed", "true");
    }

    /** The current target, or null when routing is off (System.clearProperty("standin.route")). */
    public static String target() { return System.getProperty(TARGET); }

    private static final class Factory implements URLStreamHandlerFactory {
        // Created before the factory is installed, so they keep the JDK's own handlers; a URL built
        // with one of them as context inherits its handler.
        private final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");

        Factory() throws MalformedURLException {}

        @Override public URLStreamHandler createURLStreamHandler(String protocol) {
            return protocol.equals("http") || protocol.equals("https") ? new Handler(protocol.equals("https") ? 443 : 80) : null;
        }

        private final class Handler extends URLStreamHandler {
            private final int port;
            Handler(int port) { this.port = port; }

            @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }

            @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                String host = u.getHost().toLowerCase(), target = target();
                boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]") || host.equals("::1");
                URL real;
                if (target == null || loopback) real = new URL(u.getProtocol().equals("https") ? https : http, u.toExternalForm());
                else real = new URL(http, "http://" + target + "/" + host + (u.getPath().isEmpty() ? "/" : u.getPath()) + (u.getQuery() == null ? "" : "?" + u.getQuery()));
                URLConnection connection = proxy == null ? real.openConnection() : real.openConnection(proxy);
                return loopback || target == null ? connection : new Routed(u, (HttpURLConnection) connection);
            }

            @Override protected int getDefaultPort() { return port; }
            // Avoid DNS lookups of the made-up hosts in URL.equals/hashCode.
            @Override protected boolean hostsEqual(URL a, URL b) { return String.valueOf(a.getHost()).equalsIgnoreCase(String.valueOf(b.getHost())); }
            @Override protected int hashCode(URL u) { return u.toExternalForm().hashCode(); }
            /**
             * The JDK's own URLStreamHandler looks the host name up here, but this one always
             * returns null, so no address is ever resolved for the made-up hosts.
             */
            @Override protected synchronized InetAddress getHostAddress(URL u) { return null; }
        }
    }

    /**
     * An HttpURLConnection that reports the app's original URL and forwards everything to the plain
     * http connection; PATCH (refused by the JDK) is sent as POST with X-HTTP-Method-Override.
     */
    private static final class Routed extends HttpURLConnection {
        private final HttpURLConnection d;

        Routed(URL original, HttpURLConnection delegate) { super(original); d = delegate; }

        @Override public void setRequestMethod(String m) throws ProtocolException {
            if (m.equals("PATCH")) { d.setRequestMethod("POST"); d.setRequestProperty("X-HTTP-Method-Override", "PATCH"); } else d.setRequestMethod(m);
            method = m;
        }
        @Override public String getRequestMethod() { return method.equals("PATCH") ? method : d.getRequestMethod(); }
        @Override public void connect() throws IOException { d.connect(); connected = true; }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public long getHeaderFieldDate(String name, long fallback) { return d.getHeaderFieldDate(name, fallback); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { d.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setConnectTimeout(int t) { d.setConnectTimeout(t); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int t) { d.setReadTimeout(t); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public void setDoOutput(boolean v) { d.setDoOutput(v); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setDoInput(boolean v) { d.setDoInput(v); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setUseCaches(boolean v) { d.setUseCaches(v); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setIfModifiedSince(long v) { d.setIfModifiedSince(v); }
        @Override public long getIfModifiedSince() { return d.getIfModifiedSince(); }
        @Override public void setInstanceFollowRedirects(boolean v) { d.setInstanceFollowRedirects(v); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setFixedLengthStreamingMode(int n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setChunkedStreamingMode(int n) { d.setChunkedStreamingMode(n); }
        @Override public Permission getPermission() throws IOException { return d.getPermission(); }
    }
}
