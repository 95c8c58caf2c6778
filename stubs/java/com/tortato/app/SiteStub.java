package com.tortato.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the church website (m.chapel.example, www.chapel.example, chapel.example) and its
 * CDN (f.cdn.zhuolaoshi.cn), which can't be reached here. Not the app's code: a JVM-wide URL
 * handler that answers the app's own HttpURLConnection calls for those hosts from the files under
 * stubs/site/&lt;host&gt;/&lt;path&gt; (a path ending in / reads index.html; the query is ignored; a
 * missing file answers 404). The member page /m/ answers 200 to a request that carries a Cookie
 * header and 302 to /login/ without one. Other hosts go to the JDK's own handler.
 */
public final class SiteStub {

    static final Set<String> HOSTS =
            Set.of("m.chapel.example", "www.chapel.example", "chapel.example", "f.cdn.zhuolaoshi.cn");
    static final File ROOT = new File("stubs/site");

    private static boolean installed;

    private SiteStub() {}

    /** Once per JVM: URL.setURLStreamHandlerFactory may be called only once. */
    public static synchronized void install() throws IOException {
        if (installed) return;
        final URL https = new URL("https://localhost/"), http = new URL("http://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!"https".equals(protocol) && !"http".equals(protocol)) return null;
            final URL jdk = "https".equals(protocol) ? https : http;
            return new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT))
                            ? new Conn(u) : new URL(jdk, u.toString()).openConnection();
                }
            };
        });
        installed = true;
    }

    private static final class Conn extends HttpURLConnection {
        private byte[] body = new byte[0];
        private String type = "text/plain", location;

        Conn(URL u) { super(u); }

        @Override public void connect() throws IOException {
            if (connected) return;
            String path = url.getPath().isEmpty() ? "/" : url.getPath();
            if ("/m/".equals(path) && url.getHost().startsWith("m.")) {
                String cookie = getRequestProperty("Cookie");
                responseCode = cookie != null && !cookie.isEmpty() ? 200 : 302;
                if (responseCode == 302) location = "https://" + url.getHost() + "/login/";
            } else {
                File f = new File(ROOT, url.getHost() + path + (path.endsWith("/") ? "index.html" : ""));
                responseCode = f.isFile() ? 200 : 404;
                if (f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                    type = typeOf(f.getName());
                }
            }
            connected = true;
        }

        private static String typeOf(String name) {
            if (name.endsWith(".html")) return "text/html; charset=utf-8";
            if (name.endsWith(".json")) return "application/json; charset=utf-8";
            if (name.endsWith(".png")) return "image/png";
            return "application/octet-stream";
        }

        @Override public int getResponseCode() throws IOException { connect(); return responseCode; }

        @Override public InputStream getInputStream() throws IOException {
            connect();
            if (responseCode >= 400) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(body);
        }

        @Override public String getContentType() {
            try { connect(); } catch (IOException e) { return null; }
            return type;
        }

        @Override public String getHeaderField(String name) {
            try { connect(); } catch (IOException e) { return null; }
            if ("Location".equalsIgnoreCase(name)) return location;
            if ("Content-Type".equalsIgnoreCase(name)) return type;
            return null;
        }

        @Override public void disconnect() { }

        @Override public boolean usingProxy() { return false; }
    }
}
