package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws animated name effects on player nametags, in chat and in the tab list.
 *  Nametags are submitted one character at a time so each glyph can be offset,
 *  scaled and skewed on its own; scale/skew use PoseStack pivot transforms. */
public final class NametagFxDraw {
    private NametagFxDraw() {}

    private static final FontDescription LOGO = new FontDescription.Resource(Identifier.fromNamespaceAndPath("noway", "logo"));
    /**
     * Applied in the tag's block-space pose, before letters() scales by 0.025, so it equals
     * 0.25875 / 0.025 = 10.35 text units above the score line.
     */
    private static final float NAME_UP = 0.25875F; // lift from the score line to the name line

    private static Modules.Module mod;

    static Modules.Module module() { return mod == null ? (mod = Modules.byId("nametagfx")) : mod; }

    /** Resolve a uuid's style; the own style always applies, others only while this module is active. */
    public static OutStyle styleFor(UUID id) {
        var s = OutStyle.of(id);
        if (s == null || !s.hasName()) return null;
        Minecraft mc = Minecraft.getInstance();
        boolean self = mc.player != null && id.equals(mc.player.getUUID());
        return (self || module().active()) ? s : null;
    }

    /** Per-player glyph cache so a nametag isn't split and measured again every
     *  frame. Rebuilt when the tag component changes; entries unused for 10 s are pruned. */
    private static final class Glyphs {
        Component src; FormattedCharSequence whole; int n;
        int[] cp; FormattedCharSequence[] seq, raw; float[] w; boolean[] logo, anim;
        float total; long used;
    }
    private static final HashMap<UUID, Glyphs> CACHE = new HashMap<>();
    private static long pruneAt;

    private static Glyphs glyphs(UUID id, Component tag, Font font, String name) {
        long now = System.currentTimeMillis();
        Glyphs g = CACHE.get(id);
        // The cache key is the tag component; a change in equality rebuilds the entry.
        if (g == null || !g.src.equals(tag)) CACHE.put(id, g = build(tag, font, name));
        g.used = now;
        // Pruning runs at most every 5 s and drops entries unused for over 10 s.
        if (now > pruneAt) { pruneAt = now + 5000; CACHE.values().removeIf(x -> now - x.used > 10000); }
        return g;
    }

    private static Glyphs build(Component tag, Font font, String name) {
        List<Integer> cps = new ArrayList<>(); List<Style> styles = new ArrayList<>();
        // visual order = display order, so glyphs are laid out as they appear on screen
        FormattedCharSequence whole = tag.getVisualOrderText();
        whole.accept((i, st, c) -> { cps.add(c); styles.add(st); return true; });
        Glyphs g = new Glyphs();
        g.src = tag; g.whole = whole; g.n = cps.size();
        g.cp = new int[g.n]; g.seq = new FormattedCharSequence[g.n]; g.raw = new FormattedCharSequence[g.n];
        g.w = new float[g.n]; g.logo = new boolean[g.n]; g.anim = new boolean[g.n];
        // Find the player-name run in the plain text so only it animates; prefix
        // and suffix stay static in their own style. No match animates everything.
        StringBuilder plain = new StringBuilder(); int[] glyphAt = new int[g.n];
        // glyphAt maps a glyph to its char offset in plain. They differ once a code point outside
        // the BMP takes two chars.
        for (int i = 0; i < g.n; i++) { glyphAt[i] = plain.length(); plain.appendCodePoint(cps.get(i)); }
        int[] hit = findName(plain.toString(), name, Integer.MAX_VALUE);
        boolean[] inName = new boolean[plain.length()];
        // hit holds char offsets into plain, so membership is looked up through glyphAt.
        if (hit != null) for (int q : hit) inName[q] = true;
        for (int i = 0; i < g.n; i++) {
            Style st = styles.get(i);
            boolean logo = LOGO.equals(st.getFont());
            g.cp[i] = cps.get(i); g.logo[i] = logo;
            g.anim[i] = !logo && (hit == null || inName[glyphAt[i]]);
            // Animated glyphs drop their style color because the per-frame color comes from
            // submitText. Logo glyphs keep theirs.
            g.seq[i] = FormattedCharSequence.codepoint(g.cp[i], logo ? st : st.withColor((TextColor) null));
            // raw keeps the full style for glyphs that stay static.
            g.raw[i] = FormattedCharSequence.codepoint(g.cp[i], st);
            g.w[i] = font.width(g.seq[i]);
        }
        g.total = font.width(whole);
        return g;
    }

