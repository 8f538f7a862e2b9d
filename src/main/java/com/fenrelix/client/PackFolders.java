package com.fenrelix.client;

import com.fenrelix.client.mixin.PackSelectionScreenAccessor;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.validation.DirectoryValidator;

/**
 * Resource pack folders.
 *
 * Sub folders of {@code resourcepacks/} (up to four levels deep) are scanned for packs, and each
 * folder becomes a row in the pack screen you open like a folder. A pack found in
 * {@code resourcepacks/<folder>/} gets the id {@code file/<folder>/<pack>}.
 */
public final class PackFolders {

    public static Modules.Module module() {
        return new Modules.Module("packfolders", "Pack Folders",
                "Sort resource packs into folders in the pack screen: every sub folder of resourcepacks/ becomes a folder you can open",
                false)
                .flag("search", true, "Search looks into all folders");
    }

    public static boolean active() {
        var m = Modules.byId("packfolders");
        return m != null && m.active();
    }

    /** Whether the search box looks through every folder rather than only the one you are in. */
    public static boolean searchAll() {
        // Unlike active(), a missing module counts as searching everywhere.
        var m = Modules.byId("packfolders");
        return m == null || m.flag("search");
    }

    // pack id to the folder under resourcepacks/ it was found in
    private static final java.util.Map<String, String> FOLDER_OF = new java.util.concurrent.ConcurrentHashMap<>();

    /** The folder a pack id lives in under resourcepacks/ when we scanned it, or null. */
    public static String folderOf(String packId) {
        return FOLDER_OF.get(packId);
    }

    /**
     * Depth 0 lists the direct children of resourcepacks/, so packs are found down to
     * resourcepacks/a/b/c/d/ but the sub folders of d are never entered.
     */
    private static final int MAX_DEPTH = 4;

    /** What we show inside: {@code ""} is resourcepacks/ itself. Set when a folder entry is opened. */
    public static String current = "";

    /** Scan the sub folders of resourcepacks/ for nested packs, only for client resources. */
    public static void discover(Path root, PackType type, PackSource source, DirectoryValidator validator,
                                PackSelectionConfig cfg, Consumer<Pack> out) {
        // Data packs and a disabled module leave the vanilla scan untouched.
        if (type != PackType.CLIENT_RESOURCES || !active()) return;
        scan(root, "", 0, type, source, validator, cfg, out);
    }

