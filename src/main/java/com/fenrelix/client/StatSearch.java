package com.fenrelix.client;

import com.fenrelix.client.mixin.ScreenInvoker;
import com.fenrelix.client.mixin.StatGeneralEntryAccessor;
import com.fenrelix.client.mixin.StatItemListAccessor;
import com.fenrelix.client.mixin.StatItemRowAccessor;
import com.fenrelix.client.mixin.StatMobRowAccessor;
import com.fenrelix.client.mixin.StatsScreenAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/** A search field in the statistics screen, filters every tab's list while typing. */
public final class StatSearch {
    private StatSearch() {}

    /**
     * Height taken from the list for the search row, and the offset the list is moved down by.
     */
    static final int BAR = 22;
    static final int W = 160;

    /**
     * Builds a fresh definition on each call. The registered instance is looked up by id in mod().
     */
    static Modules.Module module() {
        return new Modules.Module("statsearch", "Stats Search", "A search field in the statistics screen that filters every tab while you type", true)
            .flag("ids", true, "Match IDs").flag("count", true, "Show count").isNew().icon(Items.SPYGLASS);
    }
    private static Modules.Module mod() { return Modules.byId("statsearch"); }
    /**
     * Treated as off when the module is not registered.
     */
    static boolean on() { Modules.Module m = mod(); return m != null && m.active(); }

    private static EditBox box;
    // query persists across tab switches, it is cleared when the screen closes
    private static String query = "";
    // identity of the current tab's list, null until the first tick sees it; tab switch = new list
    private static AbstractSelectionList<?> lastList;
    private static String lastQuery;
    private static int shown, total;
    // real entries per list, the lists get mutated by filtering, the snapshot restores them
    private static final Map<AbstractSelectionList<?>, List<Object>> SNAP = new WeakHashMap<>();

