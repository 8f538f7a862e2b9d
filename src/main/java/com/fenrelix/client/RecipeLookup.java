/*
 * Adds a recipe search to recipe-book container screens: a text bar above the GUI and a panel to
 * its left that shows the recipes for the chosen or best-matching item. hook registers per-screen
 * listeners for each opened AbstractRecipeBookScreen. Every frame, panel first starts the
 * background vanilla index build once (ensureIndex), then rebuilds the server-book maps when the
 * book's entry count changes (refreshBook), then rebuilds the matches when the folded query
 * changes (refreshMatches). All state is static and shared by the render, click, scroll and key
 * handlers; the background build publishes its map through the volatile index field in a single
 * write. The panel takes clicks, wheel and keys before the screen, and its button sends the shown
 * recipe to the server or to the book's ghost recipe.
 */
package com.fenrelix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.serialization.JsonOps;
import com.fenrelix.client.mixin.HoveredSlotAccessor;
import com.fenrelix.client.mixin.RecipeBookAccessor;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractFurnaceScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type an item, get a recipe, shown while the recipe book is open. The
 * search bar sits in the strip above the GUI and the results panel to the
 * left of it.
 *
 * Two sources, used together: the server's recipe book, and vanilla's
 * recipe list (the world's recipe manager in single player). Book recipes
 * come first; vanilla adds the ones the book doesn't have. Recipes are drawn
 * in a 3x3 grid, cycling per ingredient, with the result and the station
 * that makes it. A button places the recipe into the open crafting grid.
 */
public final class RecipeLookup {
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    // ── panel layout ─────────────────────────────────────────────────────
    static final int H = 16, PW = 147, PH = 166, COLS = 7, ROWS = 3;

    /**
     * Set by module(); while it is null, on() reports off and every handler stays inactive.
     */
    private static Modules.Module mod;
    /**
     * The search field of the screen most recently initialised; the remove listener clears it only
     * while it is still that screen's box, so a newer box is kept.
     */
    private static EditBox box;
    /**
     * The last recipe-book screen initialised while the module was on; showing(), fits() and
     * transfer() all read it.
     */
    private static AbstractContainerScreen<?> screen;
    /**
     * Survives screen changes: each init seeds the new box with it, and the box's responder writes
     * every edit back.
     */
    private static String query = "";
    /**
     * Set by the clear button; the next tick of the screen that owns the current box focuses it
     * and resets the flag.
     */
    private static boolean focusNext;

    // Search bar position.
    private static int barX, barY, barW;

    // Panel state: the panel sits to the left of the GUI.
    private static int px, py;                 // recipe panel origin (left)
    /**
     * Cleared whenever the matches are rebuilt, so a new query falls back to the top match.
     */
    private static Hit selected;               // null = top search match
    /**
     * recipePage may drift negative or past the end through clicks and scrolling, and is wrapped
     * with floorMod where it is used; matchPage is clamped each frame in panel.
     */
    private static int recipePage, matchPage;
    /**
     * The folded query the matches were last built for; writing " " forces a rebuild because a
     * trimmed query never equals it.
     */
    private static String lastQuery = "";
    /**
     * The current search results; for an empty query it is the same list as bookItems.
     */
    private static List<Hit> matches = List.of();

    // ── index ────────────────────────────────────────────────────────────
    private static volatile Map<Item, List<Shown>> index;   // vanilla recipes
    /**
     * Non-null from the moment a build is started, so together with index it keeps ensureIndex
     * from starting a second build; the disconnect handler resets it.
     */
    private static CompletableFuture<Void> loading;
    /**
     * Book recipes for items shown under their plain name, keyed by the result's item.
     */
    private static Map<Item, List<Shown>> book = Map.of();  // server recipe book
    /**
     * Hits for every book result (named ones and plain items), sorted by folded name; this list is
     * shown when the query is empty.
     */
    private static List<Hit> bookItems = List.of();
    /**
     * Total entry count across the book's collections at the last rebuild; -1 forces the first
     * rebuild.
     */
    private static int bookSize = -1;
    // Renamed server items, keyed "itemId|name" apart from the plain hits.
    private static final Map<Item, Hit> plain = new HashMap<>();
    /**
     * Hits for book results whose display name differs from their item's default name, keyed by
     * customKey.
     */
    private static Map<String, Hit> custom = Map.of();
    /**
     * Book recipes for those named results, under the same keys as custom.
     */
    private static Map<String, List<Shown>> customRecipes = Map.of();

    /**
     * Static-only class; never instantiated.
     */
    private RecipeLookup() {}

    // ── data ─────────────────────────────────────────────────────────────
    record Hit(Item item, ItemStack icon, String name, String key) {}

    /**
     * Builds a Hit on first use from a one-item stack and its hover name; a null key marks it as a
     * plain item hit.
     */
    private static Hit hit(Item it) {
        Hit h = plain.get(it);
        if (h == null) {
            ItemStack s = new ItemStack(it);
            plain.put(it, h = new Hit(it, s, s.getHoverName().getString(), null));
        }
        return h;
    }

    /** "itemId|name" for a stack whose name differs from its item's; null otherwise. */
    private static String customKey(ItemStack st) {
        // Example: a diamond sword stack renamed "Excalibur" gives
        // "minecraft:diamond_sword|Excalibur"; an unrenamed one gives null.
        if (st == null || st.isEmpty()) return null;
        String n = st.getHoverName().getString();
        // A blank name or one equal to the item's default name counts as plain.
        if (n.isBlank() || n.equals(hit(st.getItem()).name())) return null;
        return BuiltInRegistries.ITEM.getKey(st.getItem()) + "|" + n;
    }

    /**
     * Prefers the named hit only when refreshBook has recorded that key; otherwise the plain hit,
     * so a renamed ingredient opens its own recipes only if the book produces that exact name.
     */
    private static Hit hit(ItemStack st) {
        String k = customKey(st);
        Hit h = k == null ? null : custom.get(k);
        return h != null ? h : hit(st.getItem());
    }
    // One recipe as drawn: grid cells, result and station.
    // kind: crafting/shapeless/smelting/stonecutter/smithing.
    record Shown(int w, int h, List<List<ItemStack>> cells, List<ItemStack> result,
                 List<ItemStack> station, String kind,
                 RecipeDisplay display, RecipeDisplayId id) {
        /**
         * Copies the display with a book id attached; vanilla index entries keep a null id, and
         * transfer uses that to choose between the server placement and the ghost recipe.
         */
        Shown withId(RecipeDisplayId i) {
            return new Shown(w, h, cells, result, station, kind, display, i);
        }
    }

    // Characters that fold maps to letters counting up from 'a'.
    private static final String SMALL = "";

    /** Fold for search and display: characters in SMALL map to letters, the rest is lower-cased. */
    static String fold(String s) {
        // A character found at position k of SMALL becomes 'a' + k; every other character is
        // lower-cased. Queries and names both go through here, so the contains checks compare like
        // with like.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = SMALL.indexOf(c);
            b.append(k >= 0 ? (char) ('a' + k) : Character.toLowerCase(c));
        }
        return b.toString();
    }

    /**
     * Creates and stores the module; the hook handlers do nothing until this has run, because on()
     * checks mod.
     */
    public static Modules.Module module() {
        mod = new Modules.Module("recipelookup", "Recipe Lookup",
                "Type any item above your inventory and see how to craft it"
                        + " where the recipe book is", true)
                .icon(Items.CRAFTING_TABLE).isNew();
        return mod;
    }

    private static boolean on() { return mod != null && mod.active(); }

    /** Whether the panel takes the recipe book's place. */
    public static boolean replacesBook() { return on(); }

    /**
     * False when no screen is stored, when the screen lacks the accessor, or when its book widget
     * is missing or hidden.
     */
    private static boolean bookOpen() {
        return screen instanceof RecipeBookAccessor a
                && a.noway$book() != null && a.noway$book().isVisible();
    }

    // ── lifecycle ────────────────────────────────────────────────────────
    public static void hook() {
        // Drops all per-server state; the plain cache is kept, and the " " query forces the
        // matches to be rebuilt on the next frame.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            index = null; loading = null; book = Map.of(); bookItems = List.of();
            bookSize = -1; custom = Map.of(); customRecipes = Map.of();
            selected = null; matches = List.of(); lastQuery = " ";
        });
        // Runs on every init of the screen, including re-inits; each run makes a fresh box and
        // clear button and registers its listeners on that screen object.
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            if (!(s instanceof AbstractRecipeBookScreen<?> cs) || !on()) return;
            screen = cs;
            // The position and size here are placeholders; layout sets the real geometry before
            // the widgets are added.
            EditBox b = new EditBox(PlainFont.get(), 0, 0, 10, 12, Component.literal("recipe"));
            box = b;
            b.setBordered(false);
            b.setTextColor(0xFFF4F5F8);
            b.setHint(Component.literal(Modules.toSmallCaps("recipe for ...")));
            b.setMaxLength(40);
            b.setValue(query);
            // The responder mirrors each edit into query; refreshMatches notices the change on the
            // next drawn frame.
            b.setResponder(v -> query = v);
            ClearButton clear = new ClearButton();
            layout(cs, b, clear);
            ((ScreenInvoker) cs).noway$addWidget(b);
            ((ScreenInvoker) cs).noway$addWidget(clear);
            // The bar shows only while the book is open; the panel draws
            // after the screen.
            ScreenEvents.afterBackground(s).register((sc, g, mx, my, dt) -> {
                // Re-run every frame so the bar and panel follow the GUI's current left and top
                // positions.
                layout(cs, b, clear);
                boolean open = bookOpen();
                b.visible = open; clear.visible = open;
                // Drops the focus from a hidden box so it stops taking keys.
                if (!open && cs.getFocused() == b) cs.setFocused(null);
                if (open) bar(g, b);
            });
            // The panel is drawn after the screen so it lies over it.
            ScreenEvents.afterExtract(s).register((sc, g, mx, my, dt) -> panel(g, mx, my));
            // The panel and its bar take clicks, wheel and keys before the screen.
            ScreenMouseEvents.allowMouseClick(s).register((sc, e) -> !click(e));
            ScreenMouseEvents.allowMouseScroll(s).register((sc, mx, my, sx, sy) -> !scroll(mx, my, sy));
            ScreenKeyboardEvents.allowKeyPress(s).register((sc, e) -> !keyPressed(e));
            ScreenEvents.afterTick(s).register(sc -> {
                // The box == b check keeps a listener from an older init from focusing a box that
                // has been replaced.
                if (focusNext && box == b) { focusNext = false; cs.setFocused(b); }
            });
            ScreenEvents.remove(s).register(sc -> {
                if (box == b) { box = null; screen = null; }
            });
        });
    }

    /** Search bar above the GUI, panel to its left. */
    private static void layout(AbstractContainerScreen<?> cs, EditBox b, ClearButton clear) {
        // Example: left 100, top 50, imageWidth 176 gives barW 176, barX 100 and barY max(2,
        // 50-16-4) = 30; the text field sits at x 124, y 34 with width 138, the clear button at x
        // 264, and px = max(2, 100-147-2) = 2.
        HoveredSlotAccessor p = (HoveredSlotAccessor) cs;
        int left = p.noway$leftPos(), top = p.noway$topPos();
        int iw = p.noway$imageWidth();
        barW = Math.min(iw, 176);
        barX = left + (iw - barW) / 2;
        barY = Math.max(2, top - H - 4);
        // Move above ChestSearch's bar when the two would overlap.
        var cy = ChestSearch.barYAbove(cs);
        // When ChestSearch reports a bar row within H pixels of this one, the bar moves H + 2
        // above it, but never above y 2.
        if (cy != null && Math.abs(cy - barY) < H) barY = Math.max(2, cy - H - 2);
        b.setX(barX + 24); b.setY(barY + 4);
        b.setWidth(Math.max(20, barW - 24 - 14));
        clear.setX(barX + barW - 12); clear.setY(barY);
        px = Math.max(2, left - PW - 2);
        py = top;
    }

    private static void bar(GuiGraphicsExtractor g, EditBox b) {
        // Draws the bar backing with a factor of 1 while the box is focused and 0.8 otherwise,
        // then the crafting-table icon at its left.
        Holo.glass(g, barX, barY, barW, H, b.isFocused() ? 1f : 0.8f);
        g.item(new ItemStack(Items.CRAFTING_TABLE), barX + 3, barY);
    }

    // ── index build ──────────────────────────────────────────────────────
    private static String norm() { return fold(query.trim()); }

    /**
     * Returns without starting anything when no level exists, so a later frame retries. The level
     * and server are captured on the calling thread before the task runs on the common pool.
     */
    private static void ensureIndex() {
        if (index != null || loading != null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        ClientLevel level = mc.level;
        MinecraftServer server = mc.getSingleplayerServer();
        loading = CompletableFuture.runAsync(() -> {
            // Resolves slot displays into concrete stacks for this level's registries.
            ContextMap ctx = SlotDisplayContext.fromLevel(level);
            List<Recipe<?>> recipes = new ArrayList<>();
            // Single player: the server's recipe manager.
            // Otherwise: the recipe files of the vanilla data pack.
            if (server != null) {
                // With an integrated server, its recipe manager already holds the world's recipes,
                // including any data packs.
                for (RecipeHolder<?> r : server.getRecipeManager().getRecipes()) recipes.add(r.value());
            } else {
                // Without one, each vanilla recipe JSON is decoded with the client's registry
                // access, so tags and item ids resolve as they do on the connected server's
                // registries.
                RegistryOps<JsonElement> ops =
                        level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
                // Each file is read and parsed on its own and a failing file is skipped; if
                // opening or listing the pack fails, that is logged and the index is built from
                // whatever was collected.
                try (VanillaPackResources pack = ServerPacksSource.createVanillaPackSource()) {
                    pack.listResources(PackType.SERVER_DATA, "minecraft", "recipe",
                            (id, sup) -> {
                                try (InputStream in = sup.get()) {
                                    var j = JsonParser.parseReader(
                                            new InputStreamReader(in, StandardCharsets.UTF_8));
                                    Recipe.CODEC.parse(ops, j).result().ifPresent(recipes::add);
                                } catch (Exception ignored) {}
                            });
                } catch (Exception e) {
                    LOG.warn("[Noway] recipe lookup: vanilla recipes failed", e);
                }
            }
            // Keyed by the item of the first result stack; recipes with no result and display
            // types that shown() does not know are dropped.
            Map<Item, List<Shown>> map = new HashMap<>();
            for (Recipe<?> r : recipes) {
                List<RecipeDisplay> ds;
                // A recipe whose display() throws is skipped rather than ending the whole build.
                try { ds = r.display(); } catch (Exception e) { continue; }
                for (RecipeDisplay d : ds) {
                    try {
                        Shown s = shown(d, ctx);
                        if (s == null || s.result.isEmpty()) continue;
                        map.computeIfAbsent(s.result.get(0).getItem(), k -> new ArrayList<>()).add(s);
                    } catch (Exception ignored) {}
                }
            }
            // This single volatile write publishes the finished map to the client thread.
            index = map;
            LOG.info("[Noway] recipe lookup: {} recipes for {} items ({})",
                    recipes.size(), map.size(), server != null ? "world" : "vanilla");
        });
    }

    /**
     * A missing slot display resolves to an empty list, drawn as an empty cell.
     */
    private static List<ItemStack> res(SlotDisplay d, ContextMap ctx) {
        return d == null ? List.of() : d.resolveForStacks(ctx);
    }

    /**
     * Builds a grid description from one display: shaped recipes keep their own width and height;
     * furnace and stonecutter recipes use one cell; smithing uses a row of template, base and
     * addition; any other display type gives null.
     */
    private static Shown shown(RecipeDisplay d, ContextMap ctx) {
        List<List<ItemStack>> cells = new ArrayList<>();
        if (d instanceof ShapedCraftingRecipeDisplay s) {
            for (SlotDisplay i : s.ingredients()) cells.add(res(i, ctx));
            return new Shown(s.width(), s.height(), cells, res(s.result(), ctx),
                    res(s.craftingStation(), ctx), "crafting", d, null);
        }
        if (d instanceof ShapelessCraftingRecipeDisplay s) {
            for (SlotDisplay i : s.ingredients()) cells.add(res(i, ctx));
            // Shapeless recipes get a near-square grid: 3 ingredients give 2x2, 5 give 3x2 ((5 +
            // 2) / 3), 1 gives 2x1.
            int w = cells.size() <= 4 ? 2 : 3;
            return new Shown(w, (cells.size() + w - 1) / w, cells, res(s.result(), ctx),
                    res(s.craftingStation(), ctx), "shapeless", d, null);
        }
        if (d instanceof FurnaceRecipeDisplay s) {
            cells.add(res(s.ingredient(), ctx));
            return new Shown(1, 1, cells, res(s.result(), ctx), res(s.craftingStation(), ctx),
                    "smelting", d, null);
        }
        if (d instanceof StonecutterRecipeDisplay s) {
            cells.add(res(s.input(), ctx));
            return new Shown(1, 1, cells, res(s.result(), ctx), res(s.craftingStation(), ctx),
                    "stonecutter", d, null);
        }
        if (d instanceof SmithingRecipeDisplay s) {
            cells.add(res(s.template(), ctx));
            cells.add(res(s.base(), ctx));
            cells.add(res(s.addition(), ctx));
            return new Shown(3, 1, cells, res(s.result(), ctx), res(s.craftingStation(), ctx),
                    "smithing", d, null);
        }
        return null;
    }

    /**
     * Runs every frame but only rebuilds when the summed entry count differs from bookSize; the
     * count is the only thing compared.
     */
    private static void refreshBook() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        List<RecipeCollection> cols = mc.player.getRecipeBook().getCollections();
        int n = 0;
        for (RecipeCollection c : cols) n += c.getRecipes().size();
        if (n == bookSize) return;
        bookSize = n;
        ContextMap ctx = SlotDisplayContext.fromLevel(mc.level);
        Map<Item, List<Shown>> map = new HashMap<>();
        Map<String, Hit> cHits = new HashMap<>();
        Map<String, List<Shown>> cRec = new HashMap<>();
        for (RecipeCollection c : cols) {
            for (RecipeDisplayEntry e : c.getRecipes()) {
                try {
                    Shown s0 = shown(e.display(), ctx);
                    if (s0 == null) continue;
                    // The book id lets transfer ask the server to place this recipe.
                    Shown s = s0.withId(e.id());
                    if (s == null || s.result.isEmpty()) continue;
                    ItemStack r = s.result.get(0);
                    // Renamed results go into cRec under their key, all others into map by item;
                    // the first stack seen for a key becomes its Hit, with its icon copied at
                    // count 1.
                    String ck = customKey(r);
                    if (ck != null && !cHits.containsKey(ck))
                        cHits.put(ck, new Hit(r.getItem(), r.copyWithCount(1), r.getHoverName().getString(), ck));
                    List<Shown> l = ck != null
                            ? cRec.computeIfAbsent(ck, k -> new ArrayList<>())
                            : map.computeIfAbsent(r.getItem(), k -> new ArrayList<>());
                    // Skips entries that look the same as one already in the same list, by
                    // signature.
                    if (l.stream().noneMatch(o -> sig(o).equals(sig(s)))) l.add(s);
                } catch (Exception ignored) {}
            }
        }
        // Named hits are added before the plain ones; List.sort is stable, so names that fold
        // equal keep that order.
        List<Hit> items = new ArrayList<>(cHits.values());
        for (Item i : map.keySet()) items.add(hit(i));
        items.sort((a, b) -> fold(a.name()).compareTo(fold(b.name())));
        book = map; bookItems = items; custom = cHits; customRecipes = cRec;
        // " " never equals a trimmed query, so the matches are rebuilt
        selected = null; lastQuery = " ";
        LOG.info("[Noway] recipe lookup: server book {} recipes for {} items, {} named server items {}",
                n, map.size(), cHits.size(), cHits.keySet().stream().limit(8).toList());
    }

    /**
     * Signature for "looks the same": kind, width, the item id of each cell's first alternative
     * ("-" for empty) and the result count. Example: the planks-to-sticks recipe gives
     * "crafting1|minecraft:oak_planks|minecraft:oak_planks>4". Later alternatives in a cell are
     * not part of it.
     */
    private static String sig(Shown s) {
        StringBuilder b = new StringBuilder(s.kind).append(s.w);
        for (var cell : s.cells)
            b.append('|').append(cell.isEmpty() ? "-" : BuiltInRegistries.ITEM.getKey(cell.get(0).getItem()));
        if (!s.result.isEmpty()) b.append('>').append(s.result.get(0).getCount());
        return b.toString();
    }

    // ── lookup ───────────────────────────────────────────────────────────
    /** Server book for this item, then the vanilla recipes it didn't have
     *  (deduped by same-looking recipe). */
    private static List<Shown> recipesFor(Hit h) {
        // A named hit gets only its own book recipes, never vanilla ones.
        if (h == null) return List.of();
        if (h.key() != null) return customRecipes.getOrDefault(h.key(), List.of());
        Item it = h.item();
        List<Shown> srv = book.getOrDefault(it, List.of());
        Map<Item, List<Shown>> m = index;
        List<Shown> van = m == null ? List.of() : m.getOrDefault(it, List.of());
        // When one side is empty, the other list is returned directly, without a copy.
        if (van.isEmpty()) return srv;
        if (srv.isEmpty()) return van;
        List<Shown> out = new ArrayList<>(srv);
        for (Shown v : van) {
            // Keeps a vanilla recipe only if no book recipe has the same signature; the book ones
            // stay first.
            if (srv.stream().noneMatch(o -> sig(o).equals(sig(v)))) out.add(v);
        }
        return out;
    }

    /**
     * contains uses record equality over all components; vanilla entries carry a null id while
     * book entries carry one, so a vanilla addition is never counted as from the server.
     */
    private static boolean fromServer(Shown s, Hit h) {
        return h.key() != null || book.getOrDefault(h.item(), List.of()).contains(s);
    }

    /**
     * Rebuilds only when the folded query changes, and resets the selection and both pages when it
     * does.
     */
    private static void refreshMatches() {
        String q = norm();
        if (q.equals(lastQuery)) return;
        lastQuery = q; selected = null; recipePage = 0; matchPage = 0;
        // An empty query lists the book's items instead of searching.
        if (q.isEmpty()) { matches = bookItems; return; }
        List<Hit> out = new ArrayList<>();
        // Server-named items first: their display name is what you search.
        for (Hit h : custom.values()) if (fold(h.name()).contains(q)) out.add(h);
        // Registry items match on folded name, registry path, or path with underscores read as
        // spaces; for example "oak plank" matches the path "oak_planks" through the replaced form.
        for (Item it : BuiltInRegistries.ITEM) {
            if (it == Items.AIR) continue;
            String name = fold(hit(it).name());
            String path = BuiltInRegistries.ITEM.getKey(it).getPath();
            if (name.contains(q) || path.contains(q) || path.replace('_', ' ').contains(q))
                out.add(hit(it));
        }
        // The sort is stable, so equal ranks keep named hits first and the rest in registry order.
        out.sort((a, b) -> {
            int ra = rank(a, q), rb = rank(b, q);
            return Integer.compare(ra, rb);
        });
        matches = out;
    }

    /**
     * Lower ranks sort first. Example for the query "stick": "Stick" with recipes scores 0 +
     * min(4, 5 / 8) = 0; "Sticky Piston" scores 10 + 13 / 8 = 11; an item with no recipe adds 5.
     * Longer names sink by up to 4.
     */
    private static int rank(Hit it, String q) {
        String name = fold(it.name());
        int r = name.equals(q) ? 0 : name.startsWith(q) ? 10 : 20;
        if (recipesFor(it).isEmpty()) r += 5;
        return r + Math.min(4, name.length() / 8);
    }

    /**
     * Null only when nothing is selected and there are no matches; panel then shows a "nothing
     * found" text.
     */
    private static Hit current() {
        return selected != null ? selected : matches.isEmpty() ? null : matches.get(0);
    }

    /** Slot cycling: one alternative at a time, one second each. */
    private static ItemStack cycle(List<ItemStack> l) {
        // Picks the alternative by wall-clock seconds modulo the list size, so every cell advances
        // together once a second; a list of three repeats items 0, 1, 2.
        if (l == null || l.isEmpty()) return ItemStack.EMPTY;
        return l.get((int) ((System.currentTimeMillis() / 1000) % l.size()));
    }

    // ── render ───────────────────────────────────────────────────────────
    private static boolean showing() { return screen != null && on() && bookOpen(); }

    /**
     * The order matters: the index build is started, the book maps are refreshed, and the matches
     * are rebuilt before anything reads them this frame.
     */
    private static void panel(GuiGraphicsExtractor g, int mx, int my) {
        if (!showing()) return;
        ensureIndex();
        refreshBook();
        boolean wasNull = lastQuery.isEmpty() && index == null;
        refreshMatches();
        if (wasNull && index != null) lastQuery = "";
        Font f = PlainFont.get();

        // panel background
        g.fill(px, py, px + PW, py + PH, 0xF0101116);
        Holo.glass(g, px, py, PW, PH, 1f);

        Hit it = current();
        ItemStack hover = ItemStack.EMPTY;

        // While the vanilla index is still building, only the loading text is drawn, even if book
        // recipes are ready.
        if (index == null) {
            g.text(f, Modules.toSmallCaps("loading recipes ..."), px + 8, py + 8, 0xFFC9CBD2, false);
            return;
        }
        if (it == null) {
            g.text(f, Modules.toSmallCaps(norm().isEmpty()
                            ? "no recipes from this server yet" : "no item found"),
                    px + 8, py + 8, 0xFF8B8D96, false);
            return;
        }

        // ── left: item title + recipe grid ──
        String title = f.plainSubstrByWidth(it.name(), 117);
        g.text(f, title, px + 8, py + 6, 0xFFF4F5F8, false);

        List<Shown> rs = recipesFor(it);
        int gx = px + 10, gy = py + 20;
        if (rs.isEmpty()) {
            g.text(f, Modules.toSmallCaps("no recipe"), px + 8, py + 34, 0xFF8B8D96, false);
            g.text(f, Modules.toSmallCaps("found, traded or dropped"), px + 8, py + 46, 0xFF6E717A, false);
        } else {
            // Wraps the page into range, for example -1 with three recipes becomes 2; the wrapped
            // value is stored back.
            recipePage = Math.floorMod(recipePage, rs.size());
            Shown s = rs.get(recipePage);
            for (int i = 0; i < 9; i++) { // empty 3x3 grid
                int cx = gx + (i % 3) * 18, cy = gy + (i / 3) * 18;
                g.fill(cx, cy, cx + 18, cy + 18, 0x40FFFFFF);
                g.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0x80000000);
            }
            // Cells are laid out row by row using the recipe's width; any cell that would fall
            // outside the 3x3 grid is skipped.
            for (int i = 0; i < s.cells.size(); i++) {
                int col = i % s.w, row = i / s.w;
                if (row >= 3 || col >= 3) continue;
                int cx = gx + col * 18, cy = gy + row * 18;
                ItemStack st = cycle(s.cells.get(i));
                if (!st.isEmpty()) g.item(st, cx + 1, cy + 1);
                if (in(mx, my, cx, cy, 18, 18) && !st.isEmpty()) hover = st;
            }
            // arrow + result + station
            int ax = gx + 58, ay = gy + 23;
            g.fill(ax, ay + 3, ax + 14, ay + 5, 0xFFC9CBD2);
            for (int k = 0; k < 4; k++)
                g.fill(ax + 14 + k, ay + k, ax + 15 + k, ay + 8 - k, 0xFFC9CBD2);
            int rx = gx + 82, ry = gy + 16;
            g.fill(rx, ry, rx + 24, ry + 24, 0x60FFFFFF);
            g.fill(rx + 1, ry + 1, rx + 23, ry + 23, 0x80000000);
            ItemStack out = cycle(s.result);
            g.item(out, rx + 4, ry + 4);
            g.itemDecorations(f, out, rx + 4, ry + 4);
            if (in(mx, my, rx, ry, 24, 24)) hover = out;
            ItemStack station = cycle(s.station);
            if (!station.isEmpty()) {
                // The station icon sits above the arrow; its hover area is the 18-pixel square at
                // ax, gy + 1.
                g.item(station, ax + 1, gy + 2);
                if (in(mx, my, ax, gy + 1, 18, 18)) hover = station;
            }
            // recipe step [< n/m >] when several ways make this item
            if (rs.size() > 1) {
                String pg = (recipePage + 1) + "/" + rs.size();
                int ty = gy + 58;
                g.text(f, "<", gx, ty, in(mx, my, gx - 2, ty - 2, 10, 12) ? 0xFFFFFFFF : 0xFF9EA1AA, false);
                g.text(f, ">", gx + 48, ty, in(mx, my, gx + 46, ty - 2, 10, 12) ? 0xFFFFFFFF : 0xFF9EA1AA, false);
                g.text(f, pg, gx + 27 - f.width(pg) / 2, ty, 0xFFC9CBD2, false);
            }
            // fill-the-grid button when the open GUI has the slots for it
            if (fits(s)) {
                int bx = px + PW - 18, by = py + 4;
                boolean bh = in(mx, my, bx, by, 14, 14);
                g.fill(bx, by, bx + 14, by + 14, bh ? 0x60FFFFFF : 0x30FFFFFF);
                g.outline(bx, by, 14, 14, bh ? 0xFFFFFFFF : 0xFFC9CBD2);
                // down-arrow dropping into a tray
                int c = bh ? 0xFFFFFFFF : 0xFFC9CBD2;
                g.fill(bx + 6, by + 3, bx + 8, by + 8, c);
                for (int k = 0; k < 3; k++) g.fill(bx + 4 + k, by + 8 + k, bx + 10 - k, by + 9 + k, c);
                g.fill(bx + 3, by + 11, bx + 11, by + 12, c);
                if (bh) g.setTooltipForNextFrame(Minecraft.getInstance().font,
                        Component.literal(Modules.toSmallCaps("put into crafting grid")), mx, my);
            }
            g.text(f, Modules.toSmallCaps(s.kind), rx - 2, gy + 46, 0xFF8B8D96, false);
            if (fromServer(s, it)) g.text(f, Modules.toSmallCaps("server"), rx - 2, gy + 56, 0xFFC9CBD2, false);
        }

        // ── match grid: 7x3 per page ──
        int my0 = py + 92, mx0 = px + 10;
        g.fill(px + 6, my0 - 4, px + PW - 6, my0 - 3, 0x30FFFFFF);
        // Example: 22 matches at 21 per page give 2 pages; 0 matches still give 1.
        int per = COLS * ROWS, pages = Math.max(1, (matches.size() + per - 1) / per);
        // Clamped because the match list can shrink between frames.
        matchPage = Math.max(0, Math.min(matchPage, pages - 1));
        for (int i = 0; i < per; i++) {
            int idx = matchPage * per + i;
            if (idx >= matches.size()) break;
            int cx = mx0 + (i % COLS) * 18, cy = my0 + (i / COLS) * 18;
            Hit m = matches.get(idx);
            // Identity comparison with the current hit, which hit() caching makes stable.
            boolean sel = m == it, hov = in(mx, my, cx, cy, 18, 18);
            g.fill(cx, cy, cx + 18, cy + 18, sel ? 0x50FFFFFF : hov ? 0x30FFFFFF : 0x18FFFFFF);
            if (sel) g.outline(cx, cy, 18, 18, Theme.accentArgb());
            ItemStack st = m.icon();
            g.item(st, cx + 1, cy + 1);
            // Items with no known recipe are dimmed.
            if (recipesFor(m).isEmpty()) g.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0x60000000);
            if (hov) hover = st;
        }
        // match paging under the grid
        int ty = my0 + ROWS * 18 + 6;
        // "here" is shown when listing the book's items, "items" when listing search results.
        String cnt = Modules.toSmallCaps(matches.size() + (norm().isEmpty() ? " here" : " items"));
        String pg = (matchPage + 1) + "/" + pages;
        // The space left beside the pager; when the label does not fit, only the number is shown.
        int maxW = (pages > 1 ? PW - 38 - f.width(pg) : PW - 16) - 8;
        if (f.width(cnt) > maxW) cnt = String.valueOf(matches.size());
        g.text(f, cnt, px + 8, ty, 0xFF8B8D96, false);
        if (pages > 1) {
            int rx = px + PW - 8;
            // These offsets from rx must match the match pager tests in click.
            g.text(f, ">", rx - 6, ty, in(mx, my, rx - 8, ty - 2, 10, 12) ? 0xFFFFFFFF : 0xFF9EA1AA, false);
            g.text(f, pg, rx - 12 - f.width(pg), ty, 0xFFC9CBD2, false);
            g.text(f, "<", rx - 24 - f.width(pg), ty,
                    in(mx, my, rx - 26 - f.width(pg), ty - 2, 10, 12) ? 0xFFFFFFFF : 0xFF9EA1AA, false);
        }
        // Only one tooltip is shown, for the last hovered element that was checked.
        if (!hover.isEmpty()) g.setTooltipForNextFrame(Minecraft.getInstance().font, hover, mx, my);
    }

    // ── transfer ─────────────────────────────────────────────────────────
    /** Does this recipe type map into the open GUI's crafting grid? */
    private static boolean fits(Shown s) {
        // The crafting table takes any crafting recipe, the player inventory only those that fit
        // its 2x2 grid, furnace screens only smelting displays; every other screen has no button.
        boolean craft = s.kind.equals("crafting") || s.kind.equals("shapeless");
        if (screen instanceof CraftingScreen)
            return craft;
        if (screen instanceof InventoryScreen)
            return craft && s.w <= 2 && s.h <= 2 && s.cells.size() <= 4;
        if (screen instanceof AbstractFurnaceScreen)
            return s.kind.equals("smelting");
        return false;
    }

    /**
     * Shift-clicking passes all = true to the server placement.
     */
    private static void transfer(Shown s, boolean all) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameMode == null || screen == null) return;
        if (s.id != null) { // book recipe: the server places it
            // Book recipes are placed by the server, using the open menu's container id.
            mc.gameMode.handlePlaceRecipe(screen.getMenu().containerId, s.id, all);
        } else if (s.display != null && screen instanceof AbstractRecipeBookScreen<?> rb) {
            // Recipe without a book id: shown as the book's ghost recipe.
            rb.fillGhostRecipe(s.display);
        }
    }

    /**
     * Half-open rectangle: x to x + w - 1 and y to y + h - 1 are inside.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // The clear button at the bar's right end; shown and hidden with the bar.
    private static final class ClearButton extends AbstractWidget {
        /**
         * 12 by 16, the bar's full height at its right end.
         */
        ClearButton() { super(0, 0, 12, 16, Component.literal("clear")); }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
            // Draws nothing while the query is empty.
            if (query.isEmpty()) return;
            int c = isHovered() ? 0xFFFFFFFF : 0xFF9EA1AA;
            // The X is two 5-pixel diagonals drawn one pixel at a time.
            int cx = getX() + 3, cy = getY() + 5; // 5x5 X glyph
            for (int i = 0; i < 5; i++) {
                g.fill(cx + i, cy + i, cx + i + 1, cy + i + 1, c);
                g.fill(cx + 4 - i, cy + i, cx + 5 - i, cy + i + 1, c);
            }
        }

        @Override
        public void onClick(MouseButtonEvent e, boolean db) {
            // Clears both the stored query and the field, then asks for the box to be refocused on
            // the next tick.
            query = "";
            if (box != null) box.setValue("");
            focusNext = true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput n) {}
    }

    /**
     * Tests the transfer button, the recipe pager, the ingredient cells, the match grid and the
     * match pager in that order; any other click inside the panel is still consumed, and clicks
     * outside it pass through.
     */
    public static boolean click(MouseButtonEvent e) {
        if (!showing() || index == null) return false;
        double mx = e.x(), my = e.y();
        if (!in(mx, my, px, py, PW, PH)) return false;
        Hit it = current();
        List<Shown> rs = recipesFor(it);
        int gx = px + 10, gy = py + 20;
        if (!rs.isEmpty()) {
            // Uses the same floorMod as panel, so the click acts on the recipe that is drawn.
            Shown s = rs.get(Math.floorMod(recipePage, rs.size()));
            int ty = gy + 58;
            if (fits(s) && in(mx, my, px + PW - 18, py + 4, 14, 14)) {
                transfer(s, e.hasShiftDown());
                return true;
            }
            // The page is changed without bounds; panel wraps it on the next frame.
            if (rs.size() > 1 && in(mx, my, gx - 2, ty - 2, 10, 12)) { recipePage--; return true; }
            if (rs.size() > 1 && in(mx, my, gx + 46, ty - 2, 10, 12)) { recipePage++; return true; }
            for (int i = 0; i < s.cells.size(); i++) { // chase an ingredient
                int col = i % s.w, row = i / s.w;
                // Jumps to the alternative shown this second; a click on an empty cell is consumed
                // without changing anything.
                if (row < 3 && col < 3 && in(mx, my, gx + col * 18, gy + row * 18, 18, 18)) {
                    ItemStack st = cycle(s.cells.get(i));
                    if (!st.isEmpty()) { selected = hit(st); recipePage = 0; }
                    return true;
                }
            }
        }
        // match grid + paging
        int my0 = py + 92, mx0 = px + 10, per = COLS * ROWS;
        for (int i = 0; i < per; i++) {
            int idx = matchPage * per + i;
            if (idx >= matches.size()) break;
            if (in(mx, my, mx0 + (i % COLS) * 18, my0 + (i / COLS) * 18, 18, 18)) {
                selected = matches.get(idx); recipePage = 0;
                return true;
            }
        }
        Font f = PlainFont.get();
        int pages = Math.max(1, (matches.size() + per - 1) / per);
        int ty = my0 + ROWS * 18 + 6, rx = px + PW - 8;
        String pg = (matchPage + 1) + "/" + pages;
        // The match pager wraps around here, while scrolling clamps at the ends.
        if (pages > 1 && in(mx, my, rx - 8, ty - 2, 10, 12)) matchPage = (matchPage + 1) % pages;
        else if (pages > 1 && in(mx, my, rx - 26 - f.width(pg), ty - 2, 10, 12))
            matchPage = (matchPage - 1 + pages) % pages;
        return true; // the panel eats clicks while open
    }

    /**
     * Above py + 88 the wheel steps through recipes, below it through match pages; scrolling down
     * (dy < 0) moves forward.
     */
    public static boolean scroll(double mx, double my, double dy) {
        if (!showing() || index == null || !in(mx, my, px, py, PW, PH)) return false;
        if (my < py + 88) recipePage += dy < 0 ? 1 : -1;
        else {
            int per = COLS * ROWS, pages = Math.max(1, (matches.size() + per - 1) / per);
            matchPage = Math.max(0, Math.min(pages - 1, matchPage + (dy < 0 ? 1 : -1)));
        }
        return true;
    }

    /**
     * While the box is unfocused, only Ctrl+R is taken, and it focuses the box. While focused,
     * Escape goes on to the screen, Enter drops the focus, and every other key goes to the box.
     */
    public static boolean keyPressed(KeyEvent e) {
        if (box == null || screen == null || !bookOpen()) return false;
        if (!box.isFocused()) {
            if (e.key() == InputConstants.KEY_R && e.hasControlDown()) {
                screen.setFocused(box);
                return true;
            }
            return false;
        }
        if (e.key() == InputConstants.KEY_ESCAPE) return false;
        if (e.key() == InputConstants.KEY_RETURN
                || e.key() == InputConstants.KEY_NUMPADENTER) {
            screen.setFocused(null); box.setFocused(false); return true;
        }
        // The box's own result is ignored and the key is always consumed, so keys the screen would
        // otherwise handle do nothing while typing.
        box.keyPressed(e);
        return true; // the panel is ours while open; keep stray typing out of the GUI
    }

    /** Dev-only: clicks the recipe book button and logs whether the book is open. */
    static void devBook() {
        // Sends a press and release at a point inside the book button; the log line reads
        // bookOpen(), which checks the stored screen, not sc.
        Minecraft mc = Minecraft.getInstance();
        Screen sc = mc.screen;
        if (sc instanceof RecipeBookAccessor a) {
            ScreenPosition p = a.noway$bookButton();
            MouseButtonEvent ev = new MouseButtonEvent(
                    p.x() + 10, p.y() + 9,
                    new MouseButtonInfo(0, 0));
            sc.mouseClicked(ev, false);
            sc.mouseReleased(ev);
            LOG.info("[Noway] recipebook: open={}", bookOpen());
        } else {
            LOG.info("[Noway] recipebook: no book screen");
        }
    }

    /**
     * Sets the query as typing would; the matches update on the next drawn frame.
     */
    static void devQuery(String q) {
        query = q;
        if (box != null) box.setValue(q);
    }

    /** Dev-only: transfers the recipe now on screen when it fits the open GUI. */
    static void devTransfer() {
        // Picks the recipe the same way click does, wrapping recipePage with floorMod.
        List<Shown> rs = recipesFor(current());
        if (rs.isEmpty()) { LOG.info("[Noway] recipexfer: no recipe"); return; }
        Shown s = rs.get(Math.floorMod(recipePage, rs.size()));
        LOG.info("[Noway] recipexfer: fits={} id={}", fits(s), s.id);
        if (fits(s)) transfer(s, false);
    }
}
