/*
 * Fabric mod entry point whose initialization only logs a startup message through a shared logger
 * named after the mod id.
 */
package com.stone.nbtmapper;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NbtMapperMod implements ModInitializer {
	
	public static final String MOD_ID = "nbtmapper";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("NbtMapper mod initialized");
	}
}
