package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's backend (all its host names, everything under /cb/), which can't be had
 * here: a small HTTPS server on 127.0.0.1 that the app reaches through a CONNECT proxy named by
 * the https.proxyHost and https.proxyPort properties, routing on the request's path. Its
 * certificate, for the app's host names, is made once with the JDK's keytool; a client trusts it
 * through trustManagers or clientContext. The catalog, icons, pictures and previews come from the
 * data folder; uploads, likes and reports are kept in memory.
 */
public class BackendStub {
    static final long DAY = 24L * 60 * 60 * 1000;

    static final String[] HOSTS = {"paintbook.example", "gallery-host.example", "coloring-host.example", "svgstore.example"};
    static SSLContext serverContext;
    /** Trusts the stand-in's certificate alone. */
    public static TrustManager[] trustManagers;
    public static SSLContext clientContext;

    final File data;
    HttpsServer server;
    ServerSocket proxy;
    /** Gallery items, oldest first. */
    public final List<Item> items = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, byte[]> svgs = new HashMap<>();
    /** The reports received, each "id:type". */
    public final List<String> reports = new ArrayList<>();

    public BackendStub(File data) {
        this.data = data;
    }

    /** Starts on free ports of 127.0.0.1 and points the https proxy properties at the proxy. */
    public void start() throws Exception {
        makeCertificate();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::accept);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    static synchronized void makeCertificate() throws Exception {
        if (serverContext != null) return;
        File file = File.createTempFile("backend", ".p12");
        file.delete();
        String san = "SAN=dns:" + String.join(",dns:", HOSTS);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "backend", "-alias", "backend",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + HOSTS[0], "-ext", san)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "backend".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", keys.getCertificate("backend"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        trustManagers = tmf.getTrustManagers();
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers, null);
    }

    static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** The proxy: the app's requests are all https, so each connection opens with a CONNECT. */
    void accept() {
        try {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        } catch (IOException closed) {
        }
    }

    /** Reads the CONNECT request, then joins the connection to the HTTPS server both ways. */
    void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) return;
                last = last << 8 | b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> pump(upstream, c));
            pump(c, upstream);
        } catch (IOException e) {
        }
    }

    static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] answer;
        synchronized (this) {
            answer = route(path, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
        }
        ex.close();
    }

    byte[] route(String path, Map<String, String> query, byte[] body, String contentType) throws IOException {
        if (path.equals("/cb/set.php")) return file("set.json");
        if (path.startsWith("/cb/icon/") || path.startsWith("/cb/svg/")) return file(path.substring(4));
        if (path.startsWith("/cb/uploads/svg/")) return svgs.get(path.substring(16).replace(".svg", ""));
        switch (path) {
            case "/cb/uploads/upload.php":
                return upload(parseMultipart(body, contentType));
            case "/cb/uploads/get_new.php":
                return list(Long.MAX_VALUE, false);
            case "/cb/uploads/get_best.php":
                long[] periods = {DAY, 7 * DAY, 30 * DAY, Long.MAX_VALUE};
                return list(periods[Integer.parseInt(query.get("tm"))], true);
            case "/cb/uploads/img.php":
                return images.get(query.get("img"));
            case "/cb/uploads/like.php":
                return like(Integer.parseInt(query.get("id")), Integer.parseInt(query.get("act")));
            case "/cb/uploads/rep.php":
                Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
                reports.add(form.get("id") + ":" + form.get("type"));
                return "OK".getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    byte[] file(String name) throws IOException {
        File f = new File(data, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    public byte[] upload(Map<String, byte[]> parts) {
        String fname = new String(parts.get("fname"), StandardCharsets.UTF_8);
        int type = Integer.parseInt(new String(parts.get("type"), StandardCharsets.UTF_8));
        if (type == 5) {
            svgs.put(fname, parts.get("file"));
        } else {
            Item item = new Item();
            item.id = items.size() + 1;
            item.fname = "img" + item.id + ".png";
            item.type = type;
            item.svg = fname;
            item.time = System.currentTimeMillis();
            images.put(item.fname, parts.get("file"));
            items.add(item);
        }
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    /** The items uploaded within period, newest first, or most liked first when best. */
    byte[] list(long period, boolean best) {
        long now = System.currentTimeMillis();
        List<Item> out = new ArrayList<>();
        for (Item item : items) if (now - item.time < period) out.add(0, item);
        if (best) out.sort((a, b) -> b.likes - a.likes);
        StringBuilder json = new StringBuilder("[");
        for (Item item : out) {
            if (json.length() > 1) json.append(',');
            json.append(String.format("{\"id\":%d,\"fname\":%s,\"type\":%d,\"svg\":%s}",
                    item.id, JSONObject.quote(item.fname), item.type, JSONObject.quote(item.svg)));
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    /** act 1 asks, 2 likes, 3 takes the like back; answers "L#COUNT", L 1 when liked. */
    byte[] like(int id, int act) {
        if (id < 1 || id > items.size()) return null;
        Item item = items.get(id - 1);
        if (act == 2 && !item.liked) item.likes++;
        if (act == 3 && item.liked) item.likes--;
        if (act != 1) item.liked = act == 2;
        return ((item.liked ? "1" : "0") + "#" + item.likes).getBytes(StandardCharsets.UTF_8);
    }

    public static class Item {
        int id, type, likes;
        String fname, svg;
        public long time;
        boolean liked;
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The parts of a multipart/form-data body by their names. */
    static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            int n = head.indexOf("name=\"");
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            byte[] value = new byte[next - 2 - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, value, 0, value.length);
            parts.put(name, value);
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
