/*
 * Runs a shop screen for animated capes: a scrollable grid of cards with a "none" card first, a
 * live preview of the local player wearing the hovered or selected cape, and an info panel with
 * one action pill. The selection lives in sel and selNone, and action() wears, takes off,
 * dev-unlocks or buys based on ownership, launcher state and coins. Buying writes a JSON request
 * atomically into the config directory. tick() then polls every tenth tick for a result file whose
 * id matches, and clears pendingId on a match or after 10 seconds. All geometry is recomputed from
 * width and height by small helper methods, so drawing and click hit-testing always agree.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Animated cape shop: a grid of capes, a live holo preview of the hovered or
 * selected one, and buying through the launcher over a request/result file pair.
 */
public class CapeScreen extends Screen {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    /**
     * BUY carries one purchase request and RESULT is polled for the answer to it.
     */
    private static final Path BUY = DIR.resolve("noway-buy.json");
    private static final Path RESULT = DIR.resolve("noway-buy-result.json");

    private static final int TEXT = 0xF4F5F8, LABEL = 0xC9CBD2, GOLD = 0xFFD447;
    private static final int GREEN = 0x5BE37D, RED = 0xFF5C5C, BLUE = 0x8CC8FF;

    // 8 px inner padding, 4 px gaps between the cards
    private static final int P = 8, HEAD = 24, CARD_H = 56, GAP = 4;
    /**
     * Minimum card width, used only by cols() to decide how many columns fit.
     */
    private static final int CARD_MIN = 118;

    private final Screen parent;

    /** The selected cape; selNone means the "none" card is selected. */
    private AnimatedCape.Def sel;
    /**
     * Rendering and action() ignore sel whenever selNone is true.
     */
    private boolean selNone = true;
    // remember the last real pick, so reopening does not jump to "off"
    private static String lastSel;
    /**
     * Grid offset in pixels, clamped to 0..maxScroll in render, reveal and wheel handling.
     */
    private int scroll;
    /**
     * Body rotation in degrees for the preview model; only dragging over the preview changes it.
     */
    private float yaw = 22;
    private boolean dragging;

    /**
     * These three caches are filled by refresh() on init, every tenth tick and after a purchase
     * result.
     */
    private int coins;
    private Set<String> owned = Set.of();
    private boolean alive;
    /**
     * Tick counter used only to throttle refresh and result polling.
     */
    private int ticks;

    // pending purchase and the last result shown under the pill
    private String pendingId;
    /**
     * pendingId stays non-null while a purchase is in flight and blocks any second buy; pendingAt
     * is when the request was written.
     */
    private long pendingAt;
    private String statusId, statusText;
    private boolean statusOk;
    /**
     * statusAt lets info() hide the status line after a few seconds.
     */
    private long statusAt;

