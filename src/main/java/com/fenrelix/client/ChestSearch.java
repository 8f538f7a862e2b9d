/*
 * Adds a search bar to container screens (not the creative screen, and the player inventory only
 * when its flag is set) that dims slots whose items do not match the typed query. The query lives
 * in static state, so it carries over from one screen to the next until disconnect or the clear
 * button empties it. On each init a new box and clear button are wired to per-screen events:
 * background draws lay out the bar and count matches, the extract pass draws the slot overlay, and
 * keys reach keyPressed before the screen. All matching goes through matches, which caches per
 * stack and hands uncached stacks to test. module() must run first, or on() stays false and no bar
 * is built.
 */
package com.fenrelix.client;

import com.fenrelix.client.mixin.HoveredSlotAccessor;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.lwjgl.glfw.GLFW;

/**
 * Item search bar for container screens. Query shapes: plain substring, @namespace, #tag,
 * and a deep item-data search (enchantments, lore, container contents).
 */
public final class ChestSearch {
    private ChestSearch() {}

    /**
     * Bar height plus the widths kept for the magnifier, the clear button and the count text; a
     * 176-wide bar leaves the box 176 - 14 - 12 - 44 = 106 pixels.
     */
    static final int H = 16, ICON = 14, CLEAR = 12, COUNT = 44;

    /**
     * The box and screen of the bar currently open, or null when none is.
     */
    private static EditBox box;
    private static AbstractContainerScreen<?> screen;
    /**
     * Raw text as typed; readers normalize it through norm().
     */
    private static String query = "";
    private static boolean focusNext;
    /**
     * Written by layout each frame and read by bar, barYAbove and the clear button placement.
     */
    private static int barX, barY, barW;
    private static Modules.Module mod;
    /**
     * Keyed by object identity, so two equal stacks get separate entries, and a stack changed in
     * place keeps its old result until the cache is cleared.
     */
    private static final Map<ItemStack, Boolean> CACHE = new IdentityHashMap<>();
    /**
     * The normalized query and deep flag the cached results were computed for.
     */
    private static String cacheQuery = "";
    private static boolean cacheDeep;

    public static Modules.Module module() {
        mod = new Modules.Module("chestsearch", "Inventory Search",
                        "A search bar below chests and your inventory that dims everything that does not match", true)
                .flag("inventory", true, "Also in your own inventory")
                .flag("deep", true, "Search enchantments, lore and shulker contents")
                .choice("Position", 0, "BELOW", "ABOVE")
                .icon(Items.SPYGLASS);
        return mod;
    }

    private static boolean on() { return mod != null && mod.active(); }

    /** The bar's y when it sits above the given screen's panel, otherwise null. */
    static Integer barYAbove(AbstractContainerScreen<?> s) {
        // Gives a value only for the screen the bar was built for, and only when the bar sits
        // above the panel's top edge.
        return box != null && screen == s && barY < ((HoveredSlotAccessor) s).noway$topPos() ? barY : null;
    }

