package com.fenrelix.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Mouse gestures inside inventories:
 *
 * <ul>
 *   <li>Right drag: with an item on the cursor, one item is laid into every
 *       slot you cross.</li>
 *   <li>Left drag: with an item on the cursor, the matching item is gathered
 *       from every slot you cross onto the cursor.</li>
 *   <li>Shift drag: every slot you cross is quick-moved to the other side.</li>
 *   <li>Mouse wheel over a stack: down moves one item over, up pulls one back
 *       (the direction can be inverted).</li>
 * </ul>
 *
 * Foreign mod with a mouse drag of its own (such as MouseTweaks): as soon
 * as it loads, this whole module stands down.
 */
public final class MouseMoves {

	private MouseMoves() {}

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("noway");

	/** True when a tool with its own mouse drag is loaded. */
	private static final boolean OTHER_MOD =
			net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("mousetweaks");

	/**
	 * The builder methods keep these so the gesture code can check whether each module exists and
	 * is active.
	 */
	private static Modules.Module right, collect, shift, wheel;

	static Modules.Module rightModule() {
		return right = new Modules.Module("rightdrag", "Right Drag",
				"Hold right click with items on the cursor: one item into every slot you cross", true)
				.isNew().section("MOUSE").icon(Items.WHEAT_SEEDS);
	}

	static Modules.Module collectModule() {
		return collect = new Modules.Module("dragcollect", "Drag Collect",
				"Hold left click with an item on the cursor: gather the same item from every slot you cross",
				true).isNew().section("MOUSE").icon(Items.HOPPER);
	}

	static Modules.Module shiftModule() {
		return shift = new Modules.Module("shiftdrag", "Shift Drag",
				"Hold shift + left click: move every slot you cross to the other side", true).isNew()
				.section("MOUSE").icon(Items.CHEST);
	}

	static Modules.Module wheelModule() {
		return wheel = new Modules.Module("wheelmove", "Wheel Move",
				"Scroll on a stack: down moves one item to the other side, up pulls one back", false)
				.choice("Direction", 0, "NORMAL", "INVERTED")
				.choice("Search from", 0, "LAST SLOT", "FIRST SLOT").isNew().section("MOUSE")
				.icon(Items.COMPARATOR);
	}

	private static boolean on(Modules.Module m) {
		return m != null && m.active();
	}

	private static boolean usable(AbstractContainerScreen<?> cs) {
		Minecraft mc = Minecraft.getInstance();
		boolean touch = mc.options.touchscreen().get();
		// Creative screens and touchscreen mode are left out, and so is every screen when the
		// other mod is loaded.
		return !OTHER_MOD && mc.player != null && mc.gameMode != null
				&& !(cs instanceof CreativeModeInventoryScreen) && !touch;
	}

	/** Current gesture: 1 = right drag running, 0 = left (collect or shift drag). */
	private static int button = -1;
	/** True once a left drag has started collecting. */
	private static boolean collecting;
	/** The slot where the left drag started; it counts as a collect source but
	 *  can only join the gather once a second slot proves it is a drag. */
	private static Slot start;
	private static final java.util.Set<Slot> crossed = new java.util.HashSet<>();

	/** Clears the running gesture. */
	private static void reset() {
		// -1 means no gesture, and drag and release ignore every event until press sets a button.
		button = -1;
		collecting = false;
		start = null;
		crossed.clear();
	}

