/*
 * Checks that every asset the client refers to is on the classpath and well formed. Texture
 * identifiers and font descriptions are gathered by reflection from the static fields of a fixed
 * set of classes. Names built from the wings and shield lists are added, and each entry is opened
 * as a PNG or JSON through the res, read and png helpers. These helpers fail the test with the
 * path when a resource is missing. Further tests follow the shader names of the GUI pipelines and
 * the saturation post effect, check the emote clip data and match each cape's frame count against
 * its sprite sheet.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The resources the code names under noway, walked from the code's own fields and lists. */
class ResourcesTest {

    /**
     * The leading slash resolves against the classpath root, so callers pass the full resource
     * path, such as assets/noway/...; the result is null when the resource is absent.
     */
    private static URL res(String path) {
        return ResourcesTest.class.getResource("/" + path);
    }

    /**
     * Fails with the path as the message when the resource is missing, then decodes the whole
     * stream as UTF-8.
     */
    private static String read(String path) throws Exception {
        URL u = res(path);
        assertNotNull(u, path);
        try (InputStream in = u.openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static BufferedImage png(String path) throws Exception {
        URL u = res(path);
        assertNotNull(u, path);
        // ImageIO.read returns null instead of throwing when no reader recognises the data, hence
        // the second check.
        BufferedImage img = ImageIO.read(u);
        assertNotNull(img, path + " is no PNG");
        return img;
    }

    /**
     * Maps an identifier to its place in the resource tree, e.g. noway:textures/gui/x.png becomes
     * assets/noway/textures/gui/x.png; the path already carries its folder and extension.
     */
    private static String asset(Identifier id) {
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }

    /** Every static value of these classes that names a noway texture, font or logo master. */
    private static void collect(Class<?> c, List<Identifier> tex, List<Identifier> fonts) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            // Instance fields are skipped, since get(null) works only for static fields.
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            List<Object> vals = new ArrayList<>();
            Object v = f.get(null);
            // Arrays contribute their non-null elements and maps their values, so tables of
            // textures keyed by something else are still walked; any other non-null value is taken
            // as it is.
            if (v instanceof Object[] a) for (Object x : a) { if (x != null) vals.add(x); }
            else if (v instanceof Map<?, ?> m) vals.addAll(m.values());
            else if (v != null) vals.add(v);
            for (Object o : vals) {
                // A BrandLogo is replaced by its private master field, so the identifier it wraps
                // is what gets checked.
                if (o instanceof BrandLogo b) {
                    Field m = BrandLogo.class.getDeclaredField("master");
                    m.setAccessible(true);
                    o = m.get(b);
                }
                // Only identifiers whose path starts with textures/ are counted as textures; other
                // identifiers held in the same fields are ignored.
                if (o instanceof Identifier id && id.getPath().startsWith("textures/")) tex.add(id);
                if (o instanceof FontDescription.Resource r) fonts.add(r.id());
            }
        }
    }

