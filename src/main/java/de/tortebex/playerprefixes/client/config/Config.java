package de.tortebex.playerprefixes.client.config;

import eu.midnightdust.lib.config.MidnightConfig;

/**
 * The settings, kept in config/playerprefixes.json; each switches one of the mod's hooks.
 */
public class Config extends MidnightConfig {

    @Entry public static boolean enabled = true;
    @Entry public static boolean editNameTags = true;
    @Entry public static boolean editTablist = true;
    @Entry public static boolean changeTabOrder = true;

}
