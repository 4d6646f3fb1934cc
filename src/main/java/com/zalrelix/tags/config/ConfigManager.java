/*
 * Reads the plugin's settings from the plugin's shared FileConfiguration, and each getter supplies
 * a fallback when its key is absent. Construction and reload both run load, which writes a default
 * for every known key that is not yet set. It then saves and re-reads the file only if at least
 * one key was added. Getters call config() on every use instead of caching a value, so after
 * reload they read whatever configuration the plugin holds at that moment. The button getters take
 * a section name such as "NEXT-PAGE" and append ".SLOT", ".MATERIAL", ".NAME" or ".LORE" to it.
 */
package com.zalrelix.tags.config;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.storage.StorageType;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final TagsPlugin plugin;

    public ConfigManager(TagsPlugin plugin) {
        this.plugin = plugin;
        // Runs load at construction, so after this the file on disk holds every key that load
        // knows about.
        load();
    }

    public void reload() {
        // Re-reads the file from disk only when load added a missing key; otherwise it works on
        // the configuration the plugin already holds in memory.
        load();
    }

    public boolean enabled() {
        return config().getBoolean("ENABLED", true);
    }

    public StorageType storageType() {
        String raw = config().getString("STORAGE.TYPE", "YAML");
        try {
            // Uppercasing makes the match case-insensitive, so "yaml" resolves like "YAML". Any
            // name that is not a StorageType constant logs a warning and falls back to YAML.
            return StorageType.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid STORAGE.TYPE '" + raw + "'. Using YAML.");
            return StorageType.YAML;
        }
    }

    public String storageSqliteFile() {
        return config().getString("STORAGE.SQLITE.FILE", "tags.db");
    }

    public String mysqlHost() {
        return config().getString("STORAGE.MYSQL.HOST", "localhost");
    }

    public int mysqlPort() {
        return config().getInt("STORAGE.MYSQL.PORT", 3306);
    }

    public String mysqlDatabase() {
        return config().getString("STORAGE.MYSQL.DATABASE", "minecraft");
    }

    public String mysqlUsername() {
        return config().getString("STORAGE.MYSQL.USERNAME", "root");
    }

    public String mysqlPassword() {
        return config().getString("STORAGE.MYSQL.PASSWORD", "");
    }

    public boolean mysqlUseSsl() {
        return config().getBoolean("STORAGE.MYSQL.USE-SSL", false);
    }

    public boolean permissionDisplay() {
        return config().getBoolean("PERMISSION-DISPLAY", true);
    }

    public String title() {
        return config().getString("TITLE", "<dark_gray>Select a Tag");
    }

    public int rows() {
        // Returned as configured; GuiManager clamps it to between 1 and 6 rows.
        return config().getInt("ROWS", 4);
    }

    public List<Integer> tagSlots() {
        // An absent key gives an empty list. Both GuiManager and GuiListener then treat every
        // inventory slot except the three button slots as a tag slot.
        return config().getIntegerList("TAG-SLOTS");
    }

    public String tagItemName() {
        return config().getString("TAG-ITEM.NAME", "%tag_format%");
    }

    public List<String> tagItemLore() {
        return config().getStringList("TAG-ITEM.LORE");
    }

    public List<String> selectedTagItemLore() {
        return config().getStringList("SELECTED-TAG-ITEM.LORE");
    }

    public boolean fillerEnabled() {
        return config().getBoolean("FILLER.ENABLED", true);
    }

    public String fillerMaterial() {
        return config().getString("FILLER.MATERIAL", "GRAY_STAINED_GLASS_PANE");
    }

    public String fillerName() {
        return config().getString("FILLER.NAME", " ");
    }

    public String messagePrefix() {
        return config().getString("MESSAGES.PREFIX", "<gray>[<gold>Tags<gray>] ");
    }

    public List<String> message(String path) {
        // Takes a full config path, such as "MESSAGES.NO-PERMISSION", and returns an empty list if
        // nothing is set there.
        return config().getStringList(path);
    }

    /**
     * GuiListener compares clicks against this value, while GuiManager places the button through
     * buttonSlot("NEXT-PAGE"). Both read "NEXT-PAGE.SLOT", so the drawn button and the clickable
     * slot stay the same.
     */
    public int nextPageSlot() {
        return config().getInt("NEXT-PAGE.SLOT", 35);
    }

    public int previousPageSlot() {
        return config().getInt("PREVIOUS-PAGE.SLOT", 27);
    }

    public int clearTagSlot() {
        return config().getInt("CLEAR-TAG.SLOT", 31);
    }

    public String migrationOldPermissionPrefix() {
        return config().getString("MIGRATION.OLD-PERMISSION-PREFIX", "oldtags.tag.");
    }

    public String migrationNewPermissionPrefix() {
        return config().getString("MIGRATION.NEW-PERMISSION-PREFIX", "simpletags.tag.");
    }

    public boolean migrationRemoveOldPermission() {
        return config().getBoolean("MIGRATION.REMOVE-OLD-PERMISSION", false);
    }

    public boolean migrationScanUsers() {
        return config().getBoolean("MIGRATION.SCAN-USERS", true);
    }

    public boolean migrationScanGroups() {
        return config().getBoolean("MIGRATION.SCAN-GROUPS", true);
    }

    public int buttonSlot(String path) {
        // The default of -1 makes GuiManager skip placing a button whose section has no SLOT.
        return config().getInt(path + ".SLOT", -1);
    }

    public String buttonMaterial(String path) {
        // GuiManager also falls back to STONE when this name matches no Material.
        return config().getString(path + ".MATERIAL", "STONE");
    }

    public String buttonName(String path) {
        return config().getString(path + ".NAME", "");
    }

    public List<String> buttonLore(String path) {
        return config().getStringList(path + ".LORE");
    }

    // Fills in any missing defaults and saves the config if something was added.
    private void load() {
        FileConfiguration config = config();

        boolean changed = false;
        // The non-short-circuit |= makes every add run even once changed is true; with || the adds
        // after the first success would be skipped and their defaults never written.
        changed |= add(config, "ENABLED", true);

        changed |= add(config, "STORAGE.TYPE", "YAML");
        changed |= add(config, "STORAGE.SQLITE.FILE", "tags.db");
        changed |= add(config, "STORAGE.MYSQL.HOST", "localhost");
        changed |= add(config, "STORAGE.MYSQL.PORT", 3306);
        changed |= add(config, "STORAGE.MYSQL.DATABASE", "minecraft");
        changed |= add(config, "STORAGE.MYSQL.USERNAME", "root");
        changed |= add(config, "STORAGE.MYSQL.PASSWORD", "");
        changed |= add(config, "STORAGE.MYSQL.USE-SSL", false);

        changed |= add(config, "PERMISSION-DISPLAY", true);

        changed |= add(config, "TITLE", "<dark_gray>Select a Tag");
        changed |= add(config, "ROWS", 4);
        // The default lists 14 slots, columns 1 to 7 of the second and third 9-wide rows, so a
        // default page shows 14 tags.
        changed |= add(config, "TAG-SLOTS", List.of(
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25
        ));

        changed |= add(config, "NEXT-PAGE.SLOT", 35);
        changed |= add(config, "NEXT-PAGE.MATERIAL", "ARROW");
        changed |= add(config, "NEXT-PAGE.NAME", "<green>Next Page");
        changed |= add(config, "NEXT-PAGE.LORE", List.of("<gray>Go to the next page"));
        changed |= add(config, "NEXT-PAGE.ACTION", "next");

        changed |= add(config, "PREVIOUS-PAGE.SLOT", 27);
        changed |= add(config, "PREVIOUS-PAGE.MATERIAL", "ARROW");
        changed |= add(config, "PREVIOUS-PAGE.NAME", "<yellow>Previous Page");
        changed |= add(config, "PREVIOUS-PAGE.LORE", List.of("<gray>Go to the previous page"));
        changed |= add(config, "PREVIOUS-PAGE.ACTION", "back");

        changed |= add(config, "CLEAR-TAG.SLOT", 31);
        changed |= add(config, "CLEAR-TAG.MATERIAL", "BARRIER");
        changed |= add(config, "CLEAR-TAG.NAME", "<red>Clear Tag");
        changed |= add(config, "CLEAR-TAG.LORE", List.of("<gray>Remove your selected tag"));
        changed |= add(config, "CLEAR-TAG.ACTION", "clear");

        changed |= add(config, "FILLER.ENABLED", true);
        changed |= add(config, "FILLER.MATERIAL", "GRAY_STAINED_GLASS_PANE");
        changed |= add(config, "FILLER.NAME", " ");

        changed |= add(config, "TAG-ITEM.NAME", "%tag_format%");
        changed |= add(config, "TAG-ITEM.LORE", List.of(
                "",
                "<gray>%tag_description%",
                "",
                "<green>Click to select"
        ));
        changed |= add(config, "SELECTED-TAG-ITEM.LORE", List.of(
                "",
                "<gray>%tag_description%",
                "",
                "<green>You currently have this tag selected"
        ));

        changed |= add(config, "MESSAGES.PREFIX", "<gray>[<gold>Tags<gray>] ");
        changed |= add(config, "MESSAGES.NO-PERMISSION", List.of("%prefix%<red>You do not have permission."));
        changed |= add(config, "MESSAGES.PLAYER-ONLY", List.of("%prefix%<red>Players only."));
        changed |= add(config, "MESSAGES.TAG-SELECTED", List.of("%prefix%<green>Selected tag: %tag%"));
        changed |= add(config, "MESSAGES.TAG-ALREADY-SELECTED", List.of("%prefix%<yellow>You already have that tag selected."));
        changed |= add(config, "MESSAGES.TAG-CLEARED", List.of("%prefix%<yellow>Your tag has been cleared."));
        changed |= add(config, "MESSAGES.RELOADED", List.of("%prefix%<green>Config reloaded."));
        changed |= add(config, "MESSAGES.NO-ACCESS-TAG", List.of("%prefix%<red>You do not have access to that tag."));
        changed |= add(config, "MESSAGES.MIGRATE-START", List.of("%prefix%<yellow>Starting tag migration..."));
        changed |= add(config, "MESSAGES.MIGRATE-FINISH", List.of("%prefix%<green>Migration complete."));
        changed |= add(config, "MESSAGES.MIGRATE-FAILED", List.of("%prefix%<red>Migration failed. Check console."));

        changed |= add(config, "MIGRATION.OLD-PERMISSION-PREFIX", "oldtags.tag.");
        changed |= add(config, "MIGRATION.NEW-PERMISSION-PREFIX", "simpletags.tag.");
        changed |= add(config, "MIGRATION.REMOVE-OLD-PERMISSION", false);
        changed |= add(config, "MIGRATION.SCAN-USERS", true);
        changed |= add(config, "MIGRATION.SCAN-GROUPS", true);

        if (changed) {
            // Saves the defaults just added, then makes the plugin re-read the saved file. Because
            // config() asks the plugin each time, later getters see the reloaded configuration.
            plugin.saveConfig();
            plugin.reloadConfig();
        }
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    // Sets the value only when the path is not present; returns whether it was added.
    private boolean add(FileConfiguration config, String path, Object value) {
        // A key that is already present keeps its value, even false or an empty list, and the
        // method returns false. For example, with ROWS: 6 in the file, add(config, "ROWS", 4)
        // changes nothing.
        if (!config.isSet(path)) {
            config.set(path, value);
            return true;
        }
        return false;
    }
}
