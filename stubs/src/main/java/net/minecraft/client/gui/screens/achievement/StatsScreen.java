// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.achievement;

public class StatsScreen {
    public static class GeneralStatisticsList {
        public static class Entry {
        }
    }
    public static class ItemStatisticsList {
        public static class ItemRow {
        }
    }
    public static class MobsStatisticsList {
        public static class MobRow {
        }
    }
    public static class StatisticsTab {
    }
}
