/*
 * Runs the inventory and container jobs end to end through the game's own screens, input and
 * ticks. Each test starts the game with Host, joins a world and switches the modules it needs with
 * modules(). It then drives screens with UserInput clicks, keys and scrolls and advances ticks.
 * Results are read from the player's inventory, the current screen, module bounds or the
 * rectangles a frame drew. Module flags, choices, positions, key bindings and files in the config
 * folder outlive a test, so each test saves what it changes first and puts it back in its finally
 * block.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.HoveredSlotAccessor;
import com.fenrelix.client.mixin.RecipeBookAccessor;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * JOBS.md "Inventory and containers", driven through the game's screens, input and ticks. The lock
 * key (row 61) is ScreenJoinsTest's; here the lock's effect. Remembering an opened chest (rows 71,
 * 72) is GameInputJoinsTest's; here what Where Is and Chest Peek do with it. Row 65 (the recipe
 * panel stops at its blank before anything of it shows) and the bite of row 66's auto fish (a bite
 * comes from the server's entity data, which the stand-in connection does not carry) have no test.
 */
class InventoryJobsTest {
    /**
     * The game's config folder, where the lock and Chest Peek files live; tests that overwrite a
     * file there keep its earlier text and restore it.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();

    /** Switches modules on or off (id, state, id, state ...); the action returned puts them back. */
    private static Runnable modules(Object... idAndOn) {
        // Arguments are read two at a time and must alternate a String id and a Boolean: anything
        // else fails a cast, and an odd count runs past the array.
        Map<Modules.Module, Boolean> was = new LinkedHashMap<>();
        for (int i = 0; i < idAndOn.length; i += 2) {
            Modules.Module m = Modules.byId((String) idAndOn[i]);
            // The state before the change is stored first, so the returned action can put it back.
            was.put(m, m.enabled);
            m.enabled = (Boolean) idAndOn[i + 1];
        }
        // Every test runs this in finally, so modules return to their earlier states even when an
        // assertion fails.
        return () -> was.forEach((m, on) -> m.enabled = on);
    }

    /** The areas of what one frame drew (fills and textures). */
    private static List<ScreenRectangle> drawn(GuiRenderState frame) {
        List<ScreenRectangle> out = new ArrayList<>();
        // Every element at every layer adds its bounds; tests then find what was drawn by counting
        // rectangles of a size or position, not by content.
        frame.forEachElement(e -> out.add(e.bounds()), GuiRenderState.TraverseRange.ALL);
        return out;
    }