    private static void scan(Path dir, String rel, int depth, PackType type, PackSource source,
                             DirectoryValidator validator, PackSelectionConfig cfg, Consumer<Pack> out) {
        if (depth >= MAX_DEPTH) return;
        // A directory that cannot be listed ends the scan of this level only. The caller's loop
        // carries on with the siblings.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path sub : ds) {
                if (!Files.isDirectory(sub)) continue;
                // a pack is still just a folder with pack.mcmeta in it: already a pack, never a folder
                if (Files.exists(sub.resolve("pack.mcmeta"))) continue;
                String name = sub.getFileName().toString();
                if (name.startsWith(".")) continue; // .git and friends
                // Parts are joined with '/' whatever the file system separator is, e.g.
                // "faithful/x32". Both parent() and arrange() split on '/'.
                String folder = rel.isEmpty() ? name : rel + "/" + name;

                // every pack inside this folder gets its folder written into its own id
                try {
                    FolderRepositorySource.discoverPacks(sub, validator, (path, sup) -> {
                        String packName = path.getFileName().toString();
                        // The folder in the id keeps two packs with the same file name apart, e.g.
                        // file/a/x.zip and file/b/x.zip.
                        String id = "file/" + folder + "/" + packName;
                        var info = new PackLocationInfo(id, Component.literal(packName), source, java.util.Optional.empty());
                        Pack pack = Pack.readMetaAndCreate(info, sup, type, cfg);
                        if (pack != null) {
                            // Recorded before the pack is handed on, so its folder is already
                            // known to whatever receives it. Packs that could not be created get
                            // no entry.
                            FOLDER_OF.put(id, folder);
                            out.accept(pack);
                        }
                    });
                } catch (Exception e) {
                    NowayLog.warn("[Noway] pack folder " + folder + ": " + e);
                }

                // Runs even when discovery in this folder threw, so one bad folder does not hide
                // the folders below it.
                scan(sub, folder, depth + 1, type, source, validator, cfg, out);
            }
        } catch (Exception ignored) {
            // an unreadable directory is skipped
        }
    }

    private static String parent(String folder) {
        int slash = folder.lastIndexOf('/');
        // "a/b/c" gives "a/b", and "a" gives "".
        return slash < 0 ? "" : folder.substring(0, slash);
    }

    /**
     * Turn the flat pack list into the folder level we are in: a back entry when we are inside a
     * folder, then the sub folders, then the packs that live here.
     */
    public static List<TransferableSelectionList.Entry> arrange(TransferableSelectionList list,
                                                                List<TransferableSelectionList.Entry> packs,
                                                                Runnable refresh) {
        // an open folder with no pack left in it or below it: fall back to the root
        if (!current.isEmpty()) {
            boolean any = false;
            for (var e : packs) {
                String f = FOLDER_OF.get(e.getPackId());
                // The trailing slash keeps a sibling such as "ab" from counting as inside "a".
                if (f != null && (f.equals(current) || f.startsWith(current + "/"))) { any = true; break; }
            }
            // An empty pack list also lands here, so an open folder goes back to the root.
            if (!any) current = "";
        }

        // Folder rows sort by name, ignoring case.
        var sub = new java.util.TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        List<TransferableSelectionList.Entry> here = new ArrayList<>();

        for (var e : packs) {
            // Packs the scan never produced, such as those directly in resourcepacks/, count as
            // root packs.
            String folder = FOLDER_OF.getOrDefault(e.getPackId(), "");
            if (folder.equals(current)) {
                here.add(e);
                continue;
            }
            String prefix = current.isEmpty() ? "" : current + "/";
            if (!folder.startsWith(prefix)) continue;
            // a folder deeper down: only its first step is visible from here
            String rest = folder.substring(prefix.length());
            int slash = rest.indexOf('/');
            // The row key is the full path of the next folder down, and the count covers every
            // pack anywhere below it. From the root, packs in "a" and in "a/b/c" give one row "a"
            // with count 2.
            sub.merge(prefix + (slash < 0 ? rest : rest.substring(0, slash)), 1, Integer::sum);
        }

        List<TransferableSelectionList.Entry> outList = new ArrayList<>();
        if (!current.isEmpty()) {
            // The back row comes first. It opens the parent, which is "" when current is one level
            // deep.
            outList.add(new FolderEntry(list, parent(current), current, -1, refresh));
        }
        for (var entry : sub.entrySet()) {
            outList.add(new FolderEntry(list, entry.getKey(), entry.getKey(), entry.getValue(), refresh));
        }
        // Packs follow the folders, in the order they came in.
        outList.addAll(here);
        return outList;
    }

    /**
     * One folder row, drawn as a glass row. {@code count} is how many packs live in there,
     * {@code -1} marks the back entry.
     */
    public static final class FolderEntry extends TransferableSelectionList.Entry {
        final String target;   // the folder to open, "" for the root
        final String label;
        final int count;
        final Runnable refresh;

        FolderEntry(TransferableSelectionList list, String target, String path, int count, Runnable refresh) {
            // Entry is an inner class of TransferableSelectionList, so it needs the list as its
            // enclosing instance.
            list.super();
            this.target = target;
            this.count = count;
            this.refresh = refresh;
            int slash = path.lastIndexOf('/');
            this.label = count < 0 ? "back" : (slash < 0 ? path : path.substring(slash + 1));
        }

        /**
         * Built from the target, so each row of one arranged list has its own id. The back row
         * names the parent, the others name children of current.
         */
        @Override public String getPackId() { return "noway-folder:" + target; }
        @Override public Component getNarration() { return Component.literal(count < 0 ? "Back" : "Folder " + label); }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent ev, boolean dbl) {
            // Any button opens the folder. The shared current changes and refresh rebuilds the
            // list from it. Returning true ends the click here.
            current = target;
            refresh.run();
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mx, int my, boolean hovered, float pt) {
            int x = getContentX(), y = getContentY(), w = getContentWidth(), h = getContentHeight();
            Font font = PlainFont.get();
            GlassKit.row(g, x, y, w, h, false, hovered);

            // The icon is at most 32 px square, shrinks with a shorter row, and is centred
            // vertically.
            int icon = Math.min(32, h);
            int iy = y + (h - icon) / 2;
            if (count < 0) drawBack(g, x, iy, icon);
            else drawFolder(g, x, iy, icon, hovered);

            int tx = x + icon + 6;
            String title = count < 0 ? Modules.toSmallCaps("back") : label;
            // The back title sits on the middle line. A folder title goes higher to leave room for
            // the count below it.
            g.text(font, title, tx, y + h / 2 - (count < 0 ? 4 : 9), 0xFFF2F2F6, false);
            if (count >= 0) {
                String sub = Modules.toSmallCaps(count + (count == 1 ? " pack" : " packs"));
                g.text(font, sub, tx, y + h / 2 + 2, 0xFF9A9AA4, false);
            }
        }

        private static void drawFolder(GuiGraphicsExtractor g, int x, int y, int size, boolean hover) {
            int c = hover ? 0xFFE6E6EC : 0xFFB8B8C2;
            int d = hover ? 0xFF9A9AA4 : 0xFF7C7C86;
            int tab = size * 2 / 5;
            g.fill(x + 3, y + 7, x + 3 + tab, y + 10, d); // the little tab
            g.fill(x + 3, y + 10, x + size - 3, y + size - 5, d);
            g.fill(x + 3, y + 13, x + size - 3, y + size - 5, c);
            g.fill(x + 3, y + 13, x + size - 3, y + 14, 0xFFFFFFFF); // a glass highlight on top
        }

        private static void drawBack(GuiGraphicsExtractor g, int x, int y, int size) {
            int c = 0xFFB8B8C2;
            int mid = y + size / 2;
            // an arrow pointing left
            for (int i = 0; i < 6; i++) {
                // Column i is 2i+1 px tall, so the head grows from a 1 px tip at x+10 to 11 px at
                // x+15.
                g.fill(x + 10 + i, mid - i, x + 12 + i, mid + i + 1, c);
            }
            g.fill(x + 12, mid, x + size - 8, mid + 1, c);
        }
    }

    // ---------------------------------------------------------------------- dev

    static boolean dev(net.minecraft.client.Minecraft mc, String cmd) {
        // At most two parts, so the argument may contain spaces.
        String[] parts = cmd.trim().split(" ", 2);
        switch (parts[0]) {
            case "packscreen" -> mc.setScreen(new PackSelectionScreen(
                    mc.getResourcePackRepository(),
                    repo -> { mc.options.updateResourcePacks(repo); mc.setScreen(null); },
                    mc.getResourcePackDirectory(),
                    Component.translatable("resourcePack.title")));
            case "packdump" -> {
                if (mc.screen instanceof PackSelectionScreenAccessor a) {
                    var log = org.slf4j.LoggerFactory.getLogger("noway");
                    for (var e : a.noway$available().children()) log.info("[Noway] packs left: " + e.getPackId());
                    for (var e : a.noway$selected().children()) log.info("[Noway] packs right: " + e.getPackId());
                    log.info("[Noway] packs selected in repo: " + mc.getResourcePackRepository().getSelectedIds());
                }
            }
            // put the keyboard selection on the first available pack whose id ends with the argument
            case "packsel" -> {
                if (mc.screen instanceof PackSelectionScreenAccessor a && parts.length >= 2) {
                    // Iterates a copy, so a change to the children during selection does not reach
                    // the loop.
                    for (var e : java.util.List.copyOf(a.noway$available().children())) {
                        if (e instanceof TransferableSelectionList.PackEntry pe && e.getPackId().endsWith(parts[1])) {
                            pe.keyboardSelection();
                            break;
                        }
                    }
                }
            }
            case "packdone" -> {
                if (mc.screen instanceof PackSelectionScreen s) s.onClose();
            }
            // open a folder like a click would, no argument or "-" means back to the root
            case "packfolder" -> {
                // The folder is not checked; arrange() falls back to the root when nothing lives
                // there.
                current = (parts.length >= 2 && !parts[1].equals("-")) ? parts[1] : "";
                refresh(mc);
            }
            default -> { return false; }
        }
        return true;
    }

    private static void refresh(net.minecraft.client.Minecraft mc) {
        if (mc.screen instanceof PackSelectionScreenAccessor a) {
            var box = a.noway$search();
            // Rebuilds the lists with the search text as it stands, or "" when there is no box.
            a.noway$update(box == null ? "" : box.getValue());
        }
    }

    /** Warnings to the noway log. */
    private static final class NowayLog {
        static void warn(String s) {
            org.slf4j.LoggerFactory.getLogger("noway").warn(s);
        }
    }

    private PackFolders() {}
}
