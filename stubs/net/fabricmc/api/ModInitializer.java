// Stand-in for the Fabric loader (the host, not served): the `main` entrypoint of a mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
