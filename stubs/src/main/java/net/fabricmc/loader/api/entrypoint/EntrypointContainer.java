// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.loader.api.entrypoint;

public interface EntrypointContainer {
}
