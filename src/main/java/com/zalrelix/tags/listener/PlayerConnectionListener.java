/*
 * Keeps per-player tag storage in step as players join and leave. With database-backed storage,
 * join and quit only load and unload that player's data. With any other storage, join clears a
 * selected tag the player no longer holds, and quit starts an asynchronous save when there are
 * unsaved changes.
 */
package com.zalrelix.tags.listener;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.model.Tag;
import com.zalrelix.tags.storage.DatabasePlayerTagStorage;
import com.zalrelix.tags.storage.PlayerTagStorage;
import com.zalrelix.tags.util.Message;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerConnectionListener implements Listener {
    private final TagsPlugin plugin;

    public PlayerConnectionListener(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        PlayerTagStorage storage = plugin.getPlayerTagStorage();
        // Storage can be absent, and then both handlers do nothing.
        if (storage == null) {
            return;
        }

        // Database storage returns right after loading, so the access check below runs only for
        // other storage types.
        if (storage instanceof DatabasePlayerTagStorage databaseStorage) {
            databaseStorage.loadPlayer(player.getUniqueId());
            return;
        }

        Tag selectedTag = storage.getSelectedTag(player.getUniqueId());
        if (selectedTag == null) {
            return;
        }

        // A tag selected earlier may no longer be held by the player; the selection is cleared and
        // the player gets the message keyed NO-ACCESS-TAG.
        if (!plugin.getTagManager().hasTag(player, selectedTag)) {
            storage.clearSelectedTag(player.getUniqueId());
            Message.send(player, "NO-ACCESS-TAG");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PlayerTagStorage storage = plugin.getPlayerTagStorage();
        if (storage == null) {
            return;
        }

        if (storage instanceof DatabasePlayerTagStorage databaseStorage) {
            databaseStorage.unloadPlayer(event.getPlayer().getUniqueId());
            return;
        }

        // The save runs only when isDirty reports pending changes, so a quit with nothing changed
        // writes nothing.
        if (storage.isDirty()) {
            storage.saveAsync();
        }
    }
}
