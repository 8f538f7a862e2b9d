package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Small HUD modules: toggle status, TNT timer, creative fly speed and the crosshair indicator.
 *
 * Each mode is small enough to be a method, not a class.
 */
final class PackHud {

    /**
     * Plain RGB without alpha; callers OR in 0xFF000000.
     */
    static final int SILVER = 0xD8DCE2;
    static final int RED = 0xFF4A4A;

    private PackHud() {}

    // -------------------------------------------------------------- registration

    static void register() {
        var sneak = Modules.text("sneak", "Toggle Status",
                "Small glass hint while Toggle Sneak or Toggle Sprint holds the key for you", false,
                (mc, m) -> {
                    List<String> lines = new ArrayList<>();
                    LocalPlayer p = mc.player;
                    if (p == null) return lines;
                    if (devShow) {
                        lines.add("Sneaking [Toggled]");
                        return lines;
                    }
                    // Only name the toggle that is actually holding the key.
                    if (mc.options.toggleCrouch().get() && mc.options.keyShift.isDown()) {
                        lines.add("Sneaking [Toggled]");
                    } else if (m.flag("sprint") && p.isSprinting()
                            && (Modules.byId("sprint").active() || mc.options.toggleSprint().get())) {
                        lines.add("Sprinting [Toggled]");
                    }
                    return lines;
                })
                .flag("sprint", true, "Also show Toggle Sprint")
                .pos(0, 96)
                .isNew();
        sneak.o.round = 5;
        add(sneak, "Controls");

        add(new Modules.Module("tnttimer", "TNT Timer",
                "Seconds until primed TNT (and TNT minecarts) explode, above the block: silver turns red near the end",
                false)
                .flag("minecart", true, "TNT minecarts too")
                .num("Range", 32, 8, 64, " blocks")
                .isNew(), "World");

        add(new Modules.Module("flyspeed", "Creative Fly Speed",
                "Faster or slower flying, only in creative and spectator (never in survival)", false)
                .val("Fly speed", 200, 50, 500, "%")
                .isNew(), "Controls");

        add(new Modules.Module("crosshairhit", "Crosshair Indicator",
                "Small hit marker when a hit lands and an attack cooldown ring around the crosshair (works with Custom Crosshair)",
                false)
                .flag("marker", true, "Hit marker")
                .flag("ring", true, "Cooldown ring")
                .flag("hideVanilla", true, "Hide the vanilla cooldown icon")
                .isNew(), "Combat");
    }

    private static void add(Modules.Module m, String category) {
        Modules.ALL.add(m);
        Modules.cat(m.id, category);
    }

    // ---------------------------------------------------------------- shared tick

    // TNT entities in range this tick, refreshed in tick() and drawn in render().
    private static final List<Entity> TNT = new ArrayList<>();

    // The base fly speed and the speed we set last, so a change by anything other than us is seen
    // as a new base instead of being reverted.
    private static float flyBase = -1f;
    private static float flySet = -1f;

    // Hit detection for the marker.
    private static long seenHit = 0L;
    private static long pendingUntil = 0L;
    private static long markerAt = 0L;
    private static net.minecraft.world.entity.LivingEntity pending;

    /** Temporarily show the sneak hint (devctl). */
    static boolean devShow;

