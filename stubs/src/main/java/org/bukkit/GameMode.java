// Stand-in for the server API: the game modes the plug-in sets.
package org.bukkit;

/**
 * Only two modes here, unlike Bukkit, which also has adventure and spectator.
 */
public enum GameMode { CREATIVE, SURVIVAL }
