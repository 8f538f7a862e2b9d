// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The saved multiplayer servers. save() stores the list and load() reads back what was last
 * saved (kept for the whole session).
 */
public class ServerList {
    /**
     * save and load share these static lists in memory, unlike the game, which writes the list to
     * its servers.dat file, so nothing survives a restart.
     */
    private static final List<ServerData> SAVED = new ArrayList<>();
    private static final List<ServerData> SAVED_HIDDEN = new ArrayList<>();

    private final List<ServerData> serverList = new ArrayList<>();
    private final List<ServerData> hiddenServerList = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    public void load() {
        synchronized (SAVED) {
            serverList.clear();
            serverList.addAll(SAVED);
            hiddenServerList.clear();
            hiddenServerList.addAll(SAVED_HIDDEN);
        }
    }

    public void save() {
        synchronized (SAVED) {
            SAVED.clear();
            SAVED.addAll(serverList);
            SAVED_HIDDEN.clear();
            SAVED_HIDDEN.addAll(hiddenServerList);
        }
    }

    public ServerData get(int index) { return serverList.get(index); }

    public int size() { return serverList.size(); }

    public void add(ServerData data, boolean hidden) {
        if (hidden) hiddenServerList.add(data);
        else serverList.add(data);
    }

    public void swap(int a, int b) {
        ServerData t = serverList.get(a);
        serverList.set(a, serverList.get(b));
        serverList.set(b, t);
    }
}
