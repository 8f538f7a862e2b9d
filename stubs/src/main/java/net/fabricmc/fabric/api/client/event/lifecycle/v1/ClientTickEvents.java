// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientTickEvents {
    public interface EndTick {
    }
}
