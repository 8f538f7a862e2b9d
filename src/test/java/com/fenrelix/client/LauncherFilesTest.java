/*
 * Drives the daily shop and the account screen against a Launcher started on the config folder,
 * and checks what each screen shows once the files have gone back and forth. Each test starts
 * Host, then the Launcher, and in finally stops the Launcher and clears the screen, so a failing
 * assertion never leaves either behind. An after-each step deletes the three files the launcher
 * and testWallet write, so the next test starts without them. The field helper reads the screens'
 * private fields by reflection to see the pending purchase and its status.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;
import standin.launcher.Launcher;

/** The shop and the account screen talking to the stand-in launcher through the config folder. */
class LauncherFilesTest {
    /**
     * The one config folder both the tests and the launcher use, so they read and write the same
     * files.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();

    /** A purchase from the daily shop comes back unpaid: the launcher's error in the shop's
     *  status, the balance as it was, nothing added to the wallet. */
    // job 128: the buy request and result files, the heartbeat, the wallet
    @Test
    void dailyShopPurchaseIsAnsweredUnpaid() throws Exception {
        Minecraft mc = Host.start();
        Launcher launcher = Launcher.start(DIR, List.of());
        try {
            // The first item of today's list, which devSelect(0, …) below also selects, so its id
            // and price line up with the assertions.
            DailyShop.Item item = DailyShopScreen.today(mc).all().get(0);
            // Exactly enough coins, so the shop sends the request.
            launcher.testWallet(item.price());
            // The wallet file as it stood before the purchase, kept to show that the refused
            // purchase leaves it unchanged byte for byte.
            String wallet = Files.readString(DIR.resolve("noway-emotes.json"));

            DailyShopScreen shop = new DailyShopScreen(null);
            mc.setScreen(shop);
            // Checked first, so a failure here points at the launcher not being seen rather than
            // at the purchase.
            assertTrue((boolean) field(shop, "alive"), "the shop sees the launcher running");
            shop.devSelect(0, false);
            shop.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
            assertEquals(item.shopId(), field(shop, "pendingId"), "the purchase went out");

            // Polls for up to 5 s, ticking the shop every 20 ms, until pendingId clears because
            // the answer was taken in; on a timeout the loop just ends and the assertions below
            // fail.
            long end = System.currentTimeMillis() + 5000;
            while (field(shop, "pendingId") != null && System.currentTimeMillis() < end) {
                shop.tick();
                Thread.sleep(20);
            }
            assertEquals(item.shopId(), field(shop, "statusId"));
            assertFalse((boolean) field(shop, "statusOk"));
            assertEquals(Launcher.NOT_PAID, field(shop, "statusText"));
            // The coins still equal the price, so nothing was taken for the unpaid purchase.
            assertEquals(item.price(), field(shop, "coins"));
            assertEquals(wallet, Files.readString(DIR.resolve("noway-emotes.json")));
            assertFalse(Emotes.ownedIds().contains(item.shopId()));
        } finally {
            launcher.stop();
            mc.setScreen(null);
        }
    }

    /** The account screen lists the launcher's accounts, each with its switch button while the
     *  launcher runs. */
    // job 129: the launcher's accounts listed (the switch itself: ShopsJobsTest)
    @Test
    void accountScreenListsTheLaunchersAccounts() throws Exception {
        Minecraft mc = Host.start();
        Launcher launcher = Launcher.start(DIR, List.of(
                new Launcher.Account("Mirabel", "853c80ef3c3749fdaa49938b674adae6"),
                new Launcher.Account("Tobin", "069a79f4-44e9-4726-a5be-fca90e38aaf5")));
        try {
            AccountScreen screen = new AccountScreen(null);
            mc.setScreen(screen);
            // The names come back in the same order the launcher was given them.
            assertEquals(List.of("Mirabel", "Tobin"),
                    AccountBar.accounts().stream().map(AccountBar.Acc::name).toList());
            // Counts the screen's buttons labelled SWITCH; two accounts should give exactly two.
            long switches = screen.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getString().equals("SWITCH"))
                    .count();
            assertEquals(2, switches);
        } finally {
            launcher.stop();
            mc.setScreen(null);
        }
    }

    /** Takes away what the launcher and its testWallet wrote. */
    @AfterEach
    void removeLauncherFiles() throws Exception {
        // Runs after every test, pass or fail; deleteIfExists does nothing when a test never wrote
        // a file.
        for (String f : List.of("noway-emotes.json", "noway-buy-result.json", "noway-accounts.json"))
            Files.deleteIfExists(DIR.resolve(f));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so the name
     * must be declared on the concrete screen class, or NoSuchFieldException is thrown.
     */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
