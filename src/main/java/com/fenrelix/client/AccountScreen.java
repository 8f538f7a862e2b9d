/*
 * Shows the launcher-managed accounts as rows in a centred panel, with buttons built in init and
 * text drawn in extractRenderState at matching offsets. init takes a snapshot of the account list,
 * the running AFK set and the launcher heartbeat. Other accounts get action buttons only while
 * that heartbeat is fresh. SWITCH needs two clicks within four seconds before AccountBar.switchTo
 * writes the handoff and stops the game. tick compares AfkMode.running() with the snapshot and
 * rebuilds the widgets when it differs, keeping the typed server address in a field across the
 * rebuild.
 */
package com.fenrelix.client;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The account picker + switcher: one row per launcher-managed account. The current game's
 * account is highlighted and labelled; the others get a SWITCH button that relaunches the game
 * as them (via the launcher handoff) and can drop you straight onto the server typed above.
 */
public class AccountScreen extends Screen {
    private static final int PW = 320;
    private static final int ROW = 30;

    private final Screen parent;
    private List<AccountBar.Acc> accs;
    private boolean alive;
    private net.minecraft.client.gui.components.EditBox server;
    /** For re-rendering row buttons when background-fired jobs start/finish. */
    private Set<String> afkSet = Set.of();
    /** button armed for the restart confirm */
    private Button armed;
    private long armedAt;
    private String typed;

    public AccountScreen(Screen parent) {
        super(Component.literal("Accounts"));
        this.parent = parent;
    }

    /**
     * Height is 78 pixels of header and server box, one ROW per account, and a 54-pixel footer.
     * Counting at least one row leaves room for the empty-list message. For example, three
     * accounts give 78 + 90 + 54 = 222.
     */
    private int ph() { return 78 + Math.max(1, accs.size()) * ROW + 54; }
    private int px() { return (width - PW) / 2; }
    /**
     * Clamped to 8 so that on a short window the panel starts just below the top edge instead of
     * above it.
     */
    private int py() { return Math.max(8, (height - ph()) / 2); }

