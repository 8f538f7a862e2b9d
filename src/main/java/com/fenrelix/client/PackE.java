package com.fenrelix.client;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dev commands: layout drags, key overlays, scripted screen clicks and a test hut.
 * Dragging is spread over frames like a hand.
 */
final class PackE {

	private PackE() {}

	private static final Logger LOG = LoggerFactory.getLogger("Noway");
	/** keyshow codes: negatives for mouse buttons, UPPERCASE for letters, GLFW for the rest. */
	static final int LMB = -1;
	static final int RMB = -2;

	private static LayoutView dragView;
	private static String dragId;
	private static double dsx, dsy, dtx, dty;
	private static int dragFrame = -1, dragLen;

	private static int respawnWait;
	private static int jumpLeft;

	/** keyshow: held keys and mouse buttons; mouse buttons click every other tick while held. */
	private static int keyTicks;
	private static int clickPhase;
	private static boolean clickOn;
	private static final Set<Integer> HELD = new HashSet<>();
	private static final int APPROACH = 12, HOLD = 10;

	static boolean busy() {
		// True from a successful ldrag until the drop or until the drag is cancelled.
		return dragFrame >= 0;
	}

	/** @return true if the command was a dev command (consumed). */
	static boolean dev(Minecraft mc, String cmd) {
		String[] a = cmd.trim().split("\\s+");
		switch (a[0]) {
			case "ldrag" -> ldrag(mc, a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]),
				a.length > 4 ? Integer.parseInt(a[4]) : 40);
			case "lkey" -> {
				int key = switch (a[1]) {
					// GLFW arrow key codes; any other word falls through to up.
					case "right" -> 262;
					case "down" -> 264;
					case "left" -> 263;
					default -> 265; // up
				};
				if (mc.screen instanceof LayoutScreen ls)
					ls.keyPressed(new net.minecraft.client.input.KeyEvent(key, 0, a.length > 2 && a[2].equals("shift") ? 1 : 0));
			}
			case "groupreset" -> {
				if (mc.screen instanceof GroupScreen gs) gs.devReset();
			}
			case "groupundo" -> {
				if (mc.screen instanceof GroupScreen gs) gs.devUndo();
			}
			case "menupage" -> {
				MenuScreen ms = menu(mc);
				if (!ms.devNav(a[1].toLowerCase(java.util.Locale.ROOT)))
					LOG.warn("[Noway] dev menupage: no page {}", a[1]);
			}
			case "menucat" -> {
				MenuScreen ms = menu(mc);
				if (!ms.devCat(cmd.trim().substring("menucat".length()).trim())) // names have spaces
					LOG.warn("[Noway] dev menucat: no category {}", cmd);
			}
			case "buildhouse" -> buildHouse(mc);
			case "keyshow" -> keyShow(a);
			case "elytraswitch" -> {
				if (mc.screen != null) LOG.warn("[Noway] dev elytraswitch: close the screen first");
				jumpLeft = 20; // jump key tapped for the next 20 ticks
			}
			case "tradepick" -> tradePick(mc, Integer.parseInt(a[1]));
			case "instatrade" -> pressOr(mc, FastVillager.devButton(),
				"instatrade: no INSTA TRADE button (module off or no villager open)");
			case "hoverslot" -> { // park the cursor on a slot
				int[] s = slot(mc, Integer.parseInt(a[1]));
				if (s != null) DevFootage.mouse((double) s[0] / mc.screen.width, (double) s[1] / mc.screen.height, a.length > 2 ? Integer.parseInt(a[2]) : 10);
			}
			case "sortpick" -> { // click a slot centre
				int[] s = slot(mc, Integer.parseInt(a[1]));
				if (s != null) click(mc, s[0], s[1]);
			}
			case "sortitem" -> pressOr(mc, SortItem.devButton(),
				"sortitem: no SORT ITEM button (module off or no chest open)");
			case "respawn" -> respawnWait = 200; // click as soon as the button arms, up to 10 s
			default -> {
				return false;
			}
		}
		return true;
	}

	/** Per tick: respawn when armed, tap the jump key for elytraswitch, click LMB/RMB every other tick. */
	static void tick(Minecraft mc) {
		if (respawnWait > 0) {
			// Decrementing before the check means the warning is logged only once, on the final
			// tick.
			respawnWait--;
			Button b = respawnButton(mc);
			if (b != null && b.active) {
				press(mc, b);
				respawnWait = 0;
			} else if (respawnWait == 0)
				LOG.warn("[Noway] dev respawn: no active respawn button");
		}
		if (jumpLeft > 0) {
			jumpLeft--;
			// two ticks down, two ticks up; released on the last tick
			mc.options.keyJump.setDown(jumpLeft > 0 && (19 - jumpLeft) % 4 < 2);
		}
		if (keyTicks > 0) {
			keyTicks--;
			// clickPhase restarts at 0 in keyShow, so the first tick is off and every even tick is
			// on.
			clickOn = ++clickPhase % 2 == 0; // 1 tick on / 1 off
			if (clickOn && HELD.contains(LMB)) Modules.devClick(false);
			if (clickOn && HELD.contains(RMB)) Modules.devClick(true);
			if (keyTicks == 0) HELD.clear();
		}
	}

	/** Keys an integration should treat as physically held. */
	static boolean devKey(int code) {
		if (keyTicks <= 0) return false;
		// Mouse buttons read as held only on the on ticks, while keys stay held for the whole run.
		return (code == LMB || code == RMB) ? (clickOn && HELD.contains(code)) : HELD.contains(code);
	}

	private static MenuScreen menu(Minecraft mc) {
		if (!(mc.screen instanceof MenuScreen)) mc.setScreen(new MenuScreen());
		return (MenuScreen) mc.screen;
	}

	private static void click(Minecraft mc, double x, double y) {
		if (mc.screen == null) return;
		DevFootage.mouse(x / mc.screen.width, y / mc.screen.height, 0);
		var ev = new net.minecraft.client.input.MouseButtonEvent(x, y, new net.minecraft.client.input.MouseButtonInfo(0, 0));
		mc.screen.mouseClicked(ev, false);
		// The click may close or replace the screen, so the release is only sent if a screen is
		// still open.
		if (mc.screen != null) mc.screen.mouseReleased(ev);
	}

	private static void press(Minecraft mc, AbstractWidget w) {
		click(mc, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
	}

	private static void pressOr(Minecraft mc, AbstractWidget w, String miss) {
		if (w != null) press(mc, w);
		else LOG.warn("[Noway] dev {}", miss);
	}

	/** Screen coordinates of a slot's centre, from the slot itself (leftPos/topPos are the accessor's). */
	private static int[] slot(Minecraft mc, int idx) {
		if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> cs
			&& idx >= 0 && idx < cs.getMenu().slots.size()) {
			net.minecraft.world.inventory.Slot s = cs.getMenu().slots.get(idx);
			var acc = (com.fenrelix.client.mixin.HoveredSlotAccessor) cs;
			// Slot x and y are relative to the container's left and top; the +8 reaches the middle
			// of a 16-pixel slot.
			return new int[] { acc.noway$leftPos() + s.x + 8, acc.noway$topPos() + s.y + 8 };
		}
		LOG.warn("[Noway] dev: no slot {}", idx);
		return null;
	}

	private static Button respawnButton(Minecraft mc) {
		if (mc.screen instanceof net.minecraft.client.gui.screens.DeathScreen deathScreen) {
			try {
				Field f = net.minecraft.client.gui.screens.DeathScreen.class.getDeclaredField("exitButtons");
				f.setAccessible(true);
				@SuppressWarnings("unchecked")
				List<AbstractWidget> l = (List<AbstractWidget>) f.get(deathScreen);
				// Any reflection failure gives null, so the respawn wait keeps polling until it
				// runs out.
				return l.isEmpty() ? null : (Button) l.get(0);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/** Press the offer button for row n (found by its class's simple name). */
	private static void tradePick(Minecraft mc, int n) {
		if (!(mc.screen instanceof net.minecraft.client.gui.screens.inventory.MerchantScreen ms)) {
			LOG.warn("[Noway] dev tradepick: no villager screen");
			return;
		}
		java.util.List<AbstractWidget> rows = new java.util.ArrayList<>();
		for (var ch : ms.children())
			if (ch instanceof AbstractWidget w && w.visible
				&& w.getClass().getSimpleName().equals("TradeOfferButton"))
				rows.add(w);
		// Rows are sorted top to bottom, so n is 0 for the highest visible row. Hidden rows are
		// skipped, so the count starts from the current scroll position.
		rows.sort((p, q) -> Integer.compare(p.getY(), q.getY()));
		if (n < 0 || n >= rows.size()) {
			LOG.warn("[Noway] dev tradepick: no row {} ({} rows)", n, rows.size());
			return;
		}
		press(mc, rows.get(n));
	}

	/** keyshow off | [lmb rmb] [key...] [Nt]: hold keys and buttons until the ticks run out. */
	private static void keyShow(String[] a) {
		HELD.clear();
		keyTicks = 0;
		if (a.length < 2 || a[1].equals("off")) return;
		int dur = 100;
		for (int i = 1; i < a.length; i++) {
			String k = a[i].toLowerCase(java.util.Locale.ROOT);
			// A token like "40t" sets the duration in ticks; the last one wins and the default is
			// 100.
			if (k.matches("\\d+t")) {
				dur = Integer.parseInt(k.substring(0, k.length() - 1));
				continue;
			}
			int code = switch (k) {
				case "lmb" -> LMB;
				case "rmb" -> RMB;
				case "space" -> 32;
				case "shift" -> 340;
				case "ctrl" -> 341;
				case "alt" -> 342;
				case "tab" -> 258;
				case "caps" -> 280;
				// Single letters and digits map to their uppercase character, which matches the
				// GLFW code for A to Z and 0 to 9; anything else becomes 0 and is rejected.
				default -> k.length() == 1 && Character.isLetterOrDigit(k.charAt(0))
					? Character.toUpperCase(k.charAt(0)) : 0;
			};
			if (code == 0) LOG.warn("[Noway] dev keyshow: unknown key {}", k);
			else HELD.add(code);
		}
		// "0t" still runs for one tick.
		keyTicks = Math.max(1, dur);
		clickPhase = 0;
	}

	/** Smooth drag of a layout box by id to fx,fy in screen fractions, spread over frames. */
	private static void ldrag(Minecraft mc, String id, double fx, double fy, int frames) {
		if (!(mc.screen instanceof LayoutScreen ls)) {
			LOG.warn("[Noway] dev ldrag: layout editor not open");
			return;
		}
		try {
			Field f = LayoutScreen.class.getDeclaredField("view");
			f.setAccessible(true);
			LayoutView v = (LayoutView) f.get(ls);
			for (LayoutView.Item it : v.items()) {
				if (!it.id().equals(id)) continue;
				int[] r = v.bounds(it); // start at the box centre: keeps the grab offset zero
				dragView = v;
				dragId = id;
				dsx = r[0] + r[2] / 2.0;
				dsy = r[1] + r[3] / 2.0;
				// Converted to pixels, for example 0.5 on a 480-wide screen gives 240.
				dtx = fx * ls.width;
				dty = fy * ls.height;
				// At least 1 frame, so the division in frame() never divides by zero.
				dragLen = Math.max(1, frames);
				dragFrame = 0;
				DevFootage.mouse(dsx / ls.width, dsy / ls.height, APPROACH); // hover lead-in before the grab
				return;
			}
			LOG.warn("[Noway] dev ldrag: no box {}", id);
		} catch (Exception e) {
			LOG.warn("[Noway] dev ldrag", e);
		}
	}

	/** Advance one frame of the drag: approach, grab, eased move, hold, then drop. */
	static void frame(Minecraft mc) {
		if (dragFrame < 0) return;
		// Leaving the layout editor mid-drag cancels it without sending a release.
		if (!(mc.screen instanceof LayoutScreen ls)) {
			dragFrame = -1;
			dragId = null;
			return;
		}
		int f = dragFrame++;
		if (f < APPROACH) return; // hand travels to the item before grabbing
		if (f == APPROACH) {
			ls.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(dsx, dsy,
				new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
			return;
		}
		int s = f - APPROACH;
		if (s <= dragLen) {
			// Example with dragLen 40: the click lands on frame 12, moves run on frames 13 to 52,
			// the last of which puts t at exactly 1 on the target, and the frames after it hold
			// still.
			float t = (float) (0.5 - 0.5 * Math.cos(Math.PI * s / dragLen)); // ease in-out
			double x = dsx + (dtx - dsx) * t, y = dsy + (dty - dsy) * t;
			DevFootage.mouse(x / ls.width, y / ls.height, 0);
			ls.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(x, y,
				new net.minecraft.client.input.MouseButtonInfo(0, 0)), 0, 0);
			return;
		}
		// HOLD is 10, so with dragLen 40 the release comes on frame 63, after 10 frames resting on
		// the target.
		if (s > dragLen + HOLD) {
			ls.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(dtx, dty,
				new net.minecraft.client.input.MouseButtonInfo(0, 0)));
			dragFrame = -1;
			dragId = null;
			dragView = null;
		}
		// otherwise hold the drop point a few frames before releasing
	}

	/** Dev: centre crosshair + highlighted edge and centre guidelines for whatever is being dragged. */
	static void guides(GuiGraphicsExtractor g, LayoutView v, int sw, int sh) {
		if (dragId == null || v != dragView) return;
		g.fill(sw / 2, 0, sw / 2 + 1, sh, 0x30FFFFFF);
		g.fill(0, sh / 2, sw, sh / 2 + 1, 0x30FFFFFF);
		for (LayoutView.Item it : v.items()) {
			if (!it.id().equals(dragId)) continue;
			int[] r = v.bounds(it);
			int c = 0xCCF5F5F7;
			// Centre lines light up when the box centre is within 1 pixel of the screen centre.
			// Edge lines light up when the box touches or crosses an edge.
			if (Math.abs(r[0] + r[2] / 2.0 - sw / 2.0) <= 1) g.fill(sw / 2, 0, sw / 2 + 1, sh, c);
			if (Math.abs(r[1] + r[3] / 2.0 - sh / 2.0) <= 1) g.fill(0, sh / 2, sw, sh / 2 + 1, c);
			if (r[0] <= 0) g.fill(0, 0, 1, sh, c);
			if (r[0] + r[2] >= sw) g.fill(sw - 1, 0, sw, sh, c);
			if (r[1] <= 0) g.fill(0, 0, sw, 1, c);
			if (r[1] + r[3] >= sh) g.fill(0, sh - 1, sw, sh, c);
		}
	}

	/**
	 * Dev-only test hut, singleplayer only: 7x7 walls (log corners, cobblestone base row, planks above)
	 * on a stone plate 6 blocks ahead of the player, with a planks roof, slab layer, glass panes,
	 * a lantern and an oak door.
	 */
	private static void buildHouse(Minecraft mc) {
		var server = mc.getSingleplayerServer();
		if (server == null || mc.player == null || mc.level == null) {
			LOG.warn("[Noway] dev buildhouse: no singleplayer");
			return;
		}
		Direction fwd = mc.player.getDirection();
		Direction rgt = fwd.getClockWise();
		// The front wall at v = 0 sits 6 blocks ahead of the player.
		BlockPos base = mc.player.blockPosition().relative(fwd, 6);
		var dim = mc.level.dimension();
		// Block edits run on the server thread. The dimension is read on the client first, and the
		// hut is skipped if the server has no level for it.
		server.execute(() -> {
			var lvl = server.getLevel(dim);
			if (lvl == null) return;
			for (int u = -3; u <= 3; u++)
				for (int v = 0; v <= 6; v++)
					for (int h = -2; h <= 6; h++) {
						// u spans -3 to 3 and v spans 0 to 6, so the walls form a 7x7 ring. h runs
						// from -2 (the stone plate) to 6, and layers 5 and 6 are cleared to air.
						boolean du = Math.abs(u) == 3, dv = v == 0 || v == 6, wall = du || dv;
						net.minecraft.world.level.block.state.BlockState s;
						if (h == -2) s = Blocks.STONE.defaultBlockState();
						else if (h == -1) s = (wall ? Blocks.STONE_BRICKS : Blocks.OAK_PLANKS).defaultBlockState();
						else if (h <= 2) s = (!wall ? Blocks.AIR
							: du && dv ? Blocks.OAK_LOG : h == 0 ? Blocks.COBBLESTONE : Blocks.OAK_PLANKS).defaultBlockState();
						else if (h == 3) s = Blocks.OAK_PLANKS.defaultBlockState();
						else if (h == 4) s = Math.abs(u) <= 2 && v >= 1 && v <= 5
							? Blocks.OAK_SLAB.defaultBlockState() : Blocks.AIR.defaultBlockState();
						else s = Blocks.AIR.defaultBlockState();
						lvl.setBlockAndUpdate(at(base, fwd, rgt, u, v, h), s);
					}
			// windows: glass panes shaped to their neighbouring blocks
			for (int[] w : new int[][] { { -3, 2 }, { -3, 3 }, { -3, 4 }, { 3, 2 }, { 3, 3 }, { 3, 4 },
				{ -2, 0 }, { 2, 0 }, { -1, 6 }, { 0, 6 }, { 1, 6 } }) {
				// The panes are placed after the main loop so their shapes see the final wall
				// blocks around them. All sit at h = 1, and the front ones flank the door.
				BlockPos p = at(base, fwd, rgt, w[0], w[1], 1);
				lvl.setBlockAndUpdate(p, net.minecraft.world.level.block.Block.updateFromNeighbourShapes(
					Blocks.GLASS_PANE.defaultBlockState(), lvl, p));
			}
			// lantern on the floor in a back corner
			lvl.setBlockAndUpdate(at(base, fwd, rgt, 2, 5, 0), Blocks.LANTERN.defaultBlockState());
			// door centred on the front wall
			var door = Blocks.OAK_DOOR.defaultBlockState().setValue(net.minecraft.world.level.block.DoorBlock.FACING, fwd);
			// The door replaces the front wall block at u 0, lower half first and upper half above
			// it.
			lvl.setBlockAndUpdate(at(base, fwd, rgt, 0, 0, 0), door.setValue(net.minecraft.world.level.block.DoorBlock.HALF,
				net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
			lvl.setBlockAndUpdate(at(base, fwd, rgt, 0, 0, 1), door.setValue(net.minecraft.world.level.block.DoorBlock.HALF,
				net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
		});
	}

	/** Offsets in the hut frame: u = right, v = forward from the front wall, h = up. */
	private static BlockPos at(BlockPos base, Direction fwd, Direction rgt, int u, int v, int h) {
		// Each offset is along its own axis, so the order of the relative calls does not change
		// the result.
		return base.relative(fwd, v).relative(rgt, u).above(h);
	}
}
