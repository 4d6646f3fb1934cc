// Stand-in for Paper's org.bukkit.Material: the materials that the plugin and its tags.yml name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    PAPER, STONE, GRAY_STAINED_GLASS_PANE, NAME_TAG, ARROW, BARRIER, DIAMOND, GOLD_INGOT, EMERALD, BOOK;

    /** The name ignores case, a "minecraft:" prefix and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
