package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3x2fStack;

/**
 * Логотип Noway: мастер ресемплируется под точный размер в экранных пикселях,
 * каждые 7 сек по нему проходит диагональный блик слева направо.
 *
 * В теме «Обсидиан» часть логотипа расчищается, и на её место кладётся кадр
 * вращающегося куба из cube_sheet (сетка 8×4, ячейка 128px).
 */
public final class BrandLogo {
    private static final Identifier MASTER = Identifier.fromNamespaceAndPath("noway", "textures/gui/logo.png");
    /** Альтернативный мастер для темы «Хром». */
    private static final Identifier CHROME = Identifier.fromNamespaceAndPath("noway", "textures/gui/logo_chrome.png");
    /**
     * The shine runs during the first 1100 ms of every 7000 ms period.
     */
    private static final long SHINE_EVERY = 7000L, SHINE_TIME = 1100L;
    /**
     * Equals 2550/492, the master size that ensureObsidian works in.
     */
    public static final float ASPECT = 5.1829267f;

    /** Разобранные мастера (премультиплицированные float-плоскости RGBA), кэш по id. */
    private static final Map<Identifier, float[][]> SRC = new HashMap<>();
    private static final Map<Identifier, int[]> SRC_SIZE = new HashMap<>();
    /**
     * This is static, so one unreadable chrome master disables chrome for every logo.
     */
    private static boolean noChrome;

    public static final BrandLogo MENU = new BrandLogo("brand_menu");
    public static final BrandLogo MARK = new BrandLogo("brand_mark");
    public static final BrandLogo MODMENU = new BrandLogo("brand_modmenu");
    public static final BrandLogo LOAD = new BrandLogo("brand_load", "textures/gui/logo_chrome.png", ASPECT);
    public static final BrandLogo RETRIX_WORD = new BrandLogo("retrix_word", "textures/gui/retrix_word.png", 1536f / 288f);
    public static final BrandLogo RETRIX_ICON = new BrandLogo("retrix_icon", "textures/gui/retrix_icon.png", 1.3988605f);
    public static final BrandLogo CHROME_MINI = new BrandLogo("brand_chrome_mini", "textures/gui/logo_chrome.png", ASPECT);
    /** Всегда в обсидиановом виде, независимо от темы. */
    public static final BrandLogo OBSIDIAN_MINI = new BrandLogo("brand_obsidian_mini", null, ASPECT, true);

    /** Кадры вращающегося куба (сетка 8×4, ячейка 128px). */
    private static final Identifier CUBES = Identifier.fromNamespaceAndPath("noway", "textures/gui/obsidian/cube_sheet.png");
    /** Метка собранного обсидианового варианта в поле built. */
    private static final Identifier OBS = Identifier.fromNamespaceAndPath("noway", "obsidian/logo");
    private static final int CELL = 128, FRAMES = 32;
    /** Слот под куб в пикселях мастера. */
    private static final float SLOT_X = 444f, SLOT_Y = 8f, SLOT_W = 404f, SLOT_H = 474f;
    /** Полоса мастера по X, которая расчищается под куб. */
    private static final float CLEAR_X0 = 400f, CLEAR_X1 = 1015f;
    /** Рамка самого куба внутри ячейки листа кадров. */
    private static final float BOX_X = 8f, BOX_Y = 7f, BOX_W = 110f, BOX_H = 114f;
    private static final long TURN_MS = 1400L;                    // длительность одного оборота
    private static long turnAt;
    /**
     * Also static: after one failed obsidian build, no logo tries the obsidian variant again.
     */
    private static boolean noObsidian;

    private final Identifier id, master;
    private final float aspect;
    /** themed — логотип следует теме (хром/обсидиан). */
    private final boolean themed, obsAlways;
    private Identifier built;
    private DynamicTexture tex;
    private int[] base;
    private int w, h, lastFrame = -2;
    private int[][] cubeFrames;          // кэш кадров куба по номеру
    private int cubeX, cubeY, cubeS;
    private int shown = -1;

    private BrandLogo(String name) { this(name, null, ASPECT); }
    private BrandLogo(String name, String master, float aspect) { this(name, master, aspect, false); }
    private BrandLogo(String name, String master, float aspect, boolean obsAlways) {
        this.id = Identifier.fromNamespaceAndPath("noway", name);
        this.master = master == null ? MASTER : Identifier.fromNamespaceAndPath("noway", master);
        this.aspect = aspect;
        this.obsAlways = obsAlways;
        // Only logos on the default master follow the theme; obsidianNow adds LOAD to the obsidian
        // check separately.
        this.themed = master == null && !obsAlways;
    }

