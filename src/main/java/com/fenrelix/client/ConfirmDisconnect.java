package com.fenrelix.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the pause screen's disconnect button need a second click within a timeout.
 * {@link ConfirmDisconnect#module()} supplies the module metadata, while detection,
 * eligibility, arming and drawing are handled here.
 */
public final class ConfirmDisconnect {

    private ConfirmDisconnect() {}

    private static final Logger LOG = LoggerFactory.getLogger("noway");

    /** The guarded disconnect button and its original label. */
    private static Button guarded;
    /**
     * The label restored on disarm.
     */
    private static Component normal;

    /**
     * armedUntil == 0 means disarmed. armedAt is kept only to work out the timer bar's fraction.
     */
    private static long armedUntil, armedAt;
    private static boolean byMouse;

    /**
     * Timeout is in seconds: default 3, range 1 to 10.
     */
    static Modules.Module module() {
        return new Modules.Module("confirmdisc", "Confirm Disconnect",
            "Leaving a server needs a second click, so you never quit by accident", true)
            .val("Timeout", 3, 1, 10, " s")
            .flag("sp", false, "Also in singleplayer")
            .flag("combat", false, "Only after combat")
            .isNew().icon(Items.OAK_DOOR);
    }

    // ── wiring ───────────────────────────────────────────────────

    static void init() {
        // Hook every pause screen as it opens.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof PauseScreen)) return;
            // Each pause screen has new buttons, so state left from an earlier screen is cleared.
            disarm();
            guarded = null;
            // Look up the button on the first tick, once the widgets exist.
            final boolean[] done = {false};
            ScreenEvents.afterTick(screen).register(s -> {
                if (!done[0]) { done[0] = true; find(mc, s); }
                tick(mc, s);
            });
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, dt) -> draw(g, mx, my));
            // Drops the reference so intercept matches no button after the screen closes.
            ScreenEvents.remove(screen).register(s -> { disarm(); guarded = null; });
        });
    }

    // ── detection ────────────────────────────────────────────────

    /** Find the disconnect button by its label. */
    private static void find(Minecraft mc, Screen s) {
        // Both label variants are accepted, and the match is on the displayed text.
        String a = CommonComponents.disconnectButtonLabel(true).getString();
        String b = CommonComponents.disconnectButtonLabel(false).getString();
        for (AbstractWidget w : Screens.getWidgets(s)) {
            String t = w.getMessage().getString();
            if (w instanceof Button btn
                && (t.equals(a) || t.equals(b))) { guarded = btn; normal = btn.getMessage(); return; }
        }
        // Logged only while the module is active, so disabled users see no noise.
        if (on())
            LOG.info("[Noway] confirmdisc: no disconnect button found in {}", s.getClass().getName());
    }

    // ── behaviour ────────────────────────────────────────────────

    private static boolean on() {
        Modules.Module m = Modules.byId("confirmdisc");
        return m != null && m.active();
    }

    /** @return true to swallow this click (it only armed). */
    public static boolean intercept(Button b, boolean mouse) {
        // Any other button, or a disabled module, goes through untouched.
        if (b == null || b != guarded || !on()) return false;
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = Modules.byId("confirmdisc");
        if (mc.isLocalServer() && !m.flag("sp")) return false;          // singleplayer not guarded
        long now = System.currentTimeMillis();
        // With "combat" set, the guard applies only within 10 s of Modules.lastHit.
        if (m.flag("combat") && now - Modules.lastHit > 10_000L) return false; // no recent combat

        // A click before expiry passes through and disarms. A click after expiry arms again.
        if (armedUntil > now) { disarm(); return false; }   // second click: through
        armedAt = now;
        // Never under 1 s. A value of 3 arms for 3000 ms.
        armedUntil = now + Math.max(1, m.o.val) * 1000L;
        byMouse = mouse;
        b.setMessage(Component.literal(Modules.toSmallCaps("Click again to leave")));
        return true;
    }

    /** Disarm when the timer runs out, so the button reverts without a click. */
    private static void tick(Minecraft mc, Screen s) {
        // The armedUntil > 0 check stops disarm from running on every idle tick.
        if (armedUntil > 0 && System.currentTimeMillis() > armedUntil) disarm();
    }

    private static void disarm() {
        armedUntil = 0;
        if (guarded != null && normal != null) guarded.setMessage(normal);
    }

    // ── drawing ──────────────────────────────────────────────────

    /** Border around the armed button plus a draining timer bar. */
    private static void draw(GuiGraphicsExtractor g, int mx, int my) {
        Button b = guarded;
        if (b == null || armedUntil <= 0) return;

        boolean inside = mx >= b.getX() && mx < b.getX() + b.getWidth()
            && my >= b.getY() && my < b.getY() + b.getHeight();
        // An arm made by mouse stands down once the cursor leaves the button; keyboard arms stay.
        if (byMouse && !inside) { disarm(); return; }
        // Example: 3 s timeout with 1 s gone gives 2000 / 3000 ≈ 0.67. The denominator is at least
        // 1.
        long now = System.currentTimeMillis();
        // Fraction of the timeout still left.
        float left = Math.max(0f, Math.min(1f, (float) (armedUntil - now) / Math.max(1, armedUntil - armedAt)));

        int x = b.getX(), y = b.getY(), w = b.getWidth(), h = b.getHeight();
        if (Theme.chrome()) {
            // The prompt is a glass chrome border, not a default rectangle.
            Glass.draw(g, x - 1, y - 1, w + 2, h + 2, 8, 1f, -1f, 1f, 0f);
        } else {
            // A one-pixel outline just outside the button on all four sides.
            int rim = 0xCCFFFFFF;
            g.fill(x - 1, y - 1, x + w + 1, y, rim);
            g.fill(x - 1, y + h, x + w + 1, y + h + 1, rim);
            g.fill(x - 1, y, x, y + h, rim);
            g.fill(x + w, y, x + w + 1, y + h, rim);
        }
        // Timer track and the remaining part of it.
        g.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, 0x33FFFFFF);
        // Example: a 200 px button has a 196 px track, and half the time left fills 98 px.
        g.fill(x + 2, y + h - 3, x + 2 + Math.round((w - 4) * left), y + h - 2, 0xE6E8ECF2);
    }

    /** Arms the guarded button without a click; false if no button was found. */
    static boolean devArm() {
        // Arms like intercept but skips every eligibility check. byMouse is false, so moving the
        // cursor away does not disarm it.
        if (guarded == null) return false;
        Modules.Module m = Modules.byId("confirmdisc");
        long now = System.currentTimeMillis();
        armedAt = now;
        armedUntil = now + Math.max(1, m.o.val) * 1000L;
        byMouse = false;
        guarded.setMessage(Component.literal(Modules.toSmallCaps("Click again to leave")));
        return true;
    }
}