    /** Returns false when there's nothing to draw, so the caller falls back to
     *  the single plain submitNameTag. */
    public static boolean submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
        // Every early return happens before the pose is touched, so the caller's fallback sees it
        // unchanged.
        if (state.nameTag == null || state.nameTagAttachment == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        Entity e = mc.level.getEntity(state.id);
        if (e == null) return false;
        OutStyle s = styleFor(e.getUUID());
        if (s == null) return false;                     // module off → vanilla handles both parts
        int fx = NametagFx.id(s.fx);
        if (fx == NametagFx.NONE) return false;        // plain style → vanilla single submit (fast path)

        Glyphs g = glyphs(e.getUUID(), state.nameTag, mc.font, e.getScoreboardName());
        if (g.n == 0) return false;

        // Raises the text 10 units when the extra ear layer is shown.
        int yOff = state.showExtraEars ? -10 : 0;
        // Discrete tags are never drawn through walls.
        boolean through = !state.isDiscrete;

        // This outer push keeps the NAME_UP lift from leaking. finally keeps push and pop balanced
        // even if a submit throws.
        pose.pushPose();
        try {
            if (state.scoreText != null) {
                out.submitNameTag(pose, state.nameTagAttachment, yOff, state.scoreText, through, state.lightCoords, state.distanceToCameraSq, cam);
                pose.translate(0.0F, NAME_UP, 0.0F);   // name sits above the score line
            }
            letters(state, pose, out, cam, mc, s, fx, g, yOff, through);
        } finally {
            pose.popPose();
        }
        return true;
    }

    private static void letters(AvatarRenderState state, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam,
                                Minecraft mc, OutStyle s, int fx, Glyphs g, int yOff, boolean through) {
        Vec3 at = state.nameTagAttachment;
        pose.pushPose();
        try {
            // Half a block above the attachment. The negative y scale flips text y-down into world
            // y-up, at 0.025 blocks per text unit.
            pose.translate(at.x, at.y + 0.5, at.z);
            pose.mulPose(cam.orientation);
            pose.scale(0.025F, -0.025F, 0.025F);
            // Emission level 2 keeps the tag readable in darkness.
            int light = LightCoordsUtil.lightCoordsWithEmission(state.lightCoords, 2);
            // The opacity goes in the alpha byte. Example: 0.25 gives (int) 63.75 = 63, so
            // 0x3F000000.
            int bg = (int) (mc.gameRenderer.getGameRenderState().optionsRenderState.getBackgroundOpacity(0.25F) * 255.0F) << 24;

            // Centred on the full string width.
            float x0 = -g.total / 2.0F, y0 = yOff;
            // faint full-string pass that carries the background quad; the bg keeps
            // its real opacity alpha (else alpha 0 = invisible box).
            out.submitText(pose, x0, y0, g.whole, false,
                    through ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                    light, 0x08FFFFFF, bg, 0);

            // per-character animation
            long ms = System.currentTimeMillis();
            // This test must match the one in the loop below, so idx runs exactly from 0 to n-1. s
            // is never null here, so logo glyphs always count.
            int n = 0; for (int i = 0; i < g.n; i++) if ((g.logo[i] ? s != null : g.anim[i]) && g.cp[i] != ' ') n++;
            float x = x0; int li = 0;
            for (int i = 0; i < g.n; i++) {
                float w = g.w[i];
                // Spaces advance x but are never drawn and take no animation index.
                if (g.cp[i] == ' ') { x += w; continue; }
                boolean on = g.logo[i] ? s != null : g.anim[i];    // logo glyphs always animate
                if (!on) {
                    // Static glyphs drawn through walls get a half-alpha see-through copy plus an
                    // opaque normal pass. Otherwise only a half-alpha normal pass is drawn.
                    if (through) out.submitText(pose, x, y0, g.raw[i], false, Font.DisplayMode.SEE_THROUGH, light, 0x80FFFFFF, 0, 0);
                    out.submitText(pose, x, y0, g.raw[i], false, Font.DisplayMode.NORMAL, light, through ? 0xFFFFFFFF : 0x80FFFFFF, 0, 0);
                    x += w; continue;
                }
                // li only advances for animated glyphs, so static prefix or suffix letters don't
                // shift the effect's phase.
                int idx = li++;
                // A hidden glyph still advances x so the letters after it don't move.
                if (!NametagFx.visible(fx, idx, n, ms, 100, 60)) { x += w; continue; }

                int c0 = NametagFx.color(fx, idx, n, ms, 0xFFF4F4F7, 0xFF9A9AA4, 100, 60);
                // The color's own alpha byte times the effect alpha. 0xFF means just the effect
                // alpha.
                float a = (c0 >>> 24) / 255f * NametagFx.alpha(fx, idx, n, ms, 100, 60);
                float dx = NametagFx.dx(fx, idx, n, ms, 100, 60);
                float dy = NametagFx.dy(fx, idx, n, ms, 100, 60);
                float sc = NametagFx.scale(fx, idx, n, ms, 100, 60);
                float sy = NametagFx.scaleY(fx, idx, n, ms, 100, 60);
                float sk = NametagFx.skew(fx, idx, n, ms, 100, 60);
                // pivot at the effect's own vertical point in the cell
                float cx = x + w / 2.0F, cy = y0 + NametagFx.pivotY(fx);
                // The matrix is pushed only when a transform is needed, so plain glyphs skip the
                // push and pop.
                boolean warp = sc != 1f || sy != 1f || sk != 0f;
                if (warp) {
                    pose.pushPose();
                    pose.translate(cx, cy, 0);
                    pose.scale(sc, sc * sy, 1f);
                    // Example: with sk = 0.2, a point 5 units below the pivot moves 1 unit right.
                    if (sk != 0f) pose.mulPose(new Matrix4f().m10(sk)); // shear, x += y*s about pivot
                    pose.translate(-cx, -cy, 0);
                }
                try {
                    // The dx/dy offset is drawn inside the warp, whose pivot ignores it, so the
                    // offset is scaled too: with sc = 2, dx = 1 moves the glyph 2 units.
                    letter(out, pose, g.seq[i], x + dx, y0 + dy, fx, idx, n, ms, s, c0, a, light, through);
                } finally {
                    if (warp) pose.popPose();
                }
                x += w;
            }
        } finally {
            pose.popPose();
        }
    }

