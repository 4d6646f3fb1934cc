/*
 * Imports tag definitions from YAML files placed in the migrate folder under the plugin data
 * folder into the TAGS section of the plugin's tags config. runAutoMigration reads each .yml or
 * .yaml file and copies each valid entry of its deluxetags section whose id is not already
 * present, writing a format, a fixed material and a description. It saves the tags config when a
 * file added anything, then moves the file into migrate/processed. Counts for the run come back as
 * a MigrationSummary.
 */
package com.zalrelix.tags.migration;

import com.zalrelix.tags.TagsPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DeluxeTagsConfigMigrator {
    private static final String MIGRATE_FOLDER_NAME = "migrate";
    private static final String PROCESSED_FOLDER_NAME = "processed";
    private static final String ROOT_SECTION = "deluxetags";
    private static final String DEFAULT_MATERIAL = "NAME_TAG";

    private final TagsPlugin plugin;

    public DeluxeTagsConfigMigrator(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    public MigrationSummary runAutoMigration() {
        File dataFolder = plugin.getDataFolder();
        File migrateFolder = new File(dataFolder, MIGRATE_FOLDER_NAME);
        File processedFolder = new File(migrateFolder, PROCESSED_FOLDER_NAME);

        // A failed mkdirs is only logged; if migrate is still missing, listFiles below returns
        // null and the run reports all zeros.
        if (!migrateFolder.exists() && !migrateFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create migrate folder: " + migrateFolder.getAbsolutePath());
        }
        if (!processedFolder.exists() && !processedFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create processed folder: " + processedFolder.getAbsolutePath());
        }

        // listFiles sees only direct children of migrate, and the suffix test ignores case, so
        // OLD.YML is picked; the processed subfolder is a directory and fails isFile.
        File[] files = migrateFolder.listFiles(file -> file.isFile()
                && !file.getParentFile().getName().equalsIgnoreCase(PROCESSED_FOLDER_NAME)
                && (file.getName().toLowerCase(Locale.ROOT).endsWith(".yml") || file.getName().toLowerCase(Locale.ROOT).endsWith(".yaml")));
        if (files == null || files.length == 0) {
            return new MigrationSummary(0, 0, 0, 0, 0);
        }

        int filesScanned = 0;
        int filesProcessed = 0;
        int imported = 0;
        int skippedExisting = 0;
        int invalidEntries = 0;

        for (File file : files) {
            filesScanned++;

            FileConfiguration source = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection deluxeRoot = source.getConfigurationSection(ROOT_SECTION);
            // A file without the root section counts as scanned but not processed and is not
            // moved, so it is read again on every run.
            if (deluxeRoot == null) {
                plugin.getLogger().info("Skipping migration file '" + file.getName() + "' - no 'deluxetags:' section found.");
                continue;
            }

            FileConfiguration target = plugin.getTagsConfig();
            ConfigurationSection tagsRoot = target.getConfigurationSection("TAGS");
            // TAGS is created when missing so the duplicate scan below always has a section to
            // iterate.
            if (tagsRoot == null) {
                tagsRoot = target.createSection("TAGS");
            }

            int fileImported = 0;
            int fileSkipped = 0;
            int fileInvalid = 0;

            for (String rawKey : deluxeRoot.getKeys(false)) {
                ConfigurationSection entry = deluxeRoot.getConfigurationSection(rawKey);
                // Entries that are plain values rather than sections are counted as invalid.
                if (entry == null) {
                    fileInvalid++;
                    continue;
                }

                // A missing or blank tag comes back from normalizeDeluxeTagFormat as an empty
                // string and is counted as invalid.
                String tagValue = normalizeDeluxeTagFormat(entry.getString("tag"));
                if (tagValue == null || tagValue.trim().isEmpty()) {
                    plugin.getLogger().warning("Skipping DeluxeTags entry '" + rawKey + "' in " + file.getName() + " because 'tag' is missing or empty.");
                    fileInvalid++;
                    continue;
                }

                // Ids are compared lower-cased with spaces removed, so an incoming 'My Tag'
                // matches an existing 'mytag' and is skipped, keeping the existing entry; when a
                // tag manager exists, its normalizeId is used for the incoming side.
                String normalizedIncoming = plugin.getTagManager() != null
                        ? plugin.getTagManager().normalizeId(rawKey)
                        : rawKey.toLowerCase(Locale.ROOT).replace(" ", "").trim();

                boolean exists = false;
                // This scans every existing key for each entry, so the cost grows with existing
                // tags times incoming entries.
                for (String existingKey : tagsRoot.getKeys(false)) {
                    String normalizedExisting = existingKey.toLowerCase(Locale.ROOT).replace(" ", "").trim();
                    if (normalizedExisting.equals(normalizedIncoming)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    fileSkipped++;
                    continue;
                }

                // The raw key becomes the config key with its case and spaces kept; the
                // description defaults to empty when absent.
                String path = "TAGS." + rawKey;
                target.set(path + ".format", tagValue);
                target.set(path + ".material", DEFAULT_MATERIAL);
                target.set(path + ".description", entry.getString("description", ""));
                fileImported++;
            }

            // The tags file is written only when this file added at least one tag, but the source
            // file is moved either way.
            if (fileImported > 0) {
                plugin.saveTagsConfig();
            }

            imported += fileImported;
            skippedExisting += fileSkipped;
            invalidEntries += fileInvalid;
            filesProcessed++;

            plugin.getLogger().info("Migrated DeluxeTags file '" + file.getName() + "' -> imported=" + fileImported + ", skippedExisting=" + fileSkipped + ", invalid=" + fileInvalid);
            // Files are moved even when every entry was skipped or invalid, so they are not
            // processed again.
            moveToProcessed(file, processedFolder);
        }

        return new MigrationSummary(filesScanned, filesProcessed, imported, skippedExisting, invalidEntries);
    }

    private String normalizeDeluxeTagFormat(String input) {
        // Null or blank input becomes an empty string, which the caller treats as invalid.
        if (input == null || input.isBlank()) {
            return "";
        }

        // Support DeluxeTags-style "#RRGGBB&l..." by converting to standard "&#RRGGBB&l...".
        if (input.matches("^#[0-9a-fA-F]{6}.*$")) {
            // For example, '#FF0000&lVIP' becomes '&#FF0000&lVIP', while input already starting
            // with '&#' does not match and passes through unchanged.
            return "&" + input;
        }
        return input;
    }

    private void moveToProcessed(File file, File processedFolder) {
        File destination = new File(processedFolder, file.getName());
        // On a name clash, a counter goes before the extension: tags.yml becomes tags-1.yml, then
        // tags-2.yml, until a free name is found; a name without a dot gets the counter at its
        // end.
        if (destination.exists()) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String base = dot == -1 ? name : name.substring(0, dot);
            String ext = dot == -1 ? "" : name.substring(dot);
            int counter = 1;
            do {
                destination = new File(processedFolder, base + "-" + counter + ext);
                counter++;
            } while (destination.exists());
        }

        // A failed move is only logged, which leaves the file in migrate to be read again on the
        // next run.
        try {
            Files.move(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to move processed migration file '" + file.getName() + "' to processed folder.", ex);
        }
    }

    /**
     * filesScanned counts every matching file, while filesProcessed counts only files that had a
     * deluxetags section.
     */
    public record MigrationSummary(
            int filesScanned,
            int filesProcessed,
            int imported,
            int skippedExisting,
            int invalidEntries
    ) {
    }
}
