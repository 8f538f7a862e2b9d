// Stand-in for the No Way friends backend (the maker's server at noway.friendsApi): its HTTP API and the world-share relay, in memory, on loopback.
package standin.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP/1.1 server on a loopback port (keep-alive, Content-Length bodies) that answers the
 * mod's calls through {@link Store}, and the relay: {@code GET /relay/host}, {@code /relay/join}
 * and {@code /relay/data} with {@code Upgrade: noway-relay} are answered 101 and the socket is
 * kept. The host's control session gets {@code CODE <code>}, then {@code OPEN <sid>} for each
 * guest; the host's data connection for that sid is piped to the guest byte for byte. PING lines
 * from the host are read and dropped.
 *
 * <p>Start: {@code java -cp <classes> standin.backend.FriendsBackend [port]} (default 47600),
 * then point the mod at it with {@code -Dnoway.friendsApi=http://127.0.0.1:<port>}.
 */
public final class FriendsBackend implements AutoCloseable {
    private static final SecureRandom RND = new SecureRandom();
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public final Store store = new Store();
    private final ServerSocket server;
    private volatile boolean closed;

    /** Open host control sessions by code. */
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    /** Guests waiting for the host's data connection, by sid. */
    private final Map<String, Guest> waiting = new ConcurrentHashMap<>();

    private record Host(String user, Socket socket, OutputStream out) {}
    private record Guest(String host, Socket socket, InputStream in) {}

    private FriendsBackend(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("backend-accept", this::accept);
        daemon("backend-presence", () -> {
            while (!closed) {
                store.presenceCheck();
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            }
        });
    }

    /** Starts on the port (0 picks a free one). */
    public static FriendsBackend start(int port) throws IOException {
        return new FriendsBackend(port);
    }

    public int port() { return server.getLocalPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    @Override
    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        for (Host h : hosts.values()) close(h.socket());
        for (Guest g : waiting.values()) close(g.socket());
    }

    public static void main(String[] args) throws Exception {
        FriendsBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 47600);
        System.out.println("friends backend on " + b.url() + "  (-Dnoway.friendsApi=" + b.url() + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void accept() {
        while (!closed) {
            try {
                Socket s = server.accept();
                daemon("backend-conn", () -> serve(s));
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    /** One connection: requests one after another until it closes or is upgraded. */
    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String head = head(in);
                if (head == null) break;
                String[] lines = head.split("\r\n");
                String[] rl = lines[0].split(" ");
                if (rl.length < 3) { respond(out, new Store.Res(400, "text/plain", bytes("bad request")), false); break; }
                Map<String, String> h = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    int c = lines[i].indexOf(':');
                    if (c > 0) h.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
                }
                String target = rl[1];
                int q = target.indexOf('?');
                String path = q < 0 ? target : target.substring(0, q);
                Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
                String auth = h.getOrDefault("authorization", "");
                String token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
                if ("noway-relay".equalsIgnoreCase(h.get("upgrade")) && path.startsWith("/relay/")) {
                    relay(s, in, out, path, query, token);
                    return; // the socket now belongs to the relay
                }
                int len = Integer.parseInt(h.getOrDefault("content-length", "0"));
                byte[] body = in.readNBytes(len);
                Store.Res r;
                try {
                    r = store.handle(rl[0], path, query, token, new String(body, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    r = Store.Res.error(400, "bad request");
                }
                boolean keep = !"close".equalsIgnoreCase(h.get("connection"));
                respond(out, r, keep);
                if (!keep) break;
            }
        } catch (IOException ignored) {
        }
        close(s);
    }

    /** The request line and headers, up to the blank line; null at the end of the stream. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, n = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            n = (c == '\r' || c == '\n') ? n + 1 : 0;
            if (n == 4) return b.toString(StandardCharsets.ISO_8859_1).trim();
            if (b.size() > 16384) throw new IOException("header too long");
        }
        return null;
    }

    private static void respond(OutputStream out, Store.Res r, boolean keep) throws IOException {
        String head = "HTTP/1.1 " + r.status() + " " + reason(r.status()) + "\r\n"
                + "Content-Type: " + r.type() + "\r\n"
                + "Content-Length: " + r.body().length + "\r\n"
                + "Connection: " + (keep ? "keep-alive" : "close") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body());
        out.flush();
    }

    private static String reason(int code) {
        return switch (code) {
            case 101 -> "Switching Protocols";
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 409 -> "Conflict";
            case 410 -> "Gone";
            default -> "Status";
        };
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String p : q.split("&")) {
            if (p.isEmpty()) continue;
            int e = p.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8);
            m.put(k, e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- relay ----

    private void relay(Socket s, InputStream in, OutputStream out, String path, Map<String, String> q, String token)
            throws IOException {
        String user = store.userOf(token);
        if (user == null) { refuse(s, out, 401); return; }
        switch (path) {
            case "/relay/host" -> {
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(RND.nextInt(CODE_CHARS.length())));
                    code = b.toString();
                } while (hosts.containsKey(code));
                Host h = new Host(user, s, out);
                hosts.put(code, h);
                try {
                    upgraded(out);
                    line(h, "CODE " + code);
                    // The control session lives while the host keeps it open; its lines (PING)
                    // are read and dropped.
                    while (in.read() >= 0) { }
                } finally {
                    hosts.remove(code, h);
                    close(s);
                }
            }
            case "/relay/join" -> {
                Host h = hosts.get(q.getOrDefault("code", ""));
                if (h == null) { refuse(s, out, 404); return; }
                if (!h.user().equals(user) && !store.areFriends(h.user(), user)) { refuse(s, out, 403); return; }
                String sid = Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
                waiting.put(sid, new Guest(h.user(), s, in));
                upgraded(out);
                try {
                    line(h, "OPEN " + sid);
                } catch (IOException e) {
                    waiting.remove(sid);
                    close(s);
                }
                // The guest's bytes wait in its socket until the host's data connection pipes them.
            }
            case "/relay/data" -> {
                Guest g = waiting.get(q.getOrDefault("sid", ""));
                if (g == null) { refuse(s, out, 404); return; }
                if (!g.host().equals(user)) { refuse(s, out, 403); return; }
                waiting.remove(q.get("sid"));
                upgraded(out);
                Socket guest = g.socket();
                daemon("relay-pipe", () -> copy(in, guest, s));
                copy(g.in(), s, guest);
            }
            default -> refuse(s, out, 404);
        }
    }

    private static void line(Host h, String l) throws IOException {
        synchronized (h.out()) {
            h.out().write((l + "\n").getBytes(StandardCharsets.US_ASCII));
            h.out().flush();
        }
    }

    private static void upgraded(OutputStream out) throws IOException {
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: noway-relay\r\nConnection: Upgrade\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void refuse(Socket s, OutputStream out, int code) {
        try { respond(out, Store.Res.error(code, reason(code).toLowerCase(Locale.ROOT)), false); } catch (IOException ignored) {}
        close(s);
    }

    /** Copies until either side ends, then closes both. */
    private static void copy(InputStream in, Socket to, Socket from) {
        byte[] buf = new byte[64 * 1024];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(to);
            close(from);
        }
    }

    private static void close(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