    private static void letter(SubmitNodeCollector out, PoseStack pose, FormattedCharSequence ch,
                               float x, float y, int fx, int idx, int n, long ms,
                               OutStyle s, int color, float a, int light, boolean through) {
        // offset red/cyan copies for chromatic aberration
        if (fx == NametagFx.CHROMA) {
            // Both offsets depend on time only, so every glyph splits by the same amount.
            float off = NametagFx.chromaOffset(ms, 100, 60), offY = NametagFx.chromaOffsetY(ms, 100, 60);
            out.submitText(pose, x - off, y - offY, ch, false, Font.DisplayMode.NORMAL,
                    light, NametagFx.withAlpha(0xFFFF2A3C, 0.7f * a), 0, 0);
            out.submitText(pose, x + off, y + offY, ch, false, Font.DisplayMode.NORMAL,
                    light, NametagFx.withAlpha(0xFF2AE6FF, 0.7f * a), 0, 0);
        }
        // cheap 8-way halo around the glyph
        if (fx == NametagFx.SHIMMER) {                   // Shimmer: white halo following the shimmer peak
            float ga = NametagFx.shimmerGlow(idx, n, ms, 100, 60) * a;
            // Below 0.03 the eight extra submits per glyph are skipped.
            if (ga > 0.03f)
                for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++)
                    if (ox != 0 || oy != 0)
                        out.submitText(pose, x + ox * 0.5f, y + oy * 0.5f, ch, false, Font.DisplayMode.NORMAL,
                                light, NametagFx.withAlpha(0xFFFFFFFF, ga), 0, 0);
        }
        if (fx == NametagFx.OUTLINE || fx == NametagFx.GLOW) { // steady or pulsing accent halo
            int rim = fx == NametagFx.OUTLINE ? NametagFx.withAlpha(0xFF9A9AA4, a)
                               : NametagFx.withAlpha(0xFF9A9AA4, a * NametagFx.glowAlpha(ms, 100, 60));
            for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0)
                    out.submitText(pose, x + ox * 0.5f, y + oy * 0.5f, ch, false, Font.DisplayMode.NORMAL, light, rim, 0, 0);
        }
        // see-through copy at half alpha, then the normal glyph
        if (through)
            out.submitText(pose, x, y, ch, false, Font.DisplayMode.SEE_THROUGH, light, NametagFx.withAlpha(color, a * 0.5f), 0, 0);
        // Without see-through, the normal glyph alone is drawn at half alpha, matching static
        // glyphs.
        out.submitText(pose, x, y, ch, false, Font.DisplayMode.NORMAL, light,
                NametagFx.withAlpha(color, through ? a : a * 0.5f), 0, 0);
    }

    // ===== Outgoing & member chat =====

    /** Recolor the sender's name inside a chat line in their style, marking the
     *  colors so {@link #live(FormattedCharSequence)} animates them. Returns the
     *  ORIGINAL component unchanged on any mismatch. */
    public static Component chat(Component c, String plain, ChatSender.Who who) {
        if (who == null) return c;
        ClientPacketListener con = Minecraft.getInstance().getConnection();
        if (con == null) return c;
        // Look up by uuid first, then fall back to a case-insensitive name lookup.
        PlayerInfo info = who.id() != null ? con.getPlayerInfo(who.id()) : null;
        if (info == null && who.name() != null) info = con.getPlayerInfoIgnoreCase(who.name());
        if (info == null) return c;
        OutStyle s = styleFor(info.getProfile().id());
        if (s == null) return c;
        // The name must start within the first 80 stripped characters. The colors are marked for
        // live() rather than frozen.
        Component r = recolor(c, plain, info.getProfile().name(), info.getProfile().id(), s, 80, false);
        return r == null ? c : r;
    }

    /** Recolor a tab list entry's name with the current animation frame. */
    public static Component tab(Component c, PlayerInfo info) {
        OutStyle s = styleFor(info.getProfile().id());
        if (s == null) return c;
        // The current frame is baked in on each call, so no marks are added for tab entries.
        Component r = recolor(c, c.getString(), info.getProfile().name(), info.getProfile().id(), s,
                Integer.MAX_VALUE, true);
        return r == null ? c : r;
    }

    /** Find the name as a whole word in the plain text, skipping section codes.
     *  Returns the original index of each name character, or null when the name
     *  isn't found or only starts past {@code limit}. */
    static int[] findName(String plain, String name, int limit) {
        if (name == null || name.isEmpty() || plain == null) return null;
        String f = ChatSender.fold(plain).toLowerCase(Locale.ROOT), n = name.toLowerCase(Locale.ROOT);
        // Strip section codes, remembering each kept char's original index. Word
        // boundaries count across formatting: a skipped code marks a boundary.
        StringBuilder b = new StringBuilder(f.length());
        int[] map = new int[f.length()]; boolean[] cut = new boolean[f.length() + 1];
        boolean code = false;
        for (int i = 0, n2 = f.length(); i < n2; i++) {
            char ch = f.charAt(i);
            // A section sign and the char after it are both dropped. A trailing section sign is
            // kept as text.
            if (ch == '§' && i + 1 < n2) { i++; code = true; continue; }
            // cut[i]: a section code was skipped just before this char
            cut[b.length()] = code;
            code = false;
            map[b.length()] = i; b.append(ch);
        }
        // Records a code that follows the last kept char.
        cut[b.length()] = code;
        String t = b.toString();
        for (int from = 0; ; ) {
            int i = t.indexOf(n, from);
            // Later matches only lie further right, so one past limit ends the search.
            if (i < 0 || i > limit) return null;
            int e = i + n.length();
            // Example: in "xsteve" the name "steve" fails the left boundary, but in "§asteve" it
            // passes.
            boolean l = i == 0 || cut[i] || !word(t.charAt(i - 1));
            boolean r = e >= t.length() || cut[e] || !word(t.charAt(e));
            if (l && r) {
                int[] p = new int[n.length()]; for (int q = 0; q < p.length; q++) p[q] = map[i + q];
                return p;
            }
            // Retries one char further on, so overlapping candidates are still tried.
            from = i + 1;
        }
    }

    private static boolean word(char c) { return Character.isLetterOrDigit(c) || c == '_'; }

    /** Recolor the name's letters inside a line of text.
     *  {@code runtime}: color the letters with the current frame directly instead
     *  of marking them for {@link #live(FormattedCharSequence)}.
     *  {@code limit}: only a name starting at index ≤ limit is recolored.
     *  Returns null when nothing to do. */
    static Component recolor(Component c, String plain, String name, UUID id, OutStyle s, int limit, boolean runtime) {
        int[] hit = findName(plain, name, limit);
        if (hit == null) return null;
        int len = hit.length;
        int fx = NametagFx.id(s.fx);
        // Maps each plain index to its letter number in the name, or -1.
        int[] letter = new int[plain.length()];
        Arrays.fill(letter, -1);
        for (int j = 0; j < len; j++) letter[hit[j]] = j;
        long ms = System.currentTimeMillis();
        List<String> texts = new ArrayList<>(); List<Style> styles = new ArrayList<>();
        // Flattens the component into runs with resolved styles. Returning empty keeps the visit
        // going.
        c.visit((st, txt) -> { texts.add(txt); styles.add(st); return Optional.empty(); }, Style.EMPTY);
        MutableComponent out = Component.empty();
        int pos = 0;
        for (int k = 0; k < texts.size(); k++) {
            String t = texts.get(k); Style st = styles.get(k);
            int base = pos, end = base + t.length(), run = base;
            // The q bound guards against component text longer than plain.
            for (int q = base; q < end && q < letter.length; q++) {
                int li = letter[q]; if (li < 0) continue;
                // Flushes the untouched text before this letter in the run's own style.
                if (q > run) out.append(Component.literal(t.substring(run - base, q - base)).withStyle(st));
                TextColor col = runtime
                        ? TextColor.fromRgb(NametagFx.color(fx, li, len, ms, 0xFFF4F4F7, 0xFF9A9AA4, 100, 60) & 0xFFFFFF)
                        : mark(NametagFx.chatColor(fx, li, len, 0xFFF4F4F7, 0xFF9A9AA4) & 0xFFFFFF, id, li, len);
                out.append(Component.literal(String.valueOf(t.charAt(q - base))).withStyle(st.withColor(col)));
                run = q + 1;
            }
            if (run < end) out.append(Component.literal(t.substring(run - base)).withStyle(st));
            pos = end;
        }
        return out;
    }

    // ---- receive-side runtime marking ----
    /** Identity-keyed TextColor → marker. The Style holds the color reference as
     *  it flows text → line → per-glyph fragment, so
     *  {@link #live(FormattedCharSequence)} can re-resolve the sender and animate
     *  it. Bounded so a long session can't bloat the heap. */
    private record Mark(UUID id, int i, int n) {}
    private static final IdentityHashMap<TextColor, Mark> MARKS = new IdentityHashMap<>();
    private static final ArrayDeque<TextColor> MARK_ORDER = new ArrayDeque<>();
    private static final int MARK_MAX = 20000;

    private static TextColor mark(int rgb, UUID id, int i, int n) {
        // Markers are keyed by identity, so only this exact color object maps back to the sender.
        // An equal color created elsewhere doesn't.
        TextColor c = TextColor.fromRgb(rgb);
        if (id != null) {
            MARKS.put(c, new Mark(id, i, n));
            MARK_ORDER.addLast(c);
            while (MARK_ORDER.size() > MARK_MAX) MARKS.remove(MARK_ORDER.removeFirst());
        }
        return c;
    }

    /** Wraps a sequence so marked name colors animate live. Returns the same
     *  instance when nothing is marked. */
    public static FormattedCharSequence live(FormattedCharSequence seq) {
        if (MARKS.isEmpty() || seq == null) return seq;
        // Read once, so every glyph in one pass uses the same frame.
        long ms = System.currentTimeMillis();
        return sink -> seq.accept((i, st, cp) -> {
            Mark m = st.getColor() == null ? null : MARKS.get(st.getColor());
            if (m == null) return sink.accept(i, st, cp);
            // The style is resolved on every pass, so turning the module off or changing the style
            // shows at once.
            OutStyle s = styleFor(m.id());
            if (s == null) return sink.accept(i, st, cp);          // disabled / no style → static
            int fx = NametagFx.id(s.fx);
            int col = NametagFx.color(fx, m.i(), m.n(), ms, 0xFFF4F4F7, 0xFF9A9AA4, 100, 60);
            // Only the RGB part goes into the style color.
            return sink.accept(i, st.withColor(col & 0xFFFFFF), cp);
        });
    }

    /** Handles {@code namefx <fx>} and {@code namefxoff}: sets or clears the own style's effect. */
    public static boolean dev(Minecraft mc, String c) {
        // Edits a copy and saves it instead of changing the own style in place.
        if (c.equals("namefxoff")) { var s = OutStyle.self().copy(); s.fx = "none"; OutStyle.saveSelf(s); return true; }
        if (!c.startsWith("namefx ")) return false;
        String[] a = c.trim().split("\\s+");
        var s = OutStyle.self().copy(); s.fx = a[1]; OutStyle.saveSelf(s);
        return true;
    }
}
