/*
 * Picks the player tag store from the configured storage type: YAML gets the file store, while
 * SQLITE and MYSQL share the database store.
 */
package com.zalrelix.tags.storage;

import com.zalrelix.tags.TagsPlugin;

public final class PlayerTagStorageFactory {
    private PlayerTagStorageFactory() {
    }

    public static PlayerTagStorage create(TagsPlugin plugin) {
        StorageType type = plugin.getConfigManager().storageType();

        return switch (type) {
            case YAML -> new YamlPlayerTagStorage(plugin);
            case SQLITE, MYSQL -> new DatabasePlayerTagStorage(plugin, type);
        };
    }
}
