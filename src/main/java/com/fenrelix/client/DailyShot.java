/*
 * Loads, shares and deletes the player's daily screenshot with friends through FriendsApi, and
 * fetches friends' images on demand. Each network call runs on a virtual thread and reports back
 * only through the volatile static fields, which the UI polls. busy lets one load, share or delete
 * run at a time. Share and delete call refresh afterwards to reload the list. Once devFake has
 * run, fake stays set: refresh returns canned shots, share and delete only flip posted locally,
 * and image fetches nothing.
 */
package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Daily Shot: each day, everyone shares one screenshot with their
 * friends.
 */
final class DailyShot {
    private DailyShot() {}

    /** One friend's shot. */
    record Shot(String uuid, String name, String id, int w, int h, long at) {}

    /**
     * Each field is written from background threads and read on the client thread. shots is
     * replaced as a whole list rather than modified.
     */
    static volatile List<Shot> shots = List.of();
    static volatile boolean posted;
    static volatile boolean busy;
    static volatile boolean fake;
    static volatile String status = "";
    static volatile long loadedAt;

    /** Shot ids whose image has been requested. */
    private static final Map<String, Boolean> FETCHING = new ConcurrentHashMap<>();

    static boolean on() { Modules.Module m = Modules.byId("dailyshot"); return m != null && m.active(); }

    static void refresh() {
        if (fake) { devFake(); return; }
        // A load, share or delete already running makes this a no-op.
        if (busy) return;
        busy = true; status = "Loading...";
        Thread.startVirtualThread(() -> {
            try {
                var j = FriendsApi.dailyCall("GET", "/friends/daily", null);
                var l = new ArrayList<Shot>();
                var arr = j.has("shots") ? j.getAsJsonArray("shots") : new JsonArray();
                for (JsonElement e : arr) {
                    var o = e.getAsJsonObject();
                    // A missing or null uuid, name or id becomes an empty string, and a missing
                    // "at" becomes 0. A missing w or h throws, which lands in the catch and sets
                    // the error status.
                    l.add(new Shot(str(o, "uuid"), str(o, "name"), str(o, "id"),
                            o.get("w").getAsInt(), o.get("h").getAsInt(),
                            o.has("at") ? o.get("at").getAsLong() : 0));
                }
                shots = l;
                posted = j.has("posted") && j.get("posted").getAsBoolean();
                status = l.isEmpty() ? "No snapshots from friends today" : "";
                loadedAt = System.currentTimeMillis();
            } catch (Exception e) { status = "Could not load snapshots"; }
            // busy is cleared whether or not the request failed.
            busy = false;
        });
    }

    static void share() {
        if (fake) { posted = true; status = "Shared (fake)"; return; }
        if (busy || posted) return;
        busy = true; status = "Sharing...";
        ClipImage.latestScreenshot((pic, err) -> {
            if (pic == null) { busy = false; status = err == null ? "No screenshot" : "Take a screenshot first (F2)"; return; }
            // The limit applies to the raw JPEG bytes before Base64 encoding, which makes the body
            // about a third larger.
            if (pic.jpeg().length > 300_000) { busy = false; status = "Screenshot too big"; return; }
            Thread.startVirtualThread(() -> {
                try {
                    var b = new JsonObject();
                    b.addProperty("data", Base64.getEncoder().encodeToString(pic.jpeg()));
                    b.addProperty("w", pic.w()); b.addProperty("h", pic.h());
                    FriendsApi.dailyCall("POST", "/friends/daily", b);
                    status = "Shared with your friends";
                } catch (Exception e) {
                    String m = String.valueOf(e.getMessage());
                    // String.valueOf turns a null message into "null", so contains never throws. A
                    // 409 in the text is treated as already shared.
                    status = m.contains("already_today") || m.contains("409") ? "Already shared today" : "Could not share";
                }
                // busy must be cleared before refresh, or refresh would see busy and return
                // without reloading.
                busy = false;
                refresh();
            });
        });
    }

    static void delete() {
        if (fake) { posted = false; status = "Deleted (fake)"; return; }
        if (busy) return;
        busy = true;
        Thread.startVirtualThread(() -> {
            try { FriendsApi.dailyCall("POST", "/friends/daily/delete", new JsonObject()); status = "Deleted"; }
            catch (Exception e) { status = "Could not delete"; }
            busy = false;
            refresh();
        });
    }

    /** Async image fetch: returns null until the texture has landed, then draws normally. */
    static ClipImage.Tex image(Shot s) {
        String key = "daily_" + s.id();
        ClipImage.Tex t = ClipImage.cached(key);
        if (t != null || fake) return t;
        // putIfAbsent lets only the first caller for an id start a download. Ids are never removed
        // here, so each id is requested at most once.
        if (FETCHING.putIfAbsent(s.id(), true) == null) {
            Thread.startVirtualThread(() -> {
                try {
                    byte[] b = FriendsApi.dailyBytes("/friends/daily/img?id=" + s.id());
                    // The bytes are handed to the client thread to become a texture. Later image
                    // calls then find it through ClipImage.cached.
                    Minecraft.getInstance().execute(() -> ClipImage.texture(key, b));
                } catch (Exception ignored) {}
            });
        }
        return null;
    }

    /** Fake content for development: three friends' shots. */
    static void devFake() {
        fake = true;
        long now = System.currentTimeMillis();
        shots = List.of(
                new Shot("a", "Alice", "f1", 640, 360, now - 3_600_000),
                new Shot("b", "Bob", "f2", 640, 360, now - 7_200_000),
                new Shot("c", "Steve", "f3", 640, 360, now - 600_000));
        status = "";
    }

    /**
     * Returns an empty string for an absent or JSON-null key instead of throwing.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