    /** Запускает один оборот куба. */
    public static void turn() { turnAt = System.currentTimeMillis(); }

    /** Текущий кадр вращения (0 — куб в покое). */
    private static int turnFrame() {
        if (turnAt == 0) return 0;
        long dt = System.currentTimeMillis() - turnAt;
        if (dt < 0 || dt >= TURN_MS) return 0;
        // Example: dt 700 ms gives u 0.5 and e 0.7375, and round(32 × 0.7375) = 24. Once 32 × e
        // rounds to 32, floorMod wraps it to rest frame 0.
        float u = dt / (float) TURN_MS, k = 1 - u;
        float e = 1 - k * k * k * (1 + 2.2f * u);   // ease-out с небольшим перелётом
        return Math.floorMod(Math.round(FRAMES * e), FRAMES);
    }

    private boolean obsidianNow() {
        if (noObsidian) return false;
        return obsAlways || ((themed || (this == LOAD)) && Theme.obsidian());
    }

    public float aspect() { return aspect; }

    /** Рисует логотип шириной w (в gui-единицах) с левым верхним углом в x/y;
     *  alpha 0..1, shadow — тёмная тень со сдвигом вниз. */
    public void draw(GuiGraphicsExtractor g, float x, float y, float w, float alpha, boolean shadow) {
        if (alpha <= 0.01f) return;
        int gs = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        // текстура строится ровно под экранные пиксели, чтобы не было повторного масштабирования
        int W = Math.max(8, Math.round(w * gs)), H = Math.max(2, Math.round(W / aspect));
        if (!ensure(W, H)) return;
        if (built == OBS) cube(); else shine();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs); // gui-единицы -> экранные пиксели
        int X = Math.round(x * gs), Y = Math.round(y * gs);
        int a = Math.round(alpha * 255);
        if (shadow) {
            // The shadow drops by half a gui pixel, at least one screen pixel, and is drawn at 55%
            // of the alpha.
            int off = Math.max(1, gs / 2);
            g.blit(RenderPipelines.GUI_TEXTURED, id, X, Y + off, 0, 0, W, H, W, H, W, H,
                    SpaceBackground.argb(Math.round(a * 0.55f), 0));
        }
        g.blit(RenderPipelines.GUI_TEXTURED, id, X, Y, 0, 0, W, H, W, H, W, H,
                SpaceBackground.argb(a, 0xFFFFFF));
        pose.popMatrix();
    }

    public static float heightFor(float w) { return w / ASPECT; }

    private boolean ensure(int W, int H) {
        if (obsidianNow()) {
            if (tex != null && W == w && H == h && built == OBS) return true;
            if (ensureObsidian(W, H)) return true;
            noObsidian = true;   // обсидиановый вариант не собрался — дальше обычный логотип
        }
        Identifier want = (themed && Theme.chrome() && !noChrome) ? CHROME : master;
        if (tex != null && W == w && H == h && want == built) return true;
        // Once chrome has failed, a logo whose own master is chrome has nothing to fall back to
        // and draws nothing.
        if (noChrome && master.equals(CHROME)) return false;
        try {
            try { base = fill(want, W, H); }
            catch (Exception chromeBad) {
                // хромовый мастер не читается — запоминаем и откатываемся на свой мастер
                if (want.equals(CHROME)) noChrome = true;
                // Falling back makes no sense when the failed image was already the own master, so
                // the outer catch clears tex.
                if (want == master) throw chromeBad;
                want = master;
                base = fill(master, W, H);
            }
            // неиспользуемый мастер выкидываем из кэша
            if (themed) { SRC.remove(want == CHROME ? MASTER : CHROME); }
            else if (master.equals(CHROME) && !Theme.chrome()) SRC.remove(CHROME);
            NativeImage img = new NativeImage(W, H, false);
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) img.setPixel(x, y, base[y * W + x]);
            tex = new DynamicTexture(() -> "noway logo", img);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            // lastFrame = -2, а не -1 (-1 — «блика нет»), чтобы shine() перерисовал новую текстуру
            this.w = W; this.h = H; lastFrame = -2; built = want;
            return true;
        } catch (Exception e) { tex = null; return false; }
    }

    /** Диагональный блик: гауссова полоса поднимает цвет непрозрачных пикселей к белому. */
    private void shine() {
        long t = System.currentTimeMillis();
        int frame = -1;
        // 16 ms steps give frames 0..68 during the shine and -1 otherwise. An unchanged frame
        // skips the full repaint and upload.
        if ((t % SHINE_EVERY) < SHINE_TIME) frame = (int) ((t % SHINE_EVERY) / 16); // ~60fps
        if (frame == lastFrame) return;
        lastFrame = frame;
        NativeImage img = tex.getPixels();
        if (img == null) return;
        float beamWidth = 0.0025f;      // ширина луча
        // pos runs from -0.25 to 1.25, so the band enters and leaves completely outside the image.
        float pos = -0.25f + 1.5f * ((t % SHINE_EVERY) / (float) SHINE_TIME); // начинается и кончается за краями
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = base[y * w + x];
                int a = c >>> 24;
                if (frame < 0 || a <= 0) { img.setPixel(x, y, c); continue; }
                float d = x / (float) w * 0.85f + y / (float) h * 0.15f - pos;   // по диагонали
                // k falls to 1/e of its peak at |d| = 0.05. Chrome gets a weaker peak of 0.16.
                float k = (CHROME.equals(built) ? 0.16f : 0.55f) * (float) Math.exp(-d * d / beamWidth);
                int r = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, b = c & 0xFF;
                c = (a << 24) | (lift(r, k) << 16) | (lift(gg, k) << 8) | lift(b, k);
                img.setPixel(x, y, c);
            }
        }
        tex.upload();
    }

    /**
     * Example: v 100 with k 0.55 gives 100 + 155 × 0.55 ≈ 185, and 255 stays 255.
     */
    private static int lift(int v, float k) { return Math.min(255, Math.round(v + (255 - v) * k)); }

    /** Обсидиановый вариант: мастер с расчищенной полосой, поверх которой рисуются кадры куба. */
    private boolean ensureObsidian(int W, int H) {
        try {
            src(CUBES); // лист кадров грузим заранее, cubeFrame() берёт его из кэша
            // The default master is used here whatever this logo's own master is.
            int[] w0 = fill(MASTER, W, H);
            // координаты слота и полосы заданы в пикселях мастера (2550×492)
            float f = W / 2550f, fy = H / 492f;
            // Example: at W 510, f is 0.2, so columns 80..202 are cleared.
            int c0 = Math.max(0, (int) Math.floor(CLEAR_X0 * f));
            int c1 = Math.min(W, (int) Math.ceil(CLEAR_X1 * f));
            for (int y = 0; y < H; y++)
                for (int x = c0; x < c1; x++) w0[y * W + x] = 0;
            // рамка куба вписывается в слот по центру
            float s = Math.min(SLOT_W / BOX_W, SLOT_H / BOX_H);
            float ox = SLOT_X + (SLOT_W - BOX_W * s) / 2f - BOX_X * s;
            float oy = SLOT_Y + (SLOT_H - BOX_H * s) / 2f - BOX_Y * s;
            base = w0;
            // cubeS scales with the horizontal factor only. At W 2550 it is round(128 × 3.673) =
            // 470.
            cubeS = Math.max(4, Math.round(CELL * s * f));
            cubeX = Math.round(ox * f);
            cubeY = Math.round(oy * fy);
            // A new size drops all cached frames, because they were resampled to the old cubeS.
            cubeFrames = new int[FRAMES][];
            NativeImage img = new NativeImage(W, H, false);
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) img.setPixel(x, y, base[y * W + x]);
            tex = new DynamicTexture(() -> "noway obsidian logo", img);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            w = W; h = H; built = OBS; shown = -1; lastFrame = -2;
            cube();   // сразу кладём кадр покоя
            return true;
        } catch (Exception e) {
            tex = null; built = null;
            return false;
        }
    }

    /** Кладёт текущий кадр куба поверх базы, если он сменился. */
    private void cube() {
        int f = turnFrame();
        if (f == shown || tex == null) return;
        NativeImage img = tex.getPixels();
        if (img == null) return;
        int[] c = cubeFrame(f);
        int S = cubeS;
        for (int yy = 0; yy < S; yy++) {
            int Y = cubeY + yy;
            // Cube pixels that fall outside the texture are clipped.
            if (Y < 0 || Y >= h) continue;
            for (int xx = 0; xx < S; xx++) {
                int X = cubeX + xx;
                if (X < 0 || X >= w) continue;
                // Compositing goes over base, not over the previous frame, so the transparent
                // parts of the new frame show the logo and leave no trace of the old cube.
                img.setPixel(X, Y, over(base[Y * w + X], c[yy * S + xx]));
            }
        }
        tex.upload();
        shown = f;
    }

    /** Кадр i (0..31), уменьшенный до размера cubeS; кэшируется. */
    private int[] cubeFrame(int i) {
        int[] c = cubeFrames[i];
        if (c != null) return c;
        float[][] src = SRC.get(CUBES);
        int sw = SRC_SIZE.get(CUBES)[0];
        // Frame i lies in row i / 8, column i % 8, so frame 10 starts at (256, 128).
        int fx = (i % 8) * CELL, fy = (i / 8) * CELL;
        int S = cubeS;
        float[][] o = new float[4][];
        for (int k = 0; k < 4; k++) {
            float[] cell = new float[CELL * CELL];
            // One 128×128 cell is copied out of the sheet plane row by row before resampling.
            for (int y = 0; y < CELL; y++) System.arraycopy(src[k], (fy + y) * sw + fx, cell, y * CELL, CELL);
            float[] d = ServerIcon.resample(cell, CELL, CELL, S, S);
            o[k] = ServerIcon.sharpen(d, S, S, 0.15f);
        }
        c = argb(o, S * S);
        cubeFrames[i] = c;
        return c;
    }

    /** Альфа-композиция src поверх dst (ARGB). */
    private static int over(int dst, int src) {
        int sa = src >>> 24;
        // An opaque source or an empty destination needs no blending.
        if (sa == 255 || (dst >>> 24) == 0) return src;
        if (sa == 0) return dst;
        float as = sa / 255f, ad = (dst >>> 24) / 255f;
        // Straight-alpha source-over: colors are weighted by alpha and divided by the resulting
        // alpha ao.
        float ao = as + ad * (1 - as);
        int r = Math.round((((src >> 16) & 0xFF) * as + ((dst >> 16) & 0xFF) * ad * (1 - as)) / ao);
        int gg = Math.round((((src >> 8) & 0xFF) * as + ((dst >> 8) & 0xFF) * ad * (1 - as)) / ao);
        int b = Math.round(((src & 0xFF) * as + (dst & 0xFF) * ad * (1 - as)) / ao);
        return (Math.round(ao * 255f) << 24) | (Math.min(255, r) << 16) | (Math.min(255, gg) << 8) | Math.min(255, b);
    }

    /** Загружает картинку и раскладывает её на премультиплицированные плоскости; кэш по id. */
    private static float[][] src(Identifier master) throws IOException {
        float[][] src = SRC.get(master);
        if (src != null) return src;
        // A missing resource throws NoSuchElementException, which ensure and ensureObsidian catch.
        Resource res = Minecraft.getInstance().getResourceManager().getResource(master).orElseThrow();
        try (InputStream in = res.open(); NativeImage img = NativeImage.read(in)) {
            int srcW = img.getWidth(), srcH = img.getHeight();
            float[][] out = new float[4][srcW * srcH];
            for (int y = 0; y < srcH; y++) {
                for (int x = 0; x < srcW; x++) {
                    int c = img.getPixel(x, y);
                    int i = y * srcW + x;
                    // Color is premultiplied by alpha so that resampling does not bleed color from
                    // transparent pixels.
                    float a = (c >>> 24) / 255f;
                    out[0][i] = ((c >> 16) & 0xFF) / 255f * a;
                    out[1][i] = ((c >> 8) & 0xFF) / 255f * a;
                    out[2][i] = (c & 0xFF) / 255f * a;
                    out[3][i] = a;
                }
            }
            SRC.put(master, out);
            SRC_SIZE.put(master, new int[]{srcW, srcH});
            return out;
        }
    }

    /** Мастер, ресемплированный до W×H с лёгкой резкостью, в ARGB. */
    private static int[] fill(Identifier master, int W, int H) throws IOException {
        float[][] src = src(master);
        int srcW = SRC_SIZE.get(master)[0], srcH = SRC_SIZE.get(master)[1];
        float[][] o = new float[4][];
        for (int k = 0; k < 4; k++) {
            float[] dst = ServerIcon.resample(src[k], srcW, srcH, W, H);
            o[k] = ServerIcon.sharpen(dst, W, H, 0.2f);
        }
        return argb(o, W * H);
    }

    /** Премультиплицированные плоскости -> ARGB; почти прозрачное становится 0. */
    private static int[] argb(float[][] o, int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float a = clamp(o[3][i]);
            // Below about 1/255 the pixel stays fully transparent, which avoids dividing by a
            // near-zero alpha.
            if (a < 0.004f) continue;
            // Dividing by a undoes premultiplication, and clamp keeps the planes' values within
            // 0..1.
            int r = Math.round(clamp(o[0][i] / a) * 255f);
            int gg = Math.round(clamp(o[1][i] / a) * 255f);
            int b = Math.round(clamp(o[2][i] / a) * 255f);
            out[i] = (Math.round(a * 255f) << 24) | (r << 16) | (gg << 8) | b;
        }
        return out;
    }

    private static float clamp(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
