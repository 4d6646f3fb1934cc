/*
 * Contract shared by the YAML and database stores for reading and changing each player's selected
 * tag; the default shutdown flushes pending changes through saveNowSync.
 */
package com.zalrelix.tags.storage;

import com.zalrelix.tags.model.Tag;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface PlayerTagStorage {
    void load();

    void saveNowSync();

    void saveAsync();

    String getSelectedTagId(UUID uuid);

    Tag getSelectedTag(UUID uuid);

    Tag getSelectedTag(Player player);

    void setSelectedTag(UUID uuid, String tagId);

    void clearSelectedTag(UUID uuid);

    boolean hasSelectedTag(UUID uuid);

    boolean isDirty();

    int size();

    default void shutdown() {
        saveNowSync();
    }
}