    @Override
    protected void init() {
        accs = AccountBar.accounts();
        afkSet = AfkMode.running();
        alive = AccountBar.launcherAlive();

        // server box (no "Server address" label: the greyed hint says what it is)
        int x = px() + 16, y = py() + 40;
        server = new net.minecraft.client.gui.components.EditBox(font, x, y + 14, 288, 18,
                Component.literal("server"));
        server.setHint(Component.literal("optional: server address to join"));
        server.setMaxLength(100);
        // typed is null when the screen first opens, so the box falls back to the remembered last
        // server. After a rebuild triggered by tick, it restores what the user had entered.
        server.setValue(typed != null ? typed : AccountBar.lastServer());
        addRenderableWidget(server);

        int ry = y + 44;
        String current = minecraft.getUser().getName();
        for (AccountBar.Acc a : accs) {
            // The current account is matched case-insensitively by name and never gets buttons.
            // While the heartbeat is stale, no row gets any.
            if (!a.name().equalsIgnoreCase(current) && alive) {
                // right-to-left: [SHOW] [AFK] then the flip action
                boolean afk = afkSet.contains(a.name().toLowerCase());
                if (!afk) {  // can't log into an account that's running a job
                    addRenderableWidget(Button.builder(Component.literal("SWITCH"),
                            b -> confirm(b, a))
                        .bounds(px() + PW - 16 - 70, ry + 4, 70, 20).build());
                }
                if (!AfkMode.ON) {
                    addRenderableWidget(Button.builder(Component.literal(afk ? "STOP AFK" : "AFK"), b -> {
                        AfkMode.request(a.name(), server.getValue(), afk);
                        b.active = false;  // instant feedback; afkSet confirms on the rebuild
                        b.setMessage(Component.literal(afk ? "..." : "..."));
                    }).bounds(px() + PW - 16 - (afk ? 70 : 118), ry + 4, afk ? 70 : 44, 20).build());
                }
                if (!AfkMode.ON && afk) {
                    addRenderableWidget(Button.builder(
                            Component.literal(AfkView.shown(a.name()) ? "HIDE" : "SHOW"), b -> {
                        boolean on = !AfkView.shown(a.name());
                        AfkView.setShown(a.name(), on);
                        b.setMessage(Component.literal(on ? "HIDE" : "SHOW"));
                    }).bounds(px() + PW - 16 - 70 - 4 - 50, ry + 4, 50, 20).build());
                }
            }
            ry += ROW;
        }
        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
            .bounds(width / 2 - 50, py() + ph() - 30, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        GlassKit.panel(g, px(), py(), PW, ph());
        g.text(font, "ACCOUNTS", px() + 16, py() + 14, 0xFFF5F5F7, false);
        GlassKit.line(g, px() + 16, py() + 30, PW - 32);
        g.text(font, "Join a server after the switch", px() + 16, py() + 40, 0x99F5F5F7, false);

        // Starts at the same y as ry in init (py + 40 + 44), so each drawn row lines up with its
        // buttons.
        int ry = py() + 40 + 44;
        String current = minecraft.getUser().getName();
        if (accs.isEmpty()) {
            g.text(font, "No accounts yet: open the No Way launcher once.", px() + 16, ry + 8, 0xFFE4E4EA, false);
        }
        for (AccountBar.Acc a : accs) {
            boolean me = a.name().equalsIgnoreCase(current);
            if (me) GlassKit.row(g, px() + 8, ry, PW - 16, 28, true, false);
            // the account's skin, fetched by UUID
            try {
                PlayerFaceExtractor.extractRenderState(g,
                        AccountBar.skin(a.id(), a.name()), px() + 16, ry + 3, 20);
            } catch (Exception ignored) {}
            g.text(font, a.name(), px() + 44, ry + 5, 0xFFF5F5F7, false);
            // The playing account is excluded, so its label stays PLAYING NOW even if its name is
            // in the AFK set.
            boolean afk = !me && afkSet.contains(a.name().toLowerCase());
            g.text(font, me ? "PLAYING NOW"
                : afk ? "AFK \u00b7 " + (AfkView.KEY == null ? "F9"
                    : AfkView.KEY.getTranslatedKeyMessage().getString().toUpperCase()) + " STEER" : "",
                px() + 44, ry + 16, afk ? 0xFFB8B85E : Theme.stateText(true), false);
            ry += ROW;
        }
        // Falls back to the label F9 when AfkView.KEY is null.
        String afkKey = AfkView.KEY == null ? "F9" : AfkView.KEY.getTranslatedKeyMessage().getString().toUpperCase();
        if (alive && !afkSet.isEmpty()) {
            g.text(font, afkKey + " = steer the next AFK game \u00b7 " + afkKey + " there = back",
                px() + 16, py() + ph() - 46, 0xFFB8B85E, false);
        }
        if (!alive) {
            g.text(font, "Start the game from the No Way launcher to switch.",
                px() + 16, py() + ph() - 54, 0xFFFF8A8A, false);
        }
        // Called last so the widgets are drawn over the panel and the row text.
        super.extractRenderState(g, mx, my, dt);
    }

    private void confirm(Button b, AccountBar.Acc a) {
        // Only a second click on the same button within 4000 ms performs the switch. A late click,
        // or a click on another row's button, arms that button instead.
        if (armed == b && System.currentTimeMillis() - armedAt < 4000) {
            AccountBar.switchTo(minecraft, a, server.getValue());
            return;
        }
        // Only one button stays armed: the previously armed button gets its SWITCH label back.
        if (armed != null) armed.setMessage(Component.literal("SWITCH"));
        armed = b;
        armedAt = System.currentTimeMillis();
        b.setMessage(Component.literal("RESTART?"));
    }

    @Override
    public void tick() {
        super.tick();
        // background jobs finish without a click; rebuild the rows when they do so the
        // SWITCH/HIDE buttons come back and say so
        if (!AfkMode.running().equals(afkSet)) {
            // rebuildWidgets re-runs init, which creates a new EditBox, so the current text must
            // be saved first.
            typed = server.getValue();
            rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one rather than closing to nothing.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
