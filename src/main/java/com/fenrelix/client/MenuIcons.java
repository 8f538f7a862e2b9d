/*
 * Draws 11-pixel menu icons in one of two ways: `draw` first looks the id up in GLASS and, on a
 * hit, blits that texture tinted by the caller's colour; otherwise it fills the matching 11-row
 * pattern from ICONS one pixel row at a time. The first static block fills ICONS and then checks
 * every pattern, so a malformed one fails class initialisation instead of failing at draw time.
 * The second block builds GLASS, including two aliases that reuse other ids' textures. Ids in
 * neither map draw nothing.
 */
package com.fenrelix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Two-colour pixel art for small menu icons, drawn as solid silhouettes. Ids that have a picture in GLASS are blitted
 * from their texture instead. 'X' reads at the tint colour, '+' at the same colour dimmed, '.' is empty. Keep it 11x11
 * (it is checked at class-load).
 */
final class MenuIcons {

    /**
     * Serves as both the row count and the row length of every pattern, and as the cell size that
     * pictures are centred on.
     */
    static final int SIZE = 11;

    /**
     * Maps each id to its rows from top to bottom; character c of row r becomes the pixel at (x +
     * c, y + r).
     */
    private static final Map<String, String[]> ICONS = new HashMap<>();

    static {
        // Every id in this block except "arrow" and "back" also has a GLASS entry, directly or as
        // an alias, so `draw` returns before it reaches these rows for those ids.
        ICONS.put("modules", new String[] {
            "...........",
            ".+XX+.+XX+.",
            ".XXXX.XXXX.",
            ".XXXX.XXXX.",
            ".+XX+.+XX+.",
            "...........",
            ".+XX+.+XX+.",
            ".XXXX.XXXX.",
            ".XXXX.XXXX.",
            ".+XX+.+XX+.",
            "..........."
        });

        ICONS.put("host", new String[] {
            "...........",
            ".X.......X.",
            "X..X...X..X",
            "X.X..X..X.X",
            "X.X.XXX.X.X",
            "X..X.X.X..X",
            ".X...X...X.",
            ".....X.....",
            "....XXX....",
            "...XXXXX...",
            "..........."
        });

        // bag with a handle
        ICONS.put("bag", new String[] {
            "...........",
            "....XXX....",
            "...X...X...",
            "...X...X...",
            ".XXXXXXXXX.",
            ".X.......X.",
            ".X.......X.",
            ".X.......X.",
            ".X.......X.",
            ".XXXXXXXXX.",
            "..........."
        });

        // two heads: multiplayer / friends
        ICONS.put("friends", new String[] {
            "......+XX+.",
            "......XXXX.",
            ".+XX+.XXXX.",
            ".XXXX.+XX+.",
            ".XXXX......",
            ".+XX+.+XXX+",
            "......XXXXX",
            "+XXXX+.XXXX",
            "XXXXXX.XXXX",
            "XXXXXX.....",
            "..........."
        });

        // camera: screenshots
        ICONS.put("screenshots", new String[] {
            "...XXX.....",
            "+XXXXXXXXX+",
            "X.........X",
            "X...XXX...X",
            "X..X...X..X",
            "X..X...X..X",
            "X..X...X..X",
            "X...XXX...X",
            "X.........X",
            "+XXXXXXXXX+",
            "..........."
        });

        // head + body: profile
        ICONS.put("profile", new String[] {
            "...........",
            "...+XXX+...",
            "...XXXXX...",
            "...XXXXX...",
            "...XXXXX...",
            "...+XXX+...",
            "...........",
            "..+XXXXX+..",
            ".XXXXXXXXX.",
            ".XXXXXXXXX.",
            "..........."
        });

        // shield: shields
        ICONS.put("shields", new String[] {
            "...........",
            ".+XXXXXXX+.",
            ".X...X...X.",
            ".X...X...X.",
            ".X...X...X.",
            ".X...X...X.",
            ".+X..X..X+.",
            "..+X.X.X+..",
            "...+XXX+...",
            ".....X.....",
            "..........."
        });

        // cross with arrowheads: HUD editor
        ICONS.put("hud", new String[] {
            ".....X.....",
            "....XXX....",
            "...XXXXX...",
            ".....X.....",
            "..X..X..X..",
            ".XXXXXXXXX.",
            "..X..X..X..",
            ".....X.....",
            "...XXXXX...",
            "....XXX....",
            ".....X....."
        });

        // chunky gear: settings
        ICONS.put("settings", new String[] {
            "....XXX....",
            ".XX.XXX.XX.",
            ".XXXXXXXXX.",
            "..XX...XX..",
            "XXX.....XXX",
            "XXX.....XXX",
            "XXX.....XXX",
            "..XX...XX..",
            ".XXXXXXXXX.",
            ".XX.XXX.XX.",
            "....XXX...."
        });

        // magnifier: search
        ICONS.put("search", new String[] {
            "...........",
            "..+XXX+....",
            ".+X...X+...",
            ".X.....X...",
            ".X.....X...",
            ".X.....X...",
            ".+X...X+...",
            "..+XXX+X+..",
            ".......+XX.",
            "........XX+",
            ".........+."
        });

        // slim right arrowhead
        ICONS.put("arrow", new String[] {
            "...........",
            "...........",
            "...........",
            "........X..",
            ".........X.",
            "..........X",
            ".........X.",
            "........X..",
            "...........",
            "...........",
            "..........."
        });

        // slim left arrowhead: back
        ICONS.put("back", new String[] {
            "...........",
            "...........",
            "...........",
            "..X........",
            ".X.........",
            "X..........",
            ".X.........",
            "..X........",
            "...........",
            "...........",
            "..........."
        });

        // two thick bars: pause
        ICONS.put("pause", new String[] {
            "...........",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..XXX.XXX..",
            "..........."
        });

        // two heads + body: multiplayer
        ICONS.put("multiplayer", new String[] {
            "...........",
            ".+XX+.+XX+.",
            ".XXXX.XXXX.",
            ".XXXX.XXXX.",
            ".+XX+.+XX+.",
            "...........",
            "+XXXX+XXXX+",
            "XXXXXXXXXXX",
            "XXXXXXXXXXX",
            "...........",
            "..........."
        });

        // puzzle piece: mods
        ICONS.put("mods", new String[] {
            "...+X+.....",
            "...XXX.....",
            "XXXXXXXXX..",
            "XXXXXXXXX..",
            "XXXXXXXXX+.",
            "XXXXXXXXXXX",
            "XXXXXXXXX+.",
            "XXXXXXXXX..",
            "XXXXXXXXX..",
            "XXXXXXXXX..",
            "..........."
        });

        // coat hanger
        ICONS.put("hanger", new String[] {
            ".....XX....",
            "....X..X...",
            ".......X...",
            "......X....",
            ".....X.....",
            "....+X+....",
            "...X...X...",
            "..X.....X..",
            ".X.......X.",
            "XXXXXXXXXXX",
            "..........."
        });

        // speech bubble: chat
        ICONS.put("chat", new String[] {
            "...........",
            ".+XXXXXXX+.",
            ".X.......X.",
            ".X.XXXXX.X.",
            ".X.......X.",
            ".X.XXX...X.",
            ".X.......X.",
            ".+XXXXXXX+.",
            "..XX.......",
            "..X........",
            "..........."
        });

        // A failed check here throws from the static initialiser, which Java reports as
        // ExceptionInInitializerError on the first use of the class. The drawing loop depends on
        // this check, because it indexes exactly SIZE rows and SIZE characters per row without
        // checking bounds.
        for (Map.Entry<String, String[]> e : ICONS.entrySet()) {
            String[] rows = e.getValue();
            if (rows.length != SIZE) {
                throw new IllegalStateException("MenuIcons: icon '" + e.getKey() + "' has " + rows.length + " rows, needs " + SIZE);
            }
            for (int r = 0; r < rows.length; r++) {
                // Inside the character class, '.' and '+' are literal, so each row may hold only
                // the three known glyphs. This is also what lets `draw` treat any character other
                // than '.' or 'X' as '+'.
                if (rows[r].length() != SIZE || !rows[r].matches("[.X+]+")) {
                    throw new IllegalStateException("MenuIcons: icon '" + e.getKey() + "' row " + r + " is bad: \"" + rows[r] + "\"");
                }
            }
        }
    }

