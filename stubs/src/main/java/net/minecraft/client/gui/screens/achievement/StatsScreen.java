// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.achievement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The statistics screen: three tabs (general, items, mobs), each one list. The tab buttons switch
 * the current tab of the tab manager, which lays the tab's list out in the area under the buttons.
 */
public class StatsScreen extends Screen {
    private static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    private static final String[] CUSTOM_STATS = {"play_time", "leave_game", "jump", "walk_one_cm", "sprint_one_cm",
            "fall_one_cm", "damage_dealt", "damage_taken", "deaths", "mob_kills", "player_kills"};

    private final Screen lastScreen;
    private final TabManager tabManager = new TabManager();
    private final List<StatisticsTab> tabs = new ArrayList<>();

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        // The stats argument is dropped here, unlike the game, which keeps the counter and asks
        // the server for the numbers before it shows them.
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        tabs.clear();
        tabs.add(new StatisticsTab(Component.translatable("stat.generalButton"), new GeneralStatisticsList(minecraft)));
        tabs.add(new StatisticsTab(Component.translatable("stat.itemsButton"), new ItemStatisticsList(minecraft)));
        tabs.add(new StatisticsTab(Component.translatable("stat.mobsButton"), new MobsStatisticsList(minecraft)));
        for (int i = 0; i < tabs.size(); i++) {
            StatisticsTab tab = tabs.get(i);
            addRenderableWidget(Button.builder(tab.title, b -> selectTab(tab))
                    .bounds(width / 2 - 150 + i * 100, 4, 100, 20).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
        tabManager.setTabArea(new ScreenRectangle(0, 32, width, height - 32 - 36));
        selectTab(tabs.get(0));
    }

    private void selectTab(StatisticsTab tab) {
        if (tabManager.getCurrentTab() instanceof StatisticsTab old) removeWidget(old.list);
        tabManager.setCurrentTab(tab, false);
        addRenderableWidget(tab.list);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }

    /** One tab: its title and its list, which fills the area the tab is given. */
    class StatisticsTab implements Tab {
        private final Component title;
        protected final AbstractSelectionList<?> list;

        StatisticsTab(Component title, AbstractSelectionList<?> list) {
            this.title = title;
            this.list = list;
        }

        @Override
        public void doLayout(ScreenRectangle area) {
            list.updateSizeAndPosition(area.width(), area.height(), area.top());
        }
    }

    /** The general statistics, one row per custom stat. */
    class GeneralStatisticsList extends ObjectSelectionList<GeneralStatisticsList.Entry> {
        GeneralStatisticsList(Minecraft minecraft) {
            super(minecraft, StatsScreen.this.width, StatsScreen.this.height - 68, 32, 14);
            // A fixed short list of custom stats, each row a name with no number, unlike the game,
            // which lists every custom stat with its value.
            for (String id : CUSTOM_STATS) addEntry(new Entry(new Stat<>(CUSTOM, Identifier.withDefaultNamespace(id))));
        }

        class Entry extends ObjectSelectionList.Entry<GeneralStatisticsList.Entry> {
            private final Stat<Identifier> stat;
            private final Component statDisplay;

            Entry(Stat<Identifier> stat) {
                this.stat = stat;
                this.statDisplay = Component.translatable("stat." + stat.getValue().toString().replace(':', '.'));
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                graphics.text(minecraft.font, statDisplay, getContentX() + 2, getContentY() + 1, 0xFFFFFFFF);
            }

            @Override
            public Component getNarration() {
                return statDisplay;
            }
        }
    }

    /** The item statistics, one row per item, sorted with itemStatSorter. */
    class ItemStatisticsList extends ObjectSelectionList<ItemStatisticsList.ItemRow> {
        protected StatType<?> sortColumn;
        protected final Comparator<ItemRow> itemStatSorter = Comparator.comparing(row -> row.item.getDescriptionId());

        ItemStatisticsList(Minecraft minecraft) {
            super(minecraft, StatsScreen.this.width, StatsScreen.this.height - 68, 32, 22);
            // Every item with a non-empty default stack gets a row with no stat columns, unlike
            // the game, which lists only items the player has a stat for, under sortable columns.
            for (Item item : BuiltInRegistries.ITEM)
                if (!item.getDefaultInstance().isEmpty()) addEntry(new ItemRow(item));
            sortItems(itemStatSorter);
        }

        protected void sortItems(Comparator<ItemRow> comparator) {
            List<ItemRow> rows = new ArrayList<>(children());
            rows.sort(comparator);
            replaceEntries(rows);
        }

        class ItemRow extends ObjectSelectionList.Entry<ItemRow> {
            private final Item item;

            ItemRow(Item item) {
                this.item = item;
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                ItemStack stack = item.getDefaultInstance();
                graphics.item(stack, getContentX() + 1, getContentY() + 1);
                graphics.text(minecraft.font, item.getName(stack), getContentX() + 22, getContentY() + 5, 0xFFFFFFFF);
            }

            @Override
            public Component getNarration() {
                return item.getName(item.getDefaultInstance());
            }
        }
    }

    /** The mob statistics, one row per entity type. */
    class MobsStatisticsList extends ObjectSelectionList<MobsStatisticsList.MobRow> {
        MobsStatisticsList(Minecraft minecraft) {
            super(minecraft, StatsScreen.this.width, StatsScreen.this.height - 68, 32, 20);
            // Every entity type gets a row here, unlike the game, which lists only mobs the player
            // has killed or been killed by.
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) addEntry(new MobRow(type));
        }

        class MobRow extends ObjectSelectionList.Entry<MobRow> {
            private final Component mobName;

            MobRow(EntityType<?> type) {
                this.mobName = type.getDescription();
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                graphics.text(minecraft.font, mobName, getContentX() + 2, getContentY() + 1, 0xFFFFFFFF);
            }

            @Override
            public Component getNarration() {
                return mobName;
            }
        }
    }
}
