package com.zalrelix.tags;

import com.zalrelix.tags.command.TagsCommand;
import com.zalrelix.tags.config.ConfigManager;
import com.zalrelix.tags.gui.GuiListener;
import com.zalrelix.tags.gui.GuiManager;
import com.zalrelix.tags.listener.PlayerConnectionListener;
import com.zalrelix.tags.migration.DeluxeTagsConfigMigrator;
import com.zalrelix.tags.placeholder.PlaceholderAPIHook;
import com.zalrelix.tags.storage.PlayerTagStorage;
import com.zalrelix.tags.storage.PlayerTagStorageFactory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TagsPlugin extends JavaPlugin {
    // Five minutes of 20 ticks a second.
    private static final long AUTO_SAVE_INTERVAL_TICKS = 20L * 60 * 5;

    private static TagsPlugin instance;

    private ConfigManager configManager;
    private TagManager tagManager;
    private PlayerTagStorage playerTagStorage;
    private GuiManager guiManager;
    private File tagsFile;
    private FileConfiguration tagsConfig;

    public static TagsPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        configManager = new ConfigManager(this);
        if (!configManager.enabled()) {
            getLogger().info("ENABLED is false in config.yml; disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        tagsFile = new File(getDataFolder(), "tags.yml");
        if (!tagsFile.exists()) {
            saveResource("tags.yml", false);
        }
        tagManager = new TagManager(this);
        loadTags();

        playerTagStorage = PlayerTagStorageFactory.create(this);
        playerTagStorage.load();
        guiManager = new GuiManager(this);

        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        getCommand("tags").setExecutor(new TagsCommand(this));

        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderAPIHook(this).register();
        }

        // The timer already runs off the main thread, so the storage writes on it directly.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (playerTagStorage.isDirty()) {
                playerTagStorage.saveNowSync();
            }
        }, AUTO_SAVE_INTERVAL_TICKS, AUTO_SAVE_INTERVAL_TICKS);
    }

    @Override
    public void onDisable() {
        if (playerTagStorage != null) {
            playerTagStorage.shutdown();
        }
    }

    /**
     * Reads tags.yml, imports the tag files in the migrate folder into it, then loads the tags.
     * Runs on enable and on /tags reload.
     */
    public void loadTags() {
        tagsConfig = YamlConfiguration.loadConfiguration(tagsFile);
        DeluxeTagsConfigMigrator.MigrationSummary summary = new DeluxeTagsConfigMigrator(this).runAutoMigration();
        getLogger().info("Tag file import: " + summary);
        tagManager.load();
    }

    public FileConfiguration getTagsConfig() {
        return tagsConfig;
    }

    public void saveTagsConfig() {
        try {
            tagsConfig.save(tagsFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Failed to save tags.yml", e);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public PlayerTagStorage getPlayerTagStorage() {
        return playerTagStorage;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }
}