    public CapeScreen(Screen parent) {
        super(Component.literal("Capes"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Refresh first, so ownership and coins are correct before the first frame draws.
        refresh();
        // The worn cape wins, then the last pick if it still exists; otherwise the none card stays
        // selected.
        AnimatedCape.Def worn = AnimatedCape.selected();
        if (worn != null) {
            sel = worn;
            selNone = false;
        } else if (lastSel != null && AnimatedCape.byId(lastSel) != null) {
            sel = AnimatedCape.byId(lastSel);
            selNone = false;
        }
        // With sel null, indexOf(null) finds the none card at index 0, so the grid scrolls to the
        // top.
        reveal(sel);
    }

    private void refresh() {
        coins = Emotes.coins();
        owned = Emotes.ownedIds();
        alive = EmoteShopScreen.launcherAlive();
    }

    private boolean has(AnimatedCape.Def d) {
        // Ownership is checked by shopId, while worn() compares the cape id; the two ids are kept
        // separate.
        return d != null && owned.contains(d.shopId());
    }

    private boolean worn(AnimatedCape.Def d) {
        return d != null && d.id().equals(AnimatedCape.selectedId());
    }

    private static boolean dev() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    /** The cards, the none card first. */
    private List<AnimatedCape.Def> items() {
        // Rebuilt on each call; the null entry at index 0 stands for the none card, so a card
        // index maps straight into this list.
        List<AnimatedCape.Def> out = new ArrayList<>();
        out.add(null);
        out.addAll(AnimatedCape.all());
        return out;
    }

    // ---- buying (request and result files shared with the launcher) ----

    private void buy(AnimatedCape.Def d) {
        // Only one purchase may be in flight at a time.
        if (pendingId != null) return;
        try {
            // Deleting the old result first means a stale answer cannot be matched to this
            // request.
            Files.deleteIfExists(RESULT);
            JsonObject o = new JsonObject();
            o.addProperty("id", d.shopId());
            // Writing to a temporary sibling and then moving it atomically means a reader never
            // sees a half-written request.
            Path tmp = BUY.resolveSibling("noway-buy.json.tmp");
            Files.writeString(tmp, o.toString());
            Files.move(tmp, BUY, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // On failure pendingId stays null, so the user can try again at once.
            status(d.shopId(), false, "could not write the request");
            return;
        }
        pendingId = d.shopId();
        pendingAt = System.currentTimeMillis();
        // Clears any earlier message so it does not show while this purchase is pending.
        statusId = null;
    }

    private void checkResult() {
        if (pendingId == null) return;
        try {
            if (Files.exists(RESULT)) {
                JsonObject r = JsonParser.parseString(Files.readString(RESULT)).getAsJsonObject();
                // A result without a timestamp is treated as made at pendingAt, so it passes the
                // age check.
                long t = r.has("t") ? r.get("t").getAsLong() : pendingAt;
                // The answer must name the pending id and be stamped no earlier than 1500 ms
                // before the request. For example, with pendingAt 100000, t 98600 is accepted and
                // t 98400 is ignored.
                if (pendingId.equals(r.has("id") ? r.get("id").getAsString() : "") && t >= pendingAt - 1500) {
                    boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
                    String id = pendingId;
                    pendingId = null;
                    refresh();
                    // The coin count in the result overrides the value refresh() just read.
                    if (r.has("coins")) coins = r.get("coins").getAsInt();
                    status(id, ok, ok ? "bought" : r.has("error") ? r.get("error").getAsString() : "not bought");
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // Read or parse errors fall through to here. After 10 s with no matching answer, the
        // request file is deleted and the purchase is reported as unanswered.
        if (System.currentTimeMillis() - pendingAt > 10_000) {
            try {
                Files.deleteIfExists(BUY);
            } catch (Exception ignored) {
            }
            String id = pendingId;
            pendingId = null;
            status(id, false, "no answer from the launcher");
        }
    }

    private void status(String id, boolean ok, String text) {
        statusId = id;
        statusOk = ok;
        statusText = text;
        statusAt = System.currentTimeMillis();
    }

    @Override
    public void tick() {
        // The pre-increment makes this run on ticks 10, 20, 30 and so on, about twice a second.
        if (++ticks % 10 == 0) {
            refresh();
            checkResult();
        }
    }

    // ---- layout: panel centered with a 6 px margin, fixed card height ----

    private int pw() {
        // The panel keeps a 6 px margin on each side and is capped at 520 by 320.
        return Math.min(width - 12, 520);
    }

    private int ph() {
        return Math.min(height - 12, 320);
    }

    private int px() {
        return (width - pw()) / 2;
    }

    private int py() {
        return (height - ph()) / 2;
    }

    private int bodyTop() {
        return py() + HEAD + 2;
    }

    private int bodyBottom() {
        return py() + ph() - 8;
    }

    private int prevW() {
        // The preview column takes 32% of the panel width, clamped to 96..170. A 520 px panel
        // gives 166.
        return Math.max(96, Math.min(170, pw() * 32 / 100));
    }

    private int prevX() {
        return px() + pw() - P - prevW();
    }

    private int gridX() {
        return px() + P;
    }

    private int gridW() {
        // The grid fills whatever remains left of the preview. With pw 520 this is 520-8-166-8-8 =
        // 330.
        return prevX() - P - gridX();
    }

    private int cols() {
        // Counts how many CARD_MIN cards plus gaps fit after 6 px is reserved for the scrollbar.
        // With gridW 330 this gives (330-6+4)/122 = 2 columns, never fewer than 1.
        return Math.max(1, (gridW() - 6 + GAP) / (CARD_MIN + GAP));
    }

    private int cardW() {
        // Shares the leftover width evenly. With 330 and 2 columns each card is (330-6-4)/2 = 160.
        return (gridW() - 6 - (cols() - 1) * GAP) / cols();
    }

    private int cardX(int i) {
        return gridX() + (i % cols()) * (cardW() + GAP);
    }

    private int cardY(int i) {
        // Subtracting scroll here keeps render and click hit-testing on the same screen positions.
        return bodyTop() + (i / cols()) * (CARD_H + GAP) - scroll;
    }

    private int gridH() {
        return bodyBottom() - bodyTop();
    }

    private int maxScroll(int n) {
        // Total row height minus the trailing gap minus the visible height. Seven items in 2
        // columns make 4 rows, 4*60-4 = 236, which is below a 286 px grid, so the result is 0 and
        // nothing scrolls.
        return Math.max(0, ((n + cols() - 1) / cols()) * (CARD_H + GAP) - GAP - gridH());
    }

    private int infoY() {
        // The info panel is the bottom 64 px of the right column; the preview fills the space
        // above it, less a 6 px gap.
        return bodyBottom() - 64;
    }

    private int prevH() {
        return infoY() - 6 - bodyTop();
    }

    private int pillX() {
        return prevX() + 6 + 6;
    }

    private int pillY() {
        return infoY() + 32;
    }

    private int pillW() {
        return prevW() - 6 - 12;
    }

    private int closeX() {
        return px() + pw() - P - 14;
    }

    private void reveal(AnimatedCape.Def d) {
        // Scrolls only as far as needed to show the card's whole row, then clamps. A cape not in
        // the list leaves scroll unchanged.
        int i = items().indexOf(d);
        if (i < 0) return;
        int top = (i / cols()) * (CARD_H + GAP);
        if (top < scroll) scroll = top;
        else if (top + CARD_H > scroll + gridH()) scroll = top + CARD_H - gridH();
        scroll = Math.max(0, Math.min(scroll, maxScroll(items().size())));
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Each cape carries its own color, the same identity the holo preview uses. */
    static int capeColor(AnimatedCape.Def d) {
        // Known ids get fixed colors. Any other id gets a hue from the low 8 bits of its String
        // hashCode, at 0.6 saturation and full brightness, with alpha masked off, so the color is
        // stable across runs.
        if (d == null) return LABEL;
        return switch (d.id()) {
            case "herobrine" -> 0xE8F0FF;
            case "void" -> 0xB46BFF;
            case "lava" -> 0xFF8A2A;
            case "aurora" -> 0x5CFFB0;
            case "glitch" -> 0xD8DCE6;
            case "rain" -> 0x8CC8FF;
            default -> Color.HSBtoRGB((d.id().hashCode() & 0xff) / 255f, 0.6f, 1f) & 0xFFFFFF;
        };
    }

    // ---- rendering ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // no world behind this screen: draw the star field instead
        if (minecraft.level == null && Theme.chrome())
            SpaceBackground.draw(g, width, height, mx, my);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Each frame draws the dim and panel first, then the header, grid, preview and info.
        GlassKit.dim(g, width, height);

        int x = px(), y = py(), w = pw(), h = ph();
        GlassKit.panel(g, x, y, w, h);

        List<AnimatedCape.Def> list = items();
        // Re-clamped every frame because a resize can shrink maxScroll below the current offset.
        scroll = Math.max(0, Math.min(scroll, maxScroll(list.size())));
        long now = System.currentTimeMillis();

        // header: title on the left, one close x, one coin count on the right
        Modules.smallCaps(g, font, "animated capes", x + P + 2, y + 9, SpaceBackground.argb(255, TEXT), true);
        // Hit box of the close button; mouseClicked tests the same rectangle.
        boolean ch = in(mx, my, closeX(), y + 6, 14, 14);
        GlassKit.button(g, closeX(), y + 6, 14, 14, ch);
        cross(g, closeX() + 4, y + 10, ch ? 0xFFFFFFFF : 0xD0F4F5F8);
        String cs = EmoteShopScreen.fmt(coins);
        // Coin pill width is the text plus a 7 px coin, a 4 px gap and 12 px of padding.
        int cw = font.width(cs) + 7 + 4 + 12;
        int cx = closeX() - 6 - cw;
        Glass.tint(g, cx, y + 6, cw, 14f, 7f, SpaceBackground.argb(110, GlassKit.dark()));
        Glass.draw(g, cx, y + 6, cw, 14f, 7f, 0f, -1f, 1f, 0.9f);
        EmoteShopScreen.coin(g, cx + 6, y + 9);
        g.text(font, cs, cx + 6 + 7 + 4, y + 9, SpaceBackground.argb(250, TEXT), false);
        GlassKit.line(g, x + P, y + HEAD - 1, w - P * 2);

        // ---- the grid: 4 px air between every card ----
        AnimatedCape.Def hov = null;
        boolean hovNone = false;
        int gx = gridX(), gw = gridW(), top = bodyTop(), bot = bodyBottom();
        // Hover only counts inside the visible grid, so the hidden parts of scissored cards cannot
        // be hovered.
        boolean inGrid = in(mx, my, gx, top, gw, bot - top);

        g.enableScissor(gx, top, gx + gw, bot);
        for (int i = 0; i < list.size(); i++) {
            int cy = cardY(i);
            // Cards lying wholly above or below the grid window are skipped.
            if (cy + CARD_H < top || cy > bot) continue;
            AnimatedCape.Def d = list.get(i);
            // The none card lights up when selNone is set; any other card lights up when it is the
            // same object as sel.
            boolean on = d == null ? selNone : (!selNone && d == sel);
            boolean hv = inGrid && in(mx, my, cardX(i), cy, cardW(), CARD_H);
            if (hv) {
                hov = d;
                hovNone = d == null;
            }
            card(g, d, cardX(i), cy, cardW(), CARD_H, on, hv, now);
        }
        g.disableScissor();

        int ms = maxScroll(list.size());
        if (ms > 0) {
            // Thumb height follows visible/total height with a 16 px minimum; its offset follows
            // scroll/ms over the free track.
            int bh = Math.max(16, gridH() * gridH() / (gridH() + ms));
            GlassKit.scrollbar(g, gx + gw - 3, top, gridH(), (gridH() - bh) * scroll / ms, bh);
        }

        // live preview of whatever is hovered, falling back to the selection
        AnimatedCape.Def show = hov != null ? hov : hovNone ? null : (selNone ? null : sel);
        // showNone is true while the none card is hovered, or while nothing is hovered and none is
        // selected.
        boolean showNone = hov == null ? (hovNone || selNone) : false;
        holo(g, prevX(), bodyTop(), prevW(), prevH(), show, showNone, now);

        info(g, mx, my);
    }

    /** One grid card: the cape front as a 30x48 thumbnail, name, frame info and state or price. */
    private void card(GuiGraphicsExtractor g, AnimatedCape.Def d, int x, int y, int w, int h,
                      boolean on, boolean hv, long now) {
        int cc = capeColor(d);
        GlassKit.card(g, x, y, w, h, hv, on);
        // A 2 px stripe in the cape's color marks the selected card.
        if (on) Glass.tint(g, x + 1, y + 1, 2f, h - 2, 1f, SpaceBackground.argb(230, cc));

        // The 48 px thumbnail is centered vertically in the card.
        int tx = x + 7, ty = y + (h - 48) / 2;
        Glass.tint(g, tx - 1, ty - 1, 32f, 50f, 2f, SpaceBackground.argb(160, GlassKit.dark()));
        if (d == null) {
            Holo.frame(g, tx, ty, tx + 30, ty + 48, 0f, 0.5f);
            Modules.smallCaps(g, font, "off", tx + (30 - Modules.smallCapsWidth(font, "off")) / 2,
                    ty + 24 - 4, SpaceBackground.argb(170, LABEL), false);
        } else {
            Identifier id = AnimatedCape.frameId(d, now);
            if (id != null)
                g.blit(RenderPipelines.GUI_TEXTURED, id, tx, ty, 1f, 1f, 30, 48, 10, 16, 64, 32, -1);
            else Modules.smallCaps(g, font, "?", tx + 12, ty + 20, SpaceBackground.argb(170, RED), false);
        }

        int lx = tx + 30 + 6, lw = x + w - 6 - lx;
        String name = d == null ? "none" : d.label();
        g.text(font, fitPlain(name, lw), lx, y + 8, SpaceBackground.argb(on || hv ? 255 : 225, TEXT), true);

        String sub = d == null ? "launcher cape"
                : d.frames() + " frames  \u00b7  " + String.format(Locale.ROOT, "%.1f s", d.seconds());
        Modules.smallCaps(g, font, fit(sub, lw, true), lx, y + 20, SpaceBackground.argb(190, cc), false);

        String st;
        int sc;
        if (d == null) {
            // The empty string is still non-null, so the none card never falls through to the
            // price branch.
            st = AnimatedCape.selectedId() == null ? "on" : "";
            sc = SpaceBackground.argb(220, GREEN);
        } else if (worn(d)) {
            st = has(d) ? "wearing" : "wearing  \u00b7  not owned";
            sc = SpaceBackground.argb(230, has(d) ? GREEN : RED);
        } else if (has(d)) {
            st = "owned";
            sc = SpaceBackground.argb(200, GREEN);
        } else {
            // A null state means the cape is neither worn nor owned, so its price is shown, in red
            // when unaffordable.
            st = null;
            sc = 0;
        }
        if (st != null) {
            Modules.smallCaps(g, font, fit(st, lw, true), lx, y + 34, sc, false);
        } else {
            String ps = EmoteShopScreen.fmt(d.price());
            EmoteShopScreen.coin(g, lx, y + 34);
            g.text(font, ps, lx + 10, y + 34, SpaceBackground.argb(230, coins >= d.price() ? GOLD : RED), false);
        }
    }

    /** Holo preview panel: tinted wash, scan lines, projector, frame and the live model. */
    private void holo(GuiGraphicsExtractor g, int x, int y, int w, int h,
                      AnimatedCape.Def d, boolean none, long now) {
        Holo.glass(g, x, y, w, h, 1f);
        int cc = capeColor(d);

        // one tinted wash over the panel, and a brighter band where the feet stand
        if (d != null) {
            Glass.tint(g, x + 1, y + 1, w - 2, h - 2, 6f, SpaceBackground.argb(16, cc));
            Glass.tint(g, x + 1, y + h * 3 / 5, w - 2, h * 2 / 5 - 1, 6f, SpaceBackground.argb(22, cc));
        }

        Holo.tag(g, font, "holo preview", x, y, 1f);
        staticLines(g, x, y, w, h);

        int cx = x + w / 2, floor = y + h - 12;
        Holo.projector(g, cx, floor, 0.9f);
        Holo.frame(g, x + 10, y + 16, x + w - 11, y + h - 7, 0f, 1f);

        // model() returns false when there is no player or rendering throws, and a text hint is
        // drawn instead.
        if (!model(g, x + 3, y + 12, x + w - 3, y + h - 4, floor, d, none, now)) {
            String t = minecraft.player == null ? "join a world to preview" : "no preview";
            Modules.smallCaps(g, font, fit(t, w - 12, false),
                    cx - Modules.smallCapsWidth(font, fit(t, w - 12, false)) / 2,
                    y + h / 2 - 4, SpaceBackground.argb(150, LABEL), false);
        }
    }

    /**
     * Renders the local player standing still, turned by the drag yaw, with the
     * previewed cape's current frame swapped into the skin. Returns false when
     * there is no player or rendering fails.
     */
    private boolean model(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int floor,
                          AnimatedCape.Def d, boolean none, long now) {
        LocalPlayer p = minecraft.player;
        if (p == null) return false;
        try {
            EntityRenderState st = minecraft.getEntityRenderDispatcher()
                    .getRenderer(p).createRenderState(p, 1.0F);

            // Shadow, outline, name tag and light are forced to fixed values, so the preview does
            // not depend on the world around the player.
            st.shadowPieces.clear();
            st.shadowRadius = 0F;
            st.outlineColor = 0;
            st.nameTag = null;
            // A fixed light value, so the model's shading ignores the real light level at the
            // player.
            st.lightCoords = 0xF000F0;
            st.isInvisible = false;

            if (st instanceof AvatarRenderState a) {
                // Every movement and animation field is reset, so the model stands still facing by
                // the drag yaw.
                a.bodyRot = yaw;
                a.yRot = 0F;
                a.xRot = 0F;
                a.walkAnimationSpeed = 0F;
                a.walkAnimationPos = 0F;
                a.isCrouching = false;
                a.isFallFlying = false;
                a.isVisuallySwimming = false;
                a.swimAmount = 0F;
                a.isPassenger = false;
                a.isUsingItem = false;
                a.attackTime = 0F;
                a.deathTime = 0F;
                a.hasRedOverlay = false;
                a.isInvisibleToPlayer = false;
                a.pose = Pose.STANDING;
                a.bedOrientation = null;
                a.isUpsideDown = false;
                // The bounding box is divided by the old scale before scale is forced to 1, which
                // keeps the box consistent with unit scale.
                a.boundingBoxWidth /= a.scale;
                a.boundingBoxHeight /= a.scale;
                a.scale = 1F;
                a.showCape = true;
                // The cape sways between 2.5 and 5.5 with a period of about 5.65 s (2π times 900
                // ms).
                a.capeFlap = 4.0F + 1.5F * (float) Math.sin(now / 900.0);
                a.capeLean = 0F;
                a.capeLean2 = 0F;

                // swap in the current frame of the previewed cape
                if (d != null && a.skin != null) {
                    // Only the cape texture is replaced; body, elytra, model and secure are copied
                    // from the current skin.
                    ClientAsset.Texture tex = AnimatedCape.frame(d, now);
                    if (tex != null)
                        a.skin = new PlayerSkin(a.skin.body(), tex, a.skin.elytra(),
                                a.skin.model(), a.skin.secure());
                }
            }

            // scale to fit the box, feet on the floor line, a slight forward tilt
            float room = Math.max(10, floor - (y0 + 2));
            float scale = Math.min(room / 2.1f, (x1 - x0) / 1.4f);
            float boxCy = (y0 + y1) / 2f;
            Quaternionf tilt = new Quaternionf().rotateX((float) Math.toRadians(-6));
            // The Z half-turn turns the model upright in GUI space, and the -6° X tilt is then
            // applied on top.
            Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI).mul(new Quaternionf(tilt));
            // The Y offset, in model units, moves the feet from the box center down to the floor
            // line.
            g.entity(st, scale, new Vector3f(0, (floor - boxCy) / scale, 0),
                    rot, tilt, x0, y0, x1, y1);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /** Scan lines drawn at the GUI scale's native pixel size. */
    private void staticLines(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        int gs = Holo.gs();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Scaling by 1/gs makes coordinates physical pixels, so each line is one real pixel tall
        // with a 3-pixel pitch at any GUI scale.
        pose.scale(1f / gs, 1f / gs);
        int X0 = (x + P / 4) * gs, X1 = (x + w - P / 4) * gs;
        int Y0 = (y + P / 4) * gs, Y1 = (y + h - P / 4) * gs;
        for (int yy = Y0; yy < Y1; yy += 3) g.fill(X0, yy, X1, yy + 1, 0x0E000000);
        pose.popMatrix();
    }

    private void info(GuiGraphicsExtractor g, int mx, int my) {
        int x = prevX() + GAP + 2, y = infoY(), w = prevW() - GAP - 2;
        Holo.glass(g, x, y, w, 64, 1);
        // connector from the preview down to the info panel
        Holo.segment(g, prevX() + GAP - 1, bodyTop() + prevH(), prevX() + GAP - 1, y + 8, 0.6f);
        Holo.segment(g, prevX() + GAP - 1, y + 8, x, y + 8, 0.6f);

        // When selNone is set, d is null and capeColor(null) falls back to LABEL.
        AnimatedCape.Def d = selNone ? null : sel;
        String name = selNone ? "none" : d.label();
        g.text(font, fitPlain(name, w - 12), x + 6, y + 6, SpaceBackground.argb(255, TEXT), true);

        String sub = selNone ? "your launcher cape (or none)"
                : d.frames() + " frames  \u00b7  " + d.fps() + " fps"
                + (d.pingpong() ? "  \u00b7  pingpong" : "");
        Modules.smallCaps(g, font, fit(sub, w - 12, true), x + 6, y + 18,
                SpaceBackground.argb(210, capeColor(d)), false);

        // one pill that is either the coin price or the owned action
        String label;
        boolean green = false, enabled, price = false;
        // The order matters: ownership beats dev mode, a pending buy beats launcher state, and the
        // coin check comes last.
        if (selNone) {
            label = AnimatedCape.selectedId() == null ? "worn" : "wear none";
            enabled = AnimatedCape.selectedId() != null;
            green = true;
        } else if (has(d)) {
            label = worn(d) ? "take off" : "wear";
            enabled = true;
            green = true;
        } else if (dev()) {
            label = "unlock (dev)";
            enabled = true;
            green = true;
        } else if (d.shopId().equals(pendingId)) {
            label = "buying " + "\u2026";
            enabled = false;
        } else if (!alive) {
            // The long hint is used only if it fits inside the pill with 10 px to spare.
            label = Modules.smallCapsWidth(font, "open the no way launcher") <= pillW() - 10
                    ? "open the no way launcher" : "launcher closed";
            enabled = false;
        } else if (coins < d.price()) {
            label = "not enough coins";
            enabled = false;
        } else {
            label = "buy";
            enabled = true;
            price = true;
        }

        int bx = pillX(), by = pillY(), bw = pillW();
        // Disabled pills never show hover.
        boolean hv = enabled && in(mx, my, bx, by, bw, 16);
        if (enabled) {
            Glass.tint(g, bx, by, bw, 16f, Math.min(7f, 16 / 2f),
                    SpaceBackground.argb(hv ? 90 : 60, green ? GREEN : GOLD));
        }
        GlassKit.button(g, bx, by, bw, 16, hv, enabled);

        int col = SpaceBackground.argb(enabled ? (hv ? 255 : 235) : 160,
                enabled ? 0xFFFFFF : (label.equals("not enough coins") ? RED : LABEL));
        if (price) {
            String ps = EmoteShopScreen.fmt(d.price());
            // Width of the label, an 8 px gap, the 7 px coin plus 3 px and the price text. The
            // whole line is centered, and the price starts at coin x + 10 to match.
            int tw = Modules.smallCapsWidth(font, label) + 8 + 7 + 3 + font.width(ps);
            int tx = bx + (bw - tw) / 2;
            Modules.smallCaps(g, font, label, tx, by + 4, col, false);
            tx += Modules.smallCapsWidth(font, label) + 8;
            EmoteShopScreen.coin(g, tx, by + 4);
            g.text(font, ps, tx + 10, by + 4, col, false);
        } else {
            String l = fit(label, bw - 8, true);
            Modules.smallCaps(g, font, l, bx + (bw - Modules.smallCapsWidth(font, l)) / 2, by + 4, col, false);
        }

        // one status line, the active result wins, otherwise a quiet helper
        long age = System.currentTimeMillis() - statusAt;
        String st;
        int sc;
        // A result for the selected cape is shown for 6 s on success and 9 s on failure; after
        // that the helper text returns.
        if (d != null && d.shopId().equals(statusId) && age < (statusOk ? 6000 : 9000)) {
            st = statusText;
            sc = SpaceBackground.argb(statusOk ? 240 : 220, statusOk ? GREEN : RED);
        } else if (selNone) {
            st = "others see your launcher cape";
            sc = SpaceBackground.argb(120, LABEL);
        } else if (worn(d)) {
            st = has(d) ? "worn  \u00b7  others see it too" : "not owned yet";
            sc = SpaceBackground.argb(190, has(d) ? GREEN : RED);
        } else if (has(d)) {
            st = "owned";
            sc = SpaceBackground.argb(190, GREEN);
        } else if (dev()) {
            st = "dev run: free to unlock";
            sc = SpaceBackground.argb(140, BLUE);
        } else if (!alive) {
            st = "buying needs the launcher";
            sc = SpaceBackground.argb(120, LABEL);
        } else {
            int p = d.price();
            // With 500 coins and a price of 300 this reads "200 left after"; with 200 coins it
            // reads "100 missing".
            st = coins >= p ? EmoteShopScreen.fmt(coins - p) + " left after"
                    : EmoteShopScreen.fmt(p - coins) + " missing";
            sc = coins >= p ? SpaceBackground.argb(140, LABEL) : SpaceBackground.argb(200, RED);
        }
        Modules.smallCaps(g, font, fit(st, w - 12, true), x + 6, by + 16 + 4, sc, false);
    }

    private static void cross(GuiGraphicsExtractor g, int x, int y, int c) {
        // Draws both diagonals of a 6x6 box one pixel at a time, forming the close x.
        for (int i = 0; i < 6; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, c);
            g.fill(x + 5 - i, y + i, x + 6 - i, y + i + 1, c);
        }
    }

    private String fit(String t, int max, boolean sc) {
        // Drops one trailing character at a time until text plus ".." fits, always keeping at
        // least one character, so a very narrow max can still overflow.
        if (max <= 0) return "";
        if (Modules.smallCapsWidth(font, t) <= max) return t;
        while (t.length() > 1 && Modules.smallCapsWidth(font, t + "..") > max) t = t.substring(0, t.length() - 1);
        return t + "..";
    }

    private String fitPlain(String t, int max) {
        // Same trimming as fit(), measured with the plain font width instead of small caps.
        if (font.width(t) <= max) return t;
        while (t.length() > 1 && font.width(t + "..") > max) t = t.substring(0, t.length() - 1);
        return t + "..";
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here; every other button goes straight to Screen.
        if (e.button() != 0) return super.mouseClicked(e, dbl);

        if (in(mx, my, closeX(), py() + 6, 14, 14)) {
            onClose();
            return true;
        }
        // Cards are tested only inside the visible grid, so scissored parts cannot be clicked.
        if (in(mx, my, gridX(), bodyTop(), gridW(), bodyBottom() - bodyTop())) {
            List<AnimatedCape.Def> list = items();
            for (int i = 0; i < list.size(); i++) {
                if (in(mx, my, cardX(i), cardY(i), cardW(), CARD_H)) {
                    AnimatedCape.Def d = list.get(i);
                    selNone = d == null;
                    sel = d;
                    if (d != null) lastSel = d.id();
                    // A double click both selects the card and runs its action.
                    if (dbl) action();
                    return true;
                }
            }
        }
        // action() repeats the pill's own conditions, so clicking a disabled pill does nothing.
        if (in(mx, my, pillX(), pillY(), pillW(), 16)) {
            action();
            return true;
        }
        // Pressing on the preview starts rotation; mouseReleased ends it wherever the mouse is.
        if (in(mx, my, prevX(), bodyTop(), prevW(), prevH())) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    /** Wear, take off or buy, depending on what is selected. */
    private void action() {
        // The none choice only clears the worn cape, and only if one is worn.
        if (selNone) {
            if (AnimatedCape.selectedId() != null) AnimatedCape.select(null);
            return;
        }
        AnimatedCape.Def d = sel;
        if (d == null) return;
        if (has(d)) {
            // For an owned cape this toggles between wearing it and wearing nothing.
            AnimatedCape.select(worn(d) ? null : d.id());
        } else if (dev()) {
            // dev runs unlock for free through a command
            AnimatedCape.dev(minecraft, "anicape unlock " + d.id());
            refresh();
            status(d.shopId(), true, "unlocked (dev)");
        } else if (pendingId == null && alive && coins >= d.price()) {
            buy(d);
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (dragging) {
            // Each dragged pixel turns the model 2.5°, and % keeps yaw within -360..360.
            yaw = (yaw + (float) dx * 2.5f) % 360f;
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        dragging = false;
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int ms = maxScroll(items().size());
        if (ms > 0 && sy != 0) {
            // Each wheel step moves 24 px against the sign of sy, clamped to the valid range. No
            // scrolling happens when nothing overflows.
            scroll = Math.max(0, Math.min(ms, scroll - (int) Math.signum(sy) * 24));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Enter and keypad Enter run the same action as the pill.
        if (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) {
            action();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void removed() {
        // Paired with added(), so the HUD is hidden only while this screen is shown.
        HudHide.off();
    }

    @Override
    public void added() {
        super.added();
        HudHide.on();
    }

    @Override
    public void onClose() {
        // Returns to the screen that was open when this one was created.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    static void open() {
        Minecraft mc = Minecraft.getInstance();
        // The current screen becomes the parent that onClose() goes back to.
        mc.setScreen(new CapeScreen(mc.screen));
    }
}