    /** Picture blits that win over the pixel art for the listed ids (textures/gui/icons/<name>.png, a 44px texture). */
    private static final java.util.Map<String, net.minecraft.resources.Identifier> GLASS;

    static {
        // Runs after the ICONS block, so both maps are complete before any `draw` call can see
        // them.
        GLASS = new java.util.HashMap<>();
        // Each name maps to noway:textures/gui/icons/<name>.png. A name does not need a pixel-art
        // fallback to appear here, as "bell" shows.
        for (String n : new String[] { "pause", "multiplayer", "mods", "settings", "hanger", "chat", "screenshots", "bell", "modules", "profile", "shields", "hud", "search", "host" }) {
            GLASS.put(n, Identifier.fromNamespaceAndPath("noway", "textures/gui/icons/" + n + ".png"));
        }
        // These two lines must come after the loop. Run earlier, `get` would return null, the
        // stored alias would be null, and `draw` would fall through to the pixel art. Because of
        // the aliases, "friends" shows the multiplayer picture and "bag" shows the hanger picture.
        GLASS.put("friends", GLASS.get("multiplayer"));
        GLASS.put("bag", GLASS.get("hanger"));
    }

    /**
     * Prevents instantiation, since the class holds only static tables and helpers.
     */
    private MenuIcons() {}