    @Test
    void everyTextureFontAndPackTheCodeNamesIsThere() throws Exception {
        List<Identifier> tex = new ArrayList<>(), fonts = new ArrayList<>();
        for (Class<?> c : List.of(MenuIcons.class, TabIcon.class, BrandLogo.class, ChromeBackground.class,
                ObsidianInk.class, SkinEyes.class, PlainFont.class, NametagFxDraw.class, Messages.class))
            collect(c, tex, fonts);
        // Wing textures are not held in fields, so their names are built from WingsCosmetic.IDS as
        // textures/cosmetics/<id>.png.
        for (String w : WingsCosmetic.IDS) tex.add(Identifier.fromNamespaceAndPath("noway", "textures/cosmetics/" + w + ".png"));
        // MenuScreen's shields page shows each design's preview
        for (ShieldPacks.Design d : ShieldPacks.ALL)
            tex.add(Identifier.fromNamespaceAndPath("noway", "textures/gui/shield_" + d.id() + ".png"));
        // The lower bound catches a reflection walk that finds almost nothing, for example after
        // the fields change type, which would otherwise let the loop below pass trivially.
        assertTrue(tex.size() > 40, "textures found: " + tex.size());
        // png fails on the first texture that is missing or not decodable as an image.
        for (Identifier id : tex) png(asset(id));

        // Each size in the private SIZES array must have a square icon of exactly that many
        // pixels, e.g. 32 needs icon_32.png at 32 by 32.
        Field sizes = WindowBrand.class.getDeclaredField("SIZES");
        sizes.setAccessible(true);
        for (int s : (int[]) sizes.get(null)) {
            BufferedImage img = png("assets/noway/icons/icon_" + s + ".png");
            assertEquals(s, img.getWidth());
            assertEquals(s, img.getHeight());
        }

        // Fonts: each a definition; its bitmaps exist and cover every glyph the code draws
        // (U+E000 static, U+E001..U+E020 the nametag animation).
        assertEquals(4, fonts.stream().distinct().count(), fonts.toString());
        // Each font definition's bitmap providers are followed: the file is resolved under
        // textures/, and the chars rows are joined into one string so each required glyph can be
        // looked up.
        for (Identifier f : fonts) {
            JsonObject def = JsonParser.parseString(read("assets/" + f.getNamespace() + "/font/" + f.getPath() + ".json"))
                    .getAsJsonObject();
            StringBuilder chars = new StringBuilder();
            for (JsonElement p : def.getAsJsonArray("providers")) {
                JsonObject o = p.getAsJsonObject();
                if (!o.get("type").getAsString().equals("bitmap")) continue;
                Identifier file = Identifier.parse(o.get("file").getAsString());
                png("assets/" + file.getNamespace() + "/textures/" + file.getPath());
                for (JsonElement row : o.getAsJsonArray("chars")) chars.append(row.getAsString());
            }
            // The logo font must cover U+E000 through U+E020 and the wordmark font only U+E000;
            // any other font gets -1, so the loop below runs zero times for it.
            int need = f.getPath().equals("logo") ? 0xE020 : f.getPath().equals("wordmark") ? 0xE000 : -1;
            for (int c = 0xE000; c <= need; c++) assertTrue(chars.indexOf(String.valueOf((char) c)) >= 0, f + " " + c);
        }

        // The built-in shield packs as ShieldPacks registers them: pack metadata and the shield.
        ShieldPacks.register();
        // Counts only built-in packs whose id path starts with noway_shield_, so packs from other
        // mods do not change the count compared below.
        long packs = 0;
        for (ResourceLoader.BuiltinPack p : ResourceLoader.builtinPacks()) {
            if (!p.id().getPath().startsWith("noway_shield_")) continue;
            packs++;
            String root = "resourcepacks/" + p.id().getPath() + "/";
            // pack.mcmeta keeps its settings under the pack object; a positive pack_format is all
            // that is asked of it.
            JsonObject meta = JsonParser.parseString(read(root + "pack.mcmeta")).getAsJsonObject().getAsJsonObject("pack");
            assertTrue(meta.get("pack_format").getAsInt() > 0, root);
            png(root + "assets/minecraft/textures/entity/shield_base_nopattern.png");
        }
        // One pack per design: a design without a registered pack, or an extra registration, makes
        // the counts differ.
        assertEquals(ShieldPacks.ALL.size(), packs);
    }

