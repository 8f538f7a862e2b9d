package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Client-side quality-of-life features. */
public final class Features {
    private Features() {}

    // ---------- tick ----------

    private static Double gammaBefore;
    private static boolean hitboxOn;
    private static net.minecraft.client.multiplayer.ServerData last;

    public static void tick(Minecraft mc) {
        // Hitboxes - F3+B style, driven by one module. Only flip the debug entry when the
        // module state changes, so the F3 keys keep working by themselves otherwise.
        boolean hb = Modules.byId("hitbox").active();
        if (hb != hitboxOn) {
            hitboxOn = hb;
            mc.debugEntries.setStatus(net.minecraft.client.gui.components.debug.DebugScreenEntries.ENTITY_HITBOXES,
                    hb ? net.minecraft.client.gui.components.debug.DebugScreenEntryStatus.ALWAYS_ON
                            : net.minecraft.client.gui.components.debug.DebugScreenEntryStatus.NEVER);
        }
        // Remember the server you are on, so the reconnect button can rejoin it.
        if (mc.player != null && mc.getCurrentServer() != null) last = mc.getCurrentServer();
        trackMouse(mc);
    }

    /** Puts back the gamma saved before it was changed, if any. */
    public static void restoreGamma(Minecraft mc) {
        if (gammaBefore != null) {
            mc.options.gamma().set(gammaBefore);
            gammaBefore = null;
        }
    }

    // ---------- screens (one hook for the reconnect button and the shulker peek) ----------