    /** The search bar's hint is set in small caps, whose table is blank: its rules are what runs. */
    @Test // job 60
    void searchMatchesNamesIdsNamespacesTagsAndLoreButNeverEmptyStacks() {
        Host.start();
        Modules.Module search = Modules.byId("chestsearch");
        // The current deep flag is kept so finally can restore it after the test clears it.
        boolean deep = search.flag("deep");
        try {
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            assertTrue(ChestSearch.matches(sword, "diamond sword"));   // the id's underscores as spaces
            assertTrue(ChestSearch.matches(sword, "@minecraft"));
            assertFalse(ChestSearch.matches(sword, "@other"));
            // "#pickaxes" cannot match the name "diamond pickaxe" or its id, so only the item's
            // tag can make this true.
            assertTrue(ChestSearch.matches(new ItemStack(Items.DIAMOND_PICKAXE), "#pickaxes"));
            // A bare "#" with no tag name matches nothing.
            assertFalse(ChestSearch.matches(sword, "#"));
            // An empty stack is refused even for a bare "@".
            assertFalse(ChestSearch.matches(ItemStack.EMPTY, "@"));

            ItemStack loot = new ItemStack(Items.EMERALD);
            loot.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("From the vault"))));
            assertTrue(ChestSearch.matches(loot, "vault"));
            // With deep off, the lore line is no longer searched, and the same query fails.
            search.o.flags.put("deep", false);
            assertFalse(ChestSearch.matches(loot, "vault"));
        } finally {
            search.o.flags.put("deep", deep);
        }
    }

    @Test // job 61: a lock from noway-locks.json, loaded for this world on join, keeps clicks off the stack
    void lockedSlotKeepsItsStackWhenClicked() throws Exception {
        Minecraft mc = Host.start();
        Path file = DIR.resolve("noway-locks.json");
        // The file's current text, or null when it does not exist; finally either deletes the file
        // or writes that text back.
        String was = Files.exists(file) ? Files.readString(file) : null;
        Runnable undo = modules("lockslots", true, "chestsearch", false, "recipelookup", false);
        Modules.Module lock = Modules.byId("lockslots");
        boolean notice = lock.flag("notice");
        // Its "locked" notice is set in small caps (blank table): left off, so no later frame meets it.
        lock.o.flags.put("notice", false);
        try {
            // Slot 0 is locked for the world keyed sp:World and slot 1 for sp:Other; the test
            // relies on the joined world being sp:World.
            Files.writeString(file, "{\"sp:World\":[0],\"sp:Other\":[1]}");
            LocalPlayer player = Host.joinWorld();
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
            player.getInventory().setItem(1, new ItemStack(Items.EMERALD, 3));
            InventoryScreen inv = new InventoryScreen(player);
            mc.setScreen(inv);
            HoveredSlotAccessor pos = (HoveredSlotAccessor) inv;
            Slot locked = inv.getMenu().slots.get(36), free = inv.getMenu().slots.get(37);   // hotbar 0 and 1

            // Slot x and y are relative to the container's corner; leftPos and topPos give that
            // corner, and +8 reaches the middle of the 16 px slot.
            UserInput.click(mc, pos.noway$leftPos() + locked.x + 8, pos.noway$topPos() + locked.y + 8);
            // Nothing reaches the cursor and all 5 diamonds stay, so the click never took the
            // stack.
            assertTrue(inv.getMenu().getCarried().isEmpty());
            assertEquals(5, player.getInventory().getItem(0).getCount());
            // Slot 1 is locked in another world only.
            UserInput.click(mc, pos.noway$leftPos() + free.x + 8, pos.noway$topPos() + free.y + 8);
            // All 3 emeralds move to the cursor, showing that clicks still work on an unlocked
            // slot.
            assertEquals(3, inv.getMenu().getCarried().getCount());
        } finally {
            if (was == null) Files.deleteIfExists(file);
            else Files.writeString(file, was);
            undo.run();
            lock.o.flags.put("notice", notice);
            Host.joinWorld();   // the locks in memory go with the world
        }
    }

    @Test // job 62
    void cursorReturnsWhereItWasWhenTheNextMenuOpensInTime() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        // Switched off, it still works: the module is always on.
        Runnable undo = modules("cursor", false, "chestsearch", false, "recipelookup", false);
        try {
            mc.setScreen(new InventoryScreen(player));
            // The raw window position is read back after the move, because that is the value
            // expected to come back.
            UserInput.move(mc, 40, 30);
            double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
            // Closing and reopening at once keeps within the window, so the same raw position
            // returns.
            mc.setScreen(null);
            mc.setScreen(new InventoryScreen(player));
            assertEquals(x, mc.mouseHandler.xpos(), 1e-6);
            assertEquals(y, mc.mouseHandler.ypos(), 1e-6);

            // Past the 10-tick window the game's own place, the middle, stays.
            mc.setScreen(null);
            // 12 ticks is 2 more than the window, so the remembered place no longer applies.
            Host.tick(12);
            mc.setScreen(new InventoryScreen(player));
            // Only x is checked, against half the window's raw width.
            assertEquals(mc.getWindow().getScreenWidth() / 2.0, mc.mouseHandler.xpos(), 1e-6);
        } finally {
            undo.run();
            mc.setScreen(null);
        }
    }

    @Test // job 63
    void heldItemCardShowsAboveTheHotbarAfterASlotSwitchAndFades() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module held = Modules.byId("helditem");
        // The module's own position is kept so finally can put it back after the test moves it.
        double x = held.o.x, y = held.o.y;
        Runnable undo = modules("helditem", true);
        held.o.x = 50;   // its own place, where the game's element draws it
        held.o.y = 100;
        try {
            player.getInventory().setItem(1, new ItemStack(Items.DIAMOND_SWORD));
            // One tick with the sword in slot 1 but slot 0 still selected gives the baseline
            // frame.
            Host.tick(1);
            int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
            // Counts drawn rectangles lying fully inside a band 240 px wide, centred on the
            // screen, between 80 and 25 px above its bottom. Only the change from the baseline
            // matters, so hotbar parts inside the band cancel out.
            IntSupplier card = () -> (int) drawn(Host.hud()).stream()
                    .filter(r -> r.left() > w / 2 - 120 && r.right() < w / 2 + 120 && r.top() > h - 80 && r.bottom() < h - 25)
                    .count();
            int before = card.getAsInt();
            player.getInventory().setSelectedSlot(1);   // what the hotbar key does
            Host.tick(1);
            assertTrue(card.getAsInt() > before);
            Host.tick(50);   // 2 s, then half a second of fading
            // At 20 ticks a second, 40 + 10 = 50 ticks, and one more tick passes the end. The
            // count then equals the baseline, so the card is fully gone.
            assertEquals(before, card.getAsInt());
        } finally {
            undo.run();
            held.o.x = x;
            held.o.y = y;
        }
    }

    @Test // job 63
    void itemChangesListGainsAndLossesOnTheirOwnLinesUntilTheyFade() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module changes = Modules.byId("itemchanges");
        Runnable undo = modules("itemchanges", true);
        try {
            Host.tick(21);   // what the join syncs never counts
            // Index 3 of the module's bounds is read as its height at the current scaled window
            // size; 0 means nothing is shown.
            IntSupplier height = () -> Modules.bounds(changes, mc,
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight())[3];
            player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
            Host.tick(1);
            assertEquals(16, height.getAsInt());   // one line of names
            // The stack drops from 5 to 3, so a loss of 2 follows the gain of 5.
            player.getInventory().getItem(3).shrink(2);
            Host.tick(1);
            // 26 = 16 + 10: the second line adds 10 px.
            assertEquals(26, height.getAsInt());   // "+5" and "-2" apart
            // 91 more ticks take both lines past their fade, so the list takes no space.
            Host.tick(91);
            assertEquals(0, height.getAsInt());
        } finally {
            undo.run();
        }
    }

    @Test // job 64
    void inventoryHudShowsTheInventoryWhileItsKeyIsHeld() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module hud = Modules.byId("invhud");
        // The current Show choice is kept for finally.
        int show = hud.choice("Show");
        Runnable undo = modules("invhud", true);
        // Bound in the controls screen (unbound at first).
        InventoryHud.holdKey.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_KP_9));
        // Rebuilds the game's key lookup so input sees the new binding; finally unbinds and
        // rebuilds again.
        KeyMapping.resetMapping();
        try {
            hud.o.choices.put("Show", 1);   // HOLD KEY
            // Only rectangles exactly CELL by CELL are counted, so other hud parts do not add to
            // the total.
            LongSupplier cells = () -> drawn(Host.hud()).stream()
                    .filter(r -> r.width() == InventoryHud.CELL && r.height() == InventoryHud.CELL).count();
            assertEquals(0, cells.getAsLong());
            UserInput.press(mc, GLFW.GLFW_KEY_KP_9, 0);
            assertEquals(27, cells.getAsLong());   // three rows of nine
            UserInput.release(mc, GLFW.GLFW_KEY_KP_9, 0);
            // Release hides the cells again at once, with no tick between.
            assertEquals(0, cells.getAsLong());
        } finally {
            hud.o.choices.put("Show", show);
            InventoryHud.holdKey.setKey(InputConstants.UNKNOWN);
            KeyMapping.resetMapping();
            undo.run();
        }
    }

    @Test // job 66: keep going; the line that comes back empty while the pause menu is open is cast again
    void keepGoingCastsTheRodAgainBehindThePauseMenu() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("keepgoing", true, "autofish", false, "pausemenu", false);
        try {
            player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
            mc.gameMode.useItem(player, InteractionHand.MAIN_HAND);   // cast, as the use key does
            // A tick after the cast, so the line exists before it is removed.
            Host.tick(1);
            // Opens the pause menu, which stays open for the rest of the test.
            mc.pauseGame(false);
            player.fishing.remove(Entity.RemovalReason.DISCARDED);
            // After 16 ticks the pause menu is still the screen, yet a line is out again, so the
            // rod was cast behind the menu.
            Host.tick(16);
            assertInstanceOf(PauseScreen.class, mc.screen);
            assertNotNull(player.fishing);
        } finally {
            undo.run();
            mc.setScreen(null);
        }
    }

    @Test // job 70
    void sortItemPutsOneOfThePickedItemInEveryChestSlotAndTheRestInFront() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("sortitem", true);
        // The chest is built directly with its position and default state, not placed in the
        // level.
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(2, 65, 0), Blocks.CHEST.defaultBlockState());
        // What the server's open-screen packet makes: the chest's menu, and the chest screen over it.
        ChestMenu menu = new ChestMenu(1, player.getInventory(), chest, 3);
        player.containerMenu = menu;
        try {
            // Inventory slot 9 is the first main slot after the hotbar; its 30 cobblestone are the
            // items to sort.
            player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 30));
            // An empty anonymous subclass gives a plain container screen over the chest menu.
            Screen screen = new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Chest")) {};
            mc.setScreen(screen);
            // Found by its label; orElseThrow fails the test if no SORT ITEM button was added.
            Button sort = (Button) screen.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getString().equals("SORT ITEM")).findFirst().orElseThrow();
            UserInput.click(mc, sort.getX() + 45, sort.getY() + 10);
            HoveredSlotAccessor pos = (HoveredSlotAccessor) screen;
            Slot stack = menu.slots.get(27);   // the player's first main slot
            // Clicking this stack after the button picks cobblestone as the item to sort.
            UserInput.click(mc, pos.noway$leftPos() + stack.x + 8, pos.noway$topPos() + stack.y + 8);
            // 15 ticks give the moves time to finish.
            Host.tick(15);

            // 30 items over 27 chest slots: one in each, and the 3 left over go to the front slot,
            // 1 + 3 = 4.
            assertEquals(4, chest.getItem(0).getCount());
            for (int i = 1; i < 27; i++) assertEquals(1, chest.getItem(i).getCount(), "slot " + i);
            assertTrue(player.getInventory().getItem(9).isEmpty());
            // The label reports how many were moved, beginning with the 30 taken.
            assertTrue(sort.getMessage().getString().startsWith("done: 30x"), sort.getMessage().getString());
        } finally {
            undo.run();
            player.closeContainer();
            mc.setScreen(null);
        }
    }

    @Test // job 75
    void statisticsSearchFiltersTheItemsTabAndEscEmptiesItBeforeClosing() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("statsearch", true);
        // No parent screen is given.
        StatsScreen stats = new StatsScreen(null, player.getStats());
        mc.setScreen(stats);
        try {
            UserInput.click(mc, stats.width / 2, 14);   // the Items tab
            Host.tick(1);
            // The first selection list among the screen's children is the Items tab's list.
            AbstractSelectionList<?> list = (AbstractSelectionList<?>) stats.children().stream()
                    .filter(w -> w instanceof AbstractSelectionList<?>).findFirst().orElseThrow();
            // The row count before any search, compared with the filtered and restored lists.
            int all = list.children().size();
            // Ctrl+F opens the search field before text is typed.
            UserInput.key(mc, GLFW.GLFW_KEY_F, GLFW.GLFW_MOD_CONTROL);
            UserInput.type(mc, "diamond");
            Host.tick(1);
            assertTrue(list.children().size() > 0 && list.children().size() < all);
            for (var row : list.children())
                assertTrue(((ObjectSelectionList.Entry<?>) row).getNarration().getString().contains("diamond"));

            // The first Esc empties the search instead of closing: the screen stays and every row
            // returns.
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            Host.tick(1);
            assertInstanceOf(StatsScreen.class, mc.screen);
            assertEquals(all, list.children().size());
        } finally {
            undo.run();
            mc.setScreen(null);
        }
    }

    @Test // job 69
    void containerItemShowsItsContentsBesideTheCursorCtrlLocksThemAndTheWheelScrolls() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("shulker", true, "chestsearch", false, "recipelookup", false);
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 1; i <= 36; i++) slots.add(new ItemStack(Items.DIAMOND, i));   // four rows, told apart by count
        ItemStack box = new ItemStack(Items.CHEST);
        // The box item carries all 36 stacks as its contents, with counts 1 to 36 in order.
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slots));
        // What a frame's peek panel drew: the diamonds inside the box.
        Function<Drawn, List<Drawn.Item>> peeked = frame -> frame.items.stream().filter(i -> i.stack().is(Items.DIAMOND)).toList();
        try {
            player.getInventory().setItem(0, box);
            InventoryScreen inv = new InventoryScreen(player);
            mc.setScreen(inv);
            Slot slot = inv.getMenu().slots.get(36);
            // The centre of hotbar slot 0, where the box lies.
            int x = ((HoveredSlotAccessor) inv).noway$leftPos() + slot.x + 8, y = ((HoveredSlotAccessor) inv).noway$topPos() + slot.y + 8;
            UserInput.move(mc, x, y);
            // Draws one frame with the cursor at x, y and keeps the diamonds it showed.
            List<Drawn.Item> shown = peeked.apply(Drawn.screen(mc, x, y));
            assertEquals(27, shown.size());   // three rows
            assertEquals(List.of(1, x + 15), List.of(shown.get(0).stack().getCount(), shown.get(0).x()));   // 10 px right of the cursor

            // Ctrl is pressed while the cursor is over the box.
            UserInput.press(mc, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL);
            Drawn.screen(mc, x, y);   // held over the box: the panel locks where it is
            UserInput.scroll(mc, x + 40, y, -1);   // the mouse moved into the locked panel, the wheel turned down
            shown = peeked.apply(Drawn.screen(mc, x + 40, y));
            // One step down shifts one row, so the first shown is 10, the start of row two. It is
            // still at x + 15 with the mouse 40 px to the right, so the panel did not follow the
            // cursor.
            assertEquals(List.of(10, x + 15), List.of(shown.get(0).stack().getCount(), shown.get(0).x()));
            // The 27th shown is 36: rows two to four hold counts 10 to 36.
            assertEquals(36, shown.get(26).stack().getCount());

            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_CONTROL, 0);
            // With Ctrl released and the cursor off the box, no panel is drawn.
            assertTrue(peeked.apply(Drawn.screen(mc, x + 40, y)).isEmpty());
        } finally {
            // Released again here so Ctrl is not left held when an assertion above fails.
            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_CONTROL, 0);
            if (mc.screen != null) Drawn.screen(mc, 0, 0);   // lets go of a lock
            player.getInventory().setItem(0, ItemStack.EMPTY);
            undo.run();
            mc.setScreen(null);
        }
    }

    @Test // job 76
    void glassInventoryTintsTheHoveredSlotInsteadOfTheGamesHighlight() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("chestsearch", false, "recipelookup", false);
        try {
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND));
            InventoryScreen inv = new InventoryScreen(player);
            mc.setScreen(inv);
            Slot slot = inv.getMenu().slots.get(36);
            // This time the slot's top-left corner, not its centre.
            int x = ((HoveredSlotAccessor) inv).noway$leftPos() + slot.x, y = ((HoveredSlotAccessor) inv).noway$topPos() + slot.y;
            GuiRenderState frame = Drawn.screen(mc, x + 8, y + 8).state;
            List<String> sprites = new ArrayList<>();
            // Collects the sprite path of every textured blit in the frame.
            frame.forEachElement(e -> { if (e instanceof BlitRenderState b && b.texture() != null) sprites.add(b.texture().getPath()); },
                    GuiRenderState.TraverseRange.ALL);
            // Neither of the game's highlight sprites is drawn over the hovered slot.
            assertFalse(sprites.contains("container/slot_highlight_back"), sprites.toString());
            assertFalse(sprites.contains("container/slot_highlight_front"), sprites.toString());
            // Some drawn area lies wholly within the 16 by 16 slot, where the tint is expected.
            assertTrue(drawn(frame).stream().anyMatch(r -> r.left() >= x && r.right() <= x + 16 && r.top() >= y && r.bottom() <= y + 16));
        } finally {
            undo.run();
            mc.setScreen(null);
        }
    }

    @Test // job 77
    void recipeBookTabsStayHiddenWhenTheBookHasRecipes() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("chestsearch", false, "recipelookup", false);
        try {
            // An empty collection is enough for the book to count as having recipes.
            player.getRecipeBook().getCollections().add(new RecipeCollection(List.of()));
            InventoryScreen inv = new InventoryScreen(player);
            mc.setScreen(inv);
            ScreenPosition button = ((RecipeBookAccessor) inv).noway$bookButton();
            // A click inside the recipe book button opens the book, which the next line checks.
            UserInput.click(mc, button.x() + 10, button.y() + 9);
            assertTrue(((RecipeBookAccessor) inv).noway$book().isVisible());
            // The tab sits at the book's corner, 35 x 27.
            assertFalse(drawn(Drawn.screen(mc, 0, 0).state).stream().anyMatch(r -> r.right() <= 35 && r.bottom() <= 27));
        } finally {
            undo.run();
            mc.setScreen(null);
        }
    }

    /** Jumps (space) pressed and let go, a tick each. */
    private static void jump(Minecraft mc, int times) {
        // Each jump takes one tick pressed and one released, so n jumps take 2n ticks.
        for (int i = 0; i < times; i++) {
            UserInput.press(mc, GLFW.GLFW_KEY_SPACE, 0);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_SPACE, 0);
            Host.tick(1);
        }
    }

    @Test // job 73: autorefill
    void hotbarStackThatRunsOutIsRefilledWithTheSameItem() {
        Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("autorefill", true);
        try {
            player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 1));
            // Oak logs are another item and must stay where they are.
            player.getInventory().setItem(15, new ItemStack(Items.OAK_LOG, 64));
            player.getInventory().setItem(20, new ItemStack(Items.COBBLESTONE, 64));
            // The full hotbar stack is seen for one tick before it runs out.
            Host.tick(1);
            player.getInventory().getItem(0).shrink(1);   // the last block placed
            Host.tick(1);
            // All 64 from slot 20 fill slot 0, leaving slot 20 empty and the logs untouched.
            assertEquals(64, player.getInventory().getItem(0).getCount());
            assertEquals(Items.COBBLESTONE, player.getInventory().getItem(0).getItem());
            assertTrue(player.getInventory().getItem(20).isEmpty());
            assertEquals(64, player.getInventory().getItem(15).getCount());
        } finally {
            undo.run();
        }
    }

    @Test // job 73: autotool, passing over a tool that Tool Rescue counts as worn
    void miningSwitchesToTheBestHealthyToolAndBackOnRelease() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("autotool", true, "toolrescue", true);
        try {
            ItemStack worn = new ItemStack(Items.DIAMOND_PICKAXE);
            // Worn: 61 of 1561 uses left.
            worn.setDamageValue(1500);
            player.getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 5));
            player.getInventory().setItem(2, new ItemStack(Items.IRON_SWORD));
            // The worn diamond pickaxe in slot 3 and a fresh iron one in slot 5 compete as mining
            // tools.
            player.getInventory().setItem(3, worn);
            player.getInventory().setItem(5, new ItemStack(Items.IRON_PICKAXE));
            player.setXRot(60f);   // looking down at the stone floor
            Host.tick(1);
            // Holding the left button over the stone floor starts a dig.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            Host.tick(1);
            // Slot 5, the iron pickaxe, is chosen over the worn diamond one in slot 3 and the
            // sword in slot 2.
            assertEquals(5, player.getInventory().getSelectedSlot());
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            Host.tick(1);
            // On release the selection goes back to slot 0, where it started.
            assertEquals(0, player.getInventory().getSelectedSlot());
        } finally {
            undo.run();
        }
    }

    @Test // job 73: toolrescue, tools
    void wornPickaxeStopsTheDigAndIsSwappedForAFreshOne() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("toolrescue", true, "autotool", false);
        try {
            ItemStack worn = new ItemStack(Items.DIAMOND_PICKAXE);
            worn.setDamageValue(1500);   // 61 of 1561 left: under 10 %
            player.getInventory().setItem(0, worn);
            player.getInventory().setItem(12, new ItemStack(Items.IRON_PICKAXE));
            player.setXRot(60f);
            Thread.sleep(300);   // its moves are 300 ms apart
            Host.tick(1);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            // A press and release start a dig with the worn pickaxe in hand.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            Host.tick(1);
            // No block is being broken any more: the dig was stopped.
            assertFalse(mc.gameMode.isDestroying());
            // The fresh pickaxe now sits in slot 0, and the worn one, still at 1500 damage, took
            // its place in slot 12.
            assertEquals(Items.IRON_PICKAXE, player.getInventory().getItem(0).getItem());
            assertEquals(1500, player.getInventory().getItem(12).getDamageValue());
            // The swap is announced above the hotbar.
            assertTrue(Drawn.hud(mc).has("Pickaxe almost broken: swapped"));
        } finally {
            undo.run();
            Host.tick(60);   // its hint above the hotbar fades
        }
    }

    @Test // job 73: toolrescue, elytra
    void wornElytraStaysOnInTheAirAndMakesWayForTheChestplateOnceLanded() throws Exception {
        Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("toolrescue", true);
        try {
            ItemStack elytra = new ItemStack(Items.ELYTRA);
            // 420 damage leaves 12 of the elytra's 432 uses.
            elytra.setDamageValue(420);
            player.setItemSlot(EquipmentSlot.CHEST, elytra);
            player.getInventory().setItem(14, new ItemStack(Items.IRON_CHESTPLATE));
            Thread.sleep(300);   // its moves are 300 ms apart
            Host.tick(1);
            // While the player is airborne, the worn elytra stays on.
            assertEquals(Items.ELYTRA, player.getItemBySlot(EquipmentSlot.CHEST).getItem());
            player.setOnGround(true);   // landed
            Host.tick(1);
            // Once landed, the chestplate goes on and the elytra, still at 420 damage, goes to
            // slot 14.
            assertEquals(Items.IRON_CHESTPLATE, player.getItemBySlot(EquipmentSlot.CHEST).getItem());
            assertEquals(420, player.getInventory().getItem(14).getDamageValue());
        } finally {
            undo.run();
            Host.tick(60);   // its hint above the hotbar fades
        }
    }

    @Test // job 73: elytraswitch
    void fiveQuickJumpsPutTheElytraOnAndFiveMoreTheChestplate() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("elytraswitch", true);
        try {
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            player.getInventory().setItem(20, new ItemStack(Items.ELYTRA));
            // Four jumps are one short, so the chestplate stays.
            jump(mc, 4);
            assertEquals(Items.IRON_CHESTPLATE, player.getItemBySlot(EquipmentSlot.CHEST).getItem());
            jump(mc, 1);
            assertEquals(Items.ELYTRA, player.getItemBySlot(EquipmentSlot.CHEST).getItem());
            // The chestplate takes the elytra's place in slot 20.
            assertEquals(Items.IRON_CHESTPLATE, player.getInventory().getItem(20).getItem());
            // Five more jumps swap back.
            jump(mc, 5);
            assertEquals(Items.IRON_CHESTPLATE, player.getItemBySlot(EquipmentSlot.CHEST).getItem());
        } finally {
            undo.run();
        }
    }

    @Test // job 72: H, the item typed, a click on the remembered chest that holds it (remembering it: GameInputJoinsTest)
    void whereIsKeyListsTheChestHoldingTheItemAndMarksItInTheWorld() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Runnable undo = modules("whereis", true);
        BlockPos pos = new BlockPos(3, 65, 4);
        // The key is the dimension id, "@" and the position packed into a long.
        String key = mc.level.dimension().identifier() + "@" + pos.asLong();
        // Remembered contents for that chest: the search for "diamond" must find the 7 diamonds
        // there.
        Hover.all().put(key, List.of(new ItemStack(Items.EMERALD, 2), new ItemStack(Items.DIAMOND, 7)));
        try {
            UserInput.key(mc, GLFW.GLFW_KEY_H, 0);
            Host.tick(1);
            WhereIsScreen screen = assertInstanceOf(WhereIsScreen.class, mc.screen);
            UserInput.type(mc, "diamond");
            // The rows sit in a 440 px wide panel centred on the screen; the point is 30 px into
            // it and 8 px below the first row's top at y 82.
            UserInput.click(mc, (screen.width - 440) / 2 + 30, 82 + 8);   // the first row
            // Choosing a row closes the screen.
            assertNull(mc.screen);
            // a frame: the box in the world, and the camera the label is placed by
            assertTrue(WorldJobsTest.gizmos(Gizmos.Cuboid.class).stream().anyMatch(c -> c.pos().equals(pos)), "the box");
            // The label shows the distance to the chest.
            assertTrue(Drawn.hud(mc).has("HERE  5 m"));
        } finally {
            // The test's entry is removed from remembered contents, and the mark is cleared.
            Hover.all().remove(key);
            WhereIs.mark(mc, null);
            undo.run();
            mc.setScreen(null);
        }
    }

    @Test // job 71: chest peek's hologram stops at a blank (small caps); what runs before it is the chest's record
    void openedChestIsRecordedForChestPeekUntilTheBlockIsReplaced() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("chestpeek", true);
        Modules.Module peek = Modules.byId("chestpeek");
        // The current save flag is kept for finally.
        boolean save = peek.flag("save");
        BlockPos pos = new BlockPos(0, 65, 2);
        try {
            peek.o.flags.put("save", false);   // kept in the session only, so noway-chestpeek.json stays as it is
            mc.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
            ChestBlockEntity chest = (ChestBlockEntity) mc.level.getBlockEntity(pos);
            chest.setItem(4, new ItemStack(Items.EMERALD, 9));
            player.setXRot(30f);   // looking down at the chest ahead
            Host.tick(1);
            // A right click on the chest ahead, as the use key does.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, true);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, false);
            Host.tick(1);
            // The server answers the click by opening the chest; Esc closes it.
            ChestMenu menu = new ChestMenu(1, player.getInventory(), chest, 3);
            player.containerMenu = menu;
            mc.setScreen(new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Chest")) {});
            // While the chest is still open it is not yet recorded.
            assertFalse(ChestPeek.covers(mc, pos));
            player.closeContainer();
            // Closing the chest records it.
            assertTrue(ChestPeek.covers(mc, pos));

            mc.level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());   // broken, something else placed
            Host.tick(1);
            Host.hud();   // looked at: the stale record goes
            // The record for the replaced block is gone.
            assertFalse(ChestPeek.covers(mc, pos));
        } finally {
            peek.o.flags.put("save", save);
            undo.run();
            player.closeContainer();
        }
    }

    /** Chest Peek's memory as at a start: nothing read yet, nothing recorded. */
    private static void chestPeekRestarts() throws ReflectiveOperationException {
        // Clears the static ALL and IDX collections by reflection, whichever of List or Map each
        // is. It then sets loaded back to false so the next use reads the file again.
        for (String name : new String[]{"ALL", "IDX"}) {
            Field f = ChestPeek.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.get(null) instanceof List<?> l) l.clear();
            else ((Map<?, ?>) f.get(null)).clear();
        }
        Field loaded = ChestPeek.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
    }

    /** Turns to the chest placed at pos, right-clicks it and closes the chest screen it opens. */
    private static void openChest(Minecraft mc, LocalPlayer player, BlockPos pos, float yaw) {
        // Places the chest, then turns by yaw and 30 degrees down so it is the block looked at.
        mc.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        player.setYRot(yaw);
        player.setXRot(30f);
        // A tick so the new look picks out the chest before the click.
        Host.tick(1);
        UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, true);
        UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, false);
        ChestMenu menu = new ChestMenu(1, player.getInventory(), (ChestBlockEntity) mc.level.getBlockEntity(pos), 3);
        player.containerMenu = menu;
        mc.setScreen(new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Chest")) {});
        // Closing the chest screen is what records the chest.
        player.closeContainer();
    }

    @Test // job 71: a chest recorded while "save" is off is kept, and the file is still read once it is on
    void chestPeekReadsItsFileOnceSavingIsSwitchedOn() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Runnable undo = modules("chestpeek", true);
        Modules.Module peek = Modules.byId("chestpeek");
        boolean save = peek.flag("save");
        Path file = DIR.resolve("noway-chestpeek.json");
        String was = Files.exists(file) ? Files.readString(file) : null;
        BlockPos south = new BlockPos(0, 65, 2), north = new BlockPos(0, 65, -2);
        float yaw = player.getYRot(), pitch = player.getXRot();
        try {
            peek.o.flags.put("save", true);
            // The file is deleted so the wait below sees only a newly written one.
            Files.deleteIfExists(file);
            openChest(mc, player, south, 0f);
            // Polls up to 50 × 100 ms = 5 s for the file to be written.
            for (int i = 0; i < 50 && !Files.exists(file); i++) Thread.sleep(100);
            // Memory is emptied and marked unread, as after a restart; the south chest is then
            // only in the file.
            chestPeekRestarts();
            peek.o.flags.put("save", false);
            // With save off, the north chest is recorded in memory only.
            openChest(mc, player, north, 180f);
            peek.o.flags.put("save", true);
            // Turning save on reads the file, which brings the south chest back, while the north
            // chest kept in memory stays.
            assertTrue(ChestPeek.covers(mc, south));
            assertTrue(ChestPeek.covers(mc, north));
        } finally {
            peek.o.flags.put("save", save);
            // Both chests are removed from the level.
            mc.level.setBlockAndUpdate(south, Blocks.AIR.defaultBlockState());
            mc.level.setBlockAndUpdate(north, Blocks.AIR.defaultBlockState());
            player.setYRot(yaw);
            player.setXRot(pitch);
            if (was == null) Files.deleteIfExists(file);
            else Files.writeString(file, was);
            // Memory is emptied again so no test meets this test's records.
            chestPeekRestarts();
            undo.run();
        }
    }
}