	public static boolean press(AbstractContainerScreen<?> cs, MouseButtonEvent e, Slot s) {
		// Every press starts clean, so a release lost elsewhere cannot leave a gesture half
		// running.
		reset();
		if (!usable(cs) || s == null) return false;
		ItemStack held = cs.getMenu().getCarried();
		if (e.button() == 1) {
			// Right without shift: paint with the item on the cursor.
			if (!on(right) || e.hasShiftDown() || held.isEmpty() || isBundle(held))
				return false;
			// An occupied slot must hold the same item and components, or painting would start on
			// a foreign stack.
			if (s.hasItem() && !ItemStack.isSameItemSameComponents(s.getItem(), held))
				return false;
			button = 1;
			crossed.add(s);
			placeOne(cs, s);
			// Returning true takes the click from the game. The first slot has already received
			// its item.
			return true;
		}
		if (e.button() != 0) return false;
		button = 0;
		start = s;
		crossed.add(s); // the start slot is not crossed again
		// Left presses return false so the normal click still runs. The drag only takes over once
		// collecting starts.
		return false;
	}

	/**
	 * Mouse drag: walks the swept line and crosses every new slot on it in
	 * order. Returns true when the drag is ours.
	 */
	public static boolean drag(AbstractContainerScreen<?> cs, MouseButtonEvent e, double dx, double dy,
			BiFunction<Double, Double, Slot> at, java.util.Set<Slot> spread) {
		if (button < 0 || e.button() != button || !usable(cs)) return false;
		// Minecraft only reports the final mouse position of one drag event,
		// so a fast drag would skip slots. Walk the line in 4 pixel steps.
		int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / 4.0));
		for (int i = 1; i <= steps; i++) {
			double back = 1.0 - (double) i / steps;
			Slot s = at.apply(e.x() - dx * back, e.y() - dy * back);
			// crossed.add fails for a slot already seen, so each slot is acted on at most once per
			// gesture.
			if (s != null && crossed.add(s)) cross(cs, e, s, spread);
		}
		// Right drags are always ours, left drags only once collecting.
		return button == 1 || collecting;
	}

	private static void cross(AbstractContainerScreen<?> cs, MouseButtonEvent e, Slot s, java.util.Set<Slot> spread) {
		if (button == 1) {
			placeOne(cs, s);
			return;
		}
		ItemStack held = cs.getMenu().getCarried();
		if (held.isEmpty() && !collecting) {
			if (on(shift) && e.hasShiftDown() && movable(s))
				click(s, 0, ContainerInput.QUICK_MOVE);
			return;
		}
		if (!on(collect)) return;
		if (!collecting) {
			// Collect: the first crossed slot decides. It must hold the carried
			// item, the start slot must be filled and no slot in the spread
			// may be empty.
			if (!matches(s, held)) return;
			if (start != null && !start.hasItem()) return;
			for (Slot q : spread)
				if (!q.hasItem()) return;
			collecting = true;
			// The drag passed the start slot before it proved itself, so that slot is gathered
			// now, before the current one.
			if (start != s) gather(cs, start, e.hasShiftDown());
		}
		gather(cs, s, e.hasShiftDown());
	}

	/** A collect drag is running. */
	public static boolean collecting() {
		return collecting;
	}

	/** Gathers a matching slot: quick-moves it with shift, else merges its stack onto the cursor. */
	private static void gather(AbstractContainerScreen<?> cs, Slot s, boolean quickMove) {
		ItemStack held = cs.getMenu().getCarried();
		if (s == null || held.isEmpty() || !matches(s, held)) return;
		if (quickMove) click(s, 0, ContainerInput.QUICK_MOVE);
		else {
			// Two left clicks: the first drops the cursor stack onto the slot and the second lifts
			// the merged stack. This is skipped when the sum passes the max stack size, since the
			// slot would then keep a remainder.
			if (held.getCount() + s.getItem().getCount() > held.getMaxStackSize()) return;
			click(s, 0, ContainerInput.PICKUP);
			click(s, 0, ContainerInput.PICKUP);
		}
	}

	private static boolean matches(Slot s, ItemStack held) {
		return movable(s) && ItemStack.isSameItemSameComponents(s.getItem(), held);
	}

	private static void placeOne(AbstractContainerScreen<?> cs, Slot s) {
		ItemStack held = cs.getMenu().getCarried();
		if (held.isEmpty() || LockSlots.isLocked(s) || !hasRoom(s, held)) return;
		// Button 1 with PICKUP is a right click, which lays a single item from the cursor.
		click(s, 1, ContainerInput.PICKUP);
	}

	/** Mouse button up: ends the gesture and reports whether it was ours. */
	public static boolean release(MouseButtonEvent e) {
		if (button < 0 || e.button() != button) return false;
		// Read before reset clears the flags.
		boolean own = button == 1 || collecting;
		reset();
		return own;
	}

	/**
	 * Wheel over a stack: one item to the other side. Returns true when the
	 * scroll is ours (and the vanilla slot scroll must not run as well).
	 */
	public static boolean scroll(AbstractContainerScreen<?> cs, Slot s, double dy) {
		if (!on(wheel) || !usable(cs) || s == null || dy == 0
				|| !cs.getMenu().getCarried().isEmpty()) return false;
		if (!s.hasItem() || isBundle(s.getItem())) return false;
		boolean push = dy < 0; // wheel down pushes
		if (wheel.choice("Direction") == 1) push = !push;
		boolean moved = false;
		// A dy of 3 tries up to three single moves, and the loop stops at the first move that
		// fails. A fractional dy under 1 still tries one.
		for (int i = Math.max(1, (int) Math.abs(dy)); i > 0 && (push ? pushOne(cs, s) : pullOne(cs, s)); i--)
			moved = true;
		return moved;
	}

	/** Lays exactly one item from slot s into a slot on the other side. */
	private static boolean pushOne(AbstractContainerScreen<?> cs, Slot s) {
		if (!movable(s)) return false;
		ItemStack st = s.getItem();
		Slot to = null;
		for (Slot o : ordered(cs)) {
			if (!otherSide(cs, s, o) || LockSlots.isLocked(o) || !hasRoom(o, st)) continue;
			if (o.hasItem()) {
				to = o; // a stack to join beats an empty fallback slot
				break;
			}
			// The first empty slot in search order is kept as a fallback while the search goes on
			// for a stack.
			if (to == null) to = o;
		}
		return to != null && moveOne(cs, s, to);
	}

	/** Pulls exactly one matching item from the other side into slot s (wheel up). */
	private static boolean pullOne(AbstractContainerScreen<?> cs, Slot s) {
		ItemStack st = s.getItem();
		if (LockSlots.isLocked(s) || !hasRoom(s, st)) return false;
		for (Slot o : ordered(cs))
			if (otherSide(cs, s, o) && matches(o, st)) return moveOne(cs, o, s);
		return false;
	}

	private static boolean moveOne(AbstractContainerScreen<?> cs, Slot from, Slot to) {
		// A left click lifts the whole stack, then a right click on the target lays one item.
		click(from, 0, ContainerInput.PICKUP);
		click(to, 1, ContainerInput.PICKUP);
		// Target holds only air or the same item: the remainder fits back.
		if (!cs.getMenu().getCarried().isEmpty()) click(from, 0, ContainerInput.PICKUP);
		return true;
	}

	/** Search order over the menu slots. */
	private static java.util.List<Slot> ordered(AbstractContainerScreen<?> cs) {
		var all = cs.getMenu().slots;
		// "LAST SLOT" walks the menu slots backwards.
		return wheel.choice("Search from") == 0 ? all.reversed() : all;
	}

	private static boolean otherSide(AbstractContainerScreen<?> cs, Slot a, Slot b) {
		if (a == b || !b.isActive()) return false;
		if (!(cs.getMenu() instanceof InventoryMenu))
			return a.container != b.container; // chest, furnace, dispenser: different inventories
		// player inventory: hotbar (0-8) counts as bar, everything else as main
		if (!(a.container instanceof Inventory) || !(b.container instanceof Inventory)) return false;
		int x = a.getContainerSlot(), y = b.getContainerSlot();
		// Hotbar slots 0 to 8 pair with main slots 9 to 35, and armour, offhand and crafting slots
		// never take part. Slots 4 and 20 are on opposite sides, while 4 and 7 are not.
		return x < 36 && y < 36 && (x < 9) != (y < 9);
	}

	/** Room for one more item. */
	private static boolean hasRoom(Slot s, ItemStack st) {
		if (!s.isActive() || !s.mayPlace(st)) return false;
		if (!s.hasItem()) return true;
		return ItemStack.isSameItemSameComponents(s.getItem(), st)
				&& s.getItem().getCount() < s.getMaxStackSize(st);
	}

	private static boolean movable(Slot s) {
		Minecraft mc = Minecraft.getInstance();
		return s.hasItem() && s.isActive() && !LockSlots.isLocked(s)
				&& s.mayPickup(mc.player) && s.mayPlace(s.getItem());
	}

	private static boolean isBundle(ItemStack st) {
		return st.has(DataComponents.BUNDLE_CONTENTS);
	}

	private static void click(Slot s, int btn, ContainerInput input) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.gameMode == null) return;
		// s.index is the slot's place in the menu, not in its container. The click always goes to
		// the player's open menu.
		mc.gameMode.handleContainerInput(mc.player.containerMenu.containerId, s.index, btn, input, mc.player);
	}

	/**
	 * Dev command: mslots [tag] logs the cursor and the filled slots, mwheel
	 * slot dy scrolls over a slot, anything else is button shift slot [slot...]
	 * and clicks, drags along the slots and releases.
	 */
	static void dev(Minecraft mc, String[] a) {
		if (!(mc.screen instanceof AbstractContainerScreen<?> cs)) {
			LOG.info("[mouse] {}: no container screen", a[0]);
			return;
		}
		if (a[0].equals("mslots")) {
			StringBuilder b = new StringBuilder();
			for (Slot s : cs.getMenu().slots)
				if (s.hasItem())
					b.append(s.index).append('=').append(s.getItem().getItem()).append('*')
							.append(s.getItem().getCount()).append(' ');
			LOG.info("[mouse] {} cursor={} {}", a.length > 1 ? a[1] : "-", cs.getMenu().getCarried(), b);
			return;
		}
		if (a[0].equals("mwheel")) {
			double[] p = centre(cs, Integer.parseInt(a[1]));
			cs.mouseScrolled(p[0], p[1], 0, Double.parseDouble(a[2]));
			return;
		}
		// Arguments are button, shift flag, first slot and then drag slots. A shift flag of "1"
		// sets modifier bit 1, the GLFW shift bit.
		MouseButtonInfo info = new MouseButtonInfo(Integer.parseInt(a[1]), a[2].equals("1") ? 1 : 0);
		double[] p = centre(cs, Integer.parseInt(a[3]));
		cs.mouseClicked(new MouseButtonEvent(p[0], p[1], info), false);
		for (int i = 4; i < a.length; i++) {
			double[] n = centre(cs, Integer.parseInt(a[i]));
			// Each drag reports its offset from the previous point, as the game does.
			cs.mouseDragged(new MouseButtonEvent(n[0], n[1], info), n[0] - p[0], n[1] - p[1]);
			p = n;
		}
		cs.mouseReleased(new MouseButtonEvent(p[0], p[1], info));
	}

	/** Screen position of a slot's centre, by its index in the menu. */
	private static double[] centre(AbstractContainerScreen<?> cs, int slot) {
		com.fenrelix.client.mixin.HoveredSlotAccessor pos = (com.fenrelix.client.mixin.HoveredSlotAccessor) cs;
		var s = cs.getMenu().slots.get(slot);
		// Slots are 16 pixels wide, so adding 8 moves from the slot's top-left corner to its
		// centre.
		return new double[] { pos.noway$leftPos() + s.x + 8, pos.noway$topPos() + s.y + 8 };
	}
}