    static void init() {
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            if (!(s instanceof StatsScreen ss) || !on()) return;
            // positioned in the search row by place()
            box = new EditBox(PlainFont.get(), (w - W) / 2, 0, W, 16, Component.literal("search"));
            box.setHint(Component.literal("Search ..."));
            box.setMaxLength(48);
            // Init runs again on resize, so the kept query is restored into the new box.
            box.setValue(query);
            box.setResponder(v -> query = v);
            box.visible = false; // invisible at tabs without a list
            ((ScreenInvoker) ss).noway$addWidget(box);
            // Forces a refilter on the next tick even if the query is unchanged.
            lastList = null;
            place(ss);

            ScreenEvents.afterTick(s).register(sc -> tick(ss));
            ScreenEvents.afterExtract(s).register((sc, g, mx, my, dt) -> draw(g));
            // esc clears a non-empty query before closing the screen
            ScreenKeyboardEvents.allowKeyPress(s).register((sc, ev) -> {
                // While the box is hidden, every key reaches the screen unchanged.
                if (box == null || !box.visible) return true;
                // Returning false keeps the key from the screen, so the first esc only empties the
                // field.
                if (ev.key() == GLFW.GLFW_KEY_ESCAPE && !box.getValue().isEmpty()) { box.setValue(""); return false; }
                // ctrl+f focuses the search box
                if (ev.key() == GLFW.GLFW_KEY_F && ev.hasControlDown()) {
                    sc.setFocused(box); return false;
                }
                return true;
            });
            ScreenEvents.remove(s).register(sc -> { box = null; lastList = null; query = ""; SNAP.clear(); });
        });
    }

    /** shrinks the list by the search bar's height and moves it below the bar */
    public static void layout(AbstractSelectionList<?> list) {
        if (!on()) return;
        // Never shrinks below 20 high. A 200-high list at y 40 becomes 178 high at y 62.
        list.updateSizeAndPosition(list.getWidth(), Math.max(20, list.getHeight() - BAR), list.getY() + BAR);
    }

    /** the current tab's list, null for tabs without one */
    private static AbstractSelectionList<?> current(StatsScreen s) {
        return ((StatsScreenAccessor) s).noway$tabs().getCurrentTab() instanceof ListTab t ? t.noway$list() : null;
    }

    private static void place(StatsScreen s) {
        if (box == null) return;
        AbstractSelectionList<?> list = current(s);
        box.visible = list != null;
        if (list == null) return;
        // centered above the list
        box.setX(list.getX() + (list.getWidth() - W) / 2);
        // The 16-high box starts 3px into the 22px gap and ends at 19, above the list.
        box.setY(list.getY() - BAR + 3);
    }

    private static void tick(StatsScreen s) {
        if (box == null) return;
        place(s);
        AbstractSelectionList<?> list = current(s);
        if (list == null) return;
        // Lowercased with the same locale as the row keys; "  Iron " becomes "iron".
        String q = query.trim().toLowerCase(Locale.ROOT);
        // tab switch or query change = refilter
        if (list == lastList && q.equals(lastQuery)) return;
        lastList = list;
        lastQuery = q;
        filter(list, q);
    }

    /** filters from the snapshot and counts matching rows */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void filter(AbstractSelectionList list, String q) {
        // The snapshot is taken on the first filter of a list, before any rows are removed. Later
        // queries always filter the full set.
        List<Object> all = SNAP.computeIfAbsent(list, l -> new ArrayList<>(l.children()));
        boolean ids = mod().flag("ids");
        List out = new ArrayList();
        int s = 0, t = 0;
        for (Object e : all) {
            String[] k = keys(e); // {name, id}
            // Unknown rows are kept but not counted in the total.
            if (k == null) { out.add(e); continue; } // unknown row type: never hidden
            t++;
            // Spaces become underscores for the id check only, so "iron ingot" matches
            // "minecraft:iron_ingot".
            if (q.isEmpty() || k[0].contains(q) || (ids && k[1].contains(q.replace(' ', '_')))) {
                out.add(e); s++;
            }
        }
        list.replaceEntries(out);
        // reapply the item list's sort after replacing the entries
        if (list instanceof StatItemListAccessor a && a.noway$sortColumn() != null)
            a.noway$sortItems(a.noway$sorter());
        // The shorter list could otherwise stay scrolled past its end.
        list.setScrollAmount(0);
        shown = s; total = t;
    }

    /** {name/label, id} of a row, null = unknown type (never filtered) */
    private static String[] keys(Object e) {
        if (e instanceof StatGeneralEntryAccessor a)
            return new String[]{low(a.noway$display().getString()), low(String.valueOf(a.noway$stat().getValue()))};
        if (e instanceof StatItemRowAccessor a) {
            Item it = a.noway$item();
            return new String[]{low(it.getName(it.getDefaultInstance()).getString()),
                low(BuiltInRegistries.ITEM.getKey(it).toString())};
        }
        if (e instanceof StatMobRowAccessor a) {
            Component n = a.noway$mobName();
            String id = n.getContents() instanceof TranslatableContents tc
                ? tc.getKey() : "";
            // "entity.minecraft.zombie" becomes "minecraft:zombie". A non-translatable name gives
            // an empty id, so only the shown name can match.
            if (id.startsWith("entity.")) id = id.substring(7).replaceFirst("[.]", ":");
            return new String[]{low(n.getString()), low(id)};
        }
        return null;
    }

    private static String low(String s) { return s.toLowerCase(Locale.ROOT); }

    private static void draw(GuiGraphicsExtractor g) {
        // Nothing is drawn before the first filter has run.
        if (box == null || !box.visible || lastList == null) return;
        Font f = PlainFont.get();
        if (mod().flag("count") && !query.isBlank()) {
            String c = shown + " / " + total;
            g.text(f, c, box.getX() + box.getWidth() - f.width(c) - 5, box.getY() + 4, 0xFF9AA0AA, false);
        }
        // Only when known rows exist and none match. A tab whose rows are all of unknown type
        // never shows it.
        if (shown == 0 && total > 0) {
            String t = Modules.toSmallCaps("no matches");
            // centered over the list
            g.text(f, t, lastList.getX() + (lastList.getWidth() - f.width(t)) / 2,
                lastList.getY() + 14, 0xFFE8ECF2, false);
        }
    }

    /** dev console: sets the query directly */
    static void dev(String q) { if (box != null) box.setValue(q); else query = q; }

    /** exposes the list of a stats tab */
    public interface ListTab {
        AbstractSelectionList<?> noway$list();
    }
}
