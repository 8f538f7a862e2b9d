package com.fenrelix.client;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a singleplayer world with friends through the relay. Minecraft's own integrated
 * server stays the server: the host publishes it to LAN, and the relay only shuttles bytes.
 *
 * Flow (host): publish the integrated server to a LAN port -> open a control session to the
 * relay -> the relay returns a CODE, which is sent to friends in the chat. For each "OPEN"
 * on the control session the host opens a data connection to the relay and pipes it to the
 * loopback LAN port.
 *
 * Flow (guest): joining opens a loopback ServerSocket; each accepted connection is piped to
 * the relay with the CODE, and the game connects to 127.0.0.1:<port> like a LAN server.
 */
public final class WorldShare {
    private WorldShare() {}

    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    /**
     * An invite is a chat body that, once trimmed, is exactly "[noway-world:CODE]", where CODE is
     * six digits or capital letters; anything else stays ordinary text.
     */
    static final Pattern INVITE = Pattern.compile("^\\[noway-world:([0-9A-Z]{6})\\]$");
    private static final long INVITE_LIFE = 5 * 60_000L;
    private static final int BUF = 64 * 1024;

    /**
     * ctl marks the current control session; worker threads compare their own socket against it to
     * tell whether they were stopped or replaced.
     */
    private static volatile Socket ctl;
    static volatile String code;
    private static volatile int lanPort;
    /** Set while a control session is being opened and has not yet become ctl. */
    private static volatile boolean connecting;
    /** Friends waiting for the code until the relay hands it out. */
    private static final List<FriendsApi.Friend> PENDING = new ArrayList<>();
    private static volatile ServerSocket local;

    private static boolean guestSeen;
    private static String lastCode, lastName;
    private static long lastAt;
    /** Set when the join key press was consumed this tick. */
    static boolean ateKey;
    /** Start hosting once the player is in the world. */
    static volatile boolean hostOnLoad;

    /**
     * Returns null for a null body or a body that is not exactly one invite; surrounding
     * whitespace is ignored.
     */
    static String codeOf(String body) {
        if (body == null) return null;
        Matcher m = INVITE.matcher(body.trim());
        return m.matches() ? m.group(1) : null;
    }

    /** How an invite renders in the chat log. */
    static String label(String body, boolean mine, String peer) {
        if (codeOf(body) == null) return body;
        return mine ? "you invited " + peer + " to your world"
                    : peer + " invites you to their world  >  join";
    }

    /**
     * Only the latest invite is kept, and it can be joined with the key for INVITE_LIFE (300,000
     * ms) after it arrives.
     */
    static void received(String friend, String c) {
        lastCode = c; lastName = friend; lastAt = System.currentTimeMillis();
    }

    static boolean hasRecent() {
        return lastCode != null && System.currentTimeMillis() - lastAt < INVITE_LIFE;
    }

    // ---- join key -------------------------------------------------------

    static void tick(Minecraft mc, KeyMapping join) {
        // Cleared every tick, so the flag only reflects this tick's presses.
        ateKey = false;
        if (join != null)
            while (join.consumeClick()) {
                if (mc.screen == null && hasRecent()) { ateKey = true; join(lastCode, lastName); }
            }
        // the world we were sharing is gone - retract the listing and forget the code
        if (ctl != null && mc.getSingleplayerServer() == null) stopHost("world closed");
        // host once the player exists
        if (hostOnLoad && mc.player != null && canHost()) { hostOnLoad = false; host(); }
        // guestSeen stays false until a level first appears, so the tunnel survives the connecting
        // phase; it closes only once the player was in and then left with no connect screen up.
        if (local != null) {
            if (mc.level != null) guestSeen = true;
            else if (guestSeen && !(mc.screen instanceof ConnectScreen)) stopGuest();
        }
    }

    // ---- hosting --------------------------------------------------------

    static boolean canHost() {
        return Minecraft.getInstance().getSingleplayerServer() != null;
    }

