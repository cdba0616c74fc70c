// Stand-in for the Fabric loader's common entry point, for the example host; not Fabric's code.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
