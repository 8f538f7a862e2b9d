// Stand-in for the No Way launcher: the program beside the game that shares files with the mod in its config folder. It takes no payment, so it grants no purchase.
package standin.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The launcher's side of the files in the config folder:
 * <ul>
 *   <li>{@code noway-launcher.json}: the heartbeat {@code {t}} in epoch milliseconds, written
 *       every second while it runs (the mod counts it as running while under 8 or 15 s old) and
 *       removed on stop;</li>
 *   <li>{@code noway-accounts.json}: {@code {list: [{name, id}]}}, the accounts it was given,
 *       written at start (a file already there is left alone when it was given none);</li>
 *   <li>{@code noway-switch.json}: {@code {name, server}}, taken and logged; there is no game
 *       here to relaunch as that account;</li>
 *   <li>{@code noway-afk.json}: {@code {name, server, stop}}, taken and logged; the names asked
 *       to start and not yet stopped are reported in {@code noway-afk-state.json} as
 *       {@code {t, names}} with every heartbeat;</li>
 *   <li>{@code noway-buy.json} and {@code noway-coins.json}: each request is taken and answered
 *       in {@code noway-buy-result.json} / {@code noway-coins-result.json} as
 *       {@code {id, ok: false, error, coins, t}}, where coins is the wallet's balance, left as it
 *       is.</li>
 * </ul>
 * The wallet {@code noway-emotes.json} ({@code {coins, owned}}) is only ever read, except by
 * {@link #testWallet}, a test's own call.
 *
 * <p>Started beside the mod: {@code Launcher [configDir] [NAME=UUID ...]}, the config folder
 * defaulting to the stand-in loader's ({@code <noway.gameDir or run>/config}); it runs until it
 * is ended.
 */
public final class Launcher {
    /** The text every purchase and coin request is answered with. */
    public static final String NOT_PAID = "not paid";

    private static final long BEAT_MS = 1000, POLL_MS = 200;

    /** An account the launcher holds: its name and UUID (dashed or 32 hex digits). */
    public record Account(String name, String id) {}

    private final Path dir;
    private final Path alive, accounts, switchRq, afkRq, afkState, wallet, buy, buyResult, coins,
            coinsResult;
    /** Names asked to start an AFK game and not yet stopped, by lowercased name. */
    private final Map<String, String> afk = new LinkedHashMap<>();
    private volatile boolean running = true;
    private Thread thread;

    private Launcher(Path dir) {
        this.dir = dir;
        alive = dir.resolve("noway-launcher.json");
        accounts = dir.resolve("noway-accounts.json");
        switchRq = dir.resolve("noway-switch.json");
        afkRq = dir.resolve("noway-afk.json");
        afkState = dir.resolve("noway-afk-state.json");
        wallet = dir.resolve("noway-emotes.json");
        buy = dir.resolve("noway-buy.json");
        buyResult = dir.resolve("noway-buy-result.json");
        coins = dir.resolve("noway-coins.json");
        coinsResult = dir.resolve("noway-coins-result.json");
    }

    /**
     * Starts the launcher on a config folder with these accounts: the account list and a first
     * heartbeat are written before this returns, then a background thread keeps it going.
     */
    public static Launcher start(Path configDir, List<Account> given) throws IOException {
        Files.createDirectories(configDir);
        Launcher l = new Launcher(configDir);
        if (!given.isEmpty()) {
            JsonArray list = new JsonArray();
            for (Account a : given) {
                JsonObject o = new JsonObject();
                o.addProperty("name", a.name());
                o.addProperty("id", a.id());
                list.add(o);
            }
            JsonObject j = new JsonObject();
            j.add("list", list);
            l.write(l.accounts, j);
        }
        l.beat();
        l.thread = new Thread(l::run, "noway-launcher");
        l.thread.setDaemon(true);
        l.thread.start();
        log("running on " + configDir.toAbsolutePath() + " with " + given.size() + " account(s)");
        return l;
    }

    /** Stops the launcher and removes its heartbeat and AFK state, so the mod sees it gone at once. */
    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        try {
            Files.deleteIfExists(alive);
            Files.deleteIfExists(afkState);
        } catch (IOException ignored) {}
        log("stopped");
    }

    /**
     * Test only: sets the wallet to these coins and owned ids. Nothing in the launcher itself
     * calls this; its answers never change the wallet.
     */
    public void testWallet(int coinCount, String... owned) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("coins", coinCount);
        JsonArray ids = new JsonArray();
        for (String id : owned) ids.add(id);
        o.add("owned", ids);
        write(wallet, o);
    }

    private void run() {
        long lastBeat = System.currentTimeMillis();
        while (running) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                break;
            }
            try {
                if (System.currentTimeMillis() - lastBeat >= BEAT_MS) {
                    beat();
                    lastBeat = System.currentTimeMillis();
                }
                JsonObject rq;
                if ((rq = take(buy)) != null) unpaid(buyResult, rq, "purchase");
                if ((rq = take(coins)) != null) unpaid(coinsResult, rq, "coin gift");
                if ((rq = take(switchRq)) != null)
                    log("switch to " + str(rq, "name") + " joining '" + str(rq, "server")
                            + "': no game here to relaunch");
                if ((rq = take(afkRq)) != null) afk(rq);
            } catch (Exception e) {
                log("error: " + e);
            }
        }
    }

    /** The heartbeat and the AFK state, both stamped now. */
    private void beat() throws IOException {
        long now = System.currentTimeMillis();
        JsonObject h = new JsonObject();
        h.addProperty("t", now);
        write(alive, h);
        JsonObject s = new JsonObject();
        s.addProperty("t", now);
        JsonArray names = new JsonArray();
        synchronized (afk) { for (String n : afk.values()) names.add(n); }
        s.add("names", names);
        write(afkState, s);
    }

    private void afk(JsonObject rq) throws IOException {
        String name = str(rq, "name");
        boolean stop = rq.has("stop") && rq.get("stop").getAsBoolean();
        log((stop ? "afk stop " : "afk start ") + name + " on '" + str(rq, "server") + "'");
        if (name.isEmpty()) return;
        synchronized (afk) {
            if (stop) afk.remove(name.toLowerCase(Locale.ROOT));
            else afk.put(name.toLowerCase(Locale.ROOT), name);
        }
        beat();
    }

    /** Answers a purchase or coin request as not paid, with the wallet's balance as it is. */
    private void unpaid(Path result, JsonObject rq, String what) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(rq, "id"));
        out.addProperty("ok", false);
        out.addProperty("error", NOT_PAID);
        out.addProperty("coins", balance());
        out.addProperty("t", System.currentTimeMillis());
        write(result, out);
        log(what + " " + rq + " -> " + out);
    }

    private int balance() {
        try {
            JsonElement c = JsonParser.parseString(Files.readString(wallet)).getAsJsonObject().get("coins");
            return c == null ? 0 : c.getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads and removes a request file; null when there is none. An unreadable one is removed
     * and read as an empty request.
     */
    private static JsonObject take(Path f) {
        if (!Files.exists(f)) return null;
        JsonObject o;
        try {
            o = JsonParser.parseString(Files.readString(f).replace("\uFEFF", "")).getAsJsonObject();
        } catch (Exception e) {
            o = new JsonObject();
        }
        try { Files.deleteIfExists(f); } catch (IOException ignored) {}
        return o;
    }

    private static String str(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes a temp file and moves it in, so the mod never reads one half-written. */
    private void write(Path f, JsonObject o) throws IOException {
        Path tmp = dir.resolve(f.getFileName() + ".launcher.tmp");
        Files.writeString(tmp, o.toString());
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void log(String s) {
        System.out.println("[launcher] " + s);
    }

    /** {@code Launcher [configDir] [NAME=UUID ...]}: runs until the process is ended. */
    public static void main(String[] args) throws Exception {
        Path dir = null;
        List<Account> given = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) given.add(new Account(args[i].substring(0, eq), args[i].substring(eq + 1)));
            else if (i == 0) dir = Paths.get(args[i]);
            else throw new IllegalArgumentException("not NAME=UUID: " + args[i]);
        }
        if (dir == null) dir = FabricLoader.getInstance().getConfigDir();
        Launcher l = start(dir, given);
        Runtime.getRuntime().addShutdownHook(new Thread(l::stop));
        l.thread.join();
    }
}
