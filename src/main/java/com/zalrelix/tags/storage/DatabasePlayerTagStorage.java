/*
 * Caches each loaded player's selected tag id in a concurrent map and mirrors every change to an
 * SQL table through DatabaseManager, with SQLite or MySQL syntax by storage type. Reads come only
 * from the map; loadPlayer fetches a row on an async task, so a player has no selection until it
 * finishes. Set and clear update the map at once and write the row asynchronously, which is why
 * the save methods do nothing and isDirty is always false.
 */
package com.zalrelix.tags.storage;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.database.DatabaseManager;
import com.zalrelix.tags.model.Tag;
import com.zalrelix.tags.util.SchedulerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public final class DatabasePlayerTagStorage implements PlayerTagStorage {
    private final TagsPlugin plugin;
    private final StorageType type;
    private final DatabaseManager databaseManager;
    /**
     * Player UUID to normalized tag id, for players loaded through load or loadPlayer or set
     * since.
     */
    private final Map<UUID, String> selectedTags = new ConcurrentHashMap<>();

    public DatabasePlayerTagStorage(TagsPlugin plugin, StorageType type) {
        this.plugin = plugin;
        this.type = type;
        this.databaseManager = new DatabaseManager(plugin, type);
    }

    @Override
    public void load() {
        if (!databaseManager.isConnected()) {
            databaseManager.connect();
        }

        selectedTags.clear();

        // Each loadPlayer returns at once and fills the map later, so the log line below can print
        // before any selection is loaded.
        plugin.getServer().getOnlinePlayers().forEach(player -> loadPlayer(player.getUniqueId()));

        plugin.getLogger().info("Database tag storage loaded using " + type + ".");
    }

    @Override
    public void saveNowSync() {
        // Database storage writes selected-tag changes immediately.
    }

    @Override
    public void saveAsync() {
        // Database storage writes selected-tag changes immediately.
    }

    public void loadPlayer(UUID uuid) {
        SchedulerUtil.runAsync(plugin, () -> {
            String tagId = fetchSelectedTagId(uuid);

            // No row, a blank id or a failed query, which fetchSelectedTagId logs and turns into
            // null, all leave the player without a cached selection.
            if (tagId == null || tagId.isBlank()) {
                selectedTags.remove(uuid);
                return;
            }

            selectedTags.put(uuid, plugin.getTagManager().normalizeId(tagId));
        });
    }

    public void unloadPlayer(UUID uuid) {
        selectedTags.remove(uuid);
    }

    @Override
    public String getSelectedTagId(UUID uuid) {
        String value = selectedTags.get(uuid);
        if (value == null || value.isBlank()) {
            return null;
        }

        return plugin.getTagManager().normalizeId(value);
    }

    @Override
    public Tag getSelectedTag(UUID uuid) {
        String id = getSelectedTagId(uuid);
        if (id == null) {
            return null;
        }

        Tag tag = plugin.getTagManager().getTag(id);
        // The id names a tag the tag manager does not know, so it is dropped from the map and its
        // row deleted; this delete runs on the calling thread, unlike clearSelectedTag.
        if (tag == null) {
            selectedTags.remove(uuid);
            deleteSelectedTag(uuid);
            return null;
        }

        return tag;
    }

    @Override
    public Tag getSelectedTag(Player player) {
        Tag tag = getSelectedTag(player.getUniqueId());
        if (tag == null) {
            return null;
        }

        // A player who lost the tag's permission has the selection cleared here, so later reads
        // return null straight from the map.
        if (!plugin.getTagManager().hasTag(player, tag)) {
            clearSelectedTag(player.getUniqueId());
            return null;
        }

        return tag;
    }

    @Override
    public void setSelectedTag(UUID uuid, String tagId) {
        String normalized = plugin.getTagManager().normalizeId(tagId);
        // The map changes first so reads see the new tag before the async upsert completes.
        selectedTags.put(uuid, normalized);

        SchedulerUtil.runAsync(plugin, () -> upsertSelectedTag(uuid, normalized));
    }

    @Override
    public void clearSelectedTag(UUID uuid) {
        selectedTags.remove(uuid);

        SchedulerUtil.runAsync(plugin, () -> deleteSelectedTag(uuid));
    }

    @Override
    public boolean hasSelectedTag(UUID uuid) {
        // Goes through getSelectedTag, so a selection naming an unknown tag is removed and deleted
        // as a side effect.
        return getSelectedTag(uuid) != null;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public int size() {
        // Counts cached players only, not every row in the table.
        return selectedTags.size();
    }

    @Override
    public void shutdown() {
        // Replaces the interface default, which would call saveNowSync, with closing the database
        // manager.
        databaseManager.shutdown();
    }

    private String fetchSelectedTagId(UUID uuid) {
        final String sql = "SELECT tag_id FROM simpletags_selected_tags WHERE uuid = ?";

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read; null comes back when there is none or when
                // SQLException is thrown.
                if (resultSet.next()) {
                    return resultSet.getString("tag_id");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load selected tag for " + uuid, e);
        }

        return null;
    }

    private void upsertSelectedTag(UUID uuid, String tagId) {
        final String sql;

        // Both forms insert a row or overwrite tag_id and updated_at on the row with the same
        // uuid; SQLite's ON CONFLICT(uuid) needs a unique or primary key on uuid. Every type but
        // MYSQL takes the second form.
        if (type == StorageType.MYSQL) {
            sql = "INSERT INTO simpletags_selected_tags (uuid, tag_id, updated_at) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE tag_id = VALUES(tag_id), updated_at = VALUES(updated_at)";
        } else {
            sql = "INSERT INTO simpletags_selected_tags (uuid, tag_id, updated_at) VALUES (?, ?, ?) "
                    + "ON CONFLICT(uuid) DO UPDATE SET tag_id = excluded.tag_id, updated_at = excluded.updated_at";
        }

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, tagId);
            statement.setLong(3, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save selected tag for " + uuid, e);
        }
    }

    private void deleteSelectedTag(UUID uuid) {
        final String sql = "DELETE FROM simpletags_selected_tags WHERE uuid = ?";

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to clear selected tag for " + uuid, e);
        }
    }
}