    /** The icon drawn with its top-left corner at (x, y), pictures at 13px; 'X' in color, '+' in color at half alpha. */
    static void draw(GuiGraphicsExtractor g, String id, int x, int y, int argb) {
        // The default picture size of 13 overhangs the 11-pixel cell by one pixel on each side;
        // the offset computed in the other overload handles the placement.
        draw(g, id, x, y, 13, argb);
    }

    /** Pictures blit at `px`, centred on the 11px cell; pixel art always draws 11x11. */
    static void draw(GuiGraphicsExtractor g, String id, int x, int y, int px, int argb) {
        // A GLASS hit wins even when ICONS has a pattern for the same id.
        Identifier tex = GLASS.get(id);
        if (tex != null) {
            // Java integer division truncates toward zero. For px = 13, o = (11 - 13) / 2 = -1,
            // which centres the picture exactly. For px = 12, -1 / 2 = 0, so the extra pixel lands
            // on the right and bottom edges.
            int o = (SIZE - px) / 2;
            // The full 44x44 source region is scaled down into a px-by-px square, and argb tints
            // the result.
            g.blit(RenderPipelines.GUI_TEXTURED, tex, x + o, y + o, 0f, 0f, px, px, 44, 44, 44, 44, argb);
            return;
        }
        String[] rows = ICONS.get(id);
        // An unknown id is ignored without drawing anything or raising an error.
        if (rows == null) {
            return;
        }
        // Shifting right by 25 and then left by 24 halves the alpha byte and drops its lowest bit
        // while keeping the RGB bits. For example, alpha 0xFF becomes 0x7F and alpha 0x80 becomes
        // 0x40.
        int half = (argb >>> 25 << 24) | (argb & 0xFFFFFF);
        for (int r = 0; r < SIZE; r++) {
            String row = rows[r];
            int c = 0;
            // Runs of the same glyph are merged so each run costs one fill instead of one fill per
            // pixel. For the row ".+XX+.+XX+.", this gives a half-tone fill at column 1, a full
            // fill over columns 2 to 3, a half-tone fill at 4, and so on; the '.' cells are
            // skipped.
            while (c < SIZE) {
                char ch = row.charAt(c);
                if (ch == '.') {
                    c++;
                    continue;
                }
                int s = c;
                // The inner loop leaves c one past the run, so the outer loop continues from the
                // next glyph without stepping c again.
                while (c < SIZE && row.charAt(c) == ch) {
                    c++;
                }
                // The right and bottom edges are exclusive, so the rectangle covers columns s
                // through c-1 of a single pixel row.
                g.fill(x + s, y + r, x + c, y + r + 1, ch == 'X' ? argb : half);
            }
        }
    }
}
