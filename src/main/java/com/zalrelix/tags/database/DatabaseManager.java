package com.zalrelix.tags.database;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.config.ConfigManager;
import com.zalrelix.tags.storage.StorageType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * The connection pool of the SQLITE or MYSQL storage, and the table it writes.
 */
public final class DatabaseManager {
    private final TagsPlugin plugin;
    private final StorageType type;
    private HikariDataSource dataSource;

    public DatabaseManager(TagsPlugin plugin, StorageType type) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * A failure is logged and leaves the manager unconnected.
     */
    public void connect() {
        ConfigManager config = plugin.getConfigManager();
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("Tags-" + type);

        if (type == StorageType.MYSQL) {
            hikari.setJdbcUrl("jdbc:mysql://" + config.mysqlHost() + ":" + config.mysqlPort() + "/"
                    + config.mysqlDatabase() + "?useSSL=" + config.mysqlUseSsl());
            hikari.setUsername(config.mysqlUsername());
            hikari.setPassword(config.mysqlPassword());
        } else {
            File file = new File(plugin.getDataFolder(), config.storageSqliteFile());
            file.getParentFile().mkdirs();
            hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            // SQLite takes one writer at a time.
            hikari.setMaximumPoolSize(1);
        }

        try {
            dataSource = new HikariDataSource(hikari);
            try (Connection connection = dataSource.getConnection();
                 Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS simpletags_selected_tags ("
                        + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                        + "tag_id VARCHAR(64) NOT NULL, "
                        + "updated_at BIGINT NOT NULL)");
            }
        } catch (SQLException | RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to the " + type + " database", e);
            shutdown();
        }
    }

    public boolean isConnected() {
        return dataSource != null && !dataSource.isClosed();
    }

    public Connection getConnection() throws SQLException {
        if (!isConnected()) {
            throw new SQLException("The " + type + " database is not connected");
        }
        return dataSource.getConnection();
    }

    public void shutdown() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}
