package com.zalrelix.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrelix.tags.storage.PlayerTagStorage;
import com.zalrelix.tags.storage.StorageType;
import com.zalrelix.tags.storage.YamlPlayerTagStorage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import standin.StandInPlayer;

class StorageTest extends ServerTest {
    // The MariaDB database and user that scripts/test.sh creates on this machine.
    private static final String MYSQL_DATABASE = "tags_test";
    private static final String MYSQL_USER = "tags";
    private static final String MYSQL_PASSWORD = "tags-test";

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void aPickAndItsClearingSurviveARestart(StorageType type) throws Exception {
        useStorage(type);
        start();
        StandInPlayer alice = join("Alice", "vip");
        server.command(alice, "tags");
        server.click(alice, 10);

        restart();
        alice = join("Alice", "vip");
        assertEquals("vip", plugin.getPlayerTagStorage().getSelectedTag(alice).getId());
        assertEquals("vip", stored(type, alice.getUniqueId()));

        server.command(alice, "tags");
        server.click(alice, 31);
        restart();
        alice = join("Alice", "vip");
        assertNull(plugin.getPlayerTagStorage().getSelectedTag(alice));
        assertNull(stored(type, alice.getUniqueId()));
    }

    @Test
    void yamlSavesOnQuitAndClearsAPickWhosePermissionIsGone() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip");
        server.command(alice, "tags");
        server.click(alice, 10);
        server.quit("Alice");
        assertEquals("vip", stored(StorageType.YAML, alice.getUniqueId()));

        alice.setPermission("simpletags.tag.vip", false);
        server.join("Alice");
        assertEquals("[Tags] You do not have access to that tag.", lastMessage(alice));
        assertNull(plugin.getPlayerTagStorage().getSelectedTagId(alice.getUniqueId()));
    }

    @Test
    void yamlShutdownWritesAPickMadeWhileAnAsyncSaveIsWriting() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip", "veteran");
        server.command(alice, "tags");
        server.click(alice, 10);
        PlayerTagStorage storage = plugin.getPlayerTagStorage();
        Thread shutdown = new Thread(() -> server.getPluginManager().disablePlugin(plugin));
        // Holding the storage's lock keeps the async save from finishing its write.
        synchronized (storage) {
            storage.saveAsync();
            storage.setSelectedTag(alice.getUniqueId(), "veteran");
            shutdown.start();
            shutdown.join(500);
        }
        shutdown.join();
        assertEquals("veteran", stored(StorageType.YAML, alice.getUniqueId()));
    }

    @Test
    void databaseLoadsARowWrittenOfflineOnJoinAndDropsItOnQuit() throws Exception {
        useStorage(StorageType.SQLITE);
        start();
        UUID bob = StandInPlayer.offlineUuid("Bob");
        try (Connection connection = connect(StorageType.SQLITE);
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO simpletags_selected_tags (uuid, tag_id, updated_at) VALUES (?, ?, ?)")) {
            insert.setString(1, bob.toString());
            insert.setString(2, "Builder");
            insert.setLong(3, System.currentTimeMillis());
            insert.executeUpdate();
        }
        assertNull(plugin.getPlayerTagStorage().getSelectedTagId(bob));

        join("Bob", "builder");
        assertEquals("builder", plugin.getPlayerTagStorage().getSelectedTagId(bob));
        server.quit("Bob");
        assertNull(plugin.getPlayerTagStorage().getSelectedTagId(bob));
        assertEquals("Builder", stored(StorageType.SQLITE, bob));
    }

    @Test
    void anUnknownStorageTypeFallsBackToYaml() throws Exception {
        edit("config.yml", "STORAGE.TYPE", "REDIS");
        start();
        assertInstanceOf(YamlPlayerTagStorage.class, plugin.getPlayerTagStorage());
        assertTrue(output().contains("Invalid STORAGE.TYPE 'REDIS'. Using YAML."));
    }

    private void useStorage(StorageType type) throws Exception {
        edit("config.yml", "STORAGE.TYPE", type.name());
        edit("config.yml", "STORAGE.SQLITE.FILE", "data/picks.db");
        edit("config.yml", "STORAGE.MYSQL.DATABASE", MYSQL_DATABASE);
        edit("config.yml", "STORAGE.MYSQL.USERNAME", MYSQL_USER);
        edit("config.yml", "STORAGE.MYSQL.PASSWORD", MYSQL_PASSWORD);
    }

    // The pick as each storage keeps it on disk, or null.
    private String stored(StorageType type, UUID uuid) throws SQLException {
        if (type == StorageType.YAML) {
            return YamlConfiguration.loadConfiguration(dataFile("selected-tags.yml")).getString("players." + uuid);
        }
        try (Connection connection = connect(type);
             PreparedStatement select = connection.prepareStatement("SELECT tag_id FROM simpletags_selected_tags WHERE uuid = ?")) {
            select.setString(1, uuid.toString());
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? row.getString(1) : null;
            }
        }
    }

    private Connection connect(StorageType type) throws SQLException {
        if (type == StorageType.MYSQL) {
            return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + MYSQL_DATABASE, MYSQL_USER, MYSQL_PASSWORD);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("data/picks.db"));
    }
}