    @Test
    void shadersOfThePipelinesAndTheSaturationChain() throws Exception {
        // OwnGui: pipeline/<name> runs the shader pair core/<name>
        for (var p : List.of(OwnGui.GUI, OwnGui.GUI_TEXTURED, OwnGui.GUI_BLUR)) {
            String name = p.getLocation().getPath().substring("pipeline/".length());
            String vsh = read("assets/noway/shaders/core/" + name + ".vsh");
            String fsh = read("assets/noway/shaders/core/" + name + ".fsh");
            assertTrue(vsh.contains("dynamictransforms") && vsh.contains("projection"), name);
            // Every vertex shader must reference the dynamic transforms and projection blocks. The
            // fragment shader declares Sampler0 exactly when the pipeline is not the plain gui
            // one.
            assertEquals(!name.equals("gui"), fsh.contains("uniform sampler2D Sampler0;"), name);
        }
        // The chain id is read from a private static field, so the test follows whichever post
        // effect Saturation names.
        Field chain = Saturation.class.getDeclaredField("CHAIN");
        chain.setAccessible(true);
        Identifier id = (Identifier) chain.get(null);
        JsonObject post = JsonParser.parseString(read("assets/" + id.getNamespace() + "/post_effect/" + id.getPath() + ".json"))
                .getAsJsonObject();
        var passes = post.getAsJsonArray("passes");
        // Every pass must name vertex and fragment shaders that exist, resolved under shaders/
        // with the extensions added.
        for (JsonElement e : passes) {
            JsonObject pass = e.getAsJsonObject();
            Identifier v = Identifier.parse(pass.get("vertex_shader").getAsString());
            Identifier f = Identifier.parse(pass.get("fragment_shader").getAsString());
            read("assets/" + v.getNamespace() + "/shaders/" + v.getPath() + ".vsh");
            read("assets/" + f.getNamespace() + "/shaders/" + f.getPath() + ".fsh");
        }
        // Saturation swaps its buffer into the first pass's SaturationConfig block
        JsonObject first = passes.get(0).getAsJsonObject();
        // Only the first pass is checked for the block, both in its uniforms and in its fragment
        // shader's source.
        assertTrue(first.getAsJsonObject("uniforms").has("SaturationConfig"));
        Identifier f = Identifier.parse(first.get("fragment_shader").getAsString());
        assertTrue(read("assets/" + f.getNamespace() + "/shaders/" + f.getPath() + ".fsh").contains("uniform SaturationConfig"));
    }

    @Test
    void bundledEmotesLoadWithWaveFree() {
        List<Emotes.Def> all = Emotes.all();
        assertFalse(all.isEmpty());
        for (Emotes.Def d : all) {
            // whole keyframes of the clip's stride, at least one
            assertTrue(d.d.length >= d.stride() && d.d.length % d.stride() == 0, d.id);
            // Loop points must lie in order inside the clip: loopA not after loopB, and loopB not
            // past dur.
            assertTrue(d.loopA <= d.loopB && d.loopB <= d.dur, d.id);
        }
        // Wave is the emote expected to cost nothing: it must be free, cost 0 coins and already be
        // listed among the owned emotes.
        Emotes.Def wave = Emotes.byId("wave");
        assertNotNull(wave);
        assertTrue(Emotes.isFree(wave));
        assertEquals(0, Emotes.coins(wave));
        assertTrue(Emotes.owned().contains(wave));
        // the camera toggles are played through their clips' ids
        assertNotNull(Emotes.byId(Emotes.TOGGLE_TINY));
        assertNotNull(Emotes.byId(Emotes.TOGGLE_FLAT));
    }

    @Test
    void capesLoadWithTheirSheets() throws Exception {
        List<AnimatedCape.Def> all = AnimatedCape.all();
        assertFalse(all.isEmpty());
        for (AnimatedCape.Def d : all) {
            // Each cape id needs a sheet at textures/cape/<id>.png and a sibling JSON of the same
            // name.
            BufferedImage sheet = png("assets/noway/textures/cape/" + d.id() + ".png");
            // frames are twice as wide as tall, stacked: the sheet holds every declared frame
            assertEquals(0, sheet.getWidth() % 64, d.id());
            // A frame's height is half the sheet's width, so integer division gives how many
            // frames fit; e.g. a 64 by 320 sheet holds 320 / 32 = 10 frames, enough for up to 10
            // declared frames.
            assertTrue(sheet.getHeight() / (sheet.getWidth() / 2) >= d.frames(), d.id());
            assertNotNull(res("assets/noway/textures/cape/" + d.id() + ".json"), d.id());
        }
    }
}
