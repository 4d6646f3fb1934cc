/*
 * Builds and opens the paged tag menu. It sizes the menu from ROWS, works out the tag slots,
 * clamps the requested page, optionally fills the background, then places one item per visible tag
 * on that page. The three navigation buttons go in last, overwriting whatever their slots hold.
 * The page number is stored only in the TagsMenuHolder created with the inventory, and GuiListener
 * reads it back on the next click. Tag items take their text from config templates, with %tag_*%
 * placeholders replaced before MiniMessage parsing.
 */
package com.zalrelix.tags.gui;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.model.Tag;
import com.zalrelix.tags.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GuiManager {

    private final TagsPlugin plugin;

    public GuiManager(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    public void openMainMenu(Player player, int page) {
        // Clamps the row count, so ROWS 0 gives 1 row and ROWS 10 gives 6, for a size of 9 to 54
        // slots.
        int rows = Math.max(1, Math.min(6, plugin.getConfigManager().rows()));
        int size = rows * 9;

        // Without configured tag slots, every slot of the inventory that holds no button holds a
        // tag.
        List<Integer> tagSlots = new ArrayList<>(plugin.getConfigManager().tagSlots());
        if (tagSlots.isEmpty()) {
            for (int i = 0; i < size; i++) {
                tagSlots.add(i);
            }
            tagSlots.removeAll(List.of(plugin.getConfigManager().nextPageSlot(),
                    plugin.getConfigManager().previousPageSlot(), plugin.getConfigManager().clearTagSlot()));
        }

        List<Tag> visibleTags = plugin.getTagManager().getVisibleTags(player);

        int pageSize = Math.max(1, tagSlots.size());
        // For example, 30 tags with 14 slots per page give (30 - 1) / 14 = 2, so pages 0 to 2.
        // With no tags the last page is 0, so an empty menu still opens.
        int maxPage = visibleTags.isEmpty() ? 0 : (visibleTags.size() - 1) / pageSize;

        // Clamping here lets GuiListener pass page + 1 or page - 1 without checks, and the holder
        // below records the clamped page.
        if (page < 0) {
            page = 0;
        }
        if (page > maxPage) {
            page = maxPage;
        }

        Inventory inventory = Bukkit.createInventory(
                new TagsMenuHolder(player.getUniqueId(), page),
                size,
                MiniMessageUtil.parse(plugin.getConfigManager().title())
        );

        if (plugin.getConfigManager().fillerEnabled()) {
            fillInventory(inventory);
        }

        int startIndex = page * pageSize;
        // On page 2 of 30 tags this gives start 28 and end min(42, 30) = 30, so two items.
        int endIndex = Math.min(startIndex + pageSize, visibleTags.size());

        int slotPointer = 0;
        for (int i = startIndex; i < endIndex && slotPointer < tagSlots.size(); i++, slotPointer++) {
            int slot = tagSlots.get(slotPointer);
            // A configured slot outside the inventory is skipped, but the pointer still advances,
            // so the tag mapped to that slot is not placed on this page.
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }

            inventory.setItem(slot, createTagItem(player, visibleTags.get(i)));
        }

        // Placed after the tags, so a button overwrites any tag item sharing its slot.
        placeButton(inventory, "NEXT-PAGE");
        placeButton(inventory, "PREVIOUS-PAGE");
        placeButton(inventory, "CLEAR-TAG");

        player.openInventory(inventory);
    }

    private ItemStack createTagItem(Player player, Tag tag) {
        Material material = tag.getMaterial() == null ? Material.PAPER : tag.getMaterial();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // An item without meta is returned as a plain item with no name or lore.
        if (meta == null) {
            return item;
        }

        Tag selectedTag = plugin.getPlayerTagStorage().getSelectedTag(player);
        boolean selected = selectedTag != null && selectedTag.getId().equalsIgnoreCase(tag.getId());

        String name = applyTagPlaceholders(plugin.getConfigManager().tagItemName(), tag);

        meta.displayName(MiniMessageUtil.parse(name));

        List<String> loreTemplate = selected
                ? plugin.getConfigManager().selectedTagItemLore()
                : plugin.getConfigManager().tagItemLore();

        List<String> lore = new ArrayList<>();
        for (String line : loreTemplate) {
            lore.add(applyTagPlaceholders(line, tag));
        }
        meta.lore(MiniMessageUtil.parseLines(lore));

        if (selected) {
            // Adds the enchantment glow without an enchantment, and hides any enchantment lines
            // from the tooltip.
            meta.setEnchantmentGlintOverride(true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);
        return item;
    }

    private String applyTagPlaceholders(String input, Tag tag) {
        if (input == null) {
            return "";
        }
        // Replacements run in order on the growing string, so a display name containing "%tag_id%"
        // would itself be replaced by the ID. Format and description go through
        // MiniMessageUtil.toMiniMessage, so they are embedded as text before the whole line is
        // parsed.
        return input
                .replace("%tag_name%", tag.getDisplayName())
                .replace("%tag_id%", tag.getId())
                .replace("%tag_format%", MiniMessageUtil.toMiniMessage(tag.getFormat()))
                .replace("%tag_description%", MiniMessageUtil.toMiniMessage(tag.getDescription()));
    }

    private void placeButton(Inventory inventory, String path) {
        int slot = plugin.getConfigManager().buttonSlot(path);
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }

        // matchMaterial resolves the configured name; a name it cannot match falls back to STONE.
        Material material = Material.matchMaterial(plugin.getConfigManager().buttonMaterial(path));
        if (material == null) {
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MiniMessageUtil.parse(plugin.getConfigManager().buttonName(path)));
            meta.lore(MiniMessageUtil.parseLines(plugin.getConfigManager().buttonLore(path)));
            item.setItemMeta(meta);
        }

        inventory.setItem(slot, item);
    }

    private void fillInventory(Inventory inventory) {
        Material material = Material.matchMaterial(plugin.getConfigManager().fillerMaterial());
        if (material == null) {
            material = Material.GRAY_STAINED_GLASS_PANE;
        }

        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.displayName(MiniMessageUtil.parse(plugin.getConfigManager().fillerName()));
            filler.setItemMeta(meta);
        }

        // Covers every slot; tag items and buttons placed afterwards overwrite it, so only the
        // unused positions keep the filler.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }
}