    /** Called once a client tick. */
    static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Without a player or world all state resets, so the next world starts with no base speed,
        // no TNT and no pending hit.
        if (p == null || mc.level == null) {
            TNT.clear();
            flySet = -1f;
            flyBase = -1f;
            pending = null;
            return;
        }
        tickTnt(mc, p);
        tickFly(p);
        tickHit(mc);
    }

    // -------- tnt timer

    private static void tickTnt(Minecraft mc, LocalPlayer p) {
        // Rebuilt every tick, so render() only sees entities from the latest tick.
        TNT.clear();
        var m = Modules.byId("tnttimer");
        if (!m.active()) return;
        double range = m.num("Range");
        double rangeSq = range * range;
        boolean carts = m.flag("minecart");
        for (Entity e : mc.level.entitiesForRendering()) {
            // Squared distances avoid a square root: a range of 32 compares against 1024.
            if (e.distanceToSqr(p) > rangeSq) continue;
            if (e instanceof PrimedTnt
                    || carts && e instanceof net.minecraft.world.entity.vehicle.minecart.MinecartTNT c && c.isPrimed()) {
                TNT.add(e);
            }
        }
    }

    // -------- fly speed

    private static void tickFly(LocalPlayer p) {
        var m = Modules.byId("flyspeed");
        Abilities a = p.getAbilities();
        boolean ok = m.active() && (p.isCreative() || p.isSpectator());
        float cur = a.getFlyingSpeed();
        if (ok) {
            // Anything the player or another mod changed the flat speed to is the new base, so ours
            // never reverts it.
            if (flySet < 0 || Math.abs(cur - flySet) > 1e-6f) flyBase = cur;
            // Clamped to 50..500 here as well, so the factor stays between 0.5 and 5.
            float want = flyBase * Math.max(50, Math.min(500, m.o.val)) / 100f;
            if (Math.abs(cur - want) > 1e-6f) a.setFlyingSpeed(want);
            flySet = want;
        } else if (flySet >= 0) {
            // Put it back, but only the speed we set ourselves.
            if (Math.abs(cur - flySet) < 1e-6f && flyBase > 0) a.setFlyingSpeed(flyBase);
            flyBase = -1f;
            flySet = -1f;
        }
    }

    // -------- crosshair ring and hit marker

    private static net.minecraft.client.AttackIndicatorStatus savedIndicator;

    private static void tickHit(Minecraft mc) {
        var m = Modules.byId("crosshairhit");

        // Hide the vanilla cooldown icon while the ring is on, so two cooldowns are not drawn on
        // top of each other. Restored as soon as the module, the ring or the hide switch goes off.
        boolean on = m.active();
        boolean hide = on && m.flag("ring") && m.flag("hideVanilla");
        // The vanilla setting is saved once and put back once. savedIndicator is null whenever
        // nothing is saved. OFF found here is most likely our own hiding, written to the options
        // file before a restart, so the game's default is kept instead.
        if (hide && savedIndicator == null) {
            savedIndicator = mc.options.attackIndicator().get();
            if (savedIndicator == net.minecraft.client.AttackIndicatorStatus.OFF)
                savedIndicator = net.minecraft.client.AttackIndicatorStatus.CROSSHAIR;
            mc.options.attackIndicator().set(net.minecraft.client.AttackIndicatorStatus.OFF);
        } else if (!hide && savedIndicator != null) {
            mc.options.attackIndicator().set(savedIndicator);
            savedIndicator = null;
        }
        // Turning the module off drops a hit that is still waiting.
        if (!on) { pending = null; return; }

        long now = System.currentTimeMillis();
        // A change of lastHit means a new attack. The living entity under the crosshair is then
        // watched for up to 600 ms. With no such entity, pending stays as it was.
        if (Modules.lastHit != seenHit) {
            seenHit = Modules.lastHit;
            if (mc.crosshairPickEntity instanceof net.minecraft.world.entity.LivingEntity le) {
                pending = le;
                pendingHurt = le.hurtTime;
                pendingUntil = now + 600;
            }
        }
        if (pending != null) {
            // Only a real hurt response to this exact hit, never stale damage from earlier.
            if ((pending.hurtTime > pendingHurt || (pending.hurtTime > 0 && pendingHurt == 0))) {
                markerAt = now;
                pending = null;
            } else if (now > pendingUntil || pending.isRemoved()) {
                pending = null;
            } else {
                // Follows hurtTime while it falls, so only a fresh rise inside the window counts.
                pendingHurt = pending.hurtTime;
            }
        }
    }

    // hurtTime last seen while a hit was pending, so only a change counts
    private static int pendingHurt;

    // -------------------------------------------------------------------- render

    /** Drawn once a frame. */
    static void render(GuiGraphicsExtractor g, Minecraft mc) {
        if (!TNT.isEmpty()) drawTnt(g, mc);
        var m = Modules.byId("crosshairhit");
        // Only drawn in first person with no screen open.
        if (m.active() && mc.screen == null && mc.options.getCameraType().isFirstPerson()) drawCrosshair(g, mc, m);
    }

    private static void drawTnt(GuiGraphicsExtractor g, Minecraft mc) {
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        var font = com.fenrelix.client.PlainFont.get();
        for (Entity e : TNT) {
            if (e.isRemoved()) continue;
            // tickTnt only adds PrimedTnt and MinecartTNT, so anything that is not PrimedTnt is a
            // cart.
            int fuse = e instanceof PrimedTnt tnt ? tnt.getFuse()
                    : ((net.minecraft.world.entity.vehicle.minecart.MinecartTNT) e).getFuse();
            if (fuse < 0) continue;
            Vec3 pos = e.getPosition(pt);
            // The label centre sits 0.45 blocks above the top of the hitbox. A null projection
            // skips this entity.
            int[] s = Holo.project(g, mc, pos.x, pos.y + e.getBbHeight() + 0.45, pos.z);
            if (s == null) continue;

            // fuse counts ticks at 20 a second, and subtracting the partial tick smooths the
            // countdown. Fuse 80 at pt 0.5 gives 3.975 s, shown as "4.0s". Locale.ROOT keeps the
            // decimal point a dot.
            float sec = Math.max(0f, (fuse - pt) / 20f);
            String txt = String.format(java.util.Locale.ROOT, "%.1fs", sec);
            // Silver, then red in the last four seconds.
            float k = 1f - Math.min(1f, sec / 4f);
            int rgb = mix(SILVER, RED, k);

            int w = font.width(txt) + 10;
            int h = 13;
            int x = s[0] - w / 2, y = s[1] - h / 2;
            Glass.tint(g, x, y, w, h, 6f, 0x8C000000);
            // a small bar that empties with the fuse
            g.fill(x + 3, y + h - 2, x + 3 + Math.round((w - 6) * (1f - k)), y + h - 1, 0xFF000000 | rgb);
            g.text(font, txt, x + 5, y + 3, 0xFF000000 | rgb, true);
        }
    }

    static int mix(int a, int b, float k) {
        // Blends each channel of the low 24 bits and drops alpha. k 0 gives a and k 1 gives b. The
        // red channel of SILVER and RED at 0.5 is round(235.5) = 236.
        int r = Math.round(((a >> 16) & 255) * (1 - k) + ((b >> 16) & 255) * k);
        int gr = Math.round(((a >> 8) & 255) * (1 - k) + ((b >> 8) & 255) * k);
        int bl = Math.round((a & 255) * (1 - k) + (b & 255) * k);
        return (r << 16) | (gr << 8) | bl;
    }

    private static void drawCrosshair(GuiGraphicsExtractor g, Minecraft mc, Modules.Module m) {
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;

        if (m.flag("ring")) {
            float s = mc.player.getAttackStrengthScale(0f);
            // only drawn while an attack is on cooldown
            if (s < 1f) {
                int steps = 48;
                double r = 9;
                // done of the 48 dots are bright, 24 at half strength. They run clockwise from the
                // top, since screen y points down.
                int done = Math.round(steps * s);
                for (int i = 0; i < steps; i++) {
                    double a = -Math.PI / 2 + i * 2 * Math.PI / steps; // starts at the top
                    int px = cx + (int) Math.round(Math.cos(a) * r);
                    int py = cy + (int) Math.round(Math.sin(a) * r);
                    int col = i < done ? 0xE6D8DCE2 : 0x40FFFFFF;
                    g.fill(px, py, px + 1, py + 1, col);
                }
            }
        }

        // markerAt 0 means no hit has landed yet.
        if (m.flag("marker") && markerAt > 0) {
            long age = System.currentTimeMillis() - markerAt;
            if (age < 300) {
                // Fades linearly over 300 ms: at 150 ms alpha is 128.
                int alpha = Math.round(255f * (1f - age / 300f));
                int col = (alpha << 24) | 0xF5F5F7;
                // four short diagonal strokes around the centre
                for (int d = 3; d <= 6; d++) {
                    g.fill(cx - d, cy - d, cx - d + 1, cy - d + 1, col);
                    g.fill(cx + d, cy - d, cx + d + 1, cy - d + 1, col);
                    g.fill(cx - d, cy + d, cx - d + 1, cy + d + 1, col);
                    g.fill(cx + d, cy + d, cx + d + 1, cy + d + 1, col);
                }
            }
        }
    }

    // ------------------------------------------------------------------ devctl

    static boolean dev(net.minecraft.client.Minecraft mc, String cmd) {
        if (cmd.equals("hitmarker")) {
            // Set 2 s ahead, so the marker is drawn for about 2.3 s.
            markerAt = System.currentTimeMillis() + 2000;
            // Starts a cooldown so the ring shows as well.
            if (mc.player != null) mc.player.resetAttackStrengthTicker();
            return true;
        }
        if (cmd.equals("flyinfo")) {
            if (mc.player != null) org.slf4j.LoggerFactory.getLogger("Noway").info(
                "[Noway] flyspeed {} creative={} flying={}",
                mc.player.getAbilities().getFlyingSpeed(), mc.player.isCreative(), mc.player.getAbilities().flying);
            return true;
        }
        if (cmd.startsWith("hbon ")) {
            // Ids are split on whitespace, and unknown ones are ignored.
            for (String id : cmd.substring(5).trim().split("\\s+")) {
                var m = Modules.byId(id);
                if (m != null) m.enabled = true;
            }
            return true;
        }
        if (cmd.startsWith("hboff ")) {
            for (String id : cmd.substring(6).trim().split("\\s+")) {
                var m = Modules.byId(id);
                if (m != null) m.enabled = false;
            }
            return true;
        }
        if (cmd.equals("hbsneak")) {
            devShow = !devShow;
            return true;
        }
        if (cmd.startsWith("hbgm ")) {
            // Set our own game mode on the server.
            var srv = mc.getSingleplayerServer();
            if (srv == null || mc.player == null) return true;
            // An unknown mode name falls back to creative.
            GameType gt = GameType.byName(cmd.substring(5).trim(), GameType.CREATIVE);
            java.util.UUID me = mc.player.getUUID();
            // Runs on the server thread, where the player is found again by UUID and skipped if
            // gone.
            srv.execute(() -> {
                var sp = srv.getPlayerList().getPlayer(me);
                if (sp != null) sp.setGameMode(gt);
            });
            return true;
        }
        if (cmd.startsWith("hbtnt")) {
            // Three primed TNT at different fuses plus one primed TNT minecart, in front of us on
            // the server. Kept floating.
            var srv = mc.getSingleplayerServer();
            if (srv == null || mc.player == null) return true;
            java.util.UUID me = mc.player.getUUID();
            srv.execute(() -> {
                var sp = srv.getPlayerList().getPlayer(me);
                if (sp == null) return;
                // Flattened to the horizontal so the row stays level; side is perpendicular to it.
                Vec3 look = sp.getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 side = new Vec3(-look.z, 0, look.x);
                // 200, 80 and 30 ticks are 10, 4 and 1.5 seconds: silver, at the edge of red, and
                // red.
                int[] fuses = {200, 80, 30};
                for (int i = 0; i < 3; i++) {
                    // Six blocks ahead, 2.2 blocks apart, with the middle one straight ahead.
                    Vec3 at = sp.position().add(look.scale(6)).add(side.scale((i - 1) * 2.2));
                    var t = new PrimedTnt(sp.level(), at.x, at.y, at.z, null);
                    t.setFuse(fuses[i]);
                    t.setDeltaMovement(0, 0, 0);
                    t.setNoGravity(true);
                    sp.level().addFreshEntity(t);
                }
                // one TNT minecart beyond them, primed once spawned
                Vec3 cp = sp.position().add(look.scale(9));
                var cart = new net.minecraft.world.entity.vehicle.minecart.MinecartTNT(
                    net.minecraft.world.entity.EntityType.TNT_MINECART, sp.level());
                cart.setPos(cp.x, cp.y, cp.z);
                cart.setNoGravity(true);
                sp.level().addFreshEntity(cart);
                // Primed only after it has been added to the level.
                cart.primeFuse(null);
            });
            return true;
        }
        return false;
    }
}
