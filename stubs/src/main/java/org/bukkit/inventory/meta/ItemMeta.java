// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's name, lore, glint and flags.
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta {
    private Component displayName;
    private List<Component> lore = List.of();
    private Boolean glintOverride;
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public List<Component> lore() {
        // Empty list when no lore is set, where Paper returns null.
        return lore;
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? List.of() : List.copyOf(lore);
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }
}
