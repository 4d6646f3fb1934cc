/*
 * Handles clicks and drags in the tags menu, which it recognises by a TagsMenuHolder on the top
 * inventory. A click first goes through the three configured button slots and is otherwise mapped
 * to a tag. It does that mapping with the same tag-slot list and page arithmetic that GuiManager
 * uses to lay out the page, so the two must stay in step. Paging, clearing and selecting all
 * reopen the menu through GuiManager, which clamps the page and redraws the selection highlight.
 */
package com.zalrelix.tags.gui;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.model.Tag;
import com.zalrelix.tags.util.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class GuiListener implements Listener {

    private final TagsPlugin plugin;
    /**
     * Holds one entry per player UUID, the time in milliseconds when that player was last sent the
     * already-selected message.
     */
    private final Map<UUID, Long> alreadySelectedMessageCooldown = new HashMap<>();
    private static final long ALREADY_SELECTED_MESSAGE_COOLDOWN_MS = 2000L;

    public GuiListener(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof TagsMenuHolder holder)) {
            return;
        }

        // Cancels before the remaining checks, so even a click that is later ignored cannot move
        // items while the menu is open. That includes clicks in the player's own inventory below
        // the menu.
        event.setCancelled(true);

        if (event.getClickedInventory() == null || event.getCurrentItem() == null) {
            return;
        }

        // A null viewer lets any player use the menu; otherwise only the player the menu was built
        // for is handled.
        if (holder.getViewer() != null && !holder.getViewer().equals(player.getUniqueId())) {
            return;
        }

        int slot = event.getRawSlot();
        int inventorySize = event.getInventory().getSize();
        // Raw slots from 0 to size minus 1 belong to the menu; anything else, such as a slot in
        // the player's inventory, is ignored.
        if (slot < 0 || slot >= inventorySize) {
            return;
        }

        UUID uuid = player.getUniqueId();
        int currentPage = holder.getPage();

        // Buttons are checked before tag slots, so a slot configured as both acts as the button.
        // Going past the last or first page is clamped by openMainMenu.
        if (slot == plugin.getConfigManager().nextPageSlot()) {
            plugin.getGuiManager().openMainMenu(player, currentPage + 1);
            return;
        }

        if (slot == plugin.getConfigManager().previousPageSlot()) {
            plugin.getGuiManager().openMainMenu(player, currentPage - 1);
            return;
        }

        if (slot == plugin.getConfigManager().clearTagSlot()) {
            plugin.getPlayerTagStorage().clearSelectedTag(uuid);
            Message.send(player, "TAG-CLEARED");
            plugin.getGuiManager().openMainMenu(player, currentPage);
            return;
        }

        // Without configured tag slots, every slot of the inventory that holds no button holds a
        // tag.
        List<Integer> tagSlots = new ArrayList<>(plugin.getConfigManager().tagSlots());
        if (tagSlots.isEmpty()) {
            for (int i = 0; i < inventorySize; i++) {
                tagSlots.add(i);
            }
            // removeAll with a collection removes by value, not by index, so slots 35, 27 and 31
            // themselves are dropped from the list.
            tagSlots.removeAll(List.of(plugin.getConfigManager().nextPageSlot(),
                    plugin.getConfigManager().previousPageSlot(), plugin.getConfigManager().clearTagSlot()));
        }

        if (!tagSlots.contains(slot)) {
            return;
        }

        List<Tag> visibleTags = plugin.getTagManager().getVisibleTags(player);
        int pageSize = Math.max(1, tagSlots.size());
        int indexWithinPage = tagSlots.indexOf(slot);
        // With the 14 default slots, clicking slot 12 (index 2) on page 1 gives 1 * 14 + 2 = 16,
        // the seventeenth visible tag.
        int absoluteIndex = (currentPage * pageSize) + indexWithinPage;

        // A tag slot with no tag at its position, such as on a partly filled last page, is
        // ignored.
        if (absoluteIndex < 0 || absoluteIndex >= visibleTags.size()) {
            return;
        }

        Tag selectedTag = visibleTags.get(absoluteIndex);

        // Even a tag taken from the visible list must pass hasTag before it is stored.
        if (!plugin.getTagManager().hasTag(player, selectedTag)) {
            Message.send(player, "NO-ACCESS-TAG");
            return;
        }

        Tag currentSelectedTag = plugin.getPlayerTagStorage().getSelectedTag(player);
        // IDs are compared ignoring case, the same rule GuiManager uses to mark the selected item.
        if (currentSelectedTag != null && currentSelectedTag.getId().equalsIgnoreCase(selectedTag.getId())) {
            handleAlreadySelected(player);
            return;
        }

        plugin.getPlayerTagStorage().setSelectedTag(uuid, selectedTag.getId());
        Message.send(player, "TAG-SELECTED", "%tag%", selectedTag.getFormat());
        // Reopens the same page so the newly selected tag shows the selected lore and glint.
        plugin.getGuiManager().openMainMenu(player, currentPage);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof TagsMenuHolder holder)) {
            return;
        }
        // Drags by a player other than the holder's viewer are left uncancelled.
        if (holder.getViewer() != null && !holder.getViewer().equals(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
    }

    // Rate-limits the "already selected" message per player.
    private void handleAlreadySelected(Player player) {
        long now = System.currentTimeMillis();
        Long lastSent = alreadySelectedMessageCooldown.get(player.getUniqueId());

        // For example, if the message was last sent at 1000 ms, a click at 2500 is suppressed
        // because 1500 < 2000. A click at 3000 sends the message and stores 3000.
        if (lastSent != null && (now - lastSent) < ALREADY_SELECTED_MESSAGE_COOLDOWN_MS) {
            return;
        }

        alreadySelectedMessageCooldown.put(player.getUniqueId(), now);
        Message.send(player, "TAG-ALREADY-SELECTED");
    }
}