    static void host() {
        Minecraft mc = Minecraft.getInstance();
        if (!canHost()) { FriendsApi.note("open a singleplayer world first"); return; }
        if (ctl != null || connecting) return; // already hosting
        int port = publish(mc);
        if (port <= 0) { FriendsApi.note("could not open the world"); return; }
        lanPort = port;
        startHost();
    }

    /** Invite one friend: publish + host if we have to, then send the relay code. */
    static void invite(FriendsApi.Friend f) {
        Minecraft mc = Minecraft.getInstance();
        if (f == null || f.local || f.uuid.isEmpty()) return;
        if (!canHost()) { FriendsApi.note("open a singleplayer world first"); return; }
        // With a code in hand the invite goes out at once; otherwise the friend waits in PENDING
        // until the relay sends CODE.
        if (code != null) { sendInvite(f, code); return; } // already hosting
        PENDING.add(f);
        // A session is already being opened; this friend is served when its CODE line arrives.
        if (ctl != null || connecting) return; // already connecting
        int port = publish(mc);
        // No code will come, so nobody stays queued.
        if (port <= 0) { PENDING.clear(); FriendsApi.note("could not open the world"); return; }
        lanPort = port;
        startHost();
    }

    /** Publish the singleplayer integrated server to a free LAN port. */
    static int publish(Minecraft mc) {
        IntegratedServer s = mc.getSingleplayerServer();
        if (s == null) return -1;
        // An already published world keeps its port and its settings.
        if (s.isPublished()) return s.getPort();
        GameType mode = mc.gameMode != null ? mc.gameMode.getPlayerMode() : GameType.SURVIVAL;
        int port = HttpUtil.getAvailablePort();
        boolean ok = s.publishServer(mode, false, port);
        LOG.info("[Noway] world share: lan publish port={} ok={}", port, ok);
        return ok ? port : -1;
    }

    private static void sendInvite(FriendsApi.Friend f, String c) {
        FriendsApi.send(f, "[noway-world:" + c + "]");
    }

