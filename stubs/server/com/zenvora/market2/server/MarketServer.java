// Stand-in for the market's HTTP API (which can't be had here): a small HTTP server on 127.0.0.1 that the
// JVM's proxy settings send the app's requests to, plain or through CONNECT tunnels (TLS with the keystore the
// build makes), answering from the data it holds (Store) through one handler per endpoint group.
package com.zenvora.market2.server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.google.gson.Gson;

public class MarketServer {
    /** Made by keytool during the build (pom.xml) for the https hosts the app names. */
    public static final String KEYSTORE = System.getProperty("stub.keystore", "target/stub-server.p12");
    public static final String KEYSTORE_PASSWORD = "changeit";

    /** A request as the app sent it: query, form and multipart fields together in params. */
    public static class Req {
        public String method, host, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String name) {
            return params.get(name);
        }
    }

    /** One endpoint group: answers a request with an object written out as JSON (or byte[] as is). */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    public final Store store;
    /** Each request's URL with the scheme it came by (https for those through a CONNECT tunnel), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> handlers = new HashMap<>();
    private final ServerSocket server;
    private final SSLContext ssl;
    private final Gson gson = new Gson();

    public MarketServer(Store store) throws Exception {
        this.store = store;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Handlers.register(this);
        Thread t = new Thread(this::acceptLoop, "market-server");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a server on the seed data and points this JVM's proxy and trust settings at it. */
    public static MarketServer start() throws Exception {
        MarketServer s = new MarketServer(Store.seed());
        s.useAsProxy();
        return s;
    }

    public void on(String key, Handler h) {
        handlers.put(key, h);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s, "http", null), "market-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket, String scheme, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) return;
                String[] first = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int i = h.indexOf(':');
                    headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
                }
                if ("CONNECT".equals(first[0])) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    String host = first[1].split(":")[0];
                    SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, s.getPort(), true);
                    tls.setUseClientMode(false);
                    serve(tls, "https", host);
                    return;
                }
                byte[] body = readBody(in, headers);
                String target = first[1].startsWith("/") ? scheme + "://" + (tunnelHost != null ? tunnelHost : headers.get("host")) + first[1] : first[1];
                requests.add(target);
                byte[] answer;
                String type;
                Object result;
                Req req = null;
                try {
                    req = parse(first[0], target, headers, body);
                    result = dispatch(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                if (result instanceof byte[]) {
                    answer = (byte[]) result;
                    type = "application/octet-stream";
                } else if (result instanceof String) {
                    answer = ((String) result).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    String json = gson.toJson(result);
                    // the app sends the md5 of its cached copy as "compare"; status 2 tells it the copy is current
                    if (result != null && req.get("compare") != null && req.get("compare").equals(md5(json))) json = "{\"status\":2,\"msg\":\"\"}";
                    answer = json.getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=utf-8";
                }
                String status = result == null ? "404 Not Found" : "200 OK";
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
                        + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Finds the handler: index.php?tp=andvN/module&op=..., /app/area/action/, /app_api/action/, files by suffix. */
    Object dispatch(Req r) throws Exception {
        String key;
        String tp = r.get("tp");
        if (r.path.endsWith("index.php") && tp != null) {
            key = tp.substring(tp.indexOf('/') + 1);
        } else if (r.path.matches(".*\\.(png|jpg|jpeg|gif)$")) {
            key = "image";
        } else if (r.path.endsWith(".apk")) {
            key = "apk";
        } else {
            key = r.path.replaceAll("^/|/$", "");
        }
        Handler h = handlers.get(key);
        if (h == null) h = handlers.get("page");
        return h == null ? null : h.handle(r);
    }

    private static Req parse(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        Req r = new Req();
        StringBuilder t = new StringBuilder(); // raw bytes the client left unescaped (spaces, UTF-8 of a search word)
        for (char ch : target.toCharArray()) {
            t.append(ch > ' ' && ch < 127 && "\"<>\\^`{|}".indexOf(ch) < 0 ? String.valueOf(ch) : String.format("%%%02X", ch & 0xFF));
        }
        URI uri = URI.create(t.toString());
        r.method = method;
        r.host = uri.getHost();
        r.path = uri.getRawPath();
        form(uri.getRawQuery(), r.params);
        String type = headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            into.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                r.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                r.params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(n));
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
