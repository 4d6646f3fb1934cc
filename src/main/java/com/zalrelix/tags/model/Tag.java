/*
 * Immutable record of one tag: its id, display name, format, icon material and description, plus a
 * permission node built from the id.
 */
package com.zalrelix.tags.model;

import java.util.Locale;

import org.bukkit.Material;

public final class Tag {
    private final String id;
    private final String displayName;
    private final String format;
    private final Material material;
    private final String description;

    public Tag(String id, String displayName, String format, Material material, String description) {
        this.id = id;
        this.displayName = displayName;
        this.format = format;
        this.material = material;
        // A null description is stored as an empty string, so getDescription never returns null.
        this.description = description == null ? "" : description;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFormat() {
        return format;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Lowercases with Locale.ROOT so the node does not depend on the server locale; an id of "VIP"
     * gives "simpletags.tag.vip".
     */
    public String getPermission() {
        return "simpletags.tag." + id.toLowerCase(Locale.ROOT);
    }
}