    private static void startHost() {
        final Socket[] holder = new Socket[1];
        connecting = true;
        daemon("noway-world-host", () -> {
            Socket s = null;
            try {
                s = open("/relay/host");
                // ctl is only assigned after the relay answered 101, so a session that never opens
                // never becomes the current one.
                ctl = s;
                connecting = false;
                holder[0] = s;
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                Socket me = s; // this host's own session - a stopped/replaced one must not linger
                // heartbeat on the control session
                daemon("noway-world-ping", () -> {
                    // Pings every 30 s while this socket is still the current session; the first
                    // failed write or a stop ends the loop.
                    try { while (ctl == me) { Thread.sleep(30_000); synchronized (out) {
                        out.write("PING\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); } } }
                    catch (Exception ignored) {}
                });
                String l;
                // The control stream is newline-terminated text: "CODE <code>", then "OPEN <sid>"
                // for each friend connecting; any other line is ignored.
                while ((l = line(in)) != null) {
                    if (l.startsWith("CODE ")) {
                        String c = l.substring(5).trim();
                        code = c;
                        LOG.info("[Noway] world share: hosting, code {}", c);
                        // PENDING is also touched by invite() on the client thread, so it is
                        // flushed and cleared there too.
                        Minecraft.getInstance().execute(() -> {
                            // send the invites queued before the code arrived
                            for (FriendsApi.Friend f : PENDING) sendInvite(f, c);
                            PENDING.clear();
                            Minecraft mc = Minecraft.getInstance();
                            FriendsToasts.push(mc.player != null ? mc.player.getUUID() : null,
                                    mc.getUser().getName(), "World open for friends", "they join through No Way");
                        });
                    } else if (l.startsWith("OPEN ")) {
                        String sid = l.substring(5).trim();
                        // Each OPEN gets its own thread so a slow data connection never stalls the
                        // control loop.
                        daemon("noway-world-data", () -> hostData(sid));
                    }
                }
            } catch (Exception e) {
                // stopHost clears or replaces ctl before closing the socket, so the exception it
                // causes shows no note.
                if (ctl != s) return; // replaced/stopped – not a new failure
                LOG.warn("[Noway] world share: host failed: {}", e.toString());
                Minecraft.getInstance().execute(() -> {
                    if (!PENDING.isEmpty()) FriendsApi.note("world share failed: " + e.getMessage());
                    PENDING.clear();
                });
            } finally {
                // Clears only state that still belongs to this session, so a newer session's ctl
                // and code survive an old thread finishing.
                if (ctl == s || ctl == null) { ctl = null; code = null; }
                if (s == null) connecting = false;
                close(s);
            }
        });
    }

    /** A friend connected: pair the relay side with the loopback LAN port and pipe. */
    private static void hostData(String sid) {
        Socket r = null, mc = null;
        try {
            r = open("/relay/data?sid=" + sid);
            mc = new Socket();
            mc.setTcpNoDelay(true);
            // 5 s timeout to reach the LAN port; on success pipe blocks this thread until either
            // side closes.
            mc.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), lanPort), 5000);
            pipe(r, mc);
        } catch (Exception e) {
            LOG.warn("[Noway] world share: data {} failed: {}", sid, e.toString());
            close(r); close(mc);
        }
    }

    /**
     * Can be called when not hosting. Clearing ctl before close makes the control thread treat the
     * resulting exception as a stop, not a failure.
     */
    static void stopHost(String why) {
        Socket s = ctl;
        ctl = null;
        code = null;
        PENDING.clear();
        close(s); // unblocks the control thread
        LOG.info("[Noway] world share: host stopped ({})", why);
    }

    static boolean hosting() { return ctl != null; }

    // ---- joining --------------------------------------------------------

    static void join(String c, String friendName) {
        Minecraft mc = Minecraft.getInstance();
        // One guest tunnel at a time: any previous listener is closed first.
        stopGuest();
        ServerSocket ss;
        // Port 0 lets the OS pick; bound to loopback only, with a backlog of 16.
        try { ss = new ServerSocket(0, 16, InetAddress.getLoopbackAddress()); }
        catch (Exception e) { FriendsApi.note("could not join: " + e.getMessage()); return; }
        local = ss;
        guestSeen = false;
        // every accept is one game connection: relay it, pipe it
        daemon("noway-world-guest", () -> {
            // stopGuest closes ss, which makes accept throw and ends this loop.
            while (!ss.isClosed()) {
                try {
                    Socket a = ss.accept();
                    a.setTcpNoDelay(true);
                    daemon("noway-world-join", () -> {
                        Socket r = null;
                        try {
                            // Every accepted connection gets its own relay tunnel with the same
                            // code.
                            r = open("/relay/join?code=" + c);
                            pipe(a, r);
                        } catch (Exception e) {
                            LOG.warn("[Noway] world share: join {} failed: {}", c, e.toString());
                            close(a); close(r);
                            // open() reports a refused upgrade as "relay <status>", so the status
                            // is matched by substring: 404 or 410 means closed, 403 means not a
                            // friend.
                            String m = e.getMessage() == null ? "" : e.getMessage();
                            Minecraft.getInstance().execute(() -> FriendsApi.note(
                                    m.contains("404") || m.contains("410") ? "that world is closed"
                                    : m.contains("403") ? "only friends of the host can join"
                                    : "could not reach the world"));
                        }
                    });
                } catch (Exception e) { break; }
            }
        });
        int port = ss.getLocalPort();
        String title = (friendName == null ? "Friend" : friendName) + "'s world";
        LOG.info("[Noway] world share: joining {} via 127.0.0.1:{}", c, port);
        if (mc.level != null) mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        // connect straight to the local tunnel port
        ServerData sd = new ServerData(title, "127.0.0.1:" + port, ServerData.Type.OTHER);
        // The listener thread is already accepting, so the game can connect to it like a LAN
        // server.
        ConnectScreen.startConnecting(mc.screen, mc,
                new ServerAddress("127.0.0.1", port), sd, false, null);
    }

    static void stopGuest() {
        ServerSocket s = local;
        local = null;
        guestSeen = false;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    // ---- relay plumbing -------------------------------------------------

    /** Open an upgraded tunnel to the relay. TLS when the server URL is https. */
    static Socket open(String path) throws Exception {
        URI u = URI.create(FriendsApi.base() + path);
        boolean tls = "https".equalsIgnoreCase(u.getScheme());
        // Defaults to 443 or 80 when the URL carries no port.
        int port = u.getPort() > 0 ? u.getPort() : (tls ? 443 : 80);
        // a system property overrides the token; otherwise the server token authorises the tunnel
        String tok = System.getProperty("noway.relayToken");
        if (tok == null || tok.isEmpty()) tok = FriendsApi.serverToken();
        Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        if (s instanceof SSLSocket ssl) {
            // check that the certificate belongs to the relay host
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        s.setTcpNoDelay(true);
        // keep idle connections alive
        s.setKeepAlive(true);
        s.setReceiveBufferSize(256 * 1024);
        s.setSendBufferSize(256 * 1024);
        try {
            s.connect(new InetSocketAddress(u.getHost(), port), 8000);
            // The 15 s read timeout covers only the upgrade reply; it is reset to 0 afterwards
            // because tunnels may sit idle.
            s.setSoTimeout(15000);
            String q = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
            String req = "GET " + q + " HTTP/1.1\r\nHost: " + u.getHost()
                    + "\r\nAuthorization: Bearer " + tok
                    + "\r\nUpgrade: noway-relay\r\nConnection: Upgrade\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            StringBuilder h = new StringBuilder();
            int b;
            // Reads one byte at a time so nothing after the blank line is consumed; those bytes
            // already belong to the tunnel. Gives up past 8192 header chars.
            while ((b = in.read()) >= 0) {
                h.append((char) b);
                if (h.length() >= 4 && h.lastIndexOf("\r\n\r\n") == h.length() - 4) break;
                if (h.length() > 8192) break;
            }
            // The status sits at chars 9..11 of "HTTP/1.1 101 ..."; a shorter reply yields "0" and
            // fails.
            String st = h.length() >= 12 ? h.substring(9, 12) : "0";
            if (!st.equals("101")) throw new IOException("relay " + st);
            s.setSoTimeout(0);
            return s;
        } catch (Exception e) {
            close(s);
            throw e;
        }
    }

    /** Two-way byte pipe between two sockets; returns when either side closes. */
    private static void pipe(Socket a, Socket b) {
        // One direction runs on a new thread, the other on the caller.
        daemon("noway-world-pipe", () -> copy(a, b));
        copy(b, a);
    }

    /**
     * Flushes each chunk to keep latency low. Closing both sockets when one direction ends also
     * breaks the other copy's read.
     */
    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[BUF];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    /**
     * Bytes map to chars one-to-one and '\r' is kept, hence the trim on CODE and OPEN. A partial
     * last line is returned at EOF; null only when nothing was read.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') return sb.toString();
            sb.append((char) b);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static void close(Socket s) {
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    /**
     * Daemon threads never keep the JVM alive on exit.
     */
    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Dev-panel commands for testing world sharing. */
    static boolean dev(Minecraft mc, String c) {
        String[] a = c.trim().split("\\s+");
        switch (a[0]) {
            case "worldhost" -> { if (code == null && ctl == null && !connecting) { int p = publish(mc); if (p > 0) { lanPort = p; startHost(); } } return true; }
            case "worldjoin" -> { join(a.length > 1 ? a[1] : code, "Dev"); return true; }
            case "worldfakeinvite" -> {
                String cc = a.length > 1 ? a[1] : code;
                received("DevFriend", cc);
                FriendsToasts.push(null, "DevFriend", "DevFriend", "invites you  -  press J", 9000L);
                return true;
            }
            case "worldfakemsg" -> {
                for (FriendsApi.Friend f : FriendsApi.FRIENDS)
                    if (a.length > 1 && f.name.equalsIgnoreCase(a[1])) {
                        // "worldfakemsg <name> [code] [any]": a fourth token marks the message as
                        // sent by us.
                        boolean mine = a.length > 3;
                        FriendsApi.chat(f.key).msgs.add(new FriendsApi.Msg(mine,
                                "[noway-world:" + (a.length > 2 ? a[2] : "ABC123") + "]",
                                System.currentTimeMillis(), null, 1));
                        FriendsApi.version++;
                    }
                return true;
            }
            case "worldinvite" -> {
                for (FriendsApi.Friend f : FriendsApi.FRIENDS)
                    if (a.length > 1 && f.name.equalsIgnoreCase(a[1])) invite(f);
                return true;
            }
            case "worldjoinlast" -> { if (hasRecent()) join(lastCode, lastName); return true; }
            case "worldprobe" -> { String cc = a.length > 1 ? a[1] : code; daemon("noway-world-probe", () -> probe(cc)); return true; }
            case "worldstop" -> { stopHost("dev"); stopGuest(); return true; }
            case "worldstatus" -> {
                LOG.info("[Noway] world share: code={} ctl={} lan={} local={} level={}",
                        code, ctl != null, lanPort, local != null ? local.getLocalPort() : -1, mc.level != null);
                return true;
            }
            default -> { return false; }
        }
    }

    /** Relay smoke test: raw Server List Ping through the pipe, reports the payload only. */
    private static void probe(String c) {
        long t0 = System.currentTimeMillis();
        try (Socket s = open("/relay/join?code=" + c)) {
            s.setSoTimeout(10000);
            // handshake packet (0x00): protocol 770, host, port, next state 1
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(0);
            varint(p, 770);
            byte[] h = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
            varint(p, h.length); p.write(h);
            // The port field is an unsigned short, written here as two zero bytes.
            p.write(0); p.write(0);
            varint(p, 1);
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            // A frame is a varint length then the packet; the status request is length 1, id 0.
            varint(f, p.size()); p.writeTo(f); f.write(1); f.write(0); // + status-request packet
            out.write(f.toByteArray());
            out.flush();
            InputStream in = s.getInputStream();
            // Reply: frame length, packet id, then a varint-prefixed JSON string; the favicon is
            // cut from the log.
            int len = varint(in);
            varint(in); // packet id
            int sl = varint(in);
            byte[] js = in.readNBytes(sl);
            LOG.info("[Noway] world share: probe {} ok in {} ms, {} bytes: {}", c,
                    System.currentTimeMillis() - t0, len,
                    new String(js, StandardCharsets.UTF_8).replaceAll("\"favicon\":\"[^\"]*\"", "\"favicon\":\u2026"));
        } catch (Exception e) {
            LOG.warn("[Noway] world share: probe {} failed: {}", c, e.toString());
        }
    }

    /**
     * Seven bits per byte, low bits first, high bit set when more follow; e.g. 770 = 0x302 is
     * written 0x82 0x06.
     */
    private static void varint(ByteArrayOutputStream o, int v) {
        while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; }
        o.write(v);
    }

    /**
     * Reads at most 5 bytes; end of stream throws EOFException.
     */
    private static int varint(InputStream in) throws IOException {
        int v = 0, i = 0, b;
        do { b = in.read(); if (b < 0) throw new EOFException(); v |= (b & 0x7F) << (7 * i++); }
        while ((b & 0x80) != 0 && i < 5);
        return v;
    }

}