    public static void hook() {
        // The query is cleared on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            query = "";
            CACHE.clear();
        });
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            // Checked once at init, so toggling the module or the inventory flag only takes effect
            // on the next screen init.
            if (!(s instanceof AbstractContainerScreen<?> cs) || !on()) return;
            if (s instanceof CreativeModeInventoryScreen) return; // has its own search
            if (s instanceof InventoryScreen && !mod.flag("inventory")) return;
            screen = cs;
            EditBox b = new EditBox(PlainFont.get(), 0, 0, 10, 12, Component.literal("search"));
            box = b;
            b.setBordered(false);
            b.setTextColor(0xFFF4F5F8);
            b.setHint(Component.literal(Modules.toSmallCaps("search ...")));
            b.setMaxLength(40);
            // Prefills the saved query; the responder then keeps query in step with every edit.
            b.setValue(query);
            b.setResponder(v -> query = v);
            ClearButton clear = new ClearButton();
            // Positions both widgets before they are added, ahead of the first frame.
            layout(cs, b, clear);
            ((ScreenInvoker) cs).noway$addWidget(b);
            ((ScreenInvoker) cs).noway$addWidget(clear);
            // re-laid out every frame, then the glass bar; the slot overlay is drawn above the items
            ScreenEvents.afterBackground(s).register((sc, g, mx, my, dt) -> {
                layout(cs, b, clear);
                bar(g, PlainFont.get(), cs, b);
            });
            ScreenEvents.afterExtract(s).register((sc, g, mx, my, dt) -> overlay(g, cs));
            // keys reach the bar before the screen, so typing the inventory key does not close it
            ScreenKeyboardEvents.allowKeyPress(s).register((sc, e) -> !keyPressed(e));
            // after the clear button was clicked, focus returns to the box on the next tick
            ScreenEvents.afterTick(s).register(sc -> {
                // The box == b check keeps a handler from an older screen from acting once a newer
                // box has replaced it.
                if (focusNext && box == b) {
                    focusNext = false;
                    cs.setFocused(b);
                }
            });
            ScreenEvents.remove(s).register(sc -> {
                // Resets the shared fields only if no newer screen has already claimed them.
                if (box == b) {
                    box = null;
                    screen = null;
                }
                // Cleared on every removal so the cache drops the closed menu's stacks.
                CACHE.clear();
            });
        });
    }

    // below the panel, or above it when chosen or when there is no room below
    private static void layout(AbstractContainerScreen<?> cs, EditBox b, ClearButton clear) {
        var p = (HoveredSlotAccessor) cs;
        int left = p.noway$leftPos(), top = p.noway$topPos(), iw = p.noway$imageWidth(), ih = p.noway$imageHeight();
        barW = Math.min(iw, 176);
        barX = left + (iw - barW) / 2;
        int below = top + ih + 4;
        int above = Math.max(2, top - H - 4);
        boolean fits = below + H <= cs.height - 2;
        // Example: top 50, imageHeight 166 gives below = 220; on a 230-high screen 236 > 228 does
        // not fit, so the bar goes to above = max(2, 50 - 16 - 4) = 30.
        barY = mod.choice("Position") == 1 || !fits ? above : below;
        b.setX(barX + ICON);
        b.setY(barY + 4);
        // Kept at least 20 wide on narrow panels.
        b.setWidth(Math.max(20, barW - ICON - CLEAR - COUNT));
        clear.setX(barX + barW - CLEAR);
        clear.setY(barY);
    }

    // glass bar with a magnifier icon and the match count
    private static void bar(GuiGraphicsExtractor g, Font f, AbstractContainerScreen<?> cs, EditBox b) {
        // The glass is fully opaque while the box has focus, 0.8 otherwise.
        Holo.glass(g, barX, barY, barW, H, b.isFocused() ? 1f : 0.8f);
        int c = 0xFFC9CBD2;
        int x = barX + 4, y = barY + 4;
        // These four fills outline a 6x6 ring with open corners; the three single pixels after
        // them run diagonally from (5,5) to (7,7) as the handle.
        g.fill(x + 1, y, x + 5, y + 1, c);
        g.fill(x + 1, y + 5, x + 5, y + 6, c);
        g.fill(x, y + 1, x + 1, y + 5, c);
        g.fill(x + 5, y + 1, x + 6, y + 5, c);

        g.fill(x + 5, y + 5, x + 6, y + 6, c);

        g.fill(x + 6, y + 6, x + 7, y + 7, c);
        g.fill(x + 7, y + 7, x + 8, y + 8, c);
        // Recounted every frame, but repeated frames mostly hit the cache, one lookup per active
        // slot.
        String q = norm();
        if (!q.isEmpty()) {
            int n = 0;
            for (Slot s : cs.getMenu().slots)
                if (s.isActive() && matches(s.getItem(), q)) n++;
            String t = Modules.toSmallCaps(n + " found");
            // Right-aligned to end 2 pixels left of the clear button; grey when nothing matched.
            g.text(f, t, barX + barW - CLEAR - 2 - f.width(t), barY + 4,
                    n == 0 ? 0xFF8B8D96 : 0xFFF4F5F8, false);
        }
    }

    private static String norm() {
        // Locale.ROOT keeps case folding independent of the user's language setting.
        return query.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean matches(ItemStack st, String q) {
        if (st.isEmpty() || q.isEmpty()) return false;
        // Deep search counts as on when the module was never created.
        boolean deep = mod == null || mod.flag("deep");
        // A new query or deep setting invalidates every entry; the 4096 cap bounds the map's
        // growth across many stacks.
        if (!q.equals(cacheQuery) || deep != cacheDeep || CACHE.size() > 4096) {
            CACHE.clear();
            cacheQuery = q;
            cacheDeep = deep;
        }
        return CACHE.computeIfAbsent(st, s -> test(s, q, deep, 0));
    }

    private static boolean test(ItemStack st, String q, boolean deep, int depth) {
        if (st.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(st.getItem());
        // A namespace prefix match, so a bare "@" matches every non-empty item.
        if (q.startsWith("@")) return id.getNamespace().startsWith(q.substring(1));
        if (q.startsWith("#")) {
            // A bare "#" matches nothing; otherwise any tag whose full location contains the text
            // counts, so "#log" hits every tag with "log" in its location.
            String t = q.substring(1);
            return !t.isEmpty() && st.typeHolder().tags()
                    .anyMatch(k -> k.location().toString().contains(t));
        }
        String name = st.getHoverName().getString().toLowerCase(Locale.ROOT);
        // The underscore swap lets "diamond sword" match the path diamond_sword.
        if (name.contains(q) || id.getPath().contains(q) || id.getPath().replace('_', ' ').contains(q))
            return true;
        if (!deep) return false;
        if (enchantHit(st.get(DataComponents.ENCHANTMENTS), q)
                || enchantHit(st.get(DataComponents.STORED_ENCHANTMENTS), q))
            return true;
        ItemLore lore = st.get(DataComponents.LORE);
        if (lore != null)
            for (Component l : lore.lines())
                if (l.getString().toLowerCase(Locale.ROOT).contains(q)) return true;
        ItemContainerContents in = st.get(DataComponents.CONTAINER);
        // Container contents are searched one level deep only: items inside a container that is
        // itself inside this stack are not opened.
        return in != null && depth == 0
                && in.nonEmptyItemCopyStream().anyMatch(s -> test(s, q, true, 1));
    }

    private static boolean enchantHit(ItemEnchantments e, String q) {
        // A missing or empty component never matches.
        if (e == null || e.isEmpty()) return false;
        for (var h : e.keySet())
            if (h.value().description().getString().toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    // dims the non-matches; matches get an accent outline
    private static void overlay(GuiGraphicsExtractor g, AbstractContainerScreen<?> cs) {
        String q = norm();
        if (q.isEmpty()) return;
        var p = (HoveredSlotAccessor) cs;
        int left = p.noway$leftPos(), top = p.noway$topPos();
        for (Slot slot : cs.getMenu().slots) {
            if (!slot.isActive()) continue;
            // Slot coordinates are relative to the panel, so the panel's left and top are added.
            int x = left + slot.x, y = top + slot.y;
            if (matches(slot.getItem(), q))
                g.outline(x - 1, y - 1, 18, 18, Theme.accentArgb());
            else
                g.fill(x, y, x + 16, y + 16, 0xA0000000);
        }
    }

    // ctrl-F focuses it, Enter releases it, Escape is left to the screen
    public static boolean keyPressed(KeyEvent e) {
        // Without an open bar every key falls through to the screen.
        if (box == null || screen == null) return false;
        if (!box.isFocused()) {
            // While unfocused only ctrl-F is taken; any other key is left to the screen.
            if (e.key() == GLFW.GLFW_KEY_F && e.hasControlDown()) {
                screen.setFocused(box);
                return true;
            }
            return false;
        }
        if (e.key() == GLFW.GLFW_KEY_ESCAPE) return false; // the screen closes
        // Enter drops focus on both the screen and the box, returning keys to the screen.
        if (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) {
            screen.setFocused(null);
            box.setFocused(false);
            return true;
        }
        // Returns true whether or not the box used the key, so screen shortcuts do not fire while
        // typing.
        box.keyPressed(e);
        return true;
    }

    /** Sets the query and, if the bar is open, its text. */
    static void devQuery(String q) {
        // The query is set even with no bar open; matches rebuilds the cache when it sees the
        // changed text.
        query = q;
        if (box != null) box.setValue(q);
    }

    // clear button: a cross drawn from single-pixel fills
    private static final class ClearButton extends AbstractWidget {
        ClearButton() {
            super(0, 0, CLEAR, H, Component.literal("clear"));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
            // Draws nothing while the query is empty.
            if (query.isEmpty()) return;
            int c = isHovered() ? 0xFFFFFFFF : 0xFF9EA1AA;
            // Each of the five steps puts one pixel on each diagonal of a 5x5 square, forming an
            // X.
            int cx = getX() + 3, cy = getY() + 5, i = 0;
            while (i < 5) {
                g.fill(cx + i, cy + i, cx + i + 1, cy + i + 1, c);
                g.fill(cx + 4 - i, cy + i, cx + 5 - i, cy + i + 1, c);
                i++;
            }
        }

        @Override
        public void onClick(MouseButtonEvent e, boolean doubleClick) {
            // Setting the box value runs its responder, which writes the same empty text to query.
            query = "";
            if (box != null) box.setValue("");
            focusNext = true; // the click moved focus to us, not to the bar the user wants to type in
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }
}
