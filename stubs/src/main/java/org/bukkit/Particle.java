// Stand-in for the Bukkit API: the particles that the plug-in spawns.
package org.bukkit;

public enum Particle {
    BUBBLE_POP, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, FALLING_WATER, FIREWORK, HAPPY_VILLAGER, HEART, SPLASH,
    TOTEM_OF_UNDYING
}
