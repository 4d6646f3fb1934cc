// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of the
// open menu; raw slots past the menu belong to the player's own inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot) {
        super(who, inventory);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The menu for its own slots; the player's inventory is not modelled, so null elsewhere. */
    public Inventory getClickedInventory() {
        return rawSlot >= 0 && rawSlot < getInventory().getSize() ? getInventory() : null;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(rawSlot);
    }
}
