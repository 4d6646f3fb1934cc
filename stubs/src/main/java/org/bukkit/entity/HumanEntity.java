// Stand-in for Paper's org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends CommandSender {
    UUID getUniqueId();

    /**
     * Returns nothing, where Bukkit returns the opened InventoryView.
     */
    void openInventory(Inventory inventory);
}
