/*
 * Lists the mods installed in Fabric Loader that a user would browse, and finds ModMenu config
 * screens for them. list() skips nested mods, builtin mods and ids matching a pattern of libraries
 * and loader parts, then sorts by lowercase name and caches the result for later calls. devFake
 * pads that cached list with long test entries. config() builds an id-to-factory map once by
 * reflection over ModMenu entrypoints, so it works whether or not ModMenu is present.
 */
package com.fenrelix.client;

import net.fabricmc.loader.api.FabricLoader;

/** Installed mods, read from Fabric Loader itself. */
public final class InstalledMods {

    /**
     * creator is the joined author names, or contributors, or "Unknown"; desc is never null.
     */
    public record Info(String id, String name, String version, String desc, String creator) {}

    // built-ins and libraries nobody browses
    private static final java.util.regex.Pattern HIDDEN = java.util.regex.Pattern.compile(
            "(?i)^(fabric-.*|fabricloader|minecraft|java|mixinextras|cloth-config|cloth-basic-math"
            + "|clothconfig.*|yet_another_config_lib_v3|placeholder-api|creativecore|playeranimator"
            + "|fabric-language-kotlin|org_jetbrains.*|org_apache.*|com_.*|io_.*|net_.*|kotlin.*)$");

    /** Built on first use, then cached. */
    private static java.util.List<Info> list;

    /**
     * Synchronized, so concurrent first calls build the list only once; later calls return the
     * same cached object.
     */
    public static synchronized java.util.List<Info> list() {
        if (list != null) return list;
        java.util.List<Info> out = new java.util.ArrayList<>();
        for (net.fabricmc.loader.api.ModContainer c : FabricLoader.getInstance().getAllMods()) {
            var md = c.getMetadata();
            String id = md.getId();
            // Skips mods bundled inside another mod, builtin mods, and ids the pattern matches in
            // full, case-insensitively.
            if (c.getContainingMod().isPresent()
                    || "builtin".equals(md.getType())
                    || HIDDEN.matcher(id).matches()) continue;
            java.util.List<String> names = new java.util.ArrayList<>();
            for (net.fabricmc.loader.api.metadata.Person p : md.getAuthors()) names.add(p.getName());
            // Contributors are used only when no authors are declared.
            if (names.isEmpty())
                for (net.fabricmc.loader.api.metadata.Person p : md.getContributors()) names.add(p.getName());
            String creator = names.isEmpty() ? "Unknown" : String.join(", ", names);
            // Newlines become spaces so the description reads as one line.
            String desc = md.getDescription() == null ? "" : md.getDescription().replace('\n', ' ').trim();
            out.add(new Info(id, md.getName(), md.getVersion().getFriendlyString(), desc, creator));
        }
        // Case-insensitive by display name, so "apple" and "Banana" sort together.
        out.sort(java.util.Comparator.comparing(i -> i.name().toLowerCase()));
        list = out;
        return out;
    }

    /** Adds n fake entries with long texts to the list, for testing its layout. */
    static synchronized void devFake(int n) {
        // Starts from a copy of the real list and replaces the cache, so later list() calls
        // include the fakes; each call appends n more.
        java.util.List<Info> out = new java.util.ArrayList<>(list());
        for (int i = 0; i < n; i++)
            out.add(new Info("fake" + i, "Fake Mod " + i, "1." + i + ".0+mc26.1.2",
                    ("A test entry with a long description that wraps over more than two lines "
                            + "in the card, just like many real mods have it. ").repeat(3),
                    ("Author" + i + ", ").repeat(40) + "Last"));
        list = out;
    }

    /**
     * Null until config() first runs; keyed by the id of the mod that provides the entrypoint.
     */
    private static java.util.Map<String, java.util.function.Function<net.minecraft.client.gui.screens.Screen,
            net.minecraft.client.gui.screens.Screen>> configs;

    /** ModMenu's config screen factories, via reflection (optional dependency,
     *  no compile dep), collected once on first call. */
    public static java.util.function.Function<net.minecraft.client.gui.screens.Screen,
            net.minecraft.client.gui.screens.Screen> config(String id) {
        if (configs == null) {
            configs = new java.util.HashMap<>();
            try {
                // Without ModMenu this throws, the catch leaves the map empty, and every lookup
                // returns null.
                Class<?> api = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi");
                java.lang.reflect.Method getFactory = api.getMethod("getModConfigScreenFactory");
                for (net.fabricmc.loader.api.entrypoint.EntrypointContainer<?> ec :
                        FabricLoader.getInstance().getEntrypointContainers("modmenu", api)) {
                    try {
                        Object factory = getFactory.invoke(ec.getEntrypoint());
                        if (factory == null) continue;
                        // create is looked up on the factory's runtime class; setAccessible lets
                        // it be invoked even when that class is not public.
                        java.lang.reflect.Method create = factory.getClass().getMethod("create",
                                net.minecraft.client.gui.screens.Screen.class);
                        create.setAccessible(true);
                        // A second entrypoint from the same mod replaces the first.
                        configs.put(ec.getProvider().getMetadata().getId(), parent -> {
                            try {
                                // Any failure while building the screen returns null rather than
                                // propagating.
                                return (net.minecraft.client.gui.screens.Screen) create.invoke(factory, parent);
                            } catch (Throwable t) {
                                return null;
                            }
                        });
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Null for mods without a registered factory.
        return configs.get(id);
    }
}