    public static void hookScreens() {
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen && last != null
                    && Modules.byId("reconnect").active()) addReconnect(mc, screen);
            if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> cs) {
                net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterExtract(screen)
                        .register((s, g, mx, my, dt) -> ShulkerPeek.draw(g, mc, cs, mx, my));
                // the wheel scrolls a shown peek panel before the screen gets it
                net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents.allowMouseScroll(screen)
                        .register((s, mx, my, sx, sy) -> !ShulkerPeek.scroll(sy));
            }
        });
    }

    /** A countdown button on the disconnect screen. Its state is kept per screen, so it
     * survives the screen being initialised again instead of being created anew. */
    private static final java.util.Map<net.minecraft.client.gui.screens.Screen, Object[]> RECON =
            new java.util.WeakHashMap<>();

    private static void addReconnect(Minecraft mc, net.minecraft.client.gui.screens.Screen screen) {
        Modules.Module m = Modules.byId("reconnect");
        Object[] st = RECON.get(screen);
        boolean fresh = st == null;
        if (fresh) {
            st = new Object[] { new int[] { Math.max(1, m.o.val) * 20 }, new boolean[] { false }, null };
            RECON.put(screen, st);
        }
        int[] ticks = (int[]) st[0];
        boolean[] done = (boolean[]) st[1];
        if (st[2] instanceof net.minecraft.client.gui.components.Button old)
            net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen).remove(old);
        net.minecraft.client.gui.components.Button b = net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal(done[0] ? "Auto reconnect stopped"
                        : "Reconnect in " + (ticks[0] / 20 + 1) + "s  (click = cancel)"),
                btn -> {
                    done[0] = true;
                    btn.setMessage(net.minecraft.network.chat.Component.literal("Auto reconnect stopped"));
                    btn.active = false;
                }).bounds(screen.width / 2 - 100, reconnectY(screen), 200, 20).build();
        b.active = !done[0];
        st[2] = b;
        ((com.fenrelix.client.mixin.ScreenInvoker) screen).noway$addWidget(b);
        if (!fresh) return;
        Object[] state = st;
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterTick(screen)
                .register(s -> {
                    if (done[0] || mc.screen != s) return;
                    if (--ticks[0] <= 0) {
                        done[0] = true;
                        net.minecraft.client.gui.screens.ConnectScreen.startConnecting(s, mc,
                                net.minecraft.client.multiplayer.resolver.ServerAddress.parseString(last.ip),
                                last, false, null);
                    } else {
                        ((net.minecraft.client.gui.components.Button) state[2])
                                .setMessage(net.minecraft.network.chat.Component
                                        .literal("Reconnect in " + (ticks[0] / 20 + 1) + "s  (click = cancel)"));
                    }
                });
    }

    private static int reconnectY(net.minecraft.client.gui.screens.Screen screen) {
        int y = -1;
        for (net.minecraft.client.gui.components.events.GuiEventListener c : screen.children())
            if (c instanceof net.minecraft.client.gui.components.AbstractWidget w && w.getHeight() <= 24)
                y = Math.max(y, w.getY() + w.getHeight());
        return y < 0 ? screen.height / 2 + 40 : Math.min(y + 4, screen.height - 24);
    }

    private static void shulker(net.minecraft.client.gui.GuiGraphicsExtractor g, Minecraft mc,
            net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen, int mx, int my) {
        net.minecraft.world.inventory.Slot slot = ((com.fenrelix.client.mixin.HoveredSlotAccessor) screen).noway$hovered();
        if (slot == null || !slot.hasItem()) return;
        net.minecraft.world.item.component.ItemContainerContents c =
                slot.getItem().get(net.minecraft.core.component.DataComponents.CONTAINER);
        if (c == null || c == net.minecraft.world.item.component.ItemContainerContents.EMPTY) return;
        java.util.List<net.minecraft.world.item.ItemStack> all = new java.util.ArrayList<>();
        c.allItemsCopyStream().forEach(all::add);
        if (all.stream().allMatch(net.minecraft.world.item.ItemStack::isEmpty)) return;
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("shulkerboxtooltip")) return;

        g.nextStratum();
        int cols = 9, rows = 3, cell = 18;
        int pw = cols * cell + 8, ph = rows * cell + 8;
        int x = Math.max(2, Math.min(mx - pw / 2, g.guiWidth() - pw - 2));
        int y = my - ph - 16;
        if (y < 2) y = my + 24;
        g.fill(x, y, x + pw, y + ph, 0xF0101014);
        g.outline(x, y, pw, ph, com.fenrelix.client.Theme.accentArgb());
        g.nextStratum();
        for (int i = 0; i < cols * rows; i++) {
            int ix = x + 4 + (i % cols) * cell, iy = y + 4 + (i / cols) * cell;
            g.fill(ix, iy, ix + 16, iy + 16, 0x33FFFFFF);
            if (i < all.size() && !all.get(i).isEmpty()) {
                g.item(all.get(i), ix, iy);
                g.itemDecorations(PlainFont.get(), all.get(i), ix, iy);
            }
        }
    }

    // ---------- chat bubbles ----------

    private record Bubble(java.util.UUID id, String text, long t) {}

    private static final java.util.List<Bubble> BUBBLES = new java.util.ArrayList<>();
    /** Who the chat line being handled belongs to; set by senderIs and cleared by senderDone. */
    private static java.util.UUID sender;
    private static String senderName, senderText;

    /** Records who sent the chat line being handled. */
    public static void senderIs(java.util.UUID id, String name, String text) {
        sender = id; senderName = name; senderText = text;
    }
    public static void senderDone() { sender = null; senderName = null; senderText = null; }

    /** Name of the sender of the chat line being handled, or null if unknown. */
    public static String currentSender() {
        if (senderName != null) return senderName;
        var c = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (sender != null && c != null) {
            var info = c.getPlayerInfo(sender);
            if (info != null) return info.getProfile().name();
        }
        return null;
    }

    /** Puts a bubble straight over a player, bypassing chat matching. */
    static void devBubble(java.util.UUID id, String msg) { bubble(id, msg); }

    private static void bubble(java.util.UUID id, String msg) {
        if (msg == null) return;
        msg = msg.replaceAll("", "").trim();
        if (msg.isEmpty()) return;
        final String text = msg;
        BUBBLES.removeIf(b -> b.id.equals(id)); // one bubble per person, the latest word
        BUBBLES.add(new Bubble(id, text, System.currentTimeMillis()));
    }

    /** Called for every incoming chat line: shows it over whoever said it. */
    public static void chat(String plain) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return;
        boolean bubbles = Modules.byId("bubbles").active();
        boolean intel = EntityScan.on(); // chat intel needs the feed even with bubbles off
        if (!bubbles && !intel) return;
        Object[] who = who(mc, plain);
        if (who == null) return;
        if (intel) ChatIntel.record((java.util.UUID) who[0], (String) who[1]);
        if (bubbles) bubble((java.util.UUID) who[0], (String) who[1]);
    }

    /** Works out who wrote a chat line: the sender handed over by the packet handler, else an
     * online player whose whole name appears near the start of the line followed by a separator.
     * Returns { id, message } or null when nobody can be attributed. */
    private static Object[] who(Minecraft mc, String plain) {
        if (sender != null) return new Object[] { sender, senderText != null ? senderText : plain };
        String folded = fold(plain).toLowerCase(java.util.Locale.ROOT);
        for (var info : mc.getConnection().getOnlinePlayers()) {
            String n = info.getProfile().name();
            if (senderName != null) { // tab-list symbols the profile never had
                if (senderName.equalsIgnoreCase(n) || senderName.contains(n))
                    return new Object[] { info.getProfile().id(), senderText != null ? senderText : plain };
                continue;
            }
            // whole names near the opening only - a mid-line mention is not a speaker change
            int at = nameAt(folded, n.toLowerCase(java.util.Locale.ROOT));
            if (at < 0) continue;
            var m = SEP.matcher(folded.substring(at + n.length()));
            if (!m.find()) continue; // a bare nick with no separator names nobody's opening
            return new Object[] { info.getProfile().id(),
                    plain.substring(at + n.length() + m.start(1)) };
        }
        return null;
    }

    /** Characters that fold() maps by position onto the letters of SC_TO. */
    static final String SC_FROM = "", SC_TO = "abcdefghijklmnopqrstuvwyz";

    private static String fold(String t) {
        StringBuilder b = new StringBuilder(t.length());
        for (char c : t.toCharArray()) {
            int i = SC_FROM.indexOf(c);
            b.append(i >= 0 ? SC_TO.charAt(i) : c);
        }
        return b.toString();
    }

    private static final java.util.regex.Pattern SEP =
            java.util.regex.Pattern.compile("");

    /** Position of a name as a WHOLE word within the first 80 characters of the line - not inside
     * another word, or -1. */
    private static int nameAt(String text, String name) {
        for (int from = 0, i; (i = text.indexOf(name, from)) >= 0; from = i + 1) {
            if (i > 80) return -1;
            boolean l = i == 0 || (!Character.isLetterOrDigit(text.charAt(i - 1)) && text.charAt(i - 1) != '_');
            int e = i + name.length();
            boolean r = e >= text.length()
                    || (!Character.isLetterOrDigit(text.charAt(e)) && text.charAt(e) != '_');
            if (l && r) return i;
        }
        return -1;
    }

    /** World-space speech bubbles: a glass pill over the head with a small glass dot below it,
     * fading in and out. */
    public static void renderBubbles(net.minecraft.client.gui.GuiGraphicsExtractor g, Minecraft mc) {
        Modules.Module m = Modules.byId("bubbles");
        if (!m.active() || mc.level == null || BUBBLES.isEmpty()) return;
        long now = System.currentTimeMillis();
        long life = Math.max(2, m.o.val) * 1000L;
        BUBBLES.removeIf(b -> now - b.t > life);
        var cam = mc.gameRenderer.getMainCamera();
        var cp = cam.position();
        org.joml.Quaternionf inv = new org.joml.Quaternionf(cam.rotation()).conjugate();
        float fov = (float) Math.toRadians(McCompat.fov(cam));
        int sw = g.guiWidth(), sh = g.guiHeight();
        float f = (sh / 2f) / (float) Math.tan(fov / 2);
        net.minecraft.client.gui.Font font = PlainFont.get();
        for (Bubble b : BUBBLES) {
            net.minecraft.world.entity.player.Player p = mc.level.getPlayerByUUID(b.id);
            if (p == null || (p == mc.player && !m.flag(""))) {
                continue;
            }
            // In first person your own bubble is drawn at a fixed spot just above the crosshair,
            // even when that is behind a wall.
            boolean selfFirst = (p == mc.player) && mc.options.getCameraType().isFirstPerson();
            Vec3 pos = p.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))
                    .add(0, p.getBbHeight() + 0.9, 0);
            org.joml.Vector3f v = new org.joml.Vector3f(
                    (float) (pos.x - cp.x), (float) (pos.y - cp.y), (float) (pos.z - cp.z));
            inv.transform(v);
            if (v.z > -0.3f && !selfFirst) continue; // behind the camera
            float sx, sy;
            if (selfFirst) { sx = sw / 2f; sy = sh * 0.42f; v.z = -6f; } // fixed spot
            else { sx = sw / 2f + v.x / (-v.z) * f; sy = sh / 2f - v.y / (-v.z) * f; }

            float age = (now - b.t) / 1000f;
            float left = (life - (now - b.t)) / 1000f;
            float alpha = Math.min(1f, Math.min(age * 6f, left * 2f)); // quick in, slow out
            // Pop in: the bubble grows from 60% on arrival.
            float pop = age < 0.18f ? 0.6f + 0.4f * (age / 0.18f) : 1f;
            // Scaled by distance, the size setting and the pop-in.
            float k = Math.max(0.45f, Math.min(1f, 5f / -v.z)) * m.o.scale / 100f * pop;
            String t = b.text.length() > 60 ? b.text.substring(0, 57) + "..." : b.text;
            float ts = 0.8f * k, px = 5f * k, py = 3.5f * k, tw = font.width(t);
            float bw = tw * ts + 2 * px, bh = 7f * ts + 2 * py;
            float x0 = sx - bw / 2, y0 = sy - bh - 5f * k;

            // the glass pill: tinted body and glass border
            Glass.tint(g, x0, y0, bw, bh, bh / 2, SpaceBackground.argb(Math.round(alpha * 165), 0x0A0B0F));
            Glass.draw(g, x0, y0, bw, bh, bh / 2, 0f, -1f, alpha, 1.1f);
            // the tail: a small glass dot under the middle, like a speech balloon
            float dot = 3.2f * k;
            Glass.tint(g, sx - dot / 2, y0 + bh + 1.2f * k, dot, dot, dot / 2,
                    SpaceBackground.argb(Math.round(alpha * 165), 0x0A0B0F));
            Glass.draw(g, sx - dot / 2, y0 + bh + 1.2f * k, dot, dot, dot / 2, 0f, -1f, alpha, 1.1f);
            // text - flat and scaled
            org.joml.Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(x0 + px, y0 + py);
            pose.scale(ts, ts);
            g.text(font, t, 0, 0, (Math.max(8, (int) (alpha * 255)) << 24) | 0xF5F5F7, false);
            pose.popMatrix();
        }
    }

    // ---------- mouse tracker ----------

    private static final java.util.List<float[]> TRAIL = new java.util.ArrayList<>();
    private static float lyaw, lpitch, mdx, mdy;

    /** Tracks the smoothed look motion each tick. */
    private static void trackMouse(Minecraft mc) {
        if (mc.player == null) { return; }
        float yaw = mc.player.getYRot(), pitch = mc.player.getXRot();
        float dx = net.minecraft.util.Mth.wrapDegrees(yaw - lyaw);
        float dy = pitch - lpitch;
        lyaw = yaw;
        lpitch = pitch;
        mdx += (dx - mdx) * 0.35f;
        mdy += (dy - mdy) * 0.35f;
        TRAIL.add(new float[] { mdx, mdy });
        if (TRAIL.size() > 24) {
            TRAIL.remove(0);
        }
    }

    /** The square mouse-movement display: an optional background box with the recent motion as a fading trail. */
    public static void drawTracker(net.minecraft.client.gui.GuiGraphicsExtractor g, Modules.Module m) {
        int s = 60;
        if (m.o.bg > 0) Modules.hudBox(g, 0, 0, s, s, m);
        g.outline(0, 0, s, s, 0x33FFFFFF);
        g.fill(s / 2, 2, s / 2 + 1, s - 2, 0x22FFFFFF); // crosshair lanes
        g.fill(2, s / 2, s - 2, s / 2 + 1, 0x22FFFFFF);
        int rgb = Modules.rgb(m);
        for (int i = 0; i < TRAIL.size(); i++) {
            float[] p = TRAIL.get(i);
            int px = s / 2 + Math.round(Math.max(-26, Math.min(26, p[0] * 1.6f)));
            int py = s / 2 + Math.round(Math.max(-26, Math.min(26, p[1] * 1.6f)));
            int a = Math.min(255, 30 + i * 9);
            int sz = i == TRAIL.size() - 1 ? 4 : 2;
            g.fill(px - 1, py - 1, px - 1 + sz, py - 1 + sz, (a << 24) | rgb);
        }
    }

}
