package com.zalrelix.tags.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as the tag menu and records who it was opened for and at which page.
 */
public final class TagsMenuHolder implements InventoryHolder {
    private final UUID viewer;
    private final int page;

    public TagsMenuHolder(UUID viewer, int page) {
        this.viewer = viewer;
        this.page = page;
    }

    public UUID getViewer() {
        return viewer;
    }

    public int getPage() {
        return page;
    }

    /**
     * The holder only marks the menu; the menu is found through the event, not through here.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
