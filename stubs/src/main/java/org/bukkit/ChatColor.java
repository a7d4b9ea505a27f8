// Stand-in for the server API: colour codes in chat text.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private ChatColor() {}

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // The code keeps its case here, unlike Bukkit, which lowercases it.
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
