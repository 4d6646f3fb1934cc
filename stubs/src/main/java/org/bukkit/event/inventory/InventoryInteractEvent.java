// Stand-in for Paper's org.bukkit.event.inventory.InventoryInteractEvent: a cancellable action of a
// player in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryInteractEvent extends Event {
    private final HumanEntity who;
    private final Inventory inventory;
    /**
     * A plain flag; in Bukkit, cancelling sets the event's result to DENY.
     */
    private boolean cancelled;

    protected InventoryInteractEvent(HumanEntity who, Inventory inventory) {
        this.who = who;
        this.inventory = inventory;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
