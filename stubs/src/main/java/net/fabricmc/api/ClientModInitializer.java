// Stand-in for the Fabric loader's client entry point, for the example host; not Fabric's code.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
