/*
 * Registers two modules, Tier Tagger and Daily Snapshot, and handles typed developer test
 * commands. Only the Daily Snapshot module is added to Modules.ALL and put in the Chat category
 * here. dev dispatches on the first word and returns whether it handled the command.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;

/** TierTagger, Daily Snapshot and their test commands. */
final class ModsD {
    private ModsD() {
    }

    static final boolean TIERTAG_ON = false;

    static void register() {
        new Modules.Module("tiertag", "Tier Tagger",
                "Public PvP tier (mctiers.com) after names and in the tab list", false)
                .choice("Mode", 0, TierTags.MODES);

        Modules.Module ds = new Modules.Module("dailyshot", "Daily Snapshot",
                "Share one screenshot a day with friends (gone after 48 h)", false);
        Modules.ALL.add(ds);
        Modules.cat("dailyshot", "Chat");
    }

    static void tick(Minecraft mc) {
    }

    static boolean dev(Minecraft mc, String c) {
        // After trim, an empty command splits to a single empty word, so p[0] always exists and
        // falls through to default.
        String[] p = c.trim().split("\\s+");
        switch (p[0]) {
            case "tiertag" -> {
                // Only the form "tiertag fake <name>" passes a name; any other form passes null.
                TierTags.devFake(p.length > 2 && p[1].equals("fake") ? p[2] : null);
                return true;
            }
            case "dailyshot" -> {
                // The current screen becomes the parent, so closing returns to it.
                mc.setScreen(new DailyShotScreen(mc.screen));
                return true;
            }
            case "dailyshotfake" -> {
                // Runs before the screen is built, so whatever it sets up is in place when the
                // screen opens.
                DailyShot.devFake();
                mc.setScreen(new DailyShotScreen(mc.screen));
                return true;
            }
            case "games" -> {
                // an optional second word starts a game right away: paddle, otherwise the first one
                GamesScreen gs = new GamesScreen(mc.screen);
                mc.setScreen(gs);
                // play is called after setScreen, so the screen is already shown when the game
                // starts.
                if (p.length > 1) gs.play(p[1].equals("paddle") ? 1 : 0);
                return true;
            }
            default -> {
                // False tells the caller the command was not one of these.
                return false;
            }
        }
    }
}
