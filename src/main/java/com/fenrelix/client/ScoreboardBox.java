package com.fenrelix.client;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Matrix3x2fStack;

/**
 * Server-provided sidebar, drawn as a movable box. Position goes through
 * Modules.Hud; the drawing itself is vanilla's sidebar element, shifted into
 * the box.
 */
public final class ScoreboardBox {
    private ScoreboardBox() {}

    public static final String ID = "scoreboard";
    private static final int ROW = 9, PAD = 10, MAX_ROWS = 15;
    /** Score descending, then name ascending. */
    private static final Comparator<PlayerScoreEntry> ORDER = Comparator
            .comparing(PlayerScoreEntry::value).reversed()
            .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    /** The vanilla sidebar element that was replaced. */
    private static HudElement vanilla;
    /** Last tracker handed to the sidebar element. */
    private static DeltaTracker lastTracker;
    /** True while our own draw runs the vanilla element. */
    private static boolean drawing;
    /**
     * Filled by size(). place() and draw() read them, so size() must run before either.
     */
    private static int lastN, lastWidth;

    public static Modules.Module module() {
        var m = new Modules.Module(ID, "Scoreboard",
                "The server's sidebar as a box: move it, change its size, dim the background, "
                        + "hide the red numbers (off = sidebar hidden)", true)
                .pos(100, 50).flag("numbers", false, "Hide red numbers").vanilla().isNew();
        m.hud = new Modules.Hud() {
            @Override
            public int[] size(Minecraft mc, Font f, Modules.Module mod) { return ScoreboardBox.size(mc, mc.font, mod); }
            @Override
            public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module mod) { ScoreboardBox.draw(g, mc, mc.font, mod); }
            @Override
            public int[] place(Modules.Module mod, int sw, int sh, int w, int h) { return ScoreboardBox.place(mod, sw, sh, w, h); }
        };
        return m;
    }

    /** Replaces the vanilla sidebar element, keeping the original for our own draw. */
    public static void hook() {
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, orig -> {
            vanilla = orig;
            return (g, tracker) -> {
                // Kept so our own draw hands vanilla the same tracker.
                lastTracker = tracker;
                var m = Modules.byId(ID);
                // active: the box draws it; locked: vanilla draws it; otherwise hidden.
                if (m.active()) return;
                if (m.locked()) orig.extractRenderState(g, tracker);
            };
        });
    }

    /** Team slot first, sidebar as fallback. */
    static Objective objective(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;
        Scoreboard sb = mc.level.getScoreboard();
        Objective o = null;
        PlayerTeam team = sb.getPlayersTeam(mc.player.getScoreboardName());
        if (team != null) {
            // A team colour may map to no display slot, and then the sidebar is used.
            DisplaySlot slot = DisplaySlot.teamColorToSlot(team.getColor());
            if (slot != null) o = sb.getDisplayObjective(slot);
        }
        return o != null ? o : sb.getDisplayObjective(DisplaySlot.SIDEBAR);
    }

    /** {0,0} is the "not drawing" signal; size and draw must agree on it. */
    static int[] size(Minecraft mc, Font f, Modules.Module m) {
        // Reset first so a missing objective leaves zero rows for place() and draw().
        lastN = 0;
        lastWidth = 0;
        Objective obj = objective(mc);
        if (obj == null) return new int[]{0, 0};

        Scoreboard sb = mc.level.getScoreboard();
        // With "numbers" on, scores format as blank. The score width becomes 0 and no colon space
        // is added.
        NumberFormat format = m.flag("numbers")
                ? BlankFormat.INSTANCE
                : obj.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        // Hidden rows are filtered, then rows are sorted and capped at MAX_ROWS before measuring,
        // so the width matches the rows drawn.
        List<PlayerScoreEntry> rows = sb.listPlayerScores(obj).stream()
                .filter(row -> !row.isHidden())
                .sorted(ORDER)
                .limit(MAX_ROWS)
                .toList();

        int colon = f.width(": "), width = f.width(obj.getDisplayName());
        for (PlayerScoreEntry e : rows) {
            Component name = PlayerTeam.formatNameForTeam(sb.getPlayersTeam(e.owner()), e.ownerName());
            int score = f.width(e.formatValue(format));
            // Example: a name 40 wide, ": " 6 wide and a score 12 wide give 58.
            width = Math.max(width, f.width(name) + (score > 0 ? colon + score : 0));
        }
        lastN = rows.size();
        lastWidth = width;
        // Example: 5 rows give a height of 5 * 9 + 10 = 55.
        return new int[]{width + 4, rows.size() * ROW + PAD};
    }

    /** Top of the sidebar where vanilla draws it. */
    private static int vanillaTop(int sh, int n) {
        int total = n * ROW;
        // Example: sh 240 and n 5 give total 45 and top 120 + 15 - 45 - 10 = 80.
        return sh / 2 + total / 3 - total - PAD;
    }

    static int[] place(Modules.Module m, int sw, int sh, int w, int h) {
        // Any stored position other than the default 100, 50 returns null, leaving placement to
        // the caller.
        if (m.o.x != 100 || m.o.y != 50) return null;
        // Centres the box on vanilla's height for the same rows. When h equals h0 the offset is 0.
        int h0 = lastN * ROW + PAD;
        // default position: vanilla's right edge and vertical centre.
        return new int[]{sw - 1 - w, vanillaTop(sh, lastN) + (h0 - h) / 2};
    }

    static void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module m) {
        if (vanilla == null) return;
        int[] s = size(mc, f, m);
        if (s[0] == 0) return;

        int vx = g.guiWidth() - lastWidth - 5;
        int vy = vanillaTop(g.guiHeight(), lastN);

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Shifts by minus vanilla's own top-left so its drawing lands at the box's origin.
        pose.translate(-vx, -vy);
        // hideNumbers() and backgroundAlpha() react only while this flag is set. The finally block
        // clears it and pops the matrix even if drawing throws.
        drawing = true;
        try {
            // Falls back to the client's tracker before the replaced element has run once.
            MakeRoom.measure(() -> vanilla.extractRenderState(g, lastTracker != null ? lastTracker : mc.getDeltaTracker()));
        } finally {
            drawing = false;
            pose.popMatrix();
        }
    }

    /** Only while our own draw runs. */
    public static boolean hideNumbers() {
        return drawing && Modules.byId(ID).flag("numbers");
    }

    /** Scales the sidebar background by the module's bg setting while our draw runs. */
    public static float backgroundAlpha(float alpha) {
        if (!drawing) return alpha;
        var s = Modules.byId(ID);
        int bg = s.o.bg;
        // A bg of 40 keeps the alpha unchanged, 20 halves it, and 0 or below removes the
        // background. Example: alpha 0.5 with bg 80 gives 1.0, capped at 1.
        return bg <= 0 ? 0f : Math.min(1f, alpha * bg / 40f);
    }
}
