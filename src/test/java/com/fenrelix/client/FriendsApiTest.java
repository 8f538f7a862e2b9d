/*
 * Tests the friends client against a FriendsBackend started in the test process. The system
 * property noway.friendsApi points the client at it; user A acts through FriendsApi, and other
 * users talk to the backend through call() with their own tokens. until() ticks the host while it
 * polls a condition, because background results only land during ticks. Each test ends with
 * leave(), which moves A's long poll off the backend before closing it. The static helpers login,
 * leave, until and call are shared with FriendsJobsTest.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.backend.FriendsBackend;
import standin.host.Host;

/**
 * User A is the game's own account, driven through FriendsApi (its poll thread and the client
 * ticks); user B is a second client of the same stand-in backend, driven by plain HTTP calls with
 * its own token. The client under the friends screen (JOBS.md row 115; the screen itself stops at
 * a blank). FriendsJobsTest drives the other friends jobs the same way, through the helpers below.
 */
class FriendsApiTest {
    /**
     * One HTTP client is shared by every call.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Bob's fixed 32-character id, used to sign him in and compared later with the friend A ends
     * up with.
     */
    private static final String BOB = "0000000000000000000000000000b0b0";

    @Test // job 115: requests and chats
    void requestAcceptanceAndOneMessageEachWay() throws Exception {
        // Try-with-resources closes the backend even when an assertion fails.
        try (FriendsBackend be = FriendsBackend.start(0)) {
            System.setProperty("noway.friendsApi", be.url());
            Host.start();
            String bob = call(be, null, "POST", "/friends/login",
                    "{\"name\":\"Bob\",\"uuid\":\"" + BOB + "\"}").get("token").getAsString();
            // Waits for the connection state value 2, which the import test also waits on before
            // it sends.
            until(() -> FriendsApi.net == 2);

            FriendsApi.add("Bob");
            until(() -> FriendsApi.OUT.stream().anyMatch(r -> r.name().equals("Bob")));
            // The first entry of Bob's incoming list must be A, which shows A's request reached
            // the backend.
            JsonObject in = call(be, bob, "GET", "/friends/list", null).getAsJsonArray("in").get(0).getAsJsonObject();
            assertEquals(FriendsApi.me(), in.get("uuid").getAsString());

            // Bob accepts; the event reaches A by its long poll.
            call(be, bob, "POST", "/friends/accept", "{\"uuid\":\"" + FriendsApi.me() + "\"}");
            until(() -> FriendsApi.byNameNoway("Bob") != null);
            FriendsApi.Friend f = FriendsApi.byNameNoway("Bob");
            // Once Bob accepts, A's outgoing request is gone and he is a friend.
            assertTrue(FriendsApi.OUT.isEmpty());
            assertEquals(BOB, f.uuid);

            FriendsApi.send(f, "hi bob");
            FriendsApi.Msg sent = FriendsApi.chat(f.key).msgs.get(0);
            // Waits until the sent message's state is 1 before Bob polls for it.
            until(() -> sent.state == 1);
            boolean got = false;
            // after=0 asks for every event from the start.
            for (JsonElement e : call(be, bob, "GET", "/friends/poll?after=0", null).getAsJsonArray("events")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("type").getAsString().equals("msg") && o.get("text").getAsString().equals("hi bob")
                        && o.get("from").getAsString().equals(FriendsApi.me())) got = true;
            }
            assertTrue(got, "Bob got A's message");

            call(be, bob, "POST", "/friends/send", "{\"to\":\"" + FriendsApi.me() + "\",\"text\":\"hi there\"}");
            until(() -> FriendsApi.chat(f.key).msgs.size() == 2);
            FriendsApi.Msg back = FriendsApi.chat(f.key).msgs.get(1);
            assertFalse(back.mine);
            assertEquals("hi there", back.text);
            // One unread message, Bob's reply; A's own message does not count.
            assertEquals(1, f.unread);
            leave(be);
        }
    }

    @Test // job 115: server friends; job 121: the daily shot's refusal as DailyShot reads it
    void forgottenTokenSignsInAgainRefusalsCarryTheReasonAndUnknownNamesBecomeServerFriends() throws Exception {
        Host.start();
        try (FriendsBackend old = FriendsBackend.start(0)) {
            System.setProperty("noway.friendsApi", old.url());
            // Dropping the token and asking again makes A hold a token issued by this first
            // backend, which then closes.
            FriendsApi.dropServerToken(FriendsApi.serverToken());
            FriendsApi.serverToken();
        }
        try (FriendsBackend be = FriendsBackend.start(0)) {
            // The new backend never issued the token held: the call is refused once, then signed in again.
            System.setProperty("noway.friendsApi", be.url());
            JsonObject shot = JsonParser.parseString("{\"data\":\"/9j/4AAQ\",\"w\":4,\"h\":3}").getAsJsonObject();
            // The first post of the day succeeds; the same post again is refused with 409 and the
            // reason already_today.
            FriendsApi.dailyCall("POST", "/friends/daily", shot);
            FriendsApi.HttpError twice = assertThrows(FriendsApi.HttpError.class,
                    () -> FriendsApi.dailyCall("POST", "/friends/daily", shot));
            assertEquals(409, twice.code);
            assertEquals("already_today", twice.reason());
            assertTrue(twice.getMessage().contains("already_today")); // what DailyShot reads

            // Nobody of that name uses No Way: a server friend, reached by /msg only when present.
            FriendsApi.add("Nobody");
            until(() -> FriendsApi.byName("Nobody") != null);
            FriendsApi.Friend f = FriendsApi.byName("Nobody");
            assertTrue(f.local);
            // A server friend is marked local and cannot be sent a chat through the backend.
            assertFalse(FriendsApi.canSend(f));
            FriendsApi.remove(f);
            leave(be);
        }
    }

    /** Signs a player in to the backend under a fixed id of their name: their token. */
    static String login(FriendsBackend be, String name) throws Exception {
        // nameUUIDFromBytes gives the same id for the same name on every run; the dashes are
        // removed to match the 32-character form the backend takes.
        String id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return call(be, null, "POST", "/friends/login", "{\"name\":\"" + name + "\",\"uuid\":\"" + id + "\"}")
                .get("token").getAsString();
    }

    /**
     * Closes the backend once A's long poll has left it: one last event ends the poll, which would
     * else wait there for 25 s after the close, and the next one goes to the pom's address, where
     * nothing listens, until a test points A at a backend of its own.
     */
    static void leave(FriendsBackend be) throws Exception {
        // The property is repointed first, so the poll that the last event ends goes to the new
        // address and not back here.
        System.setProperty("noway.friendsApi", "http://127.0.0.1:9");
        // Gus's request to A's own name is the one last event that ends A's poll.
        call(be, login(be, "Gus"), "POST", "/friends/add",
                "{\"name\":\"" + Minecraft.getInstance().getUser().getName() + "\"}");
        // The state leaves 2 once the poll has left this backend; only then is it closed.
        until(() -> FriendsApi.net != 2);
        be.close();
        Host.tick(1);
        // Clears toasts that Gus's request may have raised, so they don't show in a later test.
        FriendsToasts.clear();
    }

    /** Ticks the game until the condition holds; results of the background calls land in the ticks. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // Gives up after 90 seconds, sleeping 20 ms between ticks.
        long end = System.currentTimeMillis() + 90_000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Host.tick(1);
            Thread.sleep(20);
        }
    }

    static JsonObject call(FriendsBackend be, String token, String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(be.url() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("authorization", "Bearer " + token);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, with the response body as the message.
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
