// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.loader.api;

/**
 * The loader's resolver also maps class, field and method names; only this query exists here.
 */
public interface MappingResolver {
    /** The namespace of the class names at runtime. */
    String getCurrentRuntimeNamespace();
}
